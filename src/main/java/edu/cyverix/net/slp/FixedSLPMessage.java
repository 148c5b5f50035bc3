/*
 * Hands out MTU-sized SLP messages from a shared static pool, allocating a new one only when the
 * pool has none. Each static factory takes a message from getEmptyMessage and fills it through the
 * matching build method of SLPMessage. On ServiceLocationException it puts the message back in the
 * pool and returns null, so callers have to check the result. A message stays marked in use until
 * recicleMsg returns it, and a second recicleMsg on the same message does nothing until it is
 * handed out again.
 */
package edu.cyverix.net.slp;

import java.util.Vector;

/**
 * A class responsible for the flyweight design pattern. Its messages always
 * use a buffer of MTU size. Only subclasses can create objects directly.
 * SLPMessagePool has the responsibility of recycling a list of SLPMessage
 * objects, so when a user asks for a FixedSLPMessage, this class will try to
 * get a recycled object instead.
 * 
 * whenever the user want to release this object, it must call the recicleMsg
 * method, so the object be recycled to further use.
 */
class FixedSLPMessage extends SLPMessage {

    /**
     * One pool, shared by every caller of getEmptyMessage and recicleMsg in this class.
     */
    private static final SLPMessagePool _msgPool = new SLPMessagePool();

    /**
     * Returns a recicled FixedSLPMessage, or creates one if none is recicled.
     **/
    public static SLPMessage getEmptyMessage() {
        // Setting _inUse below is what lets a later recicleMsg return this message to the pool.
        SLPMessage msg = _msgPool.getRecicledMessage();
        if (msg == null) // new FixedSLPMessage
        {
            msg = new FixedSLPMessage();
        }
        // mark this message as "being used"
        msg._inUse = true;
        return msg;
    }

    /**
     * Puts the message in the pool of msg for further use.
     **/
    public synchronized void recicleMsg() {
        // The check and the reset run under this message's monitor, so when two threads recycle it
        // together only the first puts it back into the pool.
        if (_inUse) // to avoid being recicled by more than one thread
        {
            _inUse = false;
            _msgPool.recicleMessage(this);
        }
    }

    public static SLPMessage AttrReply(int xid, String language,
            int errorCode, String attrList, Vector authBlock) {
        // errorCode and attrList are passed unchanged to buildAttrReply; the returned message is
        // the caller's until it calls recicleMsg.
        SLPMessage msg = getEmptyMessage();
        try {
            msg.buildAttrReply(xid, language, errorCode, attrList, authBlock);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage AttrRqst(int xid, String language,
            boolean multicastFlag, String prList, String url, String scopes,
            String tags, String spi) {
        SLPMessage msg = getEmptyMessage();
        try {
            // multicastFlag, the previous-responder list, url, scopes, tags and spi all go
            // straight to buildAttrRqst.
            msg.buildAttrRqst(xid, language, multicastFlag, prList, url,
                    scopes, tags, spi);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage DAAdvert(int xid, String language,
            boolean multicastFlag, int errorCode, long bootTimestamp,
            String url, String scopeList, String attrList, String spi,
            Vector authBlock) {
        SLPMessage msg = getEmptyMessage();
        try {
            // bootTimestamp is passed to buildDAAdvert unchanged; a DA's stateless boot timestamp
            // is what DATester compares to detect reboots.
            msg.buildDAAdvert(xid, language, multicastFlag, errorCode,
                    bootTimestamp, url, scopeList, attrList, spi, authBlock);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage DataRqst(int xid, String language,
            AcceptID acceptID) {
        SLPMessage msg = getEmptyMessage();
        try {
            // Unlike the other requests, this one carries only an AcceptID besides the XID and
            // language.
            msg.buildDataRqst(xid, language, acceptID);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage SAAdvert(int xid, String language,
            String url, String scopeList, String attrList, Vector authBlock) {
        SLPMessage msg = getEmptyMessage();
        try {
            // Unlike DAAdvert, this takes no multicast flag, boot timestamp or SPI.
            msg.buildSAAdvert(xid, language, url, scopeList, attrList, authBlock);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage SrvAck(int xid, String language, int errorCode) {
        // Only the XID, language and error code are needed to build the acknowledgement.
        SLPMessage msg = getEmptyMessage();
        try {
            msg.buildSrvAck(xid, language, errorCode);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage SrvDeReg(int xid, String language,
            String scopes, URLEntry urlEntry, String attributeList) {
        SLPMessage msg = getEmptyMessage();
        try {
            msg.buildSrvDeReg(xid, language, scopes, urlEntry, attributeList);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage SrvReg(int xid, String language,
            boolean fresh, URLEntry urlEntry, String serviceType,
            String scopes, String attrList, Vector authBlock) {
        SLPMessage msg = getEmptyMessage();
        try {
            msg.buildSrvReg(xid, language, fresh, urlEntry, serviceType,
                    scopes, attrList, authBlock);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage SrvRply(int xid, String language,
            int errorCode, Vector urlEntryVector) {
        SLPMessage msg = getEmptyMessage();
        try {
            msg.buildSrvRply(xid, language, errorCode, urlEntryVector);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage SrvRqst(int xid, boolean mcast,
            String language, String prList, String srvType, String scopes,
            String srvFilter, String spi) {
        SLPMessage msg = getEmptyMessage();
        try {
            // DATester calls this with mcast false and empty previous-responder, filter and SPI
            // strings, so a null result there means buildSrvRqst rejected those values.
            msg.buildSrvRqst(xid, mcast, language, prList, srvType, scopes,
                    srvFilter, spi);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage SrvTypeRply(int xid, String language,
            int errorCode, String serviceTypeList) {
        SLPMessage msg = getEmptyMessage();
        try {
            msg.buildSrvTypeRply(xid, language, errorCode, serviceTypeList);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    public static SLPMessage SrvTypeRqst(int xid, String language,
            boolean mcast, String prList, String namingAuth, String scopes) {
        SLPMessage msg = getEmptyMessage();
        try {
            msg.buildSrvTypeRqst(xid, language, mcast, prList, namingAuth,
                    scopes);
        } catch (ServiceLocationException e) {
            if (msg != null) {
                ((FixedSLPMessage) msg).recicleMsg();
                msg = null;
            }
        }
        return msg;
    }

    /**
     * Protected, so messages come from getEmptyMessage or a subclass. _bufferLength is set to _MTU
     * before the array is sized, so each message built here has a buffer of that length.
     */
    protected FixedSLPMessage() {
        // the buffer is always allocated with the MTU size
        _bufferLength = _MTU;
        _messageBytes = new byte[_bufferLength];
    }
}
