/*
 * Tracks which directory agents answer for this agent's scopes. run loops until interrupted, and
 * in each period it starts one SingleDATester thread per known address, passing it that address's
 * DAInfo from the previous period, or null for a DA not seen before. Each tester sends a SrvRqst
 * over a socket and reports through DATestFinished. It then tells the SLPAgent whether the DA is
 * new, rebooted or down, and only logs one that is unchanged. _lock guards the result vector, the
 * count of running testers and the enumerations handed out by getDAList, which stay open until that
 * count reaches zero. _dasToTestLock serialises the start of a period against addDAToTest.
 */
package edu.cyverix.net.slp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * DATester is a class that maintains the knowledge of all the DAs present in
 * those scopes that an SA advertise. This class is a Thread which keeps doing
 * its best to find if new DAs appears in associated scopes, or if any DA in the
 * list is already dead, by sending a SrvRqst to the corresponding DA
 * periodically.
 * <p>
 * 
 * As there can be a fixed list of DAs preconfigured in the SLPConfig object,
 * they will also get their DAs discover.
 * <p>
 * 
 * The SLPAgent is notified when a new DA was found, when a DA rebooted or
 * when a DA went down.
 **/
class DATester extends Thread {

    /**
     * Service type put in the SrvRqst that each SingleDATester sends to its DA.
     */
    private static final String DA_SERVICE_TYPE = "service:directory-agent";

    /**
     * Reference for the SLPConfig object that holds all configuration
     * information for this SA.
     **/
    private SLPConfig _config;

    /**
     * List of DAs to be tested at the next test period.
     **/
    private /* InetAddress */Vector _dasToTest;

    /**
     * Vector with informations (gotten via SrvRqst) from the last test period.
     **/
    private /* DAInfo */Vector 

    _daInfoVector;

    /**
     * Vector with information from the last test period.
     **/
    private /* DAInfo */Vector 

    _oldDAInfoVector;

    /**
     * Object used for synchronizing.
     **/
    private Object _lock;

    /**
     * Object used for synchronizing.
     **/
    private Object _dasToTestLock;

    /**
     * Counter used for synchronizing the end of a test period.
     **/
    private int _testersRunning;

    /**
     * Flag telling whether DAs are being tested.
     **/
    private boolean _testingDAs;

    /**
     * Vector with ServLocEnumImpl to be returned when requested via getDAList.
     **/
    private Vector _requestedDALists;

    /**
     * A reference for the SA agent.
     **/
    private SLPAgent _agent;

    /**
     * A copy of the scopes that this agent advertises.
     **/
    private ScopeList _agentScopes;

