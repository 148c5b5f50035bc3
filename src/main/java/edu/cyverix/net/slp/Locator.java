/*
 * Declares the client side of SLP lookup. Each find method takes a scope list and returns a
 * ServiceLocationEnumeration of service types, service URLs or attributes, and throws
 * ServiceLocationException on failure. Attributes can be looked up for one service URL or for
 * every service of a type, with an optional list of attribute ids as a filter. getLocale supplies
 * the locale for locale-dependent text, and resetLocator resets the object.
 */
package edu.cyverix.net.slp;

import java.util.Locale;
import java.util.Vector;

/**
 * The locator interface provides methods that can be used to discover network
 * hosted services using the Service Location Protocol.
 * 
 * It declares the findServiceTypes, findServices, findAttributes,
 * resetLocator and startSocket methods.
 * 
 */
public interface Locator {

    /**
     * The locale for generating locale-dependent text within this locator.
     * @return A <code>Locale</code> object.
     */
    public Locale getLocale();

    /**
     * Finds information about the SLP service types present on the network for a
     * particular naming authority.
     * @param namingAuthority The naming authority.
     * @param scopeList a fully initialized scope list (this cannot be null!)
     * @return a <code>ServiceLocationEnumeration</code> of the service types
     *      that meet the criteria requested.
     */
    public ServiceLocationEnumeration findServiceTypes(String namingAuthority,
            Vector scopeList) throws ServiceLocationException;

    /**
     * Finds information about the SLP information for a given service type.
     * @param desiredServiceType the service type of the services you wish to find.
     * @param scopeList a fully initialized scope list (this cannot be null)
     * @param searchFilter a string specifying the filter to apply to the services.
     *      This parameter may be null, in which case no filter will be applied.
     * @return a <code>ServiceLocationEnumeration</code> for the ServiceURLs with
     *      the filter applied.
     */
    public ServiceLocationEnumeration findServices(
            ServiceType desiredServiceType, Vector scopeList,
            String searchFilter) throws ServiceLocationException;

    /**
     * Finds information about the SLP attributes for a given URL.
     * @param serviceURL a valid service URL.
     * @param scopeList a fully initialized scope list (this cannot be null)
     * @param attributeIds filter of attributeIds, if null then all attributes
     *      will be returned.
     * @return a <code>ServiceLocationEnumeration</code> for the attributes with
     *      the attributeId filter applied.
     */
    public ServiceLocationEnumeration findAttributes(
            ServiceURL serviceURL, Vector scopeList, Vector attributeIds)
            throws ServiceLocationException;

    /**
     * Finds information about the SLP attributes for a given service type.
     * @param type Service type of services whose attributes to return.
     * @param scopeList a fully initialized scope list (this cannot be null)
     * @param attributeIds filter of attributeIds, if null then all attributes
     *      will be returned.
     * @return a <code>ServiceLocationEnumeration</code> for the attributes
     *      with the attributeId filter applied.
     */
    public ServiceLocationEnumeration findAttributes(ServiceType type,
            Vector scopeList, Vector attributeIds)
            throws ServiceLocationException;

    /**
     * Provides means to reset a Locator object.
     */
    public void resetLocator();

    /**
     * Takes no arguments and returns nothing, so failure can only be reported through
     * ServiceLocationException.
     */
    public void startSocket() throws ServiceLocationException;

}
