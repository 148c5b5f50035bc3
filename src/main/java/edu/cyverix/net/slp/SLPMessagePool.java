/*
 * Keeps the FixedSLPMessage objects that are no longer in use, so that getEmptyMessage can hand
 * one out again instead of allocating a new MTU-sized buffer.
 */
package edu.cyverix.net.slp;

import java.util.Vector;

class SLPMessagePool {

    /**
     * Messages returned by recicleMessage and not handed out since.
     */
    private Vector _messages = new Vector();

    /**
     * Returns a recycled message, or null when the pool is empty.
     */
    public synchronized SLPMessage getRecicledMessage() {
        if (_messages.isEmpty())
            return null;
        return (SLPMessage) _messages.remove(_messages.size() - 1);
    }

    public synchronized void recicleMessage(FixedSLPMessage msg) {
        _messages.addElement(msg);
    }
}
