/*
 * Acts as the process-wide User Agent: a single lazily created instance that owns a multicast
 * socket, a UDP listener and a DA finder. Each find method builds a scope list from the given
 * names or the configured scopes, makes sure the DA finder exists, takes a new transaction id,
 * registers a requester under that id and starts it, then returns the requester's result
 * enumeration. Messages arriving through the listener are parsed on pool threads. Replies go back
 * to their requester by id, and DA adverts go to the DA finder. DA events update a DA list and
 * notify callbacks.
 */
package edu.cyverix.net.slp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * This class is a singleton that exposes UA functionalities
 */
class UserAgent extends SLPAgent implements Locator{


  /**
   * Set by getUserAgent under the class lock, so only one instance is ever built.
   */
  private static UserAgent _userAgent;
  protected static final String SLP_REQUESTER = "SLP_REQUESTER";
  /**
   * True until the first find call and again after resetLocator; volatile so that other threads
   * reading it see each change.
   */
  protected volatile static boolean _stopThreads = true;


  /**
   * Requests go to the broadcast address when the configuration says broadcast only, and to the
   * multicast address otherwise. I/O and security failures both become the same SLP error.
   */
  public void startSocket() throws ServiceLocationException{
    try{
      _uaSocket = getNewSocket();
      _requestAddress = _slpConfig.isBroadcastOnly() ? _slpConfig.getBroadcastAddress() :
                                                    _slpConfig.getMulticastAddress();

      // Must come after _uaSocket is set, because the listener's thread asks this agent for the
      // socket.
      _udpListener = new UDPListener(this); // this call will start the UDP socket to start listening UDP messages
    }catch(IOException ex){
      throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED);
    }catch(SecurityException ex){
      throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED);
    }
  }
  
  public void noResponseFromDA(DAInfo da){
      _daFinder.DADoNotRespond(da);
  }

  /**
   * Returns the singleton User Agent, creating it on first use.
   */
  public static synchronized UserAgent getUserAgent() throws ServiceLocationException{
    if (_userAgent == null){
      _userAgent = new UserAgent();
    }
    return _userAgent;
  }
  
  /**
   * Builds the DA finder only once, so later calls keep the first call's scope list whatever
   * scopes they pass.
   */
  private final synchronized void initDAFinder(ScopeList toScopeList) throws ServiceLocationException{
    if (_daFinder == null){
      _daFinder = new DAFinder(this, toScopeList, _requestAddress, _slpConfig.getPort());
    }
    // this is true if this.resetLocator has been called
    _stopThreads = false;
  }

  
  /**
   * Dropping the finder makes the next find call build a new one with that call's scopes.
   */
  public synchronized void resetLocator(){
    _stopThreads = true;
    if (_daFinder != null) _daFinder.stop();
    _daFinder = null;
    _daList.removeAllElements();
  }
  
  public ServiceLocationEnumeration findServices(String serviceType,
                                                 ScopeList scopes,
                                                 String predicate)
  throws ServiceLocationException{

    initDAFinder(scopes);
    int xid = getNextXID();
    
    SLPRequester req = SLPRequester.getSrvRequester
            (xid, _locale.getLanguage(), scopes, this, serviceType, predicate);
    // Registered before start, so a reply that arrives quickly can already find its requester by
    // id.
    _requests.put( new Integer(xid), req );
    req.start();
    return req.getResult();
  }
  
  public void newDAFound(InetAddress da){
    _daList.addElement(da);
    CallBack.notifyListeners(CallBack.NEW_DA, da.getHostAddress());
  }
  
  public void DAGoingDown(InetAddress da){
    _daList.remove(da);
    CallBack.notifyListeners(CallBack.DA_GOING_DOWN, da.getHostAddress());
  }

  public void DAReboot(InetAddress da){
  }
  
  /**
   * Creates the UA Socket and returns it
   */
  private final MulticastSocket getNewSocket()
  throws SocketException, IOException, SecurityException {
    // nice defaults from SLPConfig
    MulticastSocket result = new MulticastSocket();
    // The TTL limits how many router hops multicast requests travel.
    result.setTimeToLive(_slpConfig.getMulticastTTL());

    // set the size of the udp socket from the config
    result.setSendBufferSize(_slpConfig.getMTU());
    // Both the send and receive buffers are sized to the configured MTU.
    result.setReceiveBufferSize(_slpConfig.getMTU());

    return result;
  }
  
  public synchronized DatagramSocket getDatagramSocket(boolean createNew)
  throws ServiceLocationException{
    if (createNew){
      try{
        // Closes and replaces the socket under this agent's lock, which also covers the return.
        _uaSocket.close();
        _uaSocket = getNewSocket();
      }catch(IOException ex){
        throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED);
      } catch (SecurityException ex){
        throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED);
      }
    }
    return _uaSocket;
  }
  
  /**
   * The returned Runnable parses the message only when the pool runs it, so parsing happens on a
   * pool thread and not on the receive thread.
   */
  public Runnable getSLPMessageHandler(SLPMessage msg){
    /**
     * This inner class executes the replies received from DAs.
     */
    class SLPMessageHandler implements Runnable{
      protected SLPMessage _slpMsg;
      
      public void run(){
        try{
          // PENDING - security hole here. An attacker can fill up our port
          // and eat memory space, because SLP specifies that the payload is 
          // given by 3 bytes. So, I should think of the possibility of 
          // checking this number before trying to build the final SAAdvert.
          // And, if I receive a message with a payload too big, I should just drop it.
          _slpMsg.parseSLPHeader();//this will call the methods to read thru the message.
          
          // check what kind of message this is and give it to the correct module.
          switch (_slpMsg.getFunctionId()){
            case SLPMessage.SrvRply:
              manageReply(_slpMsg);
              break;
              
            case SLPMessage.DAAdvert: // with no DA finder it is recycled
              DAFinder finder = _daFinder;
              if (finder != null)
                finder.DAAdvertReceived(_slpMsg);
              else
                ((FixedSLPMessage)_slpMsg).recicleMsg();
              break;
            
            case SLPMessage.SrvTypeRply:
              manageReply(_slpMsg);
              break;
            default:
              // not a message for the UA: recycle it
               ((FixedSLPMessage)_slpMsg).recicleMsg();
              break;
          }//end switch
        }catch (ServiceLocationException ex){
          // Parse and overflow errors are dropped silently and any other code prints a trace; in
          // every case a FixedSLPMessage is then recycled.
          switch (ex.getErrorCode()){
            case ServiceLocationException.PARSE_ERROR:
            case ServiceLocationException.BUFFER_OVERFLOW:
              break;
            default:
              ex.printStackTrace();
           }
          if (_slpMsg != null &&_slpMsg instanceof FixedSLPMessage) 
             ((FixedSLPMessage)_slpMsg).recicleMsg();
        }
      } //end run
      
      // this method will dispatch the replies received to a thread that is waiting
      // for it to assemble the results list.
      private final void manageReply(SLPMessage msg){
        int xID = msg.getXID();

        // Requesters are keyed by Integer transaction id, as stored by the find methods and
        // removed by requestFinished.
        SLPRequester r  = (SLPRequester)_requests.get(new Integer(xID));
        if (r != null){
          r.replyReceived(msg);
        }else{
          // no request is waiting for this reply: recycle it
          ((FixedSLPMessage)msg).recicleMsg();
        }
      }
      
      SLPMessageHandler(SLPMessage msg){
        _slpMsg = msg;
      }

    }// end inner class
    
    return new SLPMessageHandler(msg);
  }
  
  public Locale getLocale(){
    return _locale;
  }
  
  // Implementation of _srv-type service
  public ServiceLocationEnumeration findServiceTypes(String namingAuthority,
                                                     Vector scopes)
    throws ServiceLocationException
  {
    ScopeList scopeList = null;

    // For example, the scopes {"a","b"} become "a,b"; a null or empty vector falls back to the
    // configured scopes.
    if (scopes != null && scopes.size() > 0){
      // create a new scope list with the given scopes with each scope 
      // separated by a comma. Other characters not allowed i the scope names 
      // cause exceptions, such as '(' or symbols in general such as '+-...',etc
      StringBuffer scopeString = new StringBuffer();
      scopeString.append( (String)scopes.elementAt(0) );
      for (int i=1; i<scopes.size(); i++){
        scopeString.append(',');
        scopeString.append( (String)scopes.elementAt(i) );
      }
      scopeList = new ScopeList(scopeString.toString());
    }else{
      scopeList = _slpConfig.getScopes();
    }

    initDAFinder(scopeList);
    int xid = getNextXID();

    SLPRequester req = SLPRequester.getSrvTypeRequester
            (xid, _locale.getLanguage(), scopeList, this, namingAuthority);
    _requests.put( new Integer(xid), req );
    req.start();

    return req.getResult();
  }
  
  public ServiceLocationEnumeration findServices(ServiceType serviceType,
                                                 Vector scopes,
                                                 String predicate)
    throws ServiceLocationException
  {
    ScopeList scopeList = null;

    if (scopes != null && scopes.size() > 0){
      // create a new scope list with the given scopes with each scope
      // separated by a comma. Other characters not allowed i the scope names
      // cause exceptions, such as '(' or symbols in general such as '+-...',etc
      StringBuffer scopeString = new StringBuffer();
      scopeString.append( (String)scopes.elementAt(0) );
      for (int i=1; i<scopes.size(); i++){
        scopeString.append(',');
        scopeString.append( (String)scopes.elementAt(i) );
      }
      scopeList = new ScopeList(scopeString.toString());
    }else{
      scopeList = _slpConfig.getScopes();
    }
    
    // PENDING possible escaping and quoting procedure for Vectors

    if(serviceType != null){
      String serviceString = serviceType.toString();

      // A null predicate is sent as an empty string.
      if(predicate == null) predicate = "";
      return findServices(serviceString, scopeList, predicate);
    }

    // Reached only when the service type is null, after the scope list has already been built.
    throw new IllegalArgumentException("ServiceType cannot be null");
  }

  
  public ServiceLocationEnumeration findAttributes(ServiceURL srvURL,
                                                   Vector scopes,
                                                   Vector attrIds)
                                                   throws ServiceLocationException
  {
    // Both public overloads turn their first argument into text and share the private method
    // below.
    String serviceString = srvURL.toString();
    return findAttributes(serviceString, scopes, attrIds);
  }

  
  public ServiceLocationEnumeration findAttributes(ServiceType serviceType,
                                                   Vector scopes,
                                                   Vector attrIds)
                                                   throws ServiceLocationException
  {
    String serviceString = serviceType.toString();
    return findAttributes(serviceString, scopes, attrIds);
  }

  
  private final ServiceLocationEnumeration findAttributes(String srvName,
                                                          Vector scopes,
                                                          Vector attrIds)
                                                          throws ServiceLocationException
  {
    ScopeList scopeList = null;
    String idsFilter = null;

    if (scopes != null && scopes.size() > 0){
      StringBuffer scopeString = new StringBuffer();
      scopeString.append((String)scopes.elementAt(0));
      for (int i=1; i<scopes.size(); i++){
        scopeString.append(',');
        scopeString.append((String)scopes.elementAt(i));
      }
      scopeList = new ScopeList(scopeString.toString());
    }else{
      scopeList = _slpConfig.getScopes();
    }

    initDAFinder(scopeList);

    // Attribute ids are joined with commas, and with none given the filter is "*", which is sent
    // as the id list.
    if (attrIds != null && attrIds.size() > 0){
      StringBuffer attrIdsString = new StringBuffer();
      attrIdsString.append((String)attrIds.elementAt(0));
      for (int i=1; i<attrIds.size(); i++){
        attrIdsString.append(',');
        attrIdsString.append((String)attrIds.elementAt(i));
      }
      idsFilter = attrIdsString.toString();
    }else{
      idsFilter = "*";
    }

    int xid = getNextXID();

    SLPRequester req = SLPRequester.getAttrRequester
            (xid, _locale.getLanguage(), scopeList, this, srvName, idsFilter);
    _requests.put( new Integer(xid), req );
    req.start();
    return req.getResult();
  }

  
  /**
   * Relies on a DA finder built by an earlier find call; before such a call, or after
   * resetLocator, _daFinder is null.
   */
  public DASelector getDASelector(ScopeList scopes){
    return new DASelector(_daFinder.getDAInfoList(), scopes);
  }

  public DAInfo getDAInfo(InetAddress da){
    return _daFinder.getDAInfo(da);
  }

  public void noAnswerFromDA(InetAddress da) {
    _daList.remove(da);
    CallBack.notifyListeners(CallBack.NO_ANSWER_FROMDA, da.getHostAddress());
  }

  /**
   * Once removed, the id no longer routes replies, so later replies with it are recycled.
   */
  public void requestFinished(int xid){
     // remove the SLP requester
    _requests.remove(new Integer(xid));
  }
  
  public InetAddress getRequestAddress(){
    return _requestAddress;
  }


  // holds the DA addresses that respond to this UA
  // UAs can have more than one DA

  private DAFinder _daFinder;
  private Hashtable _requests;
  private Vector _daList;
  private Locale _locale;
  
  private InetAddress _requestAddress;
  private int _requestXID;
  private MulticastSocket _uaSocket;
  private ScopeList _uaScopes;
  private UDPListener _udpListener;
  
  int con;

  private final void initFields(){
     con = 0;
  }

  
  private UserAgent() throws ServiceLocationException{
    initFields();
    // The configuration must be set before startSocket, which reads the TTL, MTU and request
    // addresses from it.
    _slpConfig = SLPConfig.getSLPConfig();
    startSocket();
    _requests = new Hashtable();
    _daList = new Vector();
    _locale = _slpConfig.getLocale();
    SLPLogger.log("Starting User Agent.");
  }
  
  
}//UserAgent
