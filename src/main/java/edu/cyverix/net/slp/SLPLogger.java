/*
 * Writes the agents' diagnostic lines to standard error, so that what the programs print on
 * standard output stays their results alone.
 */
package edu.cyverix.net.slp;

/**
 * Log of the SLP agents.
 */
public class SLPLogger {

    public static void log(String message) {
        System.err.println("SLP: " + message);
    }

    private SLPLogger() {
    }
}
