/*
 * Keeps track of the directory agents reachable by this agent. Incoming DAAdvert messages are
 * parsed in DAAdvertReceived: an unknown address becomes a new DAInfo registered with the DATester
 * and announced to the SLPAgent, while a known one is checked for a going-down or reboot signal in
 * its stateless boot timestamp. Alongside this, a Timer runs ActiveDiscoverer, which sends service
 * requests for the directory-agent type to the configured SLP address and port and records the
 * addresses that answer as previous responders for the next sends.
 */
package edu.cyverix.net.slp;

import java.net.InetAddress;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The DAFinder finds new DAs, and keep a list of the available ones.
 * Old DAs should be deleted from this list
 */

class DAFinder {
    
    /**
     * This method returns the DAInfo of a DA given its address.
     */
    public DAInfo getDAInfo(InetAddress daAddress) {
	return _daTester.getDAInfo(daAddress);
    }
    
    /**
     * This method returns an enumeration of DAInfo objects for the
     * DAs detected.
     */
    public ServiceLocationEnumeration getDAInfoList() {
	return _daTester.getDAList();
    }
    
    /*
      Remove the DA from the internal list.
    */
    public void DADoNotRespond(DAInfo daInfo) {			
	_daTester.removeFromDAInfoVector(daInfo);
    }

    public void DAAdvertReceived(SLPMessage msg) {
	int xid = msg.getXID();
	DAInfo daInfo;
	FixedSLPMessage daAdvert = (FixedSLPMessage)msg;
	/*
	  Adverts answering an active discovery carry a positive XID; unsolicited adverts are only
	  handled when passive DA detection is enabled in the config.
	*/
	if ((xid > 0) || (_slpConfig.isUsingPassiveDADetection() == true)) {
	    try {
		daAdvert.parseSLPMessageBody();
		
		InetAddress daInetAddress = daAdvert.getInetAddress();
		String daURL = daAdvert.getURL();
		long daStatelessBootTimestamp = daAdvert.getDAStatelessBootTimestamp();
		String scopeList = daAdvert.getScopeList();
		String attrList = daAdvert.getAttributeList();
		String SPI = daAdvert.getSPI();
		Vector authBlockVector = daAdvert.getAuthenticationBlockVector();
		// copy it, as the message is recycled below
		if (authBlockVector != null) authBlockVector = new Vector(authBlockVector);
		daAdvert.recicleMsg();
		
		// The lookup is by address, so an advert from an address already known takes the else
		// branch even if its URL or scopes differ.
		daInfo = _daTester.getDAInfo(daInetAddress);
		
		if (daInfo == null) {
		    daInfo = new DAInfo(daInetAddress,daURL,daStatelessBootTimestamp,scopeList,attrList,SPI,authBlockVector);
		    daInfo.setResponseTime(1);
		    _daTester.addDAToTest(daInetAddress,daInfo);
		    if (xid > 0) _activeDiscoverer.DAAdvertReceived(xid,daInetAddress);
		    _agent.newDAFound(daInetAddress);
		} else {
		    // 0 for the DAStatelessBootTimestamp means that the daAddress WILL GO DOWN
		    if (daStatelessBootTimestamp == 0) {
			_agent.DAGoingDown(daInetAddress);
		    } else if (daStatelessBootTimestamp > daInfo.getBootStatelessTimestamp()) {
			// the DA has rebooted
			daInfo.setBootStatelessTimestamp(daStatelessBootTimestamp);
			_agent.DAReboot(daInetAddress);
		    }
		}
	    } catch(ServiceLocationException e) {
		// A parse failure is only reported on standard error; the message is still recycled below.
		System.err.println("Error parsing DA info");
	    }

	}
	daAdvert.recicleMsg();
    }
    
    private static class ActiveDiscoverer extends TimerTask {
	public void DAAdvertReceived(int xidAD, InetAddress addr) {
	    // Only adverts whose XID equals the running discovery's XID are recorded; run sets it to
	    // -1 when it finishes, so later answers are dropped.
	    if (xidAD != _activeDiscoveryXID) return;	// not an answer to the current active discovery
	    if (_prList != null) _prList.addResponder(addr);
	}
	
