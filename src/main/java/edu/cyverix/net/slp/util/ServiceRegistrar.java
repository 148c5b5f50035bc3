package edu.cyverix.net.slp.util;

import edu.cyverix.net.slp.Advertiser;
import edu.cyverix.net.slp.ServiceLocationException;
import edu.cyverix.net.slp.ServiceLocationManager;
import edu.cyverix.net.slp.ServiceURL;

import java.net.InetAddress;
import java.util.Vector;

/**
 *	Utility for the SLP advertiser.
 */
public
class ServiceRegistrar {

	/**
	 *	Registers the service and make it available within the domain.
	 *
	 *	@param serviceType The type of service being registered.
	 *	@param ipAddress The IP address of the service in the form "x.y.z.a".
	 *	@param port The port number where the service listens for requests.
	 *	If the <tt>port</tt> is less than 1 then no port is put in the
	 *	service URL.
	 *	@param attributes The attributes to register; <tt>null</tt> means none.
	 *	@param serviceLifetime The lifetime given to the service URL.
	 *	@param fresh Passed on to the advertiser's register call.
	 *
	 *	@throws ServiceLocationException
	 */
	public
	static
	void register(String serviceType, String ipAddress, int port, Vector attributes, int serviceLifetime, boolean fresh) throws ServiceLocationException {

		Advertiser advertiser = ServiceLocationManager.getAdvertiser(null);
		if (advertiser == null) {
			throw new NullPointerException("advertiser");
		}

		if (attributes == null) {
			attributes = new Vector();
		}

		String url = getURL(serviceType, ipAddress, port);
		ServiceURL sURL = new ServiceURL(url, serviceLifetime);
		System.out.println("ServiceRegistar :: register >> Register: " + sURL);
		advertiser.register(sURL, attributes, fresh);
	}


	/**
	 *	Registers the service and make it available within the domain.
	 *
	 *	@param serviceInfo An object that contains the service information.
	 *	@param serviceLifetime The lifetime given to the service URL.
	 *	@param fresh Passed on to the advertiser's register call.
	 *
	 *	@throws ServiceLocationException
	 *
	 *	@see ServiceInfo
	 */
	public
	static
	void register(ServiceInfo serviceInfo, int serviceLifetime, boolean fresh) throws ServiceLocationException {

		if (serviceInfo == null) {
			throw new NullPointerException("serviceInfo");
		}

		ServiceRegistrar.register(serviceInfo.getServiceType(), serviceInfo.getIpAddress(), serviceInfo.getPort(), serviceInfo.getAttributes(), serviceLifetime, fresh);
	}


	/**
	 *	Deregisters the service.  The service is no longer available as an
	 *	active service within the domain.
	 *
	 *	@param serviceType The type of service being registered.
	 *	@param ipAddress The IP address of the service in the form "x.y.z.a".
	 *	@param port The port number where the service listens for requests.
	 *	If the <tt>port</tt> is less than 1 then no port is put in the
	 *	service URL.
	 *
	 *	@throws ServiceLocationException
	 */
	public
	static
	void deregister(String serviceType, String ipAddress, int port) throws ServiceLocationException {

		Advertiser advertiser = ServiceLocationManager.getAdvertiser(null);
		if (advertiser == null) {
			throw new NullPointerException("advertiser");
		}

		ServiceURL sURL = new ServiceURL(getURL(serviceType, ipAddress, port), 0);
		System.out.println("Deregister: " + sURL);
		advertiser.deregister(sURL);
	}


	/**
	 *	Deregisters the service.  The service is no longer available as an
	 *	active service within the domain.
	 *
	 *	@param serviceInfo An object that contains the service information.
	 *
	 *	@throws ServiceLocationException
	 *
	 *	@see ServiceInfo
	 */
	public
	static
	void deregister(ServiceInfo serviceInfo) throws ServiceLocationException {

		if (serviceInfo == null) {
			throw new NullPointerException("serviceInfo");
		}

		ServiceRegistrar.deregister(serviceInfo.getServiceType(), serviceInfo.getIpAddress(), serviceInfo.getPort());
	}


	/**
	 *	Resets the advertiser configuration.
	 */
	public
	static
	void resetAdvertiser() throws ServiceLocationException {
		ServiceLocationManager.getAdvertiser(null).resetAdvertiser();
	}


	private
	static
	final
	String getURL(String serviceType, String ipAddress, int port) {

		String url = serviceType + ADDR_SPEC_STR + ipAddress;

		if (port > 0) {
			url += ":" + port;
		}

		return url;
	}


	public static void main(String[] args) throws Exception {

		// Register a test service and keep running.

		register("test", InetAddress.getLocalHost().getHostAddress(), 2020, null, 120, true);

		while (true) {
			Thread.sleep(60000);
		}
	}


	/**
	 *	Private constructor to prohibit instantiation.
	 */
	private ServiceRegistrar() {
	}


	private static final String ADDR_SPEC_STR = "://";
}
