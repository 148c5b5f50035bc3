/*
 * Carries out one request of the User Agent on its own thread and fills the enumeration that the
 * find method returned. For the scopes that a DA covers it sends the request to that DA over TCP;
 * a DA that does not answer is reported to the UA and its scopes fall back to multicast. For the
 * remaining scopes it does multicast convergence (RFC 2608 section 6.3): the request goes to the
 * SLP address again after each interval of net.slp.multicastTimeouts with the addresses that have
 * answered as previous responders, until a round brings no new responder, the maximum wait has
 * passed or enough results came. The UA hands the UDP replies of this XID to replyReceived.
 * AttrRply is not routed by the UA's UDP handler, so attributes come from DAs alone.
 */
package edu.cyverix.net.slp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

class SLPRequester {

    private final int _xid;
    private final String _lang;
    private final ScopeList _scopes;
    private final UserAgent _ua;
    private final SLPConfig _slpConfig;
    /** SrvRqst, SrvTypeRqst or AttrRqst of SLPMessage. */
    private final int _requestId;
    /** The service type, naming authority or URL the request is about. */
    private final String _subject;
    /** The predicate or the attribute tag list. */
    private final String _filter;

    private final ServiceLocationEnumerationImpl _result = new ServiceLocationEnumerationImpl();
    private final PRList _prList = new PRList();
    private volatile boolean _newResponder;
    private int _resultCount;

    public static SLPRequester getSrvRequester(int xid, String lang, ScopeList scopes, UserAgent ua,
            String serviceType, String predicate) throws ServiceLocationException {
        return new SLPRequester(xid, lang, scopes, ua, SLPMessage.SrvRqst, serviceType, predicate);
    }

    public static SLPRequester getSrvTypeRequester(int xid, String lang, ScopeList scopes, UserAgent ua,
            String namingAuthority) throws ServiceLocationException {
        return new SLPRequester(xid, lang, scopes, ua, SLPMessage.SrvTypeRqst, namingAuthority, "");
    }

    public static SLPRequester getAttrRequester(int xid, String lang, ScopeList scopes, UserAgent ua,
            String urlOrType, String tagFilter) throws ServiceLocationException {
        return new SLPRequester(xid, lang, scopes, ua, SLPMessage.AttrRqst, urlOrType, tagFilter);
    }

    private SLPRequester(int xid, String lang, ScopeList scopes, UserAgent ua, int requestId,
            String subject, String filter) throws ServiceLocationException {
        _xid = xid;
        _lang = lang;
        _scopes = scopes;
        _ua = ua;
        _slpConfig = SLPConfig.getSLPConfig();
        _requestId = requestId;
        _subject = subject;
        _filter = filter;
    }

