/*
 * Builds one process-wide SLP configuration from three layers: built-in defaults, an optional
 * properties file, and overrides registered with setDefault. getSLPConfig creates the single
 * instance on its first call, and the constructor runs loadSLPConfig. loadSLPConfig assembles the
 * property table, then loadPropertiesToVariables parses and range-checks each value into a typed
 * field, replacing bad values with defaults and printing a message to standard error. Agents read
 * the typed fields through the getters. setConfigValue changes one property, reparses everything,
 * writes the file back and tells the caller whether the agent must restart, while reload repeats
 * the whole load from scratch.
 */
package edu.cyverix.net.slp;

import edu.cyverix.net.DatagramSocketFactory;
import edu.cyverix.net.DatagramSocketFactoryImpl;
import edu.cyverix.net.SocketFactory;
import edu.cyverix.net.SocketFactoryImpl;
import edu.cyverix.utils.ConfigFileHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * The constructor is private, so instances come only from the synchronized getSLPConfig methods;
 * the static fields below are shared by every load and survive reload.
 */
public class SLPConfig {
	public final static int VERSION = 2;
	/***************************************************************************
	 * CONSTANT DECLARATION 
	 **************************************************************************/

	private final static String MULTICAST_SLP_ADDRESS = "239.255.255.253";
	private final static String BROADCAST_ADDRESS = "255.255.255.255";
	private final static String TRUE = "true";
	private final static String FALSE = "false";
	private final static String EMPTY_STRING = "";
	private final static String DEFAULT_SCOPE = "DEFAULT";
	private final static String DEFAULT_CONFIG_FILE = "slp.conf";
	private final static String DEFAULT_LOCALE = "en";
	private final static String DEFAULT_COUNTRY = "us";
	/**
	 * Port used when net.slp.port is missing, negative or not a number; it is also the source of
	 * that property's default text.
	 */
	private static int DEFAULT_PORT = 427;

	// ALL_RESULTS means no limit on the number of results
	final public static int ALL_RESULTS = -1;

	/**
	 * Lower bound for net.slp.MTU; a smaller configured value is rejected and replaced by this
	 * one, so 1200 becomes 1400.
	 */
	final private static int MINIMUM_MTU = 1400;
	final private static int CONFIG_MULTICAST_TTL = 255;
	/**
	 * 15 * 60 * 1000 = 900000 ms; the default table stores it as 900 seconds, and parsing
	 * multiplies it back by 1000.
	 */
	final public static int MINIMUM_DA_FIND_INTERVAL = 15*60*1000;//in Milliseconds;
	
	// Configuration: default values for the timeouts.
	final private static int CONFIG_MTU = MINIMUM_MTU;
	final public static int DEFAULT_MTU = CONFIG_MTU;
	/**
	 * Comma-separated millisecond list that parseIntList turns into five entries of 3000.
	 */
	final private static String CONFIG_MC_RETRY = "3000,3000,3000,3000,3000";
	final private static int CONFIG_MC_MAX = 15000;

	final private static int CONFIG_START_WAIT = 3000; // 3 seconds

	final private static int CONFIG_RANDOM_WAIT_BOUND = 1000;

	//Units are in milliseconds (1/1000) of a second.
	final private static int CONFIG_RETRY = 2000;

	/**
	 * Serves as the default text for both the DA discovery timeouts and the datagram timeouts.
	 */
	final private static String CONFIG_DA_DISC_RETRY = "2000,2000,2000,2000,3000,4000";
	final private static int CONFIG_RETRY_MAX = 15000;

	// 3 hours in milliseconds
	final private static int CONFIG_DA_BEAT = 3 * 60 * 60 * 1000;
	final private static int CONFIG_DA_FIND = MINIMUM_DA_FIND_INTERVAL;
	final private static int CONFIG_REG_PASSIVE = 3000;
	final private static int CONFIG_REG_ACTIVE = CONFIG_REG_PASSIVE;

	// 5 Minutes in milliseconds
	final private static int CONFIG_CLOSE_CONN = 5 * 60 * 1000;

	final private static boolean DEFAULT_REGISTER_WITH_DA = true;

	// Timeout to get answer from SA or DA Agents.
	final private static int DEFAULT_TIMEOUT_REQUEST_TO_DA = 15000;
	final private static int DEFAULT_TIMEOUT_REQUEST_TO_SA = 15000;

