package edu.cyverix.net.slp.util;

import edu.cyverix.net.slp.SLPConfig;
import edu.cyverix.net.slp.ServiceLocationEnumeration;
import edu.cyverix.net.slp.ServiceLocationException;
import edu.cyverix.net.slp.ServiceLocationManager;
import edu.cyverix.net.slp.ServiceType;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	Utility for querying SLP.
 */
public
class ServiceLocator {

	/**
	 *	Searches the configured scopes for instances of the given SLP service
	 *	type.
	 *
	 *	@return An <tt>Enumeration</tt> containing <tt>ServiceInfo</tt>
	 *	objects that represent the service locations found in the search.
	 *
	 *	@throws ServiceLocationException
	 */
	public
	static
	Enumeration getListOfServices(String canonicalServiceType) throws ServiceLocationException {

		Vector currentScope = SLPConfig.getSLPConfig().getScopes().getScopeVector();

		return getListOfServices(canonicalServiceType, currentScope);
	}


	/**
	 *	Searches for instances of the given SLP service type that are located
	 *	in one of the scopes specified in the <tt>scopeVector</tt> parameter.
	 *	<p>
	 *	For example, the following code would search for service types bound
	 *	to the scopes A, B, and C.
	 *  <pre>
	 *	String serviceType = &quot;service:myservice&quot;;
	 *	Vector scopes = new Vector ();
	 *	scopes.addElement (&quot;A&quot;);
	 *	scopes.addElement (&quot;B&quot;);
	 *	scopes.addElement (&quot;C&quot;);
	 *	Enumeration serviceURLs = ServiceLocator.getListOfServices (serviceType, scopes);
	 *	</pre>
	 *
	 *	@return An <tt>Enumeration</tt> containing <tt>ServiceInfo</tt>
	 *	objects that represent the service locations found in the search.
	 *
	 *	@throws ServiceLocationException
	 */
	public
	static
	Enumeration getListOfServices(String canonicalServiceType, Vector scopeVector) throws ServiceLocationException {

		ServiceType serviceType = new ServiceType(canonicalServiceType);

		ServiceLocationEnumeration slpEnum = ServiceLocationManager.getLocator(null).findServices(serviceType, scopeVector, "");

		return new URLProcessor(slpEnum);
	}


	/**
	 *	Resets the locator.
	 */
	public
	static
	void resetLocator() throws ServiceLocationException {
		ServiceLocationManager.getLocator(null).resetLocator();
	}


	public
	static
	void main(String[] args) throws Exception {

		// Look up a service type and print the results.

		if ((args.length == 0) || (args.length > 2)) {
			System.out.println("Usage: java ServiceLocator serviceType [scope]");
			System.exit(1);
		}

		String type = args[0];
		String scope = null;

		if (args.length == 2) {
			scope = args[1];
		}

		Enumeration serviceURLs;
		if (scope != null) {
			Vector scopeVector = new Vector ();
			scopeVector.add (scope);
			serviceURLs = ServiceLocator.getListOfServices(type, scopeVector);
		}
		else {
			serviceURLs = ServiceLocator.getListOfServices(type);
		}

		while (serviceURLs.hasMoreElements()) {
			System.out.println(serviceURLs.nextElement().toString());
		}

		System.exit(0);
	}
}