    /**
     * Do repeated testing sessions, until interrupted, with a fixed time interval
     * between testing sessions.
     **/
    public void run() {
        // Holds the previous period's DAInfo entries. It is declared outside the loop, so it keeps
        // its value across periods when the swap below is skipped.
        Vector oldDAInfoVector = null;

        while (true) {
            // _dasToTestLock is held while a period starts, so addDAToTest cannot change _dasToTest
            // while it is being walked. _lock is held only while the counter and the result vector
            // are reset, so testers that finish early can report through DATestFinished while the
            // rest are still being created.
            synchronized (_dasToTestLock) {
                synchronized (_lock) {
                    // DATestFinished decrements before it tests the counter, so setting the
                    // counter to 1 and passing null takes it to 0. That finishes and drops every
                    // enumeration still pending from the last period. The call reenters _lock,
                    // which this thread already holds.
                    if (_testersRunning > 0) {
                        // Should never reach here ...
                        // ForceDATestFinished to avoid deadlock ...
                        _testersRunning = 1;
                        DATestFinished(null);
                    }

                    _testersRunning = 0;

                    // The swap happens only when the last period found at least one DA. The filled
                    // vector becomes this period's lookup table, and testers fill a new vector
                    // sized to the address count. When the vector is empty, both vectors are left
                    // as they are.
                    if (_daInfoVector != null && _daInfoVector.size() > 0) {
                        oldDAInfoVector = _daInfoVector;
                        _daInfoVector = new Vector /* DAInfo */ (
                                _dasToTest.size());
                    }

                    // Set before any tester starts, so an early reply cannot drive the counter to
                    // zero while other testers are still being created. Each tester lowers it by
                    // one through DATestFinished. With no addresses it stays 0.
                    _testersRunning = _dasToTest.size();
                }

                DAInfo oldDAInfo = null;
                for (int i = 0; i < _dasToTest.size(); i++) {
                    SLPLogger.log("Testing DA: " + _dasToTest.elementAt(i));
                    // do all the good "testing"objects stuff ...
                    if (oldDAInfoVector != null && oldDAInfoVector.size() > 0) {
                        InetAddress currAddr = (InetAddress) _dasToTest
                                .elementAt(i);
                        int j = 0;
                        boolean found = false;
                        while (found == false
                                && j < oldDAInfoVector.size()) {

                            // A matched entry is removed from the old vector, so a later address
                            // cannot pick it up again, and whatever is left belongs to addresses
                            // not tested this period.
                            oldDAInfo = (DAInfo) oldDAInfoVector.elementAt(j);
                            if (currAddr.equals(oldDAInfo.getDAAddress())) {
                                oldDAInfoVector.remove(oldDAInfo);
                                found = true;
                            }
                            j++;
                        }
                        // No entry for this address means the tester gets null, and a successful
                        // reply then leads to newDAFound.
                        if (found == false)
                            oldDAInfo = null;
                    }
                    // oldDAInfo != null -> daInfo found in the
                    // _oldDAInfoVector,
                    // otherwise -> new DA was find

                    SingleDATester singleTester = new SingleDATester(this, oldDAInfo,
                            (InetAddress) _dasToTest.elementAt(i), _agent
                                    .getNextXID());

                    singleTester.start();
                    // Cleared so the next address does not inherit this entry when the old vector
                    // is empty and the search is skipped.
                    oldDAInfo = null;
                }
            }
            try {
                // The interval is in milliseconds and has a floor of 15 minutes, so a configured
                // 60000 is raised to 900000.
                long sleepTime = _config.getDAActiveDiscoveryInterval();
                if (sleepTime < SLPConfig.MINIMUM_DA_FIND_INTERVAL) // if less than 15min, program
                                                    // defaults for 15min.
                    sleepTime = SLPConfig.MINIMUM_DA_FIND_INTERVAL;

                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // An interrupt comes from DAFinder.stop and ends the testing.
                return;
            } catch (Exception e) {
                // Any other exception is printed, and the loop goes on to the next period.
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the first entry equal to removeDA from this period's result vector. Enumerations
     * already filled by getDAList are not changed here.
     */
    public void removeFromDAInfoVector(DAInfo removeDA) {
        synchronized (_lock) {
            _daInfoVector.remove(removeDA);
        }
    }

    /**
     * Scans the result vector under _lock and returns the first element whose equals accepts addr,
     * or null when none does. The dai == null test stops the scan at the first match.
     */
    public DAInfo getDAInfo(InetAddress addr) {

        DAInfo dai = null;
        Enumeration e = null;
        synchronized (_lock) {

            e = _daInfoVector.elements();
            while (dai == null && e.hasMoreElements()) {

                Object o = e.nextElement();
                if (o.equals(addr))
                    dai = (DAInfo) o;
            }
        }
        return dai;
    }

    /**
     * When a single tester has finished its test period, it must notify via
     * DATestFinished(found). It will return null when no DA has responded to
     * the SrvRqst.
     **/
    public void DATestFinished(DAInfo daInfo) {
        // A non-null result is stored and pushed into every enumeration that getDAList returned
        // and that is still registered. Once the counter falls to zero or below, every registered
        // enumeration is finished and the list is emptied, which closes out the current period for
        // those callers.
        synchronized (_lock) {
            if (daInfo != null) {
                _daInfoVector.addElement(daInfo);

                // it must "wake the threads up ..."
                for (int i = 0; i < _requestedDALists.size(); i++)
                    ((ServiceLocationEnumerationImpl) _requestedDALists
                            .elementAt(i)).addElement(daInfo);
            }

            // Lowered whether or not a DA answered, so a DA that did not respond still counts
            // toward ending the period.
            _testersRunning--;

            if (_testersRunning <= 0) {
                for (int i = 0; i < _requestedDALists.size(); i++) {
                    ServiceLocationEnumerationImpl slpEnum = ((ServiceLocationEnumerationImpl) _requestedDALists
                            .elementAt(i));
                    slpEnum.finishEnumeration();
                }
                _requestedDALists.removeAllElements();
            }
        }
    }

    /**
     * Returns a ServLocEnum with a reallistic/complete list of the DAs in the
     * scopes advertized by this SA.
     **/
    public ServiceLocationEnumeration getDAList() {
        // The returned enumeration starts with every DA stored so far in this period. If testers
        // are still running, it stays open and DATestFinished adds each DA found later, finishing
        // it when the last tester reports. If none is running, it is finished at once.
        ServiceLocationEnumerationImpl servLocEnum = new ServiceLocationEnumerationImpl();

        synchronized (_lock) {
            // Registered only while testers run; DATestFinished fills and finishes it.
            if (_testersRunning > 0)
                _requestedDALists.addElement(servLocEnum);

            for (int i = 0; i < _daInfoVector.size(); i++) {
                servLocEnum.addElement(_daInfoVector.elementAt(i));
            }
            if (_testersRunning <= 0) {
                // Need to close the enumeration, in case DATester is in
                // "work period" ...
                servLocEnum.finishEnumeration();
            }
            return servLocEnum;
        }
    }

    /**
     * Adds a specific DA address to be tested later. When found, the
     * newDAFoundcallback method of the SLPAgent is called to inform about a new
     * DA found...
     **/
    public void addDAToTest(InetAddress daAddr, DAInfo daInfo) {
        // Taking _dasToTestLock makes this wait until run has started every tester of a period in
        // progress. The address is then tested from the next period on, and an address already
        // listed is not added again.
        synchronized (_dasToTestLock) {
            if (_dasToTest == null)
                _dasToTest = new Vector /* InetAddress */ ();
            if (_dasToTest.contains(daAddr) == false)
                _dasToTest.addElement(daAddr);
        }

        synchronized (_lock) {
            // A supplied DAInfo is recorded as if a tester had reported it. The counter is raised
            // first, so the decrement in DATestFinished leaves it unchanged: with 3 testers
            // running it goes 3, 4, 3. With none running it goes 0, 1, 0, which also finishes the
            // registered enumerations.
            if (daInfo != null) {
                _testersRunning++;
                DATestFinished(daInfo);
            }
        }
    }

    /**
     * Reads the flag under _lock, so it sees the value last written by setTesting from any thread.
     */
    private final boolean isTesting() {
        boolean isTesting = false;
        synchronized (_lock) {
            isTesting = _testingDAs;
        }
        return isTesting;
    }

    private final void setTesting(boolean testing) {
        synchronized (_lock) {
            _testingDAs = testing;
        }
    }

    /**
     * Inits the fields to their default value.
     **/
    private final void initFields() {
        // The lock objects must exist before any synchronized block runs, so the constructor calls
        // this first.
        _lock = new Object();
        _dasToTestLock = new Object();
        _testersRunning = 0;
        _testingDAs = false;
    }

    /**
     * Main constructor for this class. Sets the reference for the SA "parent"
     * object, the reference for the SLPConfig and the list of preconfigured
     * DAs to be tested.
     **/
    public DATester(SLPConfig config, SLPAgent agent, ScopeList scopes) {
        initFields();
        _config = config;
        _agent = agent;

        // following may change in cases of "return to normal working"
        if (scopes != null)
            _agentScopes = scopes;
        else
            _agentScopes = config.getScopes();

        // Each non-empty configured string is resolved with InetAddress.getByName, which may do a
        // name lookup. Multicast results are logged and dropped, unresolvable names are logged and
        // skipped, and the rest are tested in the first period. Since no DAInfo exists yet, any of
        // them that answer in that period are reported as new DAs.
        StringVector das = _config.getDAAddresses();
        _testersRunning = 0;
        _requestedDALists = new Vector /* ServLocEnum */ ();

        int stringSize;
        // stringSize is assigned inside the condition only when das is non-null, and is then used
        // as the initial capacity of both vectors.
        if ((das == null) || ((stringSize = das.getNumberOfElements()) <= 0)) {
            _dasToTest = new Vector /* InetAddress */ ();
            _daInfoVector = new Vector /* DAInfo */ ();
        } else {
            _dasToTest = new Vector /* InetAddress */ (stringSize);
            _daInfoVector = new Vector /* DAInfo */ (stringSize);
            for (int i = 0; i < stringSize; i++) {
                InetAddress daAddr = null;
                try {
                    if (!das.getElementAt(i).equals(""))
                    // does not reject IPv6 address
                    {
                        daAddr = InetAddress.getByName(das.getElementAt(i));
                        if (daAddr.isMulticastAddress()) {
                            SLPLogger.log("ERROR: List of preconfigured DAs " +
                                    "contains a multicast address.");
                        } else {
                            _dasToTest.addElement(daAddr);
                            // gonna test the configured in the future ...
                        }
                    }
                } catch (UnknownHostException e) {
                    SLPLogger.log("HOST: " + das.getElementAt(i) + " unknown.");
                }
            }
        }
    }

    /**
     * A runner that test only one address .
     **/
    static class SingleDATester extends Thread {

        private InetAddress _address;

        private int _xid;

        /**
         * Entry from the previous period for this address, or null when the DA was not known. It
         * decides which SLPAgent callback follows a successful reply.
         */
        private DAInfo _oldInfo;

        /**
         * The DATester that started this runner.
         **/
        final DATester _tester;

        public SingleDATester(DATester tester, DAInfo daInfo, InetAddress addr, int xid) {
            _tester = tester;
            _address = addr;
            _xid = xid;
            _oldInfo = daInfo;
        }

        /**
         * Sends the SrvRqst once per configured datagram timeout until a valid reply arrives. With
         * timeouts 2000 and 4000, the request is sent at most twice, waiting first 2 s and then 4
         * s. A SocketException or ServiceLocationException in one attempt, or a reply that fails
         * to parse, moves on to the next timeout.
         */
        public void run() {
            DAInfo newDAInfo = null;
            boolean finished = false;
            try {
                String lang = _tester._config.getLocale().getLanguage();
                // building the SrvRqst for the particular DA address.
                FixedSLPMessage sendMsg = (FixedSLPMessage) FixedSLPMessage
                        .SrvRqst(_xid, false, lang, "", DA_SERVICE_TYPE, _tester._agentScopes
                                .toString(), "", "");

                FixedSLPMessage recvMsg = (FixedSLPMessage) FixedSLPMessage.getEmptyMessage();

                // One socket, made by the configured factory for this address and the configured
                // port, is used for all attempts.
                Socket socket = _tester._config.getSocketFactory().createSocket(_address,
                        _tester._config.getPort());

                IntVector timeouts = _tester._config.getDatagramTimeouts();
                int to = timeouts.getNumberOfElements();
                int count = 0;

                long daInfoSentTime, daInfoReceivedTime;
                // The start time is taken once, before the first attempt, so the response time
                // spans every attempt. A reply 2500 ms after the start gives 2500 even if it came
                // on the second try.
                daInfoReceivedTime = daInfoSentTime = System
                        .currentTimeMillis();

                while (!finished && count < to) {
                    try {
                        int currTimeout = timeouts.getElementAt(count++);
                        sendMsg.sendSLPMessage(socket);

                        socket.setSoTimeout(currTimeout);
                        recvMsg.receiveSLPMessage(socket);
                        try {
                            recvMsg.parseSLPHeader();
                            // verifying parameters ...
                            if ((recvMsg.getXID() != _xid)
                                    || !(_address.equals(recvMsg
                                            .getInetAddress()))) {
                                SLPLogger.log("Invalid 'address' or 'XID'.");

                                SLPLogger.log("Address = "
                                        + recvMsg.getInetAddress()
                                        + ", XID = " + recvMsg.getXID());
                                // 'address' and 'XID' don't agree ...
                            } else {

                                recvMsg.parseSLPMessageBody();
                                String daURL = recvMsg.getURL();
                                long bootTime = recvMsg
                                        .getDAStatelessBootTimestamp();
                                String scopes = recvMsg.getScopeList();
                                String attributes = recvMsg.getAttributeList();
                                String spi = recvMsg.getSPI();
                                Vector receivedBlocks = recvMsg
                                        .getAuthenticationBlockVector();
                                Vector authBlocks = null;
                                // The authentication blocks are copied into a new Vector before
                                // being stored in the DAInfo.
                                if (receivedBlocks != null)
                                    authBlocks = new Vector(receivedBlocks);

                                newDAInfo = new DAInfo(_address, daURL,
                                        bootTime, scopes, attributes, spi,
                                        authBlocks);

                                daInfoReceivedTime = System.currentTimeMillis();
                                // daInfoSentTime is reused to hold the elapsed milliseconds.
                                daInfoSentTime = daInfoReceivedTime - daInfoSentTime;

                                newDAInfo.setResponseTime(daInfoSentTime);

                                finished = true;

                            }
                        } catch (ServiceLocationException e) {
                            SLPLogger.log("SingleDATester got bad response from "
                                    + "DA: " + _address);
                            e.printStackTrace();
                        } catch (Exception e) {
                            SLPLogger.log("SingleDATester got bad response from "
                                    + "DA: " + _address);
                            SLPLogger.log("rSLPMsg: " + recvMsg.toString());
                            e.printStackTrace();
                        }
                    } catch (SocketException sse) {
                        sse.printStackTrace();
                        // this timeout must be ignored.
                    } catch (ServiceLocationException e) {
                        SLPLogger.log("An IOException occurs when sending SLPMessage.");
                        e.printStackTrace();
                    }
                }

                // A valid reply is first reported to the DATester and then classified against the
                // previous entry. A newer stateless boot timestamp means a reboot: old 100 and new
                // 250 give DAReboot. No previous entry means a new DA, and an equal or older
                // timestamp is only logged.
                if (finished) {
                    _tester.DATestFinished(newDAInfo);

                    if ((_oldInfo != null)
                            && (_oldInfo.getBootStatelessTimestamp() < newDAInfo
                                    .getBootStatelessTimestamp())) {
                        SLPLogger.log("DA reboot: " + _address);
                        _tester._agent.DAReboot(_address);
                    } else if (_oldInfo == null) {
                        SLPLogger.log("DA found: " + _address);
                        _tester._agent.newDAFound(_address);
                    } else {
                        SLPLogger.log("DA: " + _address + " is OK.");
                    }

                }
                socket.close();

            } catch (SocketException s) {
                s.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached when every attempt failed, or when the socket could not be created. The
            // DATester gets null and the SLPAgent is told the DA is going down.
            if (finished == false) {
                SLPLogger.log("DA is down: " + _address);
                _tester.DATestFinished(null);
                _tester._agent.DAGoingDown(_address);
            }
        }
    }
}