	/** Configuration File Keys*/
	final public static String IS_DA = "net.slp.isDA";
	final public static String DA_HEARTBEAT = "net.slp.DAHeartBeat";
	final public static String DA_ATTRIBUTES = "net.slp.DAAttributes";
	final public static String USE_SCOPES = "net.slp.useScopes";
	final public static String DA_ADDRESSES = "net.slp.DAAddresses";
	final public static String TRACE_DA_TRAFFIC = "net.slp.traceDATraffic";
	final public static String TRACE_MSG = "net.slp.traceMsg";
	final public static String TRACE_DROP = "net.slp.traceDrop";
	final public static String TRACE_REG = "net.slp.traceReg";
	final public static String SERIALIZED_REG_URL = "net.slp.serializedRegURL";
	final public static String IS_BROADCAST_ONLY = "net.slp.isBroadcastOnly";
	final public static String PASSIVE_DA_DETECTION = "net.slp.passiveDADetection";
	final public static String MULTICAST_TTL = "net.slp.multicastTTL";
	final public static String DA_ACTIVE_DISCOVERY_INTERNAL = "net.slp.DAActiveDiscoveryInterval";
	final public static String MULTICAST_MAXIMUM_WAIT = "net.slp.multicastMaximumWait";
	final public static String MULTICAST_TIMEOUTS = "net.slp.multicastTimeouts";
	final public static String DA_DISCOVERY_TIMEOUTS = "net.slp.DADiscoveryTimeouts";
	final public static String DATAGRAM_TIMEOUTS = "net.slp.datagramTimeouts";
	final public static String RANDOM_WAIT_BOUND = "net.slp.randomWaitBound";
	final public static String MTU = "net.slp.MTU";
	final public static String INTERFACES = "net.slp.interfaces";
	final public static String SA_ATTRIBUTES = "net.slp.SAAttributes";
	final public static String LOCALE = "net.slp.locale";
	final public static String MAX_RESULTS = "net.slp.maxResults";
	final public static String TYPE_HINT = "net.slp.typeHint";
	final public static String SECURITY_ENABLE = "net.slp.securityEnable";
	final public static String REGISTER_WITH_DA = "net.slp.registerWithDa";
	final public static String ANSWER_BROADCAST = "net.slp.answerBroadcast";
	final public static String SLP_PORT = "net.slp.port";

	final public static String PACKAGE_IP_ID = "packageAddress";
	final public static String DA_IP_ADDRESS = "DAIPAddress";

	/**
	 * Name of a system property; when it is set, its value replaces both the default file name and
	 * any name passed to getSLPConfig(String).
	 */
	final public static String CONFIG_FILE_ENV_KEY = "slp.conf.path";
	
	/** Action Constants*/
	final public static int DO_NOT_RESTART_AGENT = 0;
	/**
	 * Returned by setConfigValue and reload to tell the caller that the running agent must restart
	 * for the change to take effect.
	 */
	final public static int RESTART_AGENT = 1;
	final public static int SHUT_DOWN_AGENT = 2;

	/***************************************************************************
	 * INTERFACE VARIABLES 
	 **************************************************************************/
	private static Properties _defaultSLPProperties;
	/**
	 * The singleton; stays null until the first getSLPConfig call and is never reset here.
	 */
	private static SLPConfig _slpConfig;
	/**
	 * Overrides registered by setDefault; they are copied over the file's values on every load, so
	 * they win over the file.
	 */
	private static Hashtable _userDefaults;
	/**
	 * Static so getSLPConfig(String) can set it before construction; after loading it holds the
	 * path that was read, and savePropertiesToDisk later writes to the same path.
	 */
	private static String _fileName;

	/***************************************************************************
	 * CLASS VARAIBLES 
	 **************************************************************************/
	private ConfigFileHandler _slpProperties;
	private File _configFile;

	// SA Configuration
	private boolean _isDA;
	private int _daHeartBeat;
	private String _daAttributes;
	private String _useScopesString;
	private ScopeList _useScopes;
	private StringVector _daAddresses;
	private boolean _traceDATraffic;
	private boolean _traceMsg;
	private boolean _traceDrop;
	private boolean _traceReg;
	private String _serializedRegURL;
	private boolean _isBroadcastOnly;
	private boolean _passiveDADetection;
	private int _multicastTTL;
	/**
	 * Held in milliseconds, although the property is written in seconds.
	 */
	private int _DAActiveDiscoveryInterval;
	private int _multicastMaximumWait;
	private int _port;
	private IntVector _multicastTimeouts;
	private IntVector _DADiscoveryTimeouts;
	private IntVector _datagramTimeouts;
	private int _randomWaitBound;
	private int _MTU;
	private StringVector _interfaces;