    /** Starts the request on a thread of its own. */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                request();
            }
        }, "SLPRequester-" + _xid).start();
    }

    /** The results as they come: ServiceURLs, ServiceTypes or ServiceLocationAttributes. */
    public ServiceLocationEnumeration getResult() {
        return _result;
    }

    /** Takes a UDP reply with this request's XID; its header has been parsed. */
    public void replyReceived(SLPMessage msg) {
        try {
            msg.parseSLPMessageBody();
            if (addResults(msg) && _prList.addResponder(msg.getInetAddress()))
                _newResponder = true;
        } catch (ServiceLocationException e) {
            SLPLogger.log("Bad reply from " + msg.getInetAddress() + ": " + e);
        }
        ((FixedSLPMessage) msg).recicleMsg();
    }

    private void request() {
        try {
            ScopeList multicastScopes = _scopes;
            DASelector selector = _ua.getDASelector(_scopes);
            for (DAInfo da = selector.getNextDA(); da != null && !enoughResults(); da = selector.getNextDA()) {
                if (askDA(da)) {
                    multicastScopes = multicastScopes.subtract(da.getScopeList());
                } else {
                    _ua.noAnswerFromDA(da.getDAAddress());
                    _ua.noResponseFromDA(da);
                }
            }
            if (_requestId != SLPMessage.AttrRqst && multicastScopes.getScopeVector().size() > 0)
                multicastConvergence(multicastScopes.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            _ua.requestFinished(_xid);
            _result.finishEnumeration();
        }
    }

    /** Sends the request to the DA over TCP and adds its answer; false when it does not answer. */
    private boolean askDA(DAInfo da) {
        SLPMessage request = buildRequest(false, "", _scopes.intersect(da.getScopeList()).toString());
        if (request == null)
            return false;
        Socket socket = null;
        try {
            socket = _slpConfig.getSocketFactory().createSocket(da.getDAAddress(), _slpConfig.getPort());
            socket.setSoTimeout(_slpConfig.getTimeoutRequestToDA());
            request.sendSLPMessage(socket);
            SLPMessage reply = VariableSizeSLPMessage.receiveVariableSizeSLPMessage(socket);
            reply.parseSLPHeader();
            if (reply.getXID() != _xid)
                return false;
            reply.parseSLPMessageBody();
            addResults(reply);
            return true;
        } catch (IOException e) {
            return false;
        } catch (ServiceLocationException e) {
            return false;
        } finally {
            ((FixedSLPMessage) request).recicleMsg();
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void multicastConvergence(String scopes) {
        try {
            DatagramSocket socket = _ua.getDatagramSocket(false);
            IntVector timeouts = _slpConfig.getMulticastTimeouts();
            long deadline = System.currentTimeMillis() + _slpConfig.getMulticastMaximumWait();
            for (int i = 0; i < timeouts.getNumberOfElements() && !enoughResults(); i++) {
                long wait = Math.min(timeouts.getElementAt(i), deadline - System.currentTimeMillis());
                if (wait <= 0)
                    break;
                SLPMessage request = buildRequest(true, _prList.toString(), scopes);
                if (request == null)
                    break;
                _newResponder = false;
                try {
                    request.sendSLPMessage(socket, _ua.getRequestAddress(), _slpConfig.getPort());
                } finally {
                    ((FixedSLPMessage) request).recicleMsg();
                }
                Thread.sleep(wait);
                // converged: a retransmission brought no new responder
                if (i > 0 && !_newResponder)
                    break;
            }
        } catch (ServiceLocationException e) {
            SLPLogger.log("Multicast request failed: " + e);
        } catch (InterruptedException e) {
        }
    }

    private SLPMessage buildRequest(boolean multicast, String prList, String scopes) {
        switch (_requestId) {
            case SLPMessage.SrvRqst:
                return FixedSLPMessage.SrvRqst(_xid, multicast, _lang, prList, _subject, scopes, _filter, "");
            case SLPMessage.SrvTypeRqst:
                return FixedSLPMessage.SrvTypeRqst(_xid, _lang, multicast, prList, _subject, scopes);
            default:
                return FixedSLPMessage.AttrRqst(_xid, _lang, multicast, prList, _subject, scopes, _filter, "");
        }
    }

    /** Adds the entries of a parsed reply; false when it is not the answer to this request. */
    private synchronized boolean addResults(SLPMessage reply) throws ServiceLocationException {
        Vector results = new Vector();
        if (_requestId == SLPMessage.SrvRqst && reply.getFunctionId() == SLPMessage.SrvRply) {
            Vector entries = reply.getURLEntryVector();
            for (int i = 0; entries != null && i < entries.size(); i++) {
                URLEntry entry = (URLEntry) entries.elementAt(i);
                try {
                    results.addElement(new ServiceURL(entry.getURL(), entry.getLifeTime()));
                } catch (IllegalArgumentException e) {
                    SLPLogger.log("Bad service URL dropped: " + entry.getURL());
                }
            }
        } else if (_requestId == SLPMessage.SrvTypeRqst && reply.getFunctionId() == SLPMessage.SrvTypeRply) {
            StringTokenizer types = new StringTokenizer(reply.getServiceTypeList(), ",");
            while (types.hasMoreTokens())
                results.addElement(new ServiceType(types.nextToken()));
        } else if (_requestId == SLPMessage.AttrRqst && reply.getFunctionId() == SLPMessage.AttrRply) {
            results = new SLPAttributeParser().getServiceLocationAttributes(reply.getAttributeList());
        } else {
            return false;
        }
        for (int i = 0; i < results.size() && !enoughResults(); i++, _resultCount++)
            _result.addElement(results.elementAt(i));
        return true;
    }

    private synchronized boolean enoughResults() {
        return _slpConfig.getMaxResults() != SLPConfig.ALL_RESULTS && _resultCount >= _slpConfig.getMaxResults();
    }
}
