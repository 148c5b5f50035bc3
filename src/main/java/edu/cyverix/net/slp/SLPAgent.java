/*
 * Common base for SLP agents. It hands out 16-bit XIDs for message headers and declares the hooks
 * a concrete agent supplies: a handler for each received message, a datagram socket, and the three
 * DA events that DATester reports. The XID counter starts at a random 16-bit value when the agent
 * is constructed.
 */
package edu.cyverix.net.slp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * Abstract base class for the SLP agents.
 */
abstract class SLPAgent implements DAListener, SLPMessageListener {

    /**
     * The getNextXID() method returns a number to be used as the XID field in
     * the SLP message header. The XID value is incremented each time the
     * getNextXID() method is called.
     */
    private int _XID;

    /**
     * SLPConfig object holds the current configuration used by the agent.
     **/
    protected SLPConfig _slpConfig;

    protected synchronized int getNextXID() {

        // Returns the current value, then advances modulo 65536 and skips zero: at 65535 the
        // caller gets 65535, and the next call gets 1.
        int xid = _XID;
        _XID = (_XID + 1) & 0xFFFF;
        if (_XID == 0) _XID = 1;
        return xid;
    }

    /**
     * Return a reference to the SLPConfig object used by this Agent.
     */
    public SLPConfig getSLPConfig() {
        return _slpConfig;
    }

    /**
     * In order to process a received message the agent must be able to
     * return an object capable of handling the messsage. This method will
     * get the handler.
     */
    public abstract Runnable getSLPMessageHandler(SLPMessage recvMsg);

    /**
     * The method returns a DatagramSocket.
     */
    public abstract DatagramSocket getDatagramSocket
                                      (boolean isMulticast)
        throws ServiceLocationException;

    /**
     * The SLPAgent sets itself as the target for callback DAListener
     * notifications from the DATester object.
     */
    public abstract void newDAFound(InetAddress daAddress);

    /**
     * The SLPAgent sets itself as the target for callback DAListener
     * notifications from the DATester object.
     */
    public abstract void DAReboot(InetAddress daAddress);

    /**
     * The SLPAgent sets itself as the target for callback DAListener
     * notifications from the DATester object.
     */
    public abstract void DAGoingDown(InetAddress daAddress);

    /**
     * Randomize the starting XID to avoid collisions.
     */
    private final void initXID() {
        _XID = new Random().nextInt();
        // Keeping the low 16 bits of a random int gives a start between 0 and 65535, the same
        // range getNextXID stays in.
        _XID = _XID & 0xFFFF;
    }

    SLPAgent() {
        initXID();
    }
}
