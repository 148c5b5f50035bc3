package edu.cyverix.net.slp.util;

import java.util.Vector;

/**
 *	This class holds information about an SLP service obtained in a lookup.
 */
public
class ServiceInfo {

	/**
	 *	Gets the type of this service.
	 */
	public
	String getServiceType() {
		return _serviceType;
	}


	/**
	 *	Gets the Internet address of this service formated as "x.y.z.a".
	 */
	public
	String getIpAddress() {
		return _ipAddress;
	}


	/**
	 *	Gets the port number of this service.
	 */
	public
	int getPort() {
		return _port;
	}


	/**
	 *	Gets the service location attributes that describe this service.
	 */
	public
	Vector getAttributes() {
		return _attributes;
	}


	public
	String toString() {
		final String crlf = System.getProperty("line.separator");
		StringBuffer buff = new StringBuffer();
		buff.append("Service Type: ").append(_serviceType).append(crlf);
		buff.append("IP Address:   ").append(_ipAddress).append(crlf);
		buff.append("Port Number:  ").append(_port).append(crlf);
		return buff.toString();
	}


	/**
	 *	Constructs a <tt>ServiceInfo</tt> with the specified information.  If
	 *	<tt>attributes</tt> is <tt>null</tt> then an empty vector is created.
	 *
	 *	@param serviceType The type of this service.
	 *	@param ipAddress The Internet address of the service in the form
	 *	"x.y.z.a".
	 *	@param port The port number of the service.
	 *	@param attributes The location attributes that describe this service.
	 */
	public
	ServiceInfo(String serviceType, String ipAddress, int port, Vector attributes) {

		if (serviceType == null) {
			throw new NullPointerException("serviceType");
		}

		if (ipAddress == null) {
			throw new NullPointerException("ipAddress");
		}

		if (port < 0) {
			throw new IllegalArgumentException("port < 0");
		}

		if (attributes == null) {
			attributes = new Vector();
		}

		_serviceType = serviceType;
		_ipAddress = ipAddress;
		_port = port;
		_attributes = attributes;
	}


	/**
	 *	Constructs a <tt>ServiceInfo</tt> with the specified information and
	 *	an empty list of location attributes.
	 *
	 *	@param serviceType The type of this service.
	 *	@param ipAddress The Internet address of the service in the form
	 *	"x.y.z.a".
	 *	@param port The port number of the service.
	 */
	public
	ServiceInfo(String serviceType, String ipAddress, int port) {
		this(serviceType, ipAddress, port, null);
	}


	private String _serviceType;
	private String _ipAddress;
	private int _port;
	private Vector _attributes;
}
