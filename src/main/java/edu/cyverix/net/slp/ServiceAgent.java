/*
 * Runs an SLP service agent as a single shared instance. It finds a working local interface and
 * SLP socket, and keeps the locally registered services in two tables: one keyed by URL and one
 * keyed by service type. It answers incoming service and service-type requests from those tables
 * and keeps the services registered with the directory agents that are found. register() fills the
 * tables and notifies _lock. A background DARegisterer thread waits on _listOfDAs until a DA is
 * known, then on _lock until services exist, registers them, and sleeps until most of the lifetime
 * has passed. Expired non-permanent services are removed from both tables lazily, wherever the
 * tables are read.
 */
package edu.cyverix.net.slp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * SLP Service Agent.
 */

class ServiceAgent
    extends SLPAgent
    implements Advertiser
{

  // URL of this service agent.
  private static String LOCAL_SA_URL;

  /**
   * The constructor is private, so an instance comes only through getServiceAgent. It reads the
   * configuration, tries candidate interfaces until one accepts a socket, and then starts the
   * listener and the DA threads that the configuration enables. If no candidate interface can open
   * a socket, construction fails with an exception and no agent exists.
   */
  private ServiceAgent()
      throws ServiceLocationException
  {
    // init must run first: it creates _lock, the tables and the first-DA flag, which later steps
    // and the threads started below depend on.
    init();

    // Just to Debug.
    SLPLogger.log("Starting Service Agent.");

    // Get the configuration.
    _slpConfig = SLPConfig.getSLPConfig();
    // Cache the broadcast only flag.
    _isBroadcastOnly = _slpConfig.isBroadcastOnly();
    // Cache the scope list
    _scopeList = _slpConfig.getScopes();

    //  Create the DAs list.
    _listOfDAs = new Hashtable();

    // Try to configure an interface.
    // First search in the list of interfaces.
    StringVector interfaceList = _slpConfig.getInterfaces();

    // Add the default interface.
    boolean interfaceConfigured = false;
    // The local host address is appended after the configured interfaces, so it is tried only when
    // every configured entry has failed. If the lookup fails, this fallback is simply left out.
    try
    {
      interfaceList.addElement(InetAddress.getLocalHost().getHostAddress());
    }
    catch(java.net.UnknownHostException e)
    {
    }

    // msg gathers the outcome of the current candidate for the debug log; it is rebuilt whenever a
    // non-empty entry is tried.
    String msg = "";

    // Just to Debug!
    SLPLogger.log("Checking interfaces:");

    // To check the interface.
    for (int i = 0; !interfaceConfigured &&
                    i < interfaceList.getNumberOfElements(); i++)
    {
      // A candidate counts as working only if a full SLP socket can be opened on it; every failure
      // type is caught, so the loop just moves on to the next entry.
      try
      {
        String currentInterface = interfaceList.getElementAt(i);

        // Bypass empty interface entry:
        if (!currentInterface.equals(""))
        {
          // Just to Debug.
          msg = "    --> Interface " + currentInterface;

          // getNewSocket also sets _slpAddress as a side effect, and the DAFinder created at the
          // end of the constructor receives that value.
          _localInetAddress = InetAddress.getByName(currentInterface);
          // This socket only proves the interface works and is closed right after;
          // getDatagramSocket sees that it is closed and opens the working socket on first use.
          _slpSocket = getNewSocket(_localInetAddress);
          // If the socket is opened then this interface works:
          _slpSocket.close();
          // Interface configured.
          interfaceConfigured = true;
          // Setting the flag ends the for loop, so the first interface that works is the one kept.
          msg += " [OK]";
        }
      }
      catch(java.net.UnknownHostException e)
      {
        msg += " [BAD] " + e.getMessage();
      }
      catch(java.net.BindException e)
      {
        msg += " [BAD]" + e.getMessage();
      }
      catch(java.io.IOException e)
      {
        msg += " [BAD]" + e.getMessage();
      }
      catch(java.lang.SecurityException e)
      {
        msg += " [BAD]" + e.getMessage();
      }
      // Just to Debug!
      if (msg.length() > 0)
      {
        SLPLogger.log(msg);
      }
    } // End checking default interface.

    // If interface was not configured then throw an exception.
    if (!interfaceConfigured)
    {
      // No candidate opened a socket, so the agent cannot send or receive SLP messages.
      throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED);
    }

    // Locale.
    _locale = _slpConfig.getLocale();
    // Create the data structures.
    _servicesToRegister = new Hashtable();
    // These replace the empty tables that init created, so any table built earlier is discarded
    // here.
    _serviceTypeIndex = new Hashtable();

    // The DAs that failed to answer a registration.
    _goneDAs = new Hashtable();

    // Get the url of this agent.
    _localAddress = _localInetAddress.getHostAddress();
    // LOCAL_SA_URL is static and is sent as the agent URL in the SAAdvert replies built by
    // attendSrvRqst.
    LOCAL_SA_URL = "service:service-agent://" + _localAddress;

    // Start the UDP Listener if we want to answer broadcast or
    // multicast requests.
    if (_slpConfig.getAnswerBroadcast())
    {
      // The listener is given this agent; whether incoming broadcast or multicast requests are
      // handled depends only on the configuration flag tested above.
      _udpListener = new UDPListener(this);

      // Just to debug.
      SLPLogger.log("Starting UDP Listener.");
    }
    else
    {
      // Just to debug.
      SLPLogger.log("Service Agent won't answer broadcast.");
    }

    // If service agent wants to register with DAs then start the
    // DAFinder and DA Register.
    if (_slpConfig.getRegisterWhithDA())
    {
      // Just to debug!
      SLPLogger.log("Starting DAFinder and DARegister.");

      // Start the DA finder.
      _daFinder = new DAFinder(this,
                               _slpConfig.getScopes(),
                               _slpAddress,
                               _slpConfig.getPort());
      // The DARegisterer constructor starts its thread at once. _daFinder is assigned first
      // because getListOfDAs, which that thread calls, asks the DAFinder for DA details.
      _daRegisterer = new DARegisterer();
    }
    else
    {
      // Just to debug!
      SLPLogger.log("Service Agent won't register with DAs.");
    }
  } // End constructor.

  /**
   * Value type stored in _listOfDAs for each known DA: whether all services are currently
   * registered with it, and when that was last recorded.
   */
  private class DARegistrationState
  {
    /**
     * True once a registration or SrvAck with error code 0 has been recorded for this DA.
     */
    private boolean _registered;
    /**
     * Time in milliseconds of the last successful registration; 0 while unregistered.
     */
    private long _lastRegistration;

    public boolean isRegistered()
    {
      return _registered;
    }

    public long getLastRegistrationTime()
    {
      return _lastRegistration;
    }

    /**
     * Marking a DA as registered stamps the current time; clearing it resets the time to 0, so a
     * non-zero time always means registered.
     */
    public void setRegistered(boolean registered)
    {
      _registered = registered;
      if (_registered)
      {
        _lastRegistration = System.currentTimeMillis();
      }
      else
      {
        _lastRegistration = 0;
      }
    }

    /**
     * A new DA starts unregistered with no registration time.
     */
    public DARegistrationState()
    {
      _registered = false;
      _lastRegistration = 0;
    }
  }

  // Singleton accessor.
  public synchronized static ServiceAgent getServiceAgent()
      throws ServiceLocationException
  {
    // Singleton.
    if (_serviceAgent == null)
    {
      // The accessor is synchronized, so concurrent first calls create only one instance. If the
      // constructor throws, _serviceAgent stays null and the next call tries again.
      _serviceAgent = new ServiceAgent();
    }
    // Every later call returns the same agent, whatever configuration changes happened since.
    return _serviceAgent;
  }

  /*
   * Methods that implement Advertiser
   */

  public void register(ServiceURL serviceURL,
                       Vector attributes,
                       boolean isPermanent)
      throws ServiceLocationException
  {
    // Add to the list of services that are living on this
    // agent.
    Vector servicesList;
    // Everything runs under _lock. The registration thread holds this lock except while it is
    // inside _lock.wait, so register blocks while a registration round is in progress.
    synchronized (_lock)
    {
      // Each Service has its own receipt date of today.
      _service = new Service(serviceURL, attributes, isPermanent);

      // If the service agent is running with the same service
      // in the table then we DONT' add it but replace it.
      if (_servicesToRegister.containsKey(serviceURL))
      {
        // Registering a URL that is already present replaces its Service, which gives it a new
        // receipt date and new attributes. The type index is left alone because the URL is already
        // listed there.
        _servicesToRegister.remove(serviceURL);
      }
      else
      {
        // Manage the table of ServiceTypes.  If the service agent does
        // not contain this ServiceType, then added the ServiceType
        // To the Registered ServiceTypes.
        servicesList = (Vector)
                        _serviceTypeIndex.get(serviceURL.getServiceType());
        // Check the ServiceTypes is registered before to advertised.
        if (servicesList == null)
        {
          // If ServiceType is not registered we add to table ServiceTypes.
          servicesList = new Vector();
          // The first URL of a new type creates the type's list and marks both cached type lists
          // as out of date, so they are rebuilt on the next SrvTypeRqst.
          synchronized (_serviceTypeIndex)
          {
            _serviceTypeIndex.put(serviceURL.getServiceType(),
                                  servicesList);
            // Inform the Service agent that have been added a new Service
            // Type to the Service Agent.  It is necessary to send
            // SrvTypeRqst.  Update the Service Type list.
            _srvTypeListChanged = true;

            // If we add or remove a Type we add also the Naming Authority
            // IANA if it is the case.  We need to know if we have change
            // The list of Types of the IANA naming authority.
            if (serviceURL.getServiceType().isNADefault())
            {
              // Only types of the default naming authority affect the IANA list, so only those
              // mark it as changed.
              _srvTypeIANAListChanged = true;
            }
          }
        }

        // Insert the service in the ServiceType table.
        servicesList.addElement(serviceURL);

      } // End test repeated service from same process.

      // We add the service to the _servicesToRegister hashtable.
      _servicesToRegister.put(serviceURL, _service);

      // Awake the register all thread.
      _lock.notify();
    } // End block synchronized.
    // We return and the DARegisterer Thread do the work for us,
    // I mean register with the DAs.
  }

  /**
   * The DAFinder and DARegisterer are replaced only when they already exist, which means only when
   * DA registration was enabled at construction; the old ones are stopped. A new DARegisterer
   * starts another registration thread. The DA tables are cleared first, so every DA must be
   * discovered again and the new thread waits on the new table.
   */
  public synchronized void resetAdvertiser()
      throws ServiceLocationException
  {
    // Initilize the DA registry.
    _isMyFirstDA = true;

    // This list is used to do the registration.
    _listOfDAs = new Hashtable();
    // And this one to store DAs that do not response to registrations.
    _goneDAs = new Hashtable();

    if (_daFinder != null)
    {
      _daFinder.stop();
      _daFinder = new DAFinder(this,
                               _slpConfig.getScopes(),
                               _slpAddress,
                               _slpConfig.getPort());
    }
    if (_daRegisterer != null)
    {
      _daRegisterer._thread.interrupt();
      _daRegisterer = new DARegisterer();
    }
  }

  // Not supported.
  public void addAttributes(ServiceURL serviceURL, Vector attrs)
      throws ServiceLocationException
  {
    // Changing the attributes of a registered service is refused; this method always throws the
    // same exception.
    throw new ServiceLocationException(ServiceLocationException.NOT_IMPLEMENTED);
  }

  // Not supported.
  public void deleteAttributes(ServiceURL serviceURL, Vector tags)
      throws ServiceLocationException
  {
    // Deleting attributes is refused the same way; the method always throws.
    throw new ServiceLocationException(ServiceLocationException.NOT_IMPLEMENTED);
  }

  /**
   * Removes the URL from both local tables, then sends a SrvDeReg for it to each DA chosen by
   * getListOfDAs. If a DA does not answer, it is dropped from the known DAs. When that DA was
   * mesh-enhanced, the DAs that cover its scopes are appended to the list, so the deregistration
   * still reaches every scope.
   */
  public void deregister(ServiceURL serviceURL)
      throws ServiceLocationException
  {
    Service service;
    // The tables change under _lock, as in register, so a URL that register adds to this type
    // cannot be dropped with the type.
    synchronized (_lock)
    {
      // The removed Service tells whether the URL was registered at all; it is checked only after
      // the type index has been cleaned up.
      service = (Service)
                 _servicesToRegister.remove(serviceURL);

      /*Manage ServiceType Table*/
      Vector servicesList = (Vector)
                             _serviceTypeIndex.get(serviceURL.getServiceType());
      // Check the ServiceURLs is registered before to advertised.
      if (servicesList != null)
      {
        // Remove service from table of Services.
        servicesList.remove(serviceURL);

        // If this is the last element of the list then remove
        // from the Services type content
        if (servicesList.isEmpty())
        {
          // Removing the last URL of a type removes the type itself and marks the cached type lists
          // as out of date.
          synchronized (_serviceTypeIndex)
          {
            _serviceTypeIndex.remove(serviceURL.getServiceType());
            // Inform the Service agent that have been removed a ServiceType
            // to the Service Agent.  It is necessary to send
            // SrvTypeRqst. Update the Service Type list.
            _srvTypeListChanged = true;
            // If we add or remove a Type we add also the Naming Authority
            // IANA if it is the case.  We need to know if we have change
            // The list of Types of the IANA naming authority.
            if (serviceURL.getServiceType().isNADefault())
            {
              _srvTypeIANAListChanged = true;
            }

          } // end sync
        } // end if
      } // end if servicesList != null
    } // End block synchronized.

    // If the service existed then we have to send deregisters, otherwise
    // we don't have anything to deregister.
    if (service == null)
    {
      // A URL that was never registered causes no network traffic.
      return;
    }

    // Now we have to tell the DAs we have deregistered the service.
    // If the DAFinder is not running then we don't have a list of DAs.
    // This is not an error condition so we just go on.
    Vector listOfDAs;
    if ((listOfDAs = getListOfDAs()) == null)
    {
      return;
    }

    InetAddress currentDA = null;
    boolean isMeshEnhanced = false;
    DAInfo daInfo = null;
    // One timestamp is shared by every SrvDeReg in this call; it goes into the mesh forward
    // extension for mesh-enhanced DAs.
    long receiptDate = System.currentTimeMillis();

    for (int index = 0; index < listOfDAs.size(); index++)
    {
      currentDA = (InetAddress) listOfDAs.elementAt(index);

      // We also have to know if this DA is mesh.
      isMeshEnhanced = false;
      // The mesh flag is read before sending, because the failure handler below needs it to decide
      // whether the DA list must be recomputed.
      daInfo = _daFinder.getDAInfo(currentDA);
      if (daInfo != null)
      {
        isMeshEnhanced = daInfo.isMeshEnhanced();
      }

      try
      {
        // An empty attribute tag string is passed with the URL entry.
        _daRegisterer.deregisterWithDA(currentDA,
                                       serviceURL.getURLEntry(),
                                       "",
                                       receiptDate);
      }
      catch (ServiceLocationException e)
      {
        // Just to debug!
        SLPLogger.log("SrvDeReg Error: DA " + listOfDAs.elementAt(index));
        SLPLogger.log(e.toString());
        // No answer from DA, update the list of DAs and so on.
        this.noAnswerFromDA(currentDA);

        // Also the list of DAs we have locally have to be
        // decremented.
        listOfDAs.remove(currentDA);
        // Removing the failed DA shifts the later entries down by one, and index-- revisits the
        // current position. For example, with [A, B, C] and a failure on A at index 0, B moves to
        // index 0, index becomes -1, and the loop's increment returns to 0 so B is processed.
        index--;

        if (isMeshEnhanced)
        {
          // The old list is no long valid.
          SLPLogger.log("Recalculating DA list for deregistering.");

          // We have to know the scope list of the DA:
          ScopeList newScopeList;
          if (daInfo != null)
          {
            // The scopes of the DA that did not answer are used, so the replacement DAs cover what
            // it covered; without DAInfo, the agent's own scopes are used.
            newScopeList = daInfo.getScopeList();
          }
          else
          {
            newScopeList = _slpConfig.getScopes();
          }

          // We have to add the DAs that supports the other scopes that the DA
          // support that does not answer.
          Vector daListAux = getListOfDAs(newScopeList);
          if (daListAux != null)
          {
            for (int k = 0; k < daListAux.size(); k++)
            {
              Object daAux = daListAux.elementAt(k);
              // Only DAs not already in the list are appended. The loop reads listOfDAs.size() on
              // each pass, so appended DAs are deregistered later in this same loop.
              if (!listOfDAs.contains(daAux))
              {
                listOfDAs.addElement(daAux);
              }
            }
          }
        }
        else
        {
          // Just to debug!
          SLPLogger.log("It is not necessary to recalculate list: " +
                        "Unreachable DA is not Mesh-Enhanced.");
        }
      }
    }
  }

  /**
   * Returns every key of _serviceTypeIndex joined by commas, in hashtable order; for example, the
   * types service:printer and service:ftp give "service:printer,service:ftp". It is used when a
   * SrvTypeRqst names the naming authority "*". An empty index gives an empty string.
   */
  private final String getServiceTypeList()
  {
    // The list is cached and only rebuilt after the advertised
    // service types have changed.
    if (_srvTypeList == null || _srvTypeListChanged)
    {
      // The string is built under the index lock so that the set of keys cannot change while it is
      // being walked.
      synchronized (_serviceTypeIndex)
      {
        Enumeration enumServiceTypes = _serviceTypeIndex.keys();
        StringBuffer str = new StringBuffer();

        if (enumServiceTypes.hasMoreElements())
        {
          str.append(enumServiceTypes.nextElement());
        }
        while (enumServiceTypes.hasMoreElements())
        {
          str.append(',');
          str.append(enumServiceTypes.nextElement());
        }
        _srvTypeList = str.toString();
        // The flag is cleared only after the new string is stored, so a later change sets it again
        // and forces another rebuild.
        _srvTypeListChanged = false;

      } // End sync.
    } // No changes of update no needed.
    return _srvTypeList;
  }

  /**
   * Builds and caches the comma-separated list of the indexed types whose isNADefault() is true;
   * it is used when a SrvTypeRqst names the empty naming authority. It is rebuilt only when the
   * IANA change flag is set or no list exists yet.
   */
  private final String getIANAServiceTypeList()
  {
    // The list is cached and only rebuilt after the advertised
    // service types have changed.
    if (_srvTypeIANAList == null || _srvTypeIANAListChanged)
    {
      synchronized (_serviceTypeIndex)
      {
        Enumeration enumServiceTypes = _serviceTypeIndex.keys();
        StringBuffer str = new StringBuffer();
        ServiceType srvType = null;
        boolean isFirst = true;
        while (enumServiceTypes.hasMoreElements())
        {
          srvType = (ServiceType) enumServiceTypes.nextElement();
          if (srvType.isNADefault())
          {
            // The separator goes only before a type that is listed.
            if (!isFirst)
            {
              str.append(',');
            }
            str.append(srvType);
            isFirst = false;
          }
        }
        _srvTypeIANAList = str.toString();
        _srvTypeIANAListChanged = false;

      }
    }
    return _srvTypeIANAList;
  }

  /**
   * Opens a multicast socket bound to the configured SLP port and sets its outgoing interface when
   * one is given. Its TTL and its send and receive buffers are set from the configured multicast
   * TTL and MTU. The group is joined only when not in broadcast-only mode. _slpAddress becomes the
   * multicast group or the broadcast address, so each call rewrites it to match the current mode.
   */
  private final DatagramSocket getNewSocket(InetAddress newInterface)
      throws java.net.SocketException,
      IOException,
      java.lang.SecurityException
  {
    // Join to the group.
    MulticastSocket newSocket = new MulticastSocket(_slpConfig.getPort());
    // A failure below closes the bound socket before it is thrown on.
    try
    {
      // Set socket time to live.
      newSocket.setTimeToLive(_slpConfig.getMulticastTTL());

      // Set socket send buffer and receive buffer.
      newSocket.setSendBufferSize(_slpConfig.getMTU());
      newSocket.setReceiveBufferSize(_slpConfig.getMTU());

      // Join the group.  If there are not broadcast only.
      if (!_isBroadcastOnly)
      {
        _slpAddress = _slpConfig.getMulticastAddress();
        // Joining the group lets the socket receive multicast requests sent to the SLP address.
        newSocket.joinGroup(_slpAddress);
      }
      else
      {
        _slpAddress = _slpConfig.getBroadcastAddress();
      }

      // Set after joining, so that the group is joined on the interface that the routes choose
      // and not only on the outgoing one, which may be the loopback.
      if (newInterface != null)
      {
        newSocket.setInterface(newInterface);
      }
    }
    catch (IOException | RuntimeException e)
    {
      newSocket.close();
      throw e;
    }

    return newSocket;
  }

  /**
   * Returns the shared SLP socket and replaces it when forceNew is set or the socket is closed.
   * Because the constructor closes its probe socket, the first call always opens a new one. I/O
   * and security failures are reported as a ServiceLocationException, and the old socket stays in
   * place.
   */
  public DatagramSocket getDatagramSocket(boolean forceNew)
      throws ServiceLocationException
  {

    if (forceNew || _slpSocket.isClosed())
    {
      try
      {
        synchronized (_slpSocket)
        {
          // Close the datagram socket if not yet been closed
          if (!_slpSocket.isClosed())
          {
            // The old socket must be closed before another is bound to the same port.
            _slpSocket.close();
          }
          // Create a new socket bound to the same local address.
          _slpSocket = getNewSocket(_localInetAddress);
        }
      }
      catch (java.io.IOException e)
      {
        throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED);
      }
      catch (java.lang.SecurityException e)
      {
        throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED);
      }
    }
    return _slpSocket;
  }

  /**
   * Each received message gets its own handler Runnable; the caller decides which thread runs it.
   */
  public Runnable getSLPMessageHandler(SLPMessage msg)
  {
    return new SLPMessageHandler(msg);
  }

  /**
   * Adds a newly advertised DA with a fresh unregistered state, removes it from _goneDAs, notifies
   * listeners and wakes the thread waiting on _listOfDAs. When the table was empty and a DA had
   * been seen before, the DA is treated as rebooted and the services are registered with it
   * directly.
   */
  public void newDAFound(InetAddress newDA)
  {
    boolean doRegisterWithNewDA = false;

    synchronized (_listOfDAs)
    {
      SLPLogger.log("New DA: " + newDA);
      // If the DA is already in the list not add it again.
      if (!_listOfDAs.containsKey(newDA))
      {
        // Here we know that the list of DAs is empty. So now we
        // have at least one DA
        if (_listOfDAs.isEmpty())
        {
          // We have a new DAAdvert. We normally have a DAGoingDown
          // first.  But in the case we didn't we have to tell the
          // DARegisterer to register with the new DA since it's
          // a reboot.
          if (!_isMyFirstDA)
          {
            // For example, at startup the first DA only clears _isMyFirstDA, and the background
            // thread registers with it. If every DA is later removed by DAGoingDown or
            // noAnswerFromDA and one appears again, this branch runs and calls DAReboot.
            doRegisterWithNewDA = true;
          }
          else
          {
            _isMyFirstDA = false;
          }

        }
        // Notify to Client we have a new DA.
        CallBack.notifyListeners(CallBack.NEW_DA, newDA.getHostAddress());

        // Add the new DA to the table of DAs.
        _listOfDAs.put(newDA, new DARegistrationState());

        // Remove if necessary this DA from the gone DAs.
        if (_goneDAs.containsKey(newDA))
        {
          // A DA that advertises again no longer needs the retries that registerServices makes for
          // gone DAs.
          _goneDAs.remove(newDA);
        }

        // Wake up all threads that want to know when has been found
        // a new DA.
        _listOfDAs.notify();
      }
      else
      {
        // Already added the DA.
        SLPLogger.log("DA already added: " + newDA);
      }
    }

    // Register with the new DA.
    if (doRegisterWithNewDA == true)
    {
      // DAReboot is called after the _listOfDAs lock is released, because it sleeps and then takes
      // _lock.
      this.DAReboot(newDA);
    }
  }

  /**
   * Drops the DA and its registration state and notifies listeners. Its services are not
   * deregistered, and a later advertisement adds it back as a new DA.
   */
  public void DAGoingDown(InetAddress DAAddress)
  {
    synchronized (_listOfDAs)
    {
      _listOfDAs.remove(DAAddress);
      CallBack.notifyListeners(CallBack.DA_GOING_DOWN,
                               DAAddress.getHostAddress());
    }
  }

  /**
   * Marks the DA as unregistered, or adds it if it is unknown. After a random delay it registers
   * every live service with that DA alone, and expired services are removed along the way. The DA
   * is marked registered only if every SrvReg succeeded; the first failure ends the loop and is
   * only logged.
   */
  public void DAReboot(InetAddress DAAddress)
  {
    DARegistrationState regState;
    synchronized (_listOfDAs)
    {
      if (_listOfDAs.containsKey(DAAddress))
      {
        regState = (DARegistrationState) _listOfDAs.get(DAAddress);
        regState.setRegistered(false);
      }
      else
      {
        regState = new DARegistrationState();
        _listOfDAs.put(DAAddress, regState);
      }
    }

    // Nothing to register.
    if (_servicesToRegister.isEmpty())
    {
      // With no local services there is nothing to send, and the DA stays marked as unregistered.
      return;
    }

    try
    {
      // Wait a random time before registering with the DA.
      try
      {
        // Random.nextInt needs a positive bound, so the configured wait bound must be at least 1.
        // An interrupt just ends the wait early.
        Thread.sleep(new Random().nextInt(_slpConfig.getRandomWaitBound()));
      }
      catch (InterruptedException e)
      {
      }
      // _lock keeps register and the registration thread from changing the service table during
      // this pass.
      synchronized (_lock)
      {
        URLEntry urlEntry = null;
        Enumeration enumSrvURLs = _servicesToRegister.keys();
        while (enumSrvURLs.hasMoreElements())
        {
          ServiceURL serviceURL = (ServiceURL) enumSrvURLs.nextElement();
          Service service = (Service) _servicesToRegister.get(serviceURL);
          if (service == null)
          {
            continue;
          }
          if (service.isPermanent())
          {
            // Permanent services are always sent with their full configured lifetime.
            urlEntry = new URLEntry(serviceURL.getLifetime(),
                                    serviceURL.toString(), null);
          }
          else
          {
            long currentTime = System.currentTimeMillis();
            // The remaining lifetime is in whole seconds. For example, with a lifetime of 3600 and
            // a receipt date 1000.7 s ago, the elapsed time truncates to 1000 and 2600 is sent.
            int lifetime = serviceURL.getLifetime() -
                           (int) ((currentTime - service.getReceiptDate()) / 1000);
            if (lifetime > 0)
            {
              urlEntry = new URLEntry(lifetime, serviceURL.toString(), null);
            }
            else
            {
              // The lifetime has expired, drop the service.
              urlEntry = null;
              // An expired service is removed from both tables here, just as deregister does, but
              // no SrvDeReg is sent.
              _servicesToRegister.remove(serviceURL);
              Vector servicesList = (Vector)
                                    _serviceTypeIndex.get(serviceURL.getServiceType());
              if (servicesList != null)
              {
                servicesList.remove(serviceURL);
                if (servicesList.isEmpty())
                {
                  synchronized (_serviceTypeIndex)
                  {
                    _serviceTypeIndex.remove(serviceURL.getServiceType());
                    _srvTypeListChanged = true;
                    if (serviceURL.getServiceType().isNADefault())
                    {
                      _srvTypeIANAListChanged = true;
                    }
                  }
                }
              }
            }
          }
          if (urlEntry != null)
          {
            // Each SrvReg is sent as fresh, without the mesh extension, and with the current time
            // as its receipt date.
            _daRegisterer.registerWithDA(DAAddress, serviceURL.getServiceType(),
                                         urlEntry, service.getAttributeList(),
                                         true, false, System.currentTimeMillis());
          }
        }
        // This is reached only when no registration threw, because any exception jumps to the
        // catch below.
        regState.setRegistered(true);
      }
    }
    catch (ServiceLocationException e)
    {
      // A failed re-registration is only logged; the DA keeps its unregistered state and no retry
      // is scheduled here.
      SLPLogger.log("Registration with DA: " + DAAddress.getHostAddress() +
                    " failed.");
      SLPLogger.log(e.toString());
    }
  }

  public Locale getLocale()
  {
    // Locale read from the configuration at construction.
    return _locale;
  }

  /**
   * Returns the reference to a vector with the DAs that can be used to
   * make a registration, desregistrationn or request. This method provide
   * a complete algorithm to select DAs with mesh enhance support if necesarry
   * and regular DAs.
   */
  private final Vector getListOfDAs()
  {
    // The client obtains the listOfDA by providing at least
    // one scope the user has registered by default with
    // this SA.
    return getListOfDAs(_slpConfig.getScopes());
  }

  /**
   * Chooses the DAs to contact for the given scopes. Each known DA that the DAFinder has details
   * for is sorted into a mesh-enhanced group or a plain group. DASelector takes its picks from the
   * mesh-enhanced DAs. A plain DA is then added only if it shares a scope with scopeList and
   * shares none with the result of subtracting DASelector's uncovered scopes from scopeList.
   */
  private final Vector getListOfDAs(ScopeList scopeList)
  {
    // Algorithm.

    // List of addresses of DAs that has the same scopes we supplied as
    // parameter.
    Vector daList = new Vector();

    // Obtain the list of DAs.
    Enumeration enumDAs = null;
    // Only the key enumeration is taken under the lock; DA details are looked up after the lock is
    // released.
    synchronized (_listOfDAs)
    {
      if (!_listOfDAs.isEmpty())
      {
        enumDAs = _listOfDAs.keys();
      }
    }

    if (enumDAs != null)
    {
      DAInfo daInfo = null;
      ServiceLocationEnumerationImpl daListMesh =
          new ServiceLocationEnumerationImpl();
      Vector daListNoMesh = new Vector();

      // Generate the list of mesh and no-mesh DAs.
      while (enumDAs.hasMoreElements())
      {
        // A known DA with no DAInfo in the DAFinder is left out of both groups, so it is never
        // selected.
        daInfo = _daFinder.getDAInfo((InetAddress) enumDAs.nextElement());
        if (daInfo != null)
        {
          if (daInfo.isMeshEnhanced())
          {
            daListMesh.addElement(daInfo);
            // Just to debug!
            SLPLogger.log("MeshEnhanced DA: " + daInfo.getDAAddress());
          }
          else
          {
            daListNoMesh.addElement(daInfo);
            // Just to debug!
            SLPLogger.log("NoMeshEnhanced DA: " + daInfo.getDAAddress());
          }
        }
      }
      // Got the list of MeshEnhanced DAs.  Now calculate the miminal and
      // sufficient.
      daListMesh.finishEnumeration();
      DASelector daSelector = new DASelector(daListMesh, scopeList);
      daList = new Vector();

      // DASelector returns null once it has no more DAs to pick; each pick contributes its
      // address.
      daInfo = daSelector.getNextDA();
      while (daInfo != null)
      {
        daList.addElement(daInfo.getDAAddress());
        daInfo = daSelector.getNextDA();
      }

      // Now the algorithm starts to work like a regular SLPv2 UA.
      ScopeList scopesNotSatisfied;
      // The name notwithstanding, this holds scopeList minus the scopes DASelector left uncovered;
      // the plain DAs are filtered against it below.
      scopesNotSatisfied = scopeList.subtract(daSelector.getUncoveredScopes());

      // Check if the recent list of DAs have all or any of the scopes
      // we want. Otherwise try to add nonmesh DAs.
      for (int i = 0; i < daListNoMesh.size(); i++)
      {
        ScopeList daScopeList = ((DAInfo) daListNoMesh.elementAt(i)).getScopeList();

        // If the DA has any the scopes we support and does not satisfy
        // any of the scopes we need then added to the list.
        if (scopeList.shareScopes(daScopeList) &&
            !scopesNotSatisfied.shareScopes(daScopeList))
        {
          // The list holds InetAddress values, the same type as the keys of _listOfDAs.
          daList.addElement(((DAInfo) daListNoMesh.elementAt(i)).getDAAddress());
        }
      }

    }
    if (daList.size() > 0)
    {
      String msg = "getListOfDAs() returned: ";
      Enumeration enumSelectedDAs = daList.elements();
      // Just to debug!
      while (enumSelectedDAs.hasMoreElements())
      {
        msg += ((InetAddress) (enumSelectedDAs.nextElement())).getHostAddress();
        if (enumSelectedDAs.hasMoreElements())
        {
          msg += ", ";
        }
      }
      SLPLogger.log(msg);
    }
    else
    {
      SLPLogger.log("getListOfDAs() returned 0 DAs.");
    }
    // The result is never null; it is empty when no DA is known or none qualifies.
    return daList;
  }

  /**
   * Forgets a DA that did not answer by dropping it and its registration state from _listOfDAs.
   * The DAFinder is told, when it has details for that DA, and listeners get a NO_ANSWER_FROMDA
   * event.
   */
  public void noAnswerFromDA(InetAddress DAAddress)
  {
    // Updata the list of DAs removing the one who don't respond.
    synchronized (_listOfDAs)
    {
      _listOfDAs.remove(DAAddress);
    }

    // Get the DA info.
    DAInfo daInfo = _daFinder.getDAInfo(DAAddress);
    if (daInfo != null)
    {
      _daFinder.DADoNotRespond(daInfo);
    }
    CallBack.notifyListeners(CallBack.NO_ANSWER_FROMDA,
                             DAAddress.getHostAddress());

  }

  // Returns the local services of the given type whose lifetime
  // has not expired.
  public ServiceLocationEnumeration getServices(String serviceType,
      String scopeList,
      String searchFilter)
  {
    // Collects the local URLs of the requested type for a caller inside this process. DA and SA
    // types, requests with no shared scope, and an empty table all give an empty enumeration.
    // Expired entries are removed as they are found, and the enumeration is finished before each
    // return.
    ServiceLocationEnumerationImpl list = new ServiceLocationEnumerationImpl();

    try
    {
      // If we don't have any service we can't do a request, so sad :=(
      if (_servicesToRegister.isEmpty() ||
          // If it is a DA or SA we can't answer this request
          // because is not allowed.
          serviceType.equalsIgnoreCase(DA_SERVICE_TYPE) ||
          serviceType.equalsIgnoreCase(SA_SERVICE_TYPE) ||
          // If this service is outside the scope that we handle,
          // then we don't answer.
          !_slpConfig.getScopes().shareScopes(new ScopeList(scopeList)))
      {
        list.finishEnumeration();
        return list;
      }

      // A type string that cannot be parsed throws here and ends in the catch below, which returns
      // an empty enumeration.
      ServiceType sType = new ServiceType(serviceType);
      // Do matching of the request.
      // And add it to the enumeration.
      Vector servicesList = (Vector) _serviceTypeIndex.get(sType);
      long currentTime = System.currentTimeMillis();

      if (servicesList != null && servicesList.size() > 0)
      {
        ServiceURL currentService;
        Service serviceInside;
        int lifetime;
        for (int i = 0; i < servicesList.size(); i++)
        {
          currentService = (ServiceURL) servicesList.elementAt(i);
          // Because we have a hashtable I have to do two gets.
          serviceInside = (Service) _servicesToRegister.get(currentService);
          // Check if the lifetime has expired.
          // Permanent services never expire.
          if (serviceInside != null && serviceInside.isPermanent())
          {
            list.addElement(currentService);
          }
          else
          {
            if (serviceInside != null)
            {
              // The remaining lifetime is computed the same way as for registration; with a
              // lifetime of 600 and a receipt 600 s ago, it is 0 and the service is removed.
              lifetime = currentService.getLifetime() -
                         (int) ((currentTime - serviceInside.getReceiptDate()) / 1000);
              if (lifetime > 0)
              {
                list.addElement(currentService);
              }
              else
              {
                // If we found it then we delete in order to avoid to send this
                // information again.
                _servicesToRegister.remove(currentService);
                if (servicesList != null)
                {
                  servicesList.remove(currentService);
                  // The next URL has moved into this index, so it is visited next.
                  i--;

                  // If this is the last element of the list then remove from
                  // the Services type content.
                  if (servicesList.isEmpty())
                  {
                    // Dropping the last URL of a type removes the type and marks both cached type
                    // lists as out of date.
                    synchronized (_serviceTypeIndex)
                    {
                      _serviceTypeIndex.remove(currentService.getServiceType());
                      // Inform the Service agent that have been removed a
                      // ServiceType
                      // to the Service Agent.  It is necessary to send
                      // SrvTypeRqst. Update the Service Type list.
                      _srvTypeListChanged = true;

                      // If we add or remove a Type we add also the Naming
                      // Authority IANA if it is the case.  We need to know
                      // if we have change The list of Types of the IANA
                      // naming authority.
                      if (currentService.getServiceType().isNADefault())
                      {
                        _srvTypeIANAListChanged = true;
                      }

                    } // end sync
                  } // end if
                }
              } // else of if ( lifetime > 0)
            } // end if seviceInside != nul
          } // end if else isPermanent()
        }
        list.finishEnumeration();
      }
      else
      {
        list.finishEnumeration();
      }
    }
    catch (ServiceLocationException e)
    {
      // Just to debug!
      SLPLogger.log("Parse error trying to create the answers for getServices " +
                    "method ServiceAgent getServices");
      list.finishEnumeration();
    }
    return list;
  }

  /*
   * private and internal data members.
   */

  /**
   * Initialize the data members.
   */
  private final void init()
  {

    // Data structures used to store services that the agent
    // know about.
    _serviceTypeIndex = new Hashtable();

    // Service Type Information.
    _srvTypeListChanged = false;
    // Both change flags start cleared; the caches are still built on first use because the cached
    // strings start null.
    _srvTypeIANAListChanged = false;

    // Initialize the Random number generator.
    _randomTimeGenerator = new Random();

    // Initialize the lock.
    _lock = new Object();
    // _lock must exist before any thread or caller uses register or registerServices.
    _serviceToRegister = false;

	// Default servicesToRegister
    _servicesToRegister = new Hashtable();

    // Initilize the DA registry.
    _isMyFirstDA = true;

  }

  /**
   * The ServiceAgent has a singleton design pattern.  This field refers
   * to the singleton instance.
   */
  private static ServiceAgent _serviceAgent = null;

  // Service Type.
  private final static String DA_SERVICE_TYPE = "service:directory-agent";
  /**
   * Requests for the directory-agent and service-agent types are compared case-insensitively
   * against these values and handled apart from ordinary services.
   */
  private final static String SA_SERVICE_TYPE = "service:service-agent";
  /**
   * Attribute string used when a service has no attributes; a SrvTypeRqst with this naming
   * authority asks for the IANA list.
   */
  private final static String EMPTY_STRING = "";

  /**
   * Hashtable that keeps the service types that the agent knows about.
   * The types are objects of the class ServiceType and the contents
   * is a vector of the class ServiceURL.
   */
  private Hashtable _serviceTypeIndex;

  // Service Type list for first advertisement.  If change during the
  // execution of the service agent the field _srvTypeListChanged is
  // set true and when it is requested the list is regenerated.
  private String _srvTypeList;

  // To control if we have change the list of Types.
  private boolean _srvTypeListChanged;

  // Get the content of the IANA service type list.
  private String _srvTypeIANAList;

  // To control if we have change the _srvTypeIANAList. So we have to
  // recalculate this list.
  private boolean _srvTypeIANAListChanged;

  /**
   * Last service registered.
   */
  private Service _service;

  /*
   * Configuration members.
   */

  /** Broadcast only.*/
  private boolean _isBroadcastOnly;

  /**
   * Socket to send and receive SLP messages. Not for use for
   * extension agents.
   */
  private DatagramSocket _slpSocket;
  /**
   * InetAddress of the SLP multicast address.
   */
  private InetAddress _slpAddress;

  /**
   * Scope list locally supported.
   */
  private ScopeList _scopeList;

  /**
   * Table of the known DAs with their registration state.
   * (This does not say that the DA is working !! )
   */
  private Hashtable _listOfDAs;

  // We want to answer incoming multicast and broadcast requests.
  private UDPListener _udpListener;

  /**
   * DA finder, and DA registerer.
   */
  private DAFinder _daFinder;
  /**
   * Null when DA registration is disabled; otherwise it owns the background registration thread.
   */
  private DARegisterer _daRegisterer;

  /** Keeps the server address.*/
  private String _localAddress;

  /** Keeps the local InetAddress. */
  private InetAddress _localInetAddress;

  /**
   * DAs that failed to answer a registration.
   * The hashtable keeps the DA InetAddresses like key and the DAInfo
   * like value.
   */
  private Hashtable _goneDAs;

  /**
   * Random number generator.
   */
  private Random _randomTimeGenerator;

  /**
   * Lock for registration.
   */
  private Object _lock;

  /**
   * Services to register with DAs.
   */
  private boolean _serviceToRegister;
  /**
   * Maps each registered ServiceURL to its Service. It is read by the request handlers and
   * getServices, changed by register and deregister, and pruned of expired entries by DAReboot,
   * the handlers and the registration thread.
   */
  private Hashtable _servicesToRegister;

  /**
   * Locale.
   */
  private Locale _locale;

  /**
   * True until the first DA is found.
   */
  private boolean _isMyFirstDA;

  /**
   * A service registered with this agent.
   */
  private class Service
  {
    /**
     * URL and attribute vector given at construction; the wire-format attribute string is derived
     * from the vector once.
     */
    private ServiceURL _serviceURL;
    private Vector _attributes;

    // Time at which the service was registered.
    private long _receiptDate;
    /**
     * Escaped, comma-separated attribute list sent in each SrvReg; it is empty when the service
     * has no attributes.
     */
    private String _attrList;

    // Permanent services never expire.
    private boolean _permanent;

    /**
     * Appends one attribute in SLP list form. An attribute with no values becomes just its escaped
     * id. One with values becomes a parenthesized id=value list; for example, id color with values
     * red and blue gives "(color=red,blue)". Ids and values pass through
     * ServiceLocationAttribute's escaping.
     */
    private final void add2AttrList(ServiceLocationAttribute attribute,
                                    StringBuffer strBuffer)
    {
      Vector values;
      // A null value vector is treated like an empty one, so the attribute is written as a bare
      // id.
      if ((values = attribute.getValues()) == null || values.isEmpty())
      {
        // ToString
        strBuffer.append(ServiceLocationAttribute.escapeId(attribute.getId()));
      }
      else
      {
        // ToString
        strBuffer.append('(');
        strBuffer.append(ServiceLocationAttribute.escapeId(attribute.getId()));
        strBuffer.append('=');
        strBuffer.append(ServiceLocationAttribute.escapeValue(values.elementAt(0)));
        for (int i = 1; i < values.size(); i++)
        {
          strBuffer.append(',');
          strBuffer.append(ServiceLocationAttribute.escapeValue(values.elementAt(i)));
        }
        strBuffer.append(')');
      }
    }

    public long getReceiptDate()
    {
      return _receiptDate;
    }

    public ServiceURL getServiceURL()
    {
      return _serviceURL;
    }

    public Vector getAttributes()
    {
      return _attributes;
    }

    public String getAttributeList()
    {
      return _attrList;
    }

    public boolean isPermanent()
    {
      return _permanent;
    }

    /**
     * Stamps the receipt time now, which is what lifetime checks later count from, and builds the
     * attribute string once. For example, a (a=1) attribute followed by a value-less b gives
     * "(a=1),b".
     */
    public Service(ServiceURL serviceURL, Vector attributes, boolean isPermanent)
    {
      _serviceURL = serviceURL;
      _attributes = attributes;
      _receiptDate = System.currentTimeMillis();
      _permanent = isPermanent;
      // With no attributes, the string is set to the empty constant and construction ends.
      if (_attributes == null || _attributes.isEmpty())
      {
        // If the attribute list is empty then we use an empty string.
        _attrList = EMPTY_STRING;
        return;
      }

      // Build the escaped attribute list.
      StringBuffer strBuffer = new StringBuffer();
      Enumeration enumAttributes = _attributes.elements();

      if (enumAttributes.hasMoreElements())
      {
        add2AttrList((ServiceLocationAttribute) enumAttributes.nextElement(), strBuffer);
        while (enumAttributes.hasMoreElements())
        {
          // A comma goes before every attribute except the first, so the list has no leading or
          // trailing separator.
          strBuffer.append(',');
          // Add to attribute list.
          add2AttrList((ServiceLocationAttribute) enumAttributes.nextElement(), strBuffer);
        }
        _attrList = strBuffer.toString();
        // We go out.
        return;
      }
    }
  }

  /**
   * Handles SrvReg and SrvDeReg exchanges with single DAs over TCP, and runs the background loop
   * that keeps every local service registered with the selected DAs.
   */
  class DARegisterer
  {
    // Perform a registration with a certain DA.
    // If the DA does not respond to the registration then we have
    // to tell this to the caller. So it can mark the DA as not very
    // reliable.
    public void registerWithDA(InetAddress DAAddress,
                               ServiceType serviceType,
                               URLEntry urlEntry,
                               String attrList,
                               boolean fresh,
                               boolean isMeshEnhanced,
                               long receiptDate
    )
        throws ServiceLocationException
    {
      // Sends one SrvReg over a new TCP connection to the DA's SLP port and waits for its reply.
      // The message carries the configured scopes, language and a new XID, and gets the mesh
      // forward extension when the DA is mesh-enhanced. On an accepted SrvAck, the DA's
      // registration state and the listeners are updated. Any failure is thrown as a
      // ServiceLocationException.
      VariableSizeSLPMessage regMsg = null;
      int xid = getNextXID();
      boolean acceptedMsg = false;
      int errorCode = 0;
      String langAux = _slpConfig.getLocale().getLanguage();
      // Gets the Scope list that we support to register
      ScopeList scopes = _slpConfig.getScopes();

      // Prepare the SrvReg.
      try
      {

        regMsg = (VariableSizeSLPMessage)
                 VariableSizeSLPMessage.SrvReg(xid,
                                               langAux,
                                               fresh,
                                               urlEntry,
                                               serviceType.toString(),
                                               scopes.toString(),
                                               attrList,
                                               null); // auth blocks

        if (isMeshEnhanced)
        {
          // Add MeshForwardExtension.
          regMsg.addExtension(SLPExtension.MeshForwardExtension(1, receiptDate,
              new AcceptID(0,
                           DAAddress.getHostAddress())));
        }
        // The reply buffer comes from FixedSLPMessage.getEmptyMessage and is handed back with
        // recicleMsg in the finally block.
        FixedSLPMessage response = (FixedSLPMessage) FixedSLPMessage.getEmptyMessage();
        // We send the request.
        Socket sendSocket = new Socket(DAAddress, _slpConfig.getPort());
        // The socket timeout limits how long the receive below can block when the DA does not
        // reply.
        sendSocket.setSoTimeout(_slpConfig.getTimeoutRequestToDA());

        try
        {
          // try to send registration and receive ack.
          regMsg.sendSLPMessage(sendSocket);
          response.receiveSLPMessage(sendSocket);

          // Check if we have something.
          response.parseSLPHeader();
          // Only a SrvAck (5) for this request is accepted.
          if (response.getFunctionId() == SLPMessage.SrvAck &&
              response.getXID() == xid)
          {
            // A reply is accepted only when it is a SrvAck that carries this request's XID, so a
            // stray or late reply to another request is ignored.
            acceptedMsg = true;
            response.parseSLPMessageBody();
            errorCode = response.getErrorCode();
            if (errorCode == 0)
            {
              synchronized (_listOfDAs)
              {
                DARegistrationState regState = (DARegistrationState) _listOfDAs.get(DAAddress);
                if (regState != null)
                {
                  // regState can be null if the DA was dropped from _listOfDAs while this call was
                  // running; the update is then skipped.
                  regState.setRegistered(true);
                }
              }
              CallBack.notifyListeners(CallBack.REGISTER_WITH_DA,
                                       DAAddress.getHostAddress());
            }
            else
            {
              synchronized (_listOfDAs)
              {
                DARegistrationState regState = (DARegistrationState) _listOfDAs.get(DAAddress);
                if (regState != null)
                {
                  regState.setRegistered(false);
                }
              }
              // A SrvAck carrying an error code marks the DA as unregistered; the error code is
              // rethrown below.
              CallBack.notifyListeners(CallBack.FAIL_REGISTER_WITH_DA,
                                       DAAddress.getHostAddress());

            }
          }
        }
        catch (ServiceLocationException e)
        {
          acceptedMsg = false;
        }
        finally
        {
          // The socket is closed and the reply buffer recycled on every path, and any error while
          // doing so is ignored.
          try
          {
            sendSocket.close();
            response.recicleMsg();
          } // sure finally
          catch (Exception e)
          {
          }
        }

        // An unaccepted reply means no matching SrvAck came back. Listeners are told once here,
        // and callers see a ServiceLocationException.
        if (!acceptedMsg)
        {
          CallBack.notifyListeners(CallBack.FAIL_REGISTER_WITH_DA,
                                   DAAddress.getHostAddress());

          throw new ServiceLocationException(ServiceLocationException.NETWORK_TIME_OUT);
        }

        if (errorCode != 0)
        {
          // The DA's error code is passed on as the exception's code; masking with 0xFFFF keeps
          // its low 16 bits, so a code of 4 becomes 4.
          throw new ServiceLocationException((short) (errorCode & 0xFFFF)) ;
        }
        return;
      }
      catch (java.io.IOException e)
      {
        throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
      }
      catch (java.lang.SecurityException e)
      {
        throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED);
      }
    } // end registerWithDA.

    /**
     * Sends one SrvDeReg for the URL entry and tag list over TCP, with the configured scopes. The
     * mesh forward extension is added when the DAFinder reports the DA as mesh-enhanced. The reply
     * is matched like a SrvReg reply, and an accepted reply with code 0 marks the DA as
     * unregistered.
     */
    public void deregisterWithDA(InetAddress DAAddress,
                                 URLEntry url,
                                 String attrId,
                                 long receiptDate
    )
        throws ServiceLocationException
    {
      VariableSizeSLPMessage srvDereg = null;
      int xid = getNextXID();
      boolean acceptedMsg = false;
      int errorCode = 0;
      String langAux = _slpConfig.getLocale().getLanguage();
      // The mesh flag is looked up here from the DAFinder rather than passed in by the caller.
      DAInfo daInfo = _daFinder.getDAInfo(DAAddress);
      boolean isMeshEnhanced = false;
      if (daInfo != null)
      {
        isMeshEnhanced = daInfo.isMeshEnhanced();
      }
      // Gets the Scope list that we support for deregister.
      ScopeList scopes = _slpConfig.getScopes();

      try
      {
        srvDereg = (VariableSizeSLPMessage)
                   VariableSizeSLPMessage.SrvDeReg(xid,
                                                   langAux,
                                                   scopes.toString(),
                                                   url,
                                                   attrId);
        // if the DA is mesh-enhanced the add the mesh extension
        if (isMeshEnhanced)
        {
          // Add MeshForwardExtension.
          srvDereg.addExtension(SLPExtension.MeshForwardExtension(1, receiptDate,
              new AcceptID(0,
                           DAAddress.getHostAddress())));
        }

        FixedSLPMessage response = (FixedSLPMessage) FixedSLPMessage.getEmptyMessage();
        // We send the request.
        Socket sendSocket = new Socket(DAAddress, _slpConfig.getPort());
        // Like registration, the receive waits at most the configured DA request timeout.
        sendSocket.setSoTimeout(_slpConfig.getTimeoutRequestToDA());
        try
        {
          srvDereg.sendSLPMessage(sendSocket);
          response.receiveSLPMessage(sendSocket);

          // Check if we have something.
          response.parseSLPHeader();
          // Only a SrvAck (5) for this request is accepted.
          if (response.getFunctionId() == SLPMessage.SrvAck &&
              response.getXID() == xid)
          {
            // Only a SrvAck with the same XID counts as an answer to this deregistration.
            acceptedMsg = true;
            response.parseSLPMessageBody();
            errorCode = response.getErrorCode();

            if (errorCode == 0)
            {
              synchronized (_listOfDAs)
              {
                DARegistrationState regState = (DARegistrationState) _listOfDAs.get(DAAddress);
                if (regState != null)
                {
                  // A successful deregistration clears the registration state of the DA, if it is
                  // still known.
                  regState.setRegistered(false);
                }
              }
              CallBack.notifyListeners(CallBack.DEREGISTER_WITH_DA,
                                       DAAddress.toString());
            }
          }
        }
        catch (ServiceLocationException e)
        {
          acceptedMsg = false;
        }
        finally
        {
          try
          {
            sendSocket.close();
            response.recicleMsg();
          } // sure finally
          catch (Exception e)
          {
          }
        }

        if (!acceptedMsg)
        {
          CallBack.notifyListeners(CallBack.FAIL_DEREGISTER_WITH_DA,
                                   DAAddress.toString());
          // No acceptable reply: deregister treats this exception as a DA that did not answer and
          // drops it.
          throw new ServiceLocationException(ServiceLocationException.NETWORK_TIME_OUT);
        }

        if (errorCode != 0)
        {
          // A rejected deregistration is reported to listeners before the DA's error code is
          // thrown.
          CallBack.notifyListeners(CallBack.FAIL_DEREGISTER_WITH_DA,
                                   DAAddress.toString());
          // error code throw the exception..
          throw new ServiceLocationException((short) (errorCode & 0xFFFF));
        }
        return;
      }
      catch (java.io.IOException e)
      {
        throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
      }
      catch (java.lang.SecurityException e)
      {
        throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED);
      }
    } // end deregisterWithDA.

    // Everything to do with locks and so on is here.
    final void registerServices()
    {
      // Wait until there is at least one DA to register with.
      synchronized (_listOfDAs)
      {
        // The first phase runs once: the thread blocks until getListOfDAs selects at least one DA.
        // An interrupt, from resetAdvertiser, ends the thread.
        try
        {
          // The selection is recomputed after each wake-up, because a new DA may cover none of the
          // configured scopes and so select nothing.
          Vector daList = getListOfDAs();
          while (daList == null || daList.size() == 0)
          {
            // Woken by the notify in newDAFound when a DA is added.
            _listOfDAs.wait();
            daList = getListOfDAs();
          }
        }
        catch (java.lang.InterruptedException e)
        {
          // Stopped by resetAdvertiser.
          return;
        }
      }
      // _lock is held for the whole loop and released only inside _lock.wait. Thread.sleep during
      // a retry keeps the lock, so register and DAReboot block for that time.
      synchronized (_lock)
      {
        // The outer loop restarts the registration rounds after any exception is caught below.
        while (true)
        {
          try
          {
            long uptime;
            long sleepTime;
            long retryTime;
            long buffer;
            URLEntry urlEntry;
            ServiceURL serviceURL;
            Service service;
            do
            {
              sleepTime = 0;
              urlEntry = null;
              // Wait for at least one service to register with DAs.
              while (_servicesToRegister.isEmpty())
              {
                // Woken by register when the first service arrives.
                _lock.wait();
              }
              // Get the list of DAs that must do the registration.
              Vector currentDAList = getListOfDAs();
              if (currentDAList != null)
              {
                Enumeration enumSrvURLs = _servicesToRegister.keys();
                service = null;
                // oldMillis marks the start of the round, so the time the round took can be
                // subtracted from the sleep.
                long oldMillis = System.currentTimeMillis();
                long currentMillis;
                while (enumSrvURLs.hasMoreElements())
                {
                  serviceURL = (ServiceURL) enumSrvURLs.nextElement();
                  service = (Service) _servicesToRegister.get(serviceURL);

                  // Permanent services are always registered with their full lifetime.
                  if (service != null && service.isPermanent())
                  {
                    urlEntry = new URLEntry(serviceURL.getLifetime(),
                                            serviceURL.toString(), null);
                  }
                  else
                  {
                    // Build a new URLEntry with the remaining lifetime, or
                    // drop the service if its lifetime expired.
                    currentMillis = System.currentTimeMillis();
                    if (service != null)
                    {
                      // Get the interval between the time the service was
                      // registered until now.
                      uptime = (currentMillis -
                                service.getReceiptDate()) / 1000;
                      // uptime is whole seconds since the service was registered. For example,
                      // with a lifetime of 600 and a receipt 120 s ago, the URL entry gets 480.
                      if (uptime < serviceURL.getLifetime())
                      {
                        urlEntry = new URLEntry((int) (serviceURL.getLifetime() - uptime),
                                                serviceURL.toString(), null);

                      }
                      else
                      {
                        // An expired service gets no entry; it is removed from both tables and is
                        // not sent to any DA.
                        urlEntry = null;
                        // If we found it then we delete in order to avoid to
                        // send this
                        _servicesToRegister.remove(serviceURL);
                        Vector servicesList = (Vector)
                                              _serviceTypeIndex.get(serviceURL.getServiceType());
                        if (servicesList != null)
                        {
                          servicesList.remove(serviceURL);
                          // If this is the last element of the list then remove from
                          // the Services type content.
                          if (servicesList.isEmpty())
                          {
                            synchronized (_serviceTypeIndex)
                            {
                              _serviceTypeIndex.remove(serviceURL.getServiceType());
                              // Inform the Service agent that have been removed a
                              // ServiceType
                              // to the Service Agent.  It is necessary to send
                              // SrvTypeRqst. Update the Service Type list.
                              _srvTypeListChanged = true;

                              // If we add or remove a Type we add also the Naming
                              // Authority IANA if it is the case.  We need to know
                              // if we have change The list of Types of the IANA
                              // naming authority.
                              if (serviceURL.getServiceType().isNADefault())
                              {
                                _srvTypeIANAListChanged = true;
                              }

                            } // end sync
                          } // end if
                        }
                        SLPLogger.log("Lifetime expired: " + serviceURL);
                      } // else of if ( uptime < serviceURL.getLifetime)
                    } // end if seviceInside != nul
                  } // end if else isPermanent()

                  // Registration happens only for a live service with a URL entry; expired
                  // services skip straight to the next key.
                  if (urlEntry != null && service != null)
                  {
                    // Now register with the DAs.
                    currentMillis = System.currentTimeMillis();
                    if (currentDAList.size() > 0)
                    {

                      for (int i = 0; i < currentDAList.size(); i++)
                      {
                        InetAddress currentDA = (InetAddress) currentDAList.elementAt(i);
                        DAInfo daInfo = null;
                        boolean isMeshEnhanced = false;
                        // We also have to know if this DA is mesh.
                        daInfo = _daFinder.getDAInfo(currentDA);
                        if (daInfo != null)
                        {
                          isMeshEnhanced = daInfo.isMeshEnhanced();
                        }

                        try
                        {
                          SLPLogger.log("Register with DA: " + currentDA + "  url key: " +
                                        serviceURL.getServiceType().toString() + "://" +
                                        serviceURL.getHost() + ":" +
                                        serviceURL.getPort());
                          try
                          {
                            // The first attempt uses the round's timestamp as its receipt date.
                            registerWithDA(currentDA, serviceURL.getServiceType(),
                                           urlEntry, service.getAttributeList(),
                                           true, isMeshEnhanced, currentMillis);
                          }
                          catch (ServiceLocationException e)
                          {
                            // If the first attempt to register fails then
                            // we retry after 10% of the lifetime .
                            retryTime = (long) (serviceURL.getLifetime() * 1000 * 0.1);
                            if (retryTime > 1000)
                            {
                              SLPLogger.log("Registration failed. Try again in: " +
                                            (retryTime / 1000) + " seconds.");
                              Thread.sleep(retryTime);
                              // Calculate registration time
                              currentMillis = System.currentTimeMillis();
                              registerWithDA(currentDA, serviceURL.getServiceType(),
                                             urlEntry, service.getAttributeList(),
                                             true, isMeshEnhanced, currentMillis);
                            }
                            else
                            {
                              // so sorry .
                              SLPLogger.log("Registration failed. Lifetime is too short to try again.");
                              throw e;
                            }
                          }
                        }
                        catch (ServiceLocationException e)
                        {
                          SLPLogger.log("SrvReg failed: (" + serviceURL + "), DA " +
                                        ((InetAddress) currentDAList.elementAt(i)).getHostAddress());
                          SLPLogger.log(e.toString());
                          // We have an not answered DA to add to goneDA
                          _goneDAs.put(currentDA, daInfo);
                          // Updata the list of DAs removing the one who don't respond.
                          noAnswerFromDA(currentDA);

                          // Make the rehash of the list which is different in both cases
                          // when the new DA is mesh enhanced and when is not.
                          currentDAList.remove(currentDA);
                          // This revisits the current index after removal, so the DA shifted into
                          // this position is not skipped.
                          i--;

                          if (isMeshEnhanced)
                          {
                            // The old list is no long valid.
                            SLPLogger.log("Recalculating DA list for registering.");

                            // We have to know the scope list of the DA:
                            ScopeList newScopeList;
                            if (daInfo != null)
                            {
                              // The failed DA's scopes define which replacements are needed.
                              newScopeList = daInfo.getScopeList();
                            }
                            else
                            {
                              newScopeList = _slpConfig.getScopes();
                            }

                            // We have to add the DAs that supports the other scopes that the DA
                            // support that does not answer.
                            Vector daListAux = getListOfDAs(newScopeList);
                            if (daListAux != null)
                            {
                              for (int k = 0; k < daListAux.size(); k++)
                              {
                                Object daAux = daListAux.elementAt(k);
                                // Only DAs not yet in the list are appended, and the loop bound is
                                // re-read, so they are handled later in this same pass.
                                if (!currentDAList.contains(daAux))
                                {
                                  currentDAList.addElement(daAux);
                                }
                              }
                            }
                          }
                          else
                          {
                            // Just to debug!
                            SLPLogger.log("It is not necessary to recalculate list: " +
                                          "Unreachable DA is not mesh-enhanced.");
                          }
                        } // end of catch of capture failed DA
                      }
                    } // end of for DAs iteration.
                    // If there are items in the list we do retry.
                    if (_goneDAs.size() > 0)
                    {
                      SLPLogger.log("Try to register with failed DAs again: ");
                      Enumeration enumGoneDAs = _goneDAs.keys();
                      InetAddress goneDAAddress;
                      DAInfo daInfo;
                      boolean isMeshEnhanced;
                      while (enumGoneDAs.hasMoreElements())
                      {
                        goneDAAddress = (InetAddress) enumGoneDAs.nextElement();
                        daInfo = (DAInfo) _goneDAs.get(goneDAAddress);
                        isMeshEnhanced = false;
                        if (daInfo != null)
                        {
                          isMeshEnhanced = daInfo.isMeshEnhanced();
                        }
                        try
                        {
                          SLPLogger.log("Trying to register with: " + goneDAAddress);
                          // A success here leaves the DA in _goneDAs, so it is tried again with
                          // later services and rounds.
                          registerWithDA(goneDAAddress, serviceURL.getServiceType(),
                                         urlEntry, service.getAttributeList(),
                                         true, isMeshEnhanced, currentMillis);
                          SLPLogger.log("Succesfully registered with: " + goneDAAddress);
                        }
                        catch (ServiceLocationException e)
                        {
                          SLPLogger.log("The DA is down. (We were expecting a failure anyway.)");
                          SLPLogger.log("SrvReg failed: (" + serviceURL + "), DA " +
                                        goneDAAddress.getHostAddress());
                          SLPLogger.log(e.toString());
                          // We have to know if it was a pre-configured DA.
                          boolean isPreconfigured = false;
                          // A DA listed in the configured DA addresses stays in _goneDAs after
                          // another failure. Any other DA is removed, so it gets only this one
                          // extra try. A configured address that cannot be resolved throws out to
                          // the generic catch, which ends the round.
                          for (int i = 0;
                               i < _slpConfig.getDAAddresses().getNumberOfElements() &&
                               !isPreconfigured; i++)
                          {
                            if (InetAddress.getByName(_slpConfig.getDAAddresses().
                                                      getElementAt(i)).equals(goneDAAddress))
                            {
                              isPreconfigured = true;
                            }
                          }
                          if (!isPreconfigured)
                          {
                            SLPLogger.log("Removing no preconfigured DA: " + goneDAAddress);
                            _goneDAs.remove(goneDAAddress);
                          }
                        }
                      }
                    }

                    // Use the lifetime defined in the original register
                    // which is permanently saved in serviceURL.
                    sleepTime = serviceURL.getLifetime() * 1000;

                  }
                } // End of iteration over services.

                // Take the time lapsed during the registration and 20% of
                // the lifetime to obtain the time for which the thread
                // will be blocked.
                buffer = (long) (sleepTime * .2);
                // The wake-up comes 20% of the lifetime early, minus the time the round took. For
                // example, a lifetime of 600 gives 600000 ms, a buffer of 120000 ms, and after a
                // 2000 ms round a sleep of 478000 ms.
                sleepTime = sleepTime - (System.currentTimeMillis() - oldMillis) - buffer;

                // There is a lapse of time were the same registrations
                // are active.
                if (sleepTime < 1000)
                {
                  // The sleep has a floor of one second; this covers rounds where no service was
                  // registered and sleepTime stayed 0.
                  sleepTime = 1000;
                }
              }
              SLPLogger.log("Registration thread is going to sleep: " + sleepTime / 1000 + " seconds.");
              // the registration process will affect the lock.
              _lock.wait(sleepTime);
              SLPLogger.log("Resumming registration thread.");
            }
            while (true);
          }
          catch (InterruptedException e)
          {
            // Stopped by resetAdvertiser.
            return;
          }
          catch (Exception he)
          {
            SLPLogger.log("An unexpected error occurred!!");

            he.printStackTrace();
            // The round starts again after the one-second floor of the sleep.
            try
            {
              _lock.wait(1000);
            }
            catch (InterruptedException e)
            {
              return;
            }
          }
        }
      }
    }

    /**
     * Constructor of the class, which starts a thread that registers
     * all the services that are maintained by this instance of SA
     * with the known DAs.
     */
    public DARegisterer()
    {
      // The thread runs registerServices until resetAdvertiser interrupts it.
      Runnable r = new Runnable()
      {
        public void run()
        {
          registerServices();
        }
      };
      _thread = new Thread(r);
      _thread.start();
    }

    final Thread _thread;

  } // End class DARegisterer.

  // Handles the SLP messages received by the Service Agent.
  private class SLPMessageHandler
      implements Runnable
  {
    /**
     * The message to handle; lck is created in init.
     */
    protected SLPMessage _slpMsg;
    private Object lck;

    /**
     * Parses the header and dispatches on the function id. SrvRqst and SrvTypeRqst messages coming
     * from this agent's own address and SLP port are dropped, so the agent does not answer its own
     * multicasts. DAAdverts go to the DAFinder when one exists, and every other message is
     * recycled without a reply.
     */
    public void run()
    {
      try
      {
        _slpMsg.parseSLPHeader();
        switch (_slpMsg.getFunctionId())
        {
          // SrvRqst.
          case SLPMessage.SrvRqst:
          {
            // Drop our own requests.
            if (((FixedSLPMessage) _slpMsg).getPortNumber() ==
                _slpConfig.getPort() &&
                ((FixedSLPMessage) _slpMsg).getInetAddress().equals(_localInetAddress))
            {
              ((FixedSLPMessage) _slpMsg).recicleMsg();
              return;
            }
            attendSrvRqst();
            break;
          }
          // AttrRqst, not attended.
          case SLPMessage.AttrRqst:
          {
            ((FixedSLPMessage) _slpMsg).recicleMsg();
            return;
          }
          // DAAdvert, handled by the DAFinder.
          case SLPMessage.DAAdvert:
          {
            if (_daFinder != null)
            {
              // The DAFinder takes the DAAdvert, so it is not recycled here.
              _daFinder.DAAdvertReceived(_slpMsg);
            }
            break;
          }
          // SrvTypeRqst.
          case SLPMessage.SrvTypeRqst:
          {
            // Drop our own requests.
            if (((FixedSLPMessage) _slpMsg).getPortNumber() ==
                _slpConfig.getPort() &&
                ((FixedSLPMessage) _slpMsg).getInetAddress().equals(_localInetAddress))
            {
              ((FixedSLPMessage) _slpMsg).recicleMsg();
              return;
            }
            attendSrvTypeRqst();
            break;
          }
          // This message is not for the SA.
          default:
          {
            ((FixedSLPMessage) _slpMsg).recicleMsg();
            return;
          }
        } // End switch.
      } // end try
      catch (ServiceLocationException e)
      {
        // Header parse errors are only printed, and no reply is sent.
        e.printStackTrace();
      }

    }

    /**
     * Attend the service type request.
     */
    private final void attendSrvTypeRqst()
    {
      // Answers a SrvTypeRqst from the service type index, unicast to the sender's address and
      // port through the shared SLP socket. No reply is sent when there are no services, no shared
      // scope, or when this agent's address is already in the previous-responder list.
      FixedSLPMessage stMsg = (FixedSLPMessage) _slpMsg;
      try
      {
        // Decoded the SrvTypeRqst.
        stMsg.parseSLPMessageBody();

        // Check the scope supported.
        ScopeList scopeLista = new ScopeList(_slpMsg.getScopeList());
        // Check if we support the scope in the request and
        // check if we have anything to send, otherwise there is
        // no point to make an asnwer.
        if (_servicesToRegister.isEmpty() ||
            //We check if we support the requested scopes.
            !_slpConfig.getScopes().shareScopes(scopeLista) ||
            // If we have already attended this request we don't return an enum
            // if the PRList contains our address.
            _slpMsg.getPRList().lastIndexOf(_localAddress) != -1)
        {
          stMsg.recicleMsg();
          return;
        }

        String typeList = null;
        String namingAuth = _slpMsg.getNamingAuthority();
        // A naming authority of "*" asks for every type, and the empty string asks for IANA types
        // only.
        if (namingAuth.equals("*"))
        {
          // All the service types.
          typeList = getServiceTypeList();

        }
        else if (namingAuth.equals(EMPTY_STRING))
        {
          // The service types of the IANA naming authority.
          typeList = getIANAServiceTypeList();
        }
        else
        {
          // The service types of the requested naming authority.
          Enumeration enumServiceTypes = _serviceTypeIndex.keys();
          // Builds the list of indexed types whose naming authority matches the request, ignoring
          // case.
          boolean first = true;
          ServiceType value = null;
          StringBuffer strBuffer = new StringBuffer();
          // Iterate over servicesTypes that the repository has.
          while (enumServiceTypes.hasMoreElements())
          {
            value = (ServiceType) enumServiceTypes.nextElement();
            if (namingAuth.equalsIgnoreCase(value.getNamingAuthority()))
            {
              // The separator goes only before a type that is listed.
              if (!first)
              {
                strBuffer.append(',');
              }
              strBuffer.append(value);
              first = false;
            }
          }
          typeList = strBuffer.toString();
        }

        // We have not to send anything if the request come from multicast.
        if (stMsg.isRequestMulticast() && typeList.equals(EMPTY_STRING))
        {
          stMsg.recicleMsg();
          return;
        }

        FixedSLPMessage message = (FixedSLPMessage) FixedSLPMessage.
                                  SrvTypeRply(_slpMsg.getXID(),
                                              _slpConfig.getLocale().getLanguage(),
                                              0,
                                              typeList);

        if (message != null)
        {
          try
          {
            // Send failures are ignored; the requester gets no reply.
            message.sendSLPMessage(_slpSocket,
                                   stMsg.getInetAddress(),
                                   stMsg.getPortNumber());
          }
          catch (ServiceLocationException e)
          {
          }
          message.recicleMsg();
        }
      }
      catch (ServiceLocationException e)
      {
        // Do nothing.
      }
      stMsg.recicleMsg();
    }

    /**
     * Attend the service Request.
     */
    private final void attendSrvRqst()
    {
      // Answers a SrvRqst only when services exist. DA requests get no reply, and SA requests get
      // an SAAdvert when the scopes overlap. Other requests get a SrvRply with the live URLs of
      // the requested type. A unicast request is always answered, even with no URLs, but a
      // multicast request only when the type has services.
      FixedSLPMessage sRqst = (FixedSLPMessage) _slpMsg;
      try
      {
        // First of all if we don't have any service we can't do a request,
        // so sad :=(
        if (!_servicesToRegister.isEmpty())
        {
          _slpMsg.parseSLPMessageBody();

          // A request for directory agents is left for the DAs to answer.
          if (_slpMsg.getServiceType().equalsIgnoreCase(DA_SERVICE_TYPE))
          {
            // The client is looking for DAs which we can't answer.
            sRqst.recicleMsg();
            return;
          }

          // The previous-responder check comes after the DA test and before any reply is built, so
          // an agent that already answered stays silent.
          if (_slpMsg.getPRList().lastIndexOf(_localAddress) != -1)
          {
            // Already answered.
            sRqst.recicleMsg();
            return;
          }

          if (_slpMsg.getServiceType().equalsIgnoreCase(SA_SERVICE_TYPE))
          {
            // SA discovery is answered with the configured scope string and SA attributes, and
            // LOCAL_SA_URL as the agent URL.
            ScopeList supportedScopes = _slpConfig.getScopes();
            // The SAAdverts has the same ScopeList that our SrvRqst.
            ScopeList scopeList = new ScopeList(sRqst.getScopeList());
            if (supportedScopes.shareScopes(scopeList))
            {
              // Then is necessary to build the SAAdvert.
              FixedSLPMessage saAdvert = (FixedSLPMessage)
                                         FixedSLPMessage.SAAdvert(_slpMsg.getXID(),
                    _slpConfig.getLocale().getLanguage(),
                    LOCAL_SA_URL,
                    _slpConfig.getScopeString(),
                    _slpConfig.getSAAttributes(),
                    null); // authblock.

              try
              {
                saAdvert.sendSLPMessage(_slpSocket,
                                        sRqst.getInetAddress(),
                                        sRqst.getPortNumber());
              }
              catch (ServiceLocationException e)
              {
              }
              saAdvert.recicleMsg();
              sRqst.recicleMsg();
              return;
            }
            sRqst.recicleMsg();
            return;
          }

          // If we don't support the scope we don't answer.
          ScopeList scopes = new ScopeList(sRqst.getScopeList());
          // No reply at all is sent for requests outside the configured scopes, even for unicast.
          if (!_slpConfig.getScopes().shareScopes(scopes))
          {
            // Do not send any more info.
            sRqst.recicleMsg();
            return;
          }

          // Here we have supported scopes and we don't have the local
          // address in the PRlist.
          /*Attend normal SrvRqst.*/
          ServiceType sType = new ServiceType(sRqst.getServiceType());
          // The type index lookup uses a ServiceType parsed from the request; a type that cannot
          // be parsed throws to the catch below.
          Vector servicesList = (Vector) _serviceTypeIndex.get(sType);
          if (!sRqst.isRequestMulticast() ||
              ((servicesList != null) && servicesList.size() > 0))
          {
            // When the client makes a Unicast request we must answer
            // even if we don't have any service.
            // A multicast request is only answered when we have
            // at least one service.
            ServiceURL currentService;
            Service serviceInside;
            int lifetime;
            long currentTime = System.currentTimeMillis();
            Vector listOfUrls;

            // The list of URL entries is sized to the number of candidate URLs; it is empty when
            // the type is unknown.
            listOfUrls = new Vector(servicesList != null ? servicesList.size() : 0);
            for (int i = 0; servicesList != null && i < servicesList.size(); i++)
            {
              currentService = (ServiceURL) servicesList.elementAt(i);
              // Because we have a hashtable I have to do two gets.
              serviceInside = (Service) _servicesToRegister.get(currentService);
              // Check if the lifetime has expired.
              if (serviceInside != null && serviceInside.isPermanent())
              {
                // Permanent services are advertised with their full lifetime.
                listOfUrls.addElement(new URLEntry(currentService.getLifetime(),
                                                   currentService.toString(), null));
              }
              else if (serviceInside != null)
              {
                // Check if the lifetime has expired
                lifetime = currentService.getLifetime() -
                           (int) ((currentTime - serviceInside.getReceiptDate()) / 1000);
                if (lifetime > 0)
                {
                  listOfUrls.addElement(new URLEntry(lifetime,
                                                     currentService.toString(), null));
                }
                else
                {
                  // If we found it then we delete in order to avoid to send this
                  // information again.
                  _servicesToRegister.remove(currentService);
                  if (servicesList != null)
                  {
                    servicesList.remove(currentService);
                    // The next URL has moved into this index, so it is visited next.
                    i--;

                    // If this is the last element of the list then remove from
                    // the Services type content.
                    if (servicesList.isEmpty())
                    {
                      synchronized (_serviceTypeIndex)
                      {
                        _serviceTypeIndex.remove(currentService.getServiceType());
                        // Inform the Service agent that have been removed a
                        // ServiceType
                        // to the Service Agent.  It is necessary to send
                        // SrvTypeRqst. Update the Service Type list.
                        _srvTypeListChanged = true;

                        // If we add or remove a Type we add also the Naming
                        // Authority IANA if it is the case.  We need to know
                        // if we have change The list of Types of the IANA
                        // naming authority.
                        if (currentService.getServiceType().isNADefault())
                        {
                          _srvTypeIANAListChanged = true;
                        }

                      } // end sync
                    } // end if
                  }
                } // else of if ( lifetime > 0)
              } // end if seviceInside != nul
            }

            // The reply uses the request's XID and the configured language, with error code 0.
            FixedSLPMessage message = (FixedSLPMessage)
                                      FixedSLPMessage.SrvRply(
                                          _slpMsg.getXID(),
                                          _slpConfig.getLocale().getLanguage(),
                                          0,
                                          listOfUrls);

            if (message != null)
            {
              try
              {
                message.sendSLPMessage(_slpSocket,
                                       sRqst.getInetAddress(),
                                       sRqst.getPortNumber());
              }
              catch (ServiceLocationException e)
              {
              }
              message.recicleMsg();
            }
          }
        }
      }
      catch (ServiceLocationException e)
      {
        // Answer a parse error (2) to unicast requests.
        if (e.getErrorCode() == ServiceLocationException.PARSE_ERROR &&
            !_slpMsg.isRequestMulticast())
        {
          FixedSLPMessage message = (FixedSLPMessage)
                                    FixedSLPMessage.SrvRply(_slpMsg.getXID(),
                                        _slpConfig.getLocale().getLanguage(),
                                        e.getErrorCode(),
                                        null);
          if (message != null)
          {
            try
            {
              message.sendSLPMessage(_slpSocket,
                                     sRqst.getInetAddress(),
                                     sRqst.getPortNumber());
            }
            catch (ServiceLocationException e2)
            {
            }
            message.recicleMsg();
          }
        }
      }
      // The request buffer is recycled once the reply is sent or a parse error is reported.
      sRqst.recicleMsg();
    } // End SrvRqst.

    /**
     * Creates lck for this handler.
     */
    private final void init()
    {
      lck = new Object();
    }

    /**
     * Constructor.
     */
    public SLPMessageHandler(SLPMessage msg)
    {
      // Each handler keeps the message it was created for; run processes only that message.
      init();
      _slpMsg = msg;
    }

  } // end class SLPMessageHandler.

} // End ServiceAgent.
