/*
 * What UDPListener needs from the agent it listens for: the socket to receive on and a handler for
 * each message received.
 */
package edu.cyverix.net.slp;

import java.net.DatagramSocket;

interface SLPMessageListener {

    /**
     * Returns an object that handles the received message when it is run.
     */
    Runnable getSLPMessageHandler(SLPMessage recvMsg);

    /**
     * Returns the socket to receive on; a new one when createNew is true.
     */
    DatagramSocket getDatagramSocket(boolean createNew) throws ServiceLocationException;
}
