/*
 * The property table of SLPConfig: loads the configuration file over the defaults it was given,
 * and writes the table back to a file.
 */
package edu.cyverix.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ConfigFileHandler extends Properties {

    public ConfigFileHandler(Properties defaults) {
        super(defaults);
    }

    /**
     * Reads the file's properties into this table; a file that cannot be read is reported on
     * standard error and leaves the table as it was.
     */
    public synchronized void load(String fileName) {
        try (InputStream in = new FileInputStream(fileName)) {
            load(in);
        } catch (IOException e) {
            System.err.println("Cannot read configuration file " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Writes the properties of this table, not the defaults, to the file.
     */
    public synchronized void save(String fileName) throws IOException {
        try (OutputStream out = new FileOutputStream(fileName)) {
            store(out, null);
        }
    }
}