	// UA Configuration
	private String _saAttributes;
	private Locale _locale;
	private int _maxResults;
	private String _typeHint;
	private boolean _securityEnable;
    private InetAddress _broadcastAddress;
    private InetAddress _multicastAddress;
    private Random randomWait;

    // Internal parameters
    private boolean _registerWhithDA;
    private boolean _answerBroadcast;
    private int _timeoutRequestToDA;
    private int _timeoutRequestToSA;

	private DatagramSocketFactory _datagramSocketFactory;
	private SocketFactory _socketFactory;

	/**
	 * The order of steps matters. Defaults must exist before the handler is built on them, and
	 * user defaults are applied after the file so they override it. Addresses are resolved after
	 * parsing, so a multicast lookup failure can force broadcast-only without the file's
	 * isBroadcastOnly value overwriting it.
	 */
	private final void loadSLPConfig()  {
		loadDefaultProperties();
		_slpProperties = new ConfigFileHandler(_defaultSLPProperties);	
		
		//Try to find the config file path using a system property.
		String configFileFromEnvironment = System.getProperty(CONFIG_FILE_ENV_KEY);
		
		// The system property takes precedence over both the default name and a name given to
		// getSLPConfig(String).
		if(configFileFromEnvironment != null)
		   _fileName = configFileFromEnvironment;
		
		// Check to see if we have passed in a slp.conf filename.
		// An example of a filename is "/etc/slp_new.conf".
		if (_fileName == null) {
			// A relative name, so it resolves against the working directory of the process.
			_fileName = DEFAULT_CONFIG_FILE;
			_configFile = new File(_fileName);
		} else {
			_configFile = new File(_fileName);
		}

		// If the config file exists, lets load it. If not, the defaults are used.
		if (_configFile.exists()) {
			// A missing file is not an error, because values then come from the defaults alone;
			// only SecurityException is caught here.
			try {
				_slpProperties.load(_fileName);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		} else {
			SLPLogger.log("Configuration file 'slp.conf' was not found.");
			SLPLogger.log("Using default configuration.");
		}	

		loadUserDefaults();

		/* Set configuration variables to values from file. */
		loadPropertiesToVariables();
		
		// If the multicast address cannot be resolved, the agent switches to broadcast only.
		try {
			_multicastAddress = InetAddress.getByName(MULTICAST_SLP_ADDRESS);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			_isBroadcastOnly = true;
		}
		
		try {
			_broadcastAddress = InetAddress.getByName(BROADCAST_ADDRESS);
		}
		catch(UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each numeric property is parsed in its own try block, so one bad value resets only that
	 * field to its constant default and the rest still load. Boolean flags compare
	 * case-insensitively with "true", so any other text, including a typo, reads as false.
	 */
	private final void loadPropertiesToVariables() {
		// Set all properties to its variables
		_isDA = _slpProperties.getProperty(IS_DA).equalsIgnoreCase(TRUE);

		// A negative port is turned into a NumberFormatException so it shares the fallback path
		// with unparsable text; 0 passes the check.
		try {
			_port = Integer.parseInt(_slpProperties.getProperty(SLP_PORT));
			if(_port<0)
				throw new NumberFormatException(SLP_PORT);
		}
		catch(NumberFormatException nfe) {
			System.err.println("Error in Configuration File: "+SLP_PORT+" property must be a positive integer.\nSetting to Default: "+DEFAULT_PORT);
			_port=DEFAULT_PORT;
		}

		// Kept in the units written in the file; the fallback is 3 hours, 10800000.
		try {
			_daHeartBeat = Integer.parseInt(_slpProperties.getProperty(DA_HEARTBEAT));
			if(_daHeartBeat<0)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			System.err
			.println("Error in Configuration File: "
					+ DA_HEARTBEAT+" property must be a positive integer.\nSetting to Default (3 hours)");
			_daHeartBeat = CONFIG_DA_BEAT;
		}

		_daAttributes = _slpProperties.getProperty(DA_ATTRIBUTES);

		_useScopesString = _slpProperties.getProperty(USE_SCOPES);
		// An unparsable scope list falls back to the single scope DEFAULT.
		try {
			_useScopes = new ScopeList(_useScopesString);
		} catch (ServiceLocationException e1) {
			try {
				_useScopes = new ScopeList(DEFAULT_SCOPE);
			} catch (ServiceLocationException e) {
				e1.printStackTrace();
			}
		}

		// "a,b" yields two entries; an empty value yields a one-entry vector holding the empty
		// string.
		_daAddresses = parseStringList(_slpProperties.getProperty(DA_ADDRESSES), EMPTY_STRING);
		_traceDATraffic = _slpProperties.getProperty(TRACE_DA_TRAFFIC).equalsIgnoreCase(TRUE);
		_traceMsg = _slpProperties.getProperty(TRACE_MSG).equalsIgnoreCase(TRUE);
		_traceDrop = _slpProperties.getProperty(TRACE_DROP).equalsIgnoreCase(TRUE);
		_traceReg = _slpProperties.getProperty(TRACE_REG).equalsIgnoreCase(TRUE);
		_serializedRegURL = _slpProperties.getProperty(SERIALIZED_REG_URL);
		_isBroadcastOnly = _slpProperties.getProperty(IS_BROADCAST_ONLY).equalsIgnoreCase(TRUE);
		_passiveDADetection = _slpProperties.getProperty(PASSIVE_DA_DETECTION).equalsIgnoreCase(TRUE);

		// Only 1 to 255 is accepted, so 0 or 300 becomes 255.
		try {
			_multicastTTL = Integer.parseInt(_slpProperties.getProperty(MULTICAST_TTL));
			if(_multicastTTL<1||_multicastTTL>255)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			System.err.println("Error in Configuration File: "
					+ MULTICAST_TTL+" property must be a positive integer.\nSetting to Default ("+CONFIG_MULTICAST_TTL+")");
			_multicastTTL = CONFIG_MULTICAST_TTL;
		}

		try {
			// The file value is in seconds, so 60 becomes 60000 ms. Zero is allowed and negatives
			// reset to 900000 ms. The multiplication happens before the check, so a product that
			// wraps negative, such as 3000000 seconds, is reset like any other negative value.
			_DAActiveDiscoveryInterval = Integer.parseInt(_slpProperties.getProperty(DA_ACTIVE_DISCOVERY_INTERNAL))*1000;
			if(_DAActiveDiscoveryInterval<0)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			System.err
			.println("Error in Configuration File: "
					+ DA_ACTIVE_DISCOVERY_INTERNAL+" property must be a positive integer or Zero."
					+"\nSetting to Default ("+CONFIG_DA_FIND/1000+" seconds)");
			_DAActiveDiscoveryInterval = CONFIG_DA_FIND;
		}

		try {
			// Must be at least 1; otherwise 15000 is used.
			_multicastMaximumWait = Integer.parseInt(_slpProperties
					.getProperty(MULTICAST_MAXIMUM_WAIT));
			if(_multicastMaximumWait<1)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			System.err.println("Error in Configuration File: "
					+ MULTICAST_MAXIMUM_WAIT+" property must be a positive integer.\nSetting to Default ("+CONFIG_MC_MAX/1000+" seconds)");
			_multicastMaximumWait = CONFIG_MC_MAX;
		}

		// Invalid lists fall back to the default value of the property
		_multicastTimeouts = parseIntList(_slpProperties.getProperty(MULTICAST_TIMEOUTS), MULTICAST_TIMEOUTS);
		_DADiscoveryTimeouts = parseIntList(_slpProperties.getProperty(DA_DISCOVERY_TIMEOUTS), DA_DISCOVERY_TIMEOUTS);
		_datagramTimeouts = parseIntList(_slpProperties.getProperty(DATAGRAM_TIMEOUTS), DATAGRAM_TIMEOUTS);

		try {
			// Values below 1 reset to 1000.
			_randomWaitBound = Integer.parseInt(_slpProperties.getProperty(RANDOM_WAIT_BOUND));
			if(_randomWaitBound<1)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			System.err.println("Error in Configuration File: "
					+ RANDOM_WAIT_BOUND+" property must be a positive integer.\nSetting to Default ("+CONFIG_RANDOM_WAIT_BOUND/1000+" second)");
			_randomWaitBound = CONFIG_RANDOM_WAIT_BOUND;
		}

		try {
			// CONFIG_MTU equals MINIMUM_MTU, so this is the 1400 floor.
			_MTU = Integer.parseInt(_slpProperties.getProperty(MTU));
			if(_MTU<CONFIG_MTU)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			System.err.println("Error in Configuration File: "
					+ MTU+" property must be integer greater or equal to " +MINIMUM_MTU 
					+".\nSetting to Default ("+CONFIG_MTU+" second)");
			_MTU = CONFIG_MTU;
		}

		// Same list rule as the DA addresses, so no interfaces configured means a single
		// empty-string entry.
		_interfaces = parseStringList(_slpProperties.getProperty(INTERFACES), EMPTY_STRING);
		_saAttributes = _slpProperties.getProperty(SA_ATTRIBUTES);
		// Only the language comes from the property; the country is always "us".
		_locale = new Locale(_slpProperties.getProperty(LOCALE), DEFAULT_COUNTRY);
		try {
			_maxResults = Integer.parseInt(_slpProperties.getProperty(MAX_RESULTS));
			// Accepts -1 (ALL_RESULTS, meaning no limit) or any positive count; 0 or -5 fall back
			// to -1.
			if(_maxResults<-1||_maxResults==0)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			System.err.println("Error in Configuration File: "
					+ MAX_RESULTS+" property must be a positive integer or -1.\nSetting to Default ("+CONFIG_MTU+" second)");
			_maxResults = ALL_RESULTS;
		}
		_typeHint = _slpProperties.getProperty(TYPE_HINT);
		_securityEnable = _slpProperties.getProperty(SECURITY_ENABLE).equalsIgnoreCase(TRUE);

		// Internals
		_registerWhithDA = !_slpProperties.getProperty(REGISTER_WITH_DA).equalsIgnoreCase(FALSE);
		// These two flags default to true: only the literal "false", in any case, turns them off,
		// which is the reverse of the trace and broadcast flags above.
		_answerBroadcast = !_slpProperties.getProperty(ANSWER_BROADCAST).equalsIgnoreCase(FALSE);
		_timeoutRequestToDA = DEFAULT_TIMEOUT_REQUEST_TO_DA;
		_timeoutRequestToSA = DEFAULT_TIMEOUT_REQUEST_TO_SA;
	}

	/**
	 * Splits on commas with StringTokenizer, which drops empty tokens and does not trim, so "a,,b"
	 * gives two entries and "a, b" gives "a" and " b". When no token remains, the result holds one
	 * element, defautValue, rather than being empty.
	 */
	public static StringVector parseStringList(String s, String defautValue) {
		StringTokenizer stok = new StringTokenizer(s, ",");
		int cnt = stok.countTokens();
		StringVector returnVector;

		if (cnt > 0) {
			returnVector = new StringVector(cnt);
			for (int i = 0; i < cnt; i++) {
				returnVector.addElement(stok.nextToken());
			}
		} else {
			returnVector = new StringVector(1);
			returnVector.addElement(defautValue);
		}
		return returnVector;
	}

	/**
	 * Parses a comma list of positive ints; on any bad or non-positive entry it reparses the
	 * property's default list from _defaultSLPProperties instead. The recursive call passes null
	 * as the name, so it looks up no default and recursion stops at depth one. For example,
	 * "3000,0" is rejected at 0 and yields the five 3000 ms entries of the default multicast list.
	 * An empty list also uses the default, and with no default it returns null.
	 */
	private final IntVector parseIntList(String list, String propertyName) {
		IntVector returnVector = null;
		StringTokenizer stok = new StringTokenizer(list, ",");
		int cnt = stok.countTokens();
		String propertyDefaultValue=null;
		if(propertyName!=null)
			propertyDefaultValue =_defaultSLPProperties.getProperty(propertyName);
		
		if (cnt > 0) {
			returnVector = new IntVector(cnt);
			// If this fails, then the list in the config file was setup wrong
			try {
				for (int i = 0; i < cnt; i++) {

					int interval = Integer.parseInt(stok.nextToken());
					// Zero and negatives are rejected the same way as text.
					if(interval<=0)
						throw new NumberFormatException("Number must be positive");
					returnVector.addElement(interval);
				}
			} catch (NumberFormatException nfe) {
				System.err.println("Error in Configuration File: "+propertyName+" property must have a list of positive integer values.");
				if(propertyDefaultValue!=null){
					System.err.println("Setting to default "+propertyDefaultValue);
					returnVector =parseIntList(propertyDefaultValue,null);
				} else
					System.err.println("It does not exist a default values for this property");
			}
		} else 
			if(propertyDefaultValue!=null)
				returnVector =parseIntList(propertyDefaultValue,null);

		return returnVector;
	}

	/***************************************************************************
	 * INTERFACE METHODS 
	 **************************************************************************/
	/**
	 * Getter for this agents configuration filename. Will return the
	 * default configuration file if none was given.
	 * 
	 * @return String the filename of the configuration file that is being used
	 *         for this agents start-up setup.
	 */
	public String getSLPConfigFileName() {
		// Holds "slp.conf" when neither a name nor the system property was given.
		return _fileName;
	}

	/**
	 * @throws ServiceLocationException
	 * 
	 */
	public static synchronized SLPConfig getSLPConfig()
	throws ServiceLocationException {
		// Synchronized so that concurrent first calls build only one instance.
		if(_slpConfig==null)
			_slpConfig = new SLPConfig();

		return _slpConfig;
	}

	/**
	 * fileName takes effect only when no instance exists yet; later calls ignore it and return the
	 * existing configuration. The slp.conf.path system property still overrides it during loading.
	 */
	public static synchronized SLPConfig getSLPConfig(String fileName) throws ServiceLocationException
	{
		if(_slpConfig==null){
			_fileName= fileName;
			_slpConfig = new SLPConfig();
		}
		return _slpConfig;
	}

	/** Interface method */
	public synchronized int setConfigValue(String property, String value)
			throws ServiceLocationException {
		// The new value enters the live table before reparsing so the typed fields reflect it. An
		// invalid value is replaced by its default in the field, while the raw text is still what
		// gets saved.
		_slpProperties.setProperty(property, value);
		loadPropertiesToVariables();
		savePropertiesToDisk();
		return restartAgent(property);
	}

	/**
	 * Returns the raw text from the table, which can differ from the typed field when that value
	 * failed validation.
	 */
	public synchronized String getConfigValue(String key) {
		return _slpProperties.getProperty(key);
	}

	/**
	 * Rereads the configuration file.
	 */
	public synchronized int reload()  {
		// Builds a fresh property table from defaults, file and user defaults, so earlier
		// setConfigValue changes survive only through the saved file. It always reports
		// RESTART_AGENT.
		loadSLPConfig();
		return RESTART_AGENT;
	}

	/**
	 * Failures are printed and thrown as INTERNAL_SYSTEM_ERROR; the in-memory values stay changed
	 * even when the write fails.
	 */
	private final synchronized void savePropertiesToDisk() throws ServiceLocationException {
		try {
			_slpProperties.save(_fileName);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ServiceLocationException(ServiceLocationException.INTERNAL_SYSTEM_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceLocationException(ServiceLocationException.INTERNAL_SYSTEM_ERROR);
		}
	}

	/**
	 * Only the scope list, DA addresses and datagram timeouts need a restart. Keys match
	 * case-insensitively, and every other key returns DO_NOT_RESTART_AGENT.
	 */
	private final int restartAgent(String property) {
		if(property.equalsIgnoreCase(USE_SCOPES))
			return RESTART_AGENT;
		if(property.equalsIgnoreCase(DA_ADDRESSES))
			return RESTART_AGENT;
		if(property.equalsIgnoreCase(DATAGRAM_TIMEOUTS))
			return RESTART_AGENT;
		return DO_NOT_RESTART_AGENT;
	}

	/**
	 * Built once per process because of the null check, and reload reuses it. Numbers are stored
	 * as text so they go through the same parsing as file values.
	 */
	private final static void loadDefaultProperties() {
		if (_defaultSLPProperties == null) {
			_defaultSLPProperties = new Properties();
			_defaultSLPProperties.setProperty(IS_DA, FALSE);
			_defaultSLPProperties.setProperty(DA_HEARTBEAT, Integer.toString(CONFIG_DA_BEAT));
			_defaultSLPProperties.setProperty(DA_ATTRIBUTES, EMPTY_STRING);
			_defaultSLPProperties.setProperty(USE_SCOPES, DEFAULT_SCOPE);
			_defaultSLPProperties.setProperty(DA_ADDRESSES, EMPTY_STRING);
			_defaultSLPProperties.setProperty(TRACE_DA_TRAFFIC, FALSE);
			_defaultSLPProperties.setProperty(TRACE_MSG, FALSE);
			_defaultSLPProperties.setProperty(TRACE_DROP, FALSE);
			_defaultSLPProperties.setProperty(TRACE_REG, FALSE);
			_defaultSLPProperties.setProperty(SERIALIZED_REG_URL, EMPTY_STRING);
			_defaultSLPProperties.setProperty(IS_BROADCAST_ONLY, FALSE);
			_defaultSLPProperties.setProperty(PASSIVE_DA_DETECTION, TRUE);
			_defaultSLPProperties.setProperty(MULTICAST_TTL, Integer.toString(CONFIG_MULTICAST_TTL));
			_defaultSLPProperties.setProperty(DA_ACTIVE_DISCOVERY_INTERNAL, Integer.toString(CONFIG_DA_FIND/1000));
			_defaultSLPProperties.setProperty(MULTICAST_MAXIMUM_WAIT, Integer.toString(CONFIG_MC_MAX));
			_defaultSLPProperties.setProperty(MULTICAST_TIMEOUTS, CONFIG_MC_RETRY);
			_defaultSLPProperties.setProperty(DA_DISCOVERY_TIMEOUTS, CONFIG_DA_DISC_RETRY);
			_defaultSLPProperties.setProperty(DATAGRAM_TIMEOUTS, CONFIG_DA_DISC_RETRY);
			_defaultSLPProperties.setProperty(RANDOM_WAIT_BOUND, Integer.toString(CONFIG_RANDOM_WAIT_BOUND));
			_defaultSLPProperties.setProperty(MTU, Integer.toString(CONFIG_MTU));
			_defaultSLPProperties.setProperty(INTERFACES, EMPTY_STRING);
			_defaultSLPProperties.setProperty(SA_ATTRIBUTES, EMPTY_STRING);
			_defaultSLPProperties.setProperty(LOCALE, DEFAULT_LOCALE);
			_defaultSLPProperties.setProperty(MAX_RESULTS, Integer.toString(ALL_RESULTS));
			_defaultSLPProperties.setProperty(TYPE_HINT, EMPTY_STRING);
			_defaultSLPProperties.setProperty(SECURITY_ENABLE, FALSE);
			_defaultSLPProperties.setProperty(REGISTER_WITH_DA, TRUE);
			_defaultSLPProperties.setProperty(ANSWER_BROADCAST, TRUE);
			_defaultSLPProperties.setProperty(SLP_PORT, Integer.toString(DEFAULT_PORT));

		}
	}

	/**
	 * Runs after the file load; putAll writes into the main table, which Properties consults
	 * before its defaults, so these entries override both the file and the defaults.
	 */
	private final void loadUserDefaults() {
		if (_userDefaults != null)
			_slpProperties.putAll(_userDefaults);
	}

	/**
	 * Takes effect only on the next load, either the constructor's first load or a reload.
	 */
	public static void setDefault(String key, String value) {
		if (_userDefaults == null)
			_userDefaults = new Hashtable();
		_userDefaults.put(key, value);
	}

	/**
	 * Values already loaded stay until the next reload.
	 */
	public static void clearUserDefaults() {
		_userDefaults = null;
	}

	/****
	 * Inject a DatagramSocketFactory that changes the default implementation of DatagramSocket.
	 * @param socketFactory The socket factory to inject
	 */
	public void setDatagramSocketFactory(DatagramSocketFactory socketFactory){
		// Null is refused, so after an explicit injection the getter never falls back to its own
		// default.
		if (socketFactory == null)
			throw new NullPointerException("socketFactory");
		
		_datagramSocketFactory = socketFactory;
	}
	
	/****
	 * Gets the DatagramSocketFactory
	 */
	public DatagramSocketFactory getDatagramSocketFactory(){
		// A default factory is created on first request unless one was injected earlier; injecting
		// after that first request affects only later callers.
		if (_datagramSocketFactory == null)
			_datagramSocketFactory = new DatagramSocketFactoryImpl();
		
		return _datagramSocketFactory;
	}
	
	
	/****
	 * Inject a SocketFactory that changes the default implementation of Socket.
	 * @param socketFactory The socket factory to inject
	 */
	public void setSocketFactory(SocketFactory socketFactory){
		if (socketFactory == null)
			throw new NullPointerException("socketFactory");
		
		_socketFactory = socketFactory;
	}
	
	/****
	 * Gets the SocketFactory
	 */
	public SocketFactory getSocketFactory(){
		// Same lazy default as for datagram sockets, here for stream sockets.
		if (_socketFactory == null)
			_socketFactory = new SocketFactoryImpl();
		
		return _socketFactory;
	}
	
	/***************************************************************************
	 * ACCESS METHODS 
	 **************************************************************************/
	public boolean isDA() {
		return _isDA;
	}

	public int getDAHeartBeat() {
		return _daHeartBeat;
	}

	public String getDAAttributes() {
		return _daAttributes;
	}

	public ScopeList getScopes() {
		// The ScopeList is immutable. Nothing can change the value of it, except
		// creating a new ScopeList.
		return _useScopes;
	}

	public String getScopeString(){		
		return _useScopes.toString();		
	}
	
	/**
	 * Hands out the result of duplicate() instead of the stored field, unlike the IntVector
	 * getters below, which return the stored vectors themselves.
	 */
	public StringVector getDAAddresses() {
		return _daAddresses.duplicate();
	}

	public boolean isTracingDATraffic() {
		return _traceDATraffic;
	}

	public boolean isTracingMsg() {
		return _traceMsg;
	}

	public boolean isTracingDropMsg() {
		return _traceDrop;
	}

	public boolean isTraceRegistrations() {
		return _traceReg;
	}

	public String getSerializedRegURL() {
		return _serializedRegURL;
	}

	public boolean isBroadcastOnly() {
		return _isBroadcastOnly;
	}

	public InetAddress getMulticastAddress() {
		return _multicastAddress;
	}

	public InetAddress getBroadcastAddress() {
		return _broadcastAddress;
	}

	public boolean isUsingPassiveDADetection() {
		return _passiveDADetection;
	}

	public int getMulticastTTL() {
		return _multicastTTL;
	}

	public int getDAActiveDiscoveryInterval() {
		return _DAActiveDiscoveryInterval;
	}

	public int getMulticastMaximumWait() {
		return _multicastMaximumWait;
	}

	public IntVector getMulticastTimeouts() {
		return _multicastTimeouts;
	}

	public IntVector getDADiscoveryTimeouts() {
		return _DADiscoveryTimeouts;
	}

	public IntVector getDatagramTimeouts() {
		return _datagramTimeouts;
	}

	public int getRandomWaitBound() {
		return _randomWaitBound;
	}

	public int getMTU() {
		return _MTU;
	}

	public StringVector getInterfaces() {
		return _interfaces.duplicate();
	}

	public String getSAAttributes() {
		return _saAttributes;
	}

	public Locale getLocale() {
		// Returns a new Locale built each time from the stored language and country.
		return new Locale(_locale.getLanguage(), _locale.getCountry());
	}

	public int getMaxResults() {
		return _maxResults;
	}

	public String getTypeHint() {
		return _typeHint;
	}

	public boolean isSecurityEnable() {
		return _securityEnable;
	}

    public boolean getRegisterWhithDA() {
        return _registerWhithDA;
    }

    public boolean getAnswerBroadcast() {
        return _answerBroadcast;
    }

    public int getPort() {
        return _port;
    }

    public int getTimeoutRequestToDA() {
        return _timeoutRequestToDA;
    }
    
    public int getTimeoutRequestToSA() {
        return _timeoutRequestToSA;
    }
    
    /**
     * Returns the live table; edits made through it change getConfigValue results but not the
     * typed fields until setConfigValue or reload reparses.
     */
    public Properties getProps(){
        return _slpProperties;
    }
    
    /***************************************************************************
	 * INTERNAL METHODS 
	 **************************************************************************/
	private final void initFields() {
		// Starting values before loading; loadSLPConfig then overwrites them from the properties.
		_isDA = false;
        _registerWhithDA    = DEFAULT_REGISTER_WITH_DA;
        _answerBroadcast    = true;
	}

	/***************************************************************************
	 * CONSTRUCTION METHODS 
	 **************************************************************************/
	private SLPConfig()
	throws ServiceLocationException {
		// initFields runs first, then the full load, so every typed field is set before
		// getSLPConfig returns the instance.
		initFields();
		loadSLPConfig();
	}
}
