/*
 * Declares the service agent operations an SLP implementation offers: registering and
 * deregistering a service URL with its attribute Vector, adding or deleting attributes of an
 * existing registration, looking up services by type, scopes and filter, and resetting the
 * advertiser. Apart from getLocale and getServices, every method declares
 * ServiceLocationException, so callers of the mutating operations must handle that checked
 * failure.
 */
package edu.cyverix.net.slp;

import java.util.Locale;
import java.util.Vector;

public interface Advertiser {
    
    /**
     * This method returns the locale of the advertised services.
     **/
    public Locale getLocale();
    
    /**
     * This method registers a new service.
     * 
     * @param serviceURL	The service URL to associate with this service.
     * @param serviceAttributes	The Vector of ServiceLocationAttributes associated with
     *						this service.
     * @param freshRegistration	Indicates whether or not the registration is new,
     *				or is an overwrite of a previous registration.
     * 
     * @exception ServiceLocationException	This is the main parent exception for all other exceptions
     */
    public void register(ServiceURL serviceURL,Vector serviceAttributes,boolean freshRegistration) throws ServiceLocationException;
    
    /**
     * This method deregisters a service.
     * 
     * @param serviceURL	The service URL to associate with this service.
     */
    public void deregister(ServiceURL serviceURL) throws ServiceLocationException;
    
    /**
     * This method add new attributes to a registered service.
     * 
     * @param serviceURL		The service URL to associate with this service.
     * @param additionalAttributes	Additional attributes to add.
     */
    public void addAttributes(ServiceURL serviceURL,Vector additionalAttributes) throws ServiceLocationException;
    
    /**
     * This method delete attributes from a registered service.
     * 
     * @param serviceURL		The service URL to associate with this service.
     * @param attributeNames	Tags of the attributes to delete.
     */
    public void deleteAttributes(ServiceURL serviceURL, Vector attributeNames) throws ServiceLocationException;
    
    /**
     * This method returns the services of the given type found in the given
     * scopes that match the filter expression.
     * 
     * @param services		The DA or services type and/or service URL you wish to discover.
     * @param scopes		The scopes you want searched.
     * @param filter		The attribute filter expression.
     */
    public ServiceLocationEnumeration getServices(String services, String scopes, String filter);
    /**
     * Takes no arguments and has no documented contract in this interface, so each implementation
     * defines what state is reset; like the other mutating operations it may fail with
     * ServiceLocationException.
     */
    public void resetAdvertiser() throws ServiceLocationException;
}
