/*
 * STAND-IN for an SLP Directory Agent (RFC 2608), for these machines, which have none. It is not
 * part of the library: it lets the library's DA jobs run against a DA on this machine. It reads
 * the same SLPConfig (net.slp.port, net.slp.useScopes) and uses the library's message classes.
 * On the SLP port it answers a multicast or unicast SrvRqst for service:directory-agent with a
 * DAAdvert, and it multicasts an unsolicited DAAdvert when it starts and one with boot timestamp
 * 0 when it stops. Over TCP on the same port it keeps the registrations: SrvReg (fresh or update)
 * and SrvDeReg (whole or by attribute tags) answered with SrvAck, and it answers SrvRqst (its
 * predicate matched by an OSGi Filter), SrvTypeRqst and AttrRqst from what is registered. Scopes
 * it does not serve get SCOPE_NOT_SUPPORTED. Start: java edu.cyverix.net.slp.DirectoryAgent
 */
package edu.cyverix.net.slp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public class DirectoryAgent {

    private static final String DA_SERVICE_TYPE = "service:directory-agent";

    /** One registration: the URL entry's lifetime counts from _receipt. */
    private static class Registration {
        ServiceURL _url;
        ServiceType _type;
        ScopeList _scopes;
        Vector _attributes;
        long _receipt;

        int remainingLifetime() {
            return _url.getLifetime() - (int) ((System.currentTimeMillis() - _receipt) / 1000);
        }
    }

    private final SLPConfig _config;
    private final ScopeList _scopes;
    private final String _url;
    private final long _bootTimestamp;
    /** URL string to Registration. */
    private final Hashtable _registrations = new Hashtable();
    private MulticastSocket _udpSocket;
    private ServerSocket _tcpSocket;
    private volatile boolean _running;

    public DirectoryAgent() throws ServiceLocationException, IOException {
        _config = SLPConfig.getSLPConfig();
        _scopes = _config.getScopes();
        _url = DA_SERVICE_TYPE + "://" + InetAddress.getLocalHost().getHostAddress();
        _bootTimestamp = System.currentTimeMillis() / 1000;
    }

    /** Opens the sockets, starts answering and sends the unsolicited DAAdvert. */
    public synchronized void start() throws IOException, ServiceLocationException {
        _udpSocket = new MulticastSocket(_config.getPort());
        _udpSocket.setTimeToLive(_config.getMulticastTTL());
        _udpSocket.joinGroup(_config.getMulticastAddress());
        _tcpSocket = new ServerSocket(_config.getPort());
        _running = true;
        startThread(new Runnable() {
            public void run() {
                serveUDP();
            }
        });
        startThread(new Runnable() {
            public void run() {
                serveTCP();
            }
        });
        // Only start and stop send an unsolicited DAAdvert in this stub; a full SLP directory
        // agent also repeats it periodically while running.
        advertise(_bootTimestamp);
        SLPLogger.log("Directory Agent " + _url + " serving scopes " + _scopes);
    }

    /** Sends the going-down DAAdvert and closes the sockets. */
    public synchronized void stop() throws ServiceLocationException, IOException {
        if (!_running)
            return;
        advertise(0);
        _running = false;
        _udpSocket.close();
        _tcpSocket.close();
    }

    private void advertise(long bootTimestamp) throws ServiceLocationException {
        SLPMessage advert = daAdvert(0, bootTimestamp);
        advert.sendSLPMessage(_udpSocket, _config.getMulticastAddress(), _config.getPort());
    }

    private SLPMessage daAdvert(int xid, long bootTimestamp) {
        return VariableSizeSLPMessage.DAAdvert(xid, _config.getLocale().getLanguage(), false, 0,
                bootTimestamp, _url, _scopes.toString(), _config.getDAAttributes(), "", null);
    }

    private static void startThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void serveUDP() {
        while (_running) {
            SLPMessage msg = VariableSizeSLPMessage.getEmptyMessage();
            try {
                msg.receiveSLPMessage(_udpSocket);
                msg.parseSLPHeader();
                // Over UDP this stub answers only SrvRqsts for directory agents, while a full SLP
                // directory agent also answers other requests sent to it by unicast UDP; here
                // those are dropped.
                if (msg.getFunctionId() != SLPMessage.SrvRqst)
                    continue;
                msg.parseSLPMessageBody();
                if (isDARequest(msg) && msg.getPRList().indexOf(InetAddress.getLocalHost().getHostAddress()) < 0)
                    daAdvert(msg.getXID(), _bootTimestamp).sendSLPMessage(_udpSocket, msg.getInetAddress(),
                            msg.getPortNumber());
            } catch (IOException e) {
                if (_running)
                    SLPLogger.log("DA: " + e);
            } catch (ServiceLocationException e) {
                SLPLogger.log("DA: dropped a bad message: " + e);
            }
        }
    }

    private boolean isDARequest(SLPMessage msg) throws ServiceLocationException {
        return msg.getServiceType().equalsIgnoreCase(DA_SERVICE_TYPE)
                && (msg.getScopeList().length() == 0 || _scopes.shareScopes(new ScopeList(msg.getScopeList())));
    }

    private void serveTCP() {
        while (_running) {
            try {
                final Socket socket = _tcpSocket.accept();
                startThread(new Runnable() {
                    public void run() {
                        serveConnection(socket);
                    }
                });
            } catch (IOException e) {
                if (_running)
                    SLPLogger.log("DA: " + e);
            }
        }
    }

    /** Answers each message of the connection until the peer closes it. */
    private void serveConnection(Socket socket) {
        try {
            while (true) {
                SLPMessage request = VariableSizeSLPMessage.receiveVariableSizeSLPMessage(socket);
                request.parseSLPHeader();
                request.parseSLPMessageBody();
                SLPMessage reply = answer(request);
                if (reply != null)
                    reply.sendSLPMessage(socket);
            }
        } catch (ServiceLocationException e) {
            // the connection was closed or sent something unreadable
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private SLPMessage answer(SLPMessage msg) throws ServiceLocationException {
        int xid = msg.getXID();
        String lang = _config.getLocale().getLanguage();
        boolean scopesServed = _scopes.shareScopes(new ScopeList(msg.getScopeList()));
        switch (msg.getFunctionId()) {
            case SLPMessage.SrvRqst:
                if (isDARequest(msg))
                    return daAdvert(xid, _bootTimestamp);
                if (!scopesServed)
                    return VariableSizeSLPMessage.SrvRply(xid, lang, ServiceLocationException.SCOPE_NOT_SUPPORTED, null);
                Filter predicate = null;
                try {
                    if (msg.getPredicate().length() > 0)
                        predicate = FrameworkUtil.createFilter(msg.getPredicate());
                } catch (InvalidSyntaxException e) {
                    return VariableSizeSLPMessage.SrvRply(xid, lang, ServiceLocationException.PARSE_ERROR, null);
                }
                return VariableSizeSLPMessage.SrvRply(xid, lang, 0, matchingURLs(
                        new ServiceType(msg.getServiceType()), new ScopeList(msg.getScopeList()), predicate));
            case SLPMessage.SrvReg:
                return VariableSizeSLPMessage.SrvAck(xid, lang, scopesServed ? register(msg)
                        : ServiceLocationException.SCOPE_NOT_SUPPORTED);
            case SLPMessage.SrvDeReg:
                return VariableSizeSLPMessage.SrvAck(xid, lang, scopesServed ? deregister(msg)
                        : ServiceLocationException.SCOPE_NOT_SUPPORTED);
            case SLPMessage.SrvTypeRqst:
                if (!scopesServed)
                    return VariableSizeSLPMessage.SrvTypeRply(xid, lang, ServiceLocationException.SCOPE_NOT_SUPPORTED, "");
                return VariableSizeSLPMessage.SrvTypeRply(xid, lang, 0,
                        serviceTypes(msg.getNamingAuthority(), new ScopeList(msg.getScopeList())));
            case SLPMessage.AttrRqst:
                if (!scopesServed)
                    return VariableSizeSLPMessage.AttrReply(xid, lang, ServiceLocationException.SCOPE_NOT_SUPPORTED, "", null);
                return VariableSizeSLPMessage.AttrReply(xid, lang, 0,
                        attributes(msg.getURL(), new ScopeList(msg.getScopeList()), msg.getTagList()), null);
            default:
                return null;
        }
    }

    /** Stores a SrvReg; an update (not fresh) merges its attributes into the registration. */
    private synchronized int register(SLPMessage msg) throws ServiceLocationException {
        URLEntry entry = msg.getURLEntry();
        Registration reg = new Registration();
        try {
            reg._url = new ServiceURL(entry.getURL(), entry.getLifeTime());
            reg._type = new ServiceType(msg.getServiceType());
        } catch (IllegalArgumentException e) {
            return ServiceLocationException.INVALID_REGISTRATION;
        }
        reg._scopes = new ScopeList(msg.getScopeList());
        reg._attributes = new SLPAttributeParser().getServiceLocationAttributes(msg.getAttributeList());
        reg._receipt = System.currentTimeMillis();
        Registration old = live(entry.getURL());
        if (!msg.isFresh()) {
            if (old == null)
                return ServiceLocationException.INVALID_UPDATE;
            for (int i = 0; i < old._attributes.size(); i++) {
                Object attribute = old._attributes.elementAt(i);
                if (indexOfId(reg._attributes, ((ServiceLocationAttribute) attribute).getId()) < 0)
                    reg._attributes.addElement(attribute);
            }
        }
        _registrations.put(entry.getURL(), reg);
        SLPLogger.log("DA: registered " + entry.getURL());
        return 0;
    }

    /** Removes the registration, or only the attributes named in the tag list. */
    private synchronized int deregister(SLPMessage msg) {
        String url = msg.getURLEntry().getURL();
        Registration reg = live(url);
        if (reg == null)
            return 0;
        if (msg.getTagList().length() == 0) {
            _registrations.remove(url);
            SLPLogger.log("DA: deregistered " + url);
        } else {
            String[] tags = msg.getTagList().split(",");
            for (int i = 0; i < tags.length; i++) {
                int index = indexOfId(reg._attributes, tags[i].trim());
                if (index >= 0)
                    reg._attributes.removeElementAt(index);
            }
        }
        return 0;
    }

    private static int indexOfId(Vector attributes, String id) {
        for (int i = 0; i < attributes.size(); i++)
            if (((ServiceLocationAttribute) attributes.elementAt(i)).getId().equalsIgnoreCase(id))
                return i;
        return -1;
    }

    /** The registration of the URL, dropping it when its lifetime has run out. */
    private Registration live(String url) {
        Registration reg = (Registration) _registrations.get(url);
        if (reg != null && reg.remainingLifetime() <= 0) {
            _registrations.remove(url);
            reg = null;
        }
        return reg;
    }

    /** The live registrations that share a scope with scopes. */
    private synchronized Vector registrations(ScopeList scopes) {
        Vector result = new Vector();
        Enumeration urls = new Vector(_registrations.keySet()).elements();
        while (urls.hasMoreElements()) {
            Registration reg = live((String) urls.nextElement());
            if (reg != null && reg._scopes.shareScopes(scopes))
                result.addElement(reg);
        }
        return result;
    }

    /** A request for an abstract type such as service:printer also names its concrete types. */
    private static boolean matches(ServiceType registered, ServiceType type) {
        return registered.equals(type) || (!type.isAbstractType() && registered.isAbstractType()
                && registered.getPrincipleTypeName().equalsIgnoreCase(type.getPrincipleTypeName())
                && registered.getNamingAuthority().equalsIgnoreCase(type.getNamingAuthority()));
    }

    /** The URLs of the type whose attributes match the predicate (an LDAPv3 filter), if there is one. */
    private Vector matchingURLs(ServiceType type, ScopeList scopes, Filter predicate) {
        Vector regs = registrations(scopes);
        Vector entries = new Vector();
        for (int i = 0; i < regs.size(); i++) {
            Registration reg = (Registration) regs.elementAt(i);
            if (matches(reg._type, type) && (predicate == null || predicate.match(valuesById(reg))))
                entries.addElement(new URLEntry(reg.remainingLifetime(), reg._url.toString(), null));
        }
        return entries;
    }

    /** The registration's attribute ids to their values, a keyword's being empty, for a Filter. */
    private static Hashtable valuesById(Registration reg) {
        Hashtable values = new Hashtable();
        for (int i = 0; i < reg._attributes.size(); i++) {
            ServiceLocationAttribute attribute = (ServiceLocationAttribute) reg._attributes.elementAt(i);
            values.put(attribute.getId(), attribute.getValues() == null ? new Vector() : attribute.getValues());
        }
        return values;
    }

    /** "*" names every naming authority, "" the default (IANA) one. */
    private String serviceTypes(String namingAuthority, ScopeList scopes) {
        Vector regs = registrations(scopes);
        Vector types = new Vector();
        for (int i = 0; i < regs.size(); i++) {
            ServiceType type = ((Registration) regs.elementAt(i))._type;
            if ((namingAuthority.equals("*") || type.getNamingAuthority().equalsIgnoreCase(namingAuthority))
                    && !types.contains(type.toString()))
                types.addElement(type.toString());
        }
        return String.join(",", types);
    }

    /** The attributes of the URL, or of every service of the type with their values merged, limited to the tags. */
    private String attributes(String urlOrType, ScopeList scopes, String tagList) {
        ServiceType type = urlOrType.indexOf("://") < 0 ? new ServiceType(urlOrType) : null;
        boolean allTags = tagList.length() == 0 || tagList.equals("*");
        Vector tags = allTags ? null : attributesOf(tagList);
        Vector regs = registrations(scopes);
        Vector selected = new Vector();
        for (int i = 0; i < regs.size(); i++) {
            Registration reg = (Registration) regs.elementAt(i);
            if (!reg._url.toString().equals(urlOrType) && (type == null || !matches(reg._type, type)))
                continue;
            for (int j = 0; j < reg._attributes.size(); j++) {
                ServiceLocationAttribute attribute = (ServiceLocationAttribute) reg._attributes.elementAt(j);
                if (!allTags && indexOfId(tags, attribute.getId()) < 0)
                    continue;
                int index = indexOfId(selected, attribute.getId());
                Vector values = index < 0 ? new Vector()
                        : ((ServiceLocationAttribute) selected.elementAt(index)).getValues();
                Vector more = attribute.getValues();
                for (int k = 0; more != null && k < more.size(); k++)
                    if (!values.contains(more.elementAt(k)))
                        values.addElement(more.elementAt(k));
                ServiceLocationAttribute merged = new ServiceLocationAttribute(attribute.getId(), values);
                if (index < 0)
                    selected.addElement(merged);
                else
                    selected.setElementAt(merged, index);
            }
        }
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < selected.size(); i++) {
            ServiceLocationAttribute attribute = (ServiceLocationAttribute) selected.elementAt(i);
            if (i > 0)
                list.append(',');
            Vector values = attribute.getValues();
            if (values == null || values.isEmpty()) {
                list.append(ServiceLocationAttribute.escapeId(attribute.getId()));
                continue;
            }
            list.append('(').append(ServiceLocationAttribute.escapeId(attribute.getId())).append('=');
            for (int j = 0; j < values.size(); j++)
                list.append(j > 0 ? "," : "").append(ServiceLocationAttribute.escapeValue(values.elementAt(j)));
            list.append(')');
        }
        return list.toString();
    }

    private static Vector attributesOf(String tagList) {
        Vector tags = new Vector();
        String[] ids = tagList.split(",");
        for (int i = 0; i < ids.length; i++)
            tags.addElement(new ServiceLocationAttribute(ids[i].trim(), null));
        return tags;
    }

    public static void main(String[] args) throws Exception {
        final DirectoryAgent da = new DirectoryAgent();
        da.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    da.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        while (true)
            Thread.sleep(60000);
    }
}