	public void run() {
	    synchronized (_lock) {	// only one active discovery at a time
		try {
		    synchronized (_DAsDiscovered) {
			_DAsDiscovered.removeAllElements();
		    }
		    _activeDiscoveryXID = _finder._agent.getNextXID();
		    _prList = new PRList();
		    String locale = _finder._slpConfig.getLocale().getLanguage();
		    FixedSLPMessage msg = (FixedSLPMessage)FixedSLPMessage.SrvRqst(
			_activeDiscoveryXID,true,locale,_prList.toString(),
			DA_SERVICE_TYPE,
			_finder._agentScopes.toString(),"","");
		    // The counter advances only after a full sleep, so an interrupted wait resends and
		    // waits the same timeout again; with timeouts of 1000, 2000 and 3000 ms the request
		    // goes out three times.
		    for (int i = 0, l = _daDiscoveryTimeouts.getNumberOfElements(); i < l; ) {
			// rebuild the request when new previous responders are known
			if (_prList.isThereNewPR() == true) {
			    msg.recicleMsg();
			    msg = (FixedSLPMessage)FixedSLPMessage.SrvRqst(_activeDiscoveryXID,true,locale,_prList.toString(),
				DA_SERVICE_TYPE,
				_finder._agentScopes.toString(),"","");
			}
			msg.sendSLPMessage(_finder._agent.getDatagramSocket(false),_finder._slpAddress,_finder._slpPort);
			try {
			    Thread.sleep(_daDiscoveryTimeouts.getElementAt(i));
			    i++;
			} catch (InterruptedException e) {/* retry the same timeout */}
		    }
		    msg.recicleMsg();
		    // no active discovery in progress anymore
		    _activeDiscoveryXID = -1;
		} catch (ServiceLocationException e) {e.printStackTrace();}
	    }
	}
	
	private void init() {
	    _lock = new Object();
	}
	
	public ActiveDiscoverer(DAFinder finder) {
	    _finder = finder;
	    init();
	    _daDiscoveryTimeouts = _finder._slpConfig.getDADiscoveryTimeouts();
	    _DAsDiscovered = new Vector();
	}
	
	private IntVector _daDiscoveryTimeouts;
	private volatile PRList _prList;
	private volatile int _activeDiscoveryXID;
	private Vector _DAsDiscovered;
	
	private Object _lock;
	
	// instance of the external class
	final DAFinder _finder;
    }

    private void init() {
	_randomWait = new Random();
    }

    public DAFinder(SLPAgent agent, ScopeList scopes, InetAddress slpAddress, int slpPort) throws ServiceLocationException {
	// init runs first so the Random exists before scheduling; _activeDiscoverer is created only
	// after _slpConfig is set because its constructor reads the discovery timeouts through the
	// finder.
	init();
	
	_agent = agent;
	_slpAddress = slpAddress;
	_slpPort = slpPort;
	_slpConfig = SLPConfig.getSLPConfig();

	// SA scopes = list passed or the default ones
	if (scopes != null ) _agentScopes = scopes;
	else _agentScopes = _slpConfig.getScopes();

	// new Timer(true) starts a daemon thread that outlives this constructor until stop. The first
	// discovery waits a random delay from Random.nextInt(getRandomWaitBound()), which requires a
	// positive bound, so it starts somewhere in [0, bound) ms.
	_timer = new Timer(true);
	_activeDiscoverer = new ActiveDiscoverer(this);
	_daTester = new DATester(_slpConfig,_agent, _agentScopes);

	// Schedule the active DA discovery: periodic for intervals of at least
	// 15 minutes, a single run for smaller positive intervals, none otherwise
	if (_slpConfig.getDAActiveDiscoveryInterval() >= SLPConfig.MINIMUM_DA_FIND_INTERVAL ) _timer.schedule(_activeDiscoverer, _randomWait.nextInt(_slpConfig.getRandomWaitBound()), _slpConfig.getDAActiveDiscoveryInterval());
	else if (_slpConfig.getDAActiveDiscoveryInterval() > 0 ) _timer.schedule(_activeDiscoverer, _randomWait.nextInt(_slpConfig.getRandomWaitBound()));
	    
	_daTester.start();
    }
    
    /**
     * Stops the active discovery timer and the DA tester of a finder that is being replaced.
     */
    void stop() {
	_timer.cancel();
	_daTester.interrupt();
    }

    private SLPAgent _agent;
    private SLPConfig _slpConfig;
    private Timer _timer;

    private static final String DA_SERVICE_TYPE = "service:directory-agent";

    private ScopeList _agentScopes;
    private InetAddress _slpAddress;
    private int _slpPort;

    private DATester _daTester;
    private ActiveDiscoverer _activeDiscoverer;
    private Random _randomWait;
}
