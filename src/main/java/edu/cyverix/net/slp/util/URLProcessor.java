package edu.cyverix.net.slp.util;

import edu.cyverix.net.slp.SLPAttributeParser;
import edu.cyverix.net.slp.ServiceLocationEnumeration;
import edu.cyverix.net.slp.ServiceLocationException;
import edu.cyverix.net.slp.ServiceURL;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	This internal class takes the results of an SLP query and translates
 *	the service URLs into ServiceInfo objects.
 */
class
URLProcessor
	implements Enumeration {

	/**
	 *	Returns <tt>true</tt> if this enumeration contains more elements.
	 *
	 *	@return <tt>true</tt> if this enumeration contains more elements.
	 *
	 *	@see Enumeration
	 */
	public
	boolean hasMoreElements() {
		return _serviceLocationEnumeration.hasMoreElements();
	}


	/**
	 *	Returns the next element of this enumeration if this enumeration
	 *	has at least one more element to provide.
	 *
	 *	@return The next element of this enumeration.
	 *
	 *	@see Enumeration
	 */
	public
	Object nextElement() {
		ServiceURL url = (ServiceURL) _serviceLocationEnumeration.nextElement();

		return new ServiceInfo(url.getServiceType().getPrincipleTypeName(), url.getHost(), url.getPort(), getAttributes(url));
	}


	private
	final
	Vector getAttributes(ServiceURL serviceURL) {

		Vector attributes = new Vector();
		try {

			String tmpAttrStr = serviceURL.getURLPath();
			if (tmpAttrStr.length() > 1) {
				tmpAttrStr = tmpAttrStr.substring(1);
				attributes = _parser.getServiceLocationAttributes(tmpAttrStr);
			}
		}
		catch (ServiceLocationException sle) {
			System.out.println("Error parsing attributes of " + serviceURL.toString());
			sle.printStackTrace();
		}

		return attributes;
	}


	public
	URLProcessor(ServiceLocationEnumeration serviceLocationEnumeration) {
		_serviceLocationEnumeration = serviceLocationEnumeration;
		_parser = new SLPAttributeParser();
	}

	private ServiceLocationEnumeration _serviceLocationEnumeration;
	private SLPAttributeParser _parser;
}
