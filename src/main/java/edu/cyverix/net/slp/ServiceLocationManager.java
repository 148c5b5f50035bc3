/*
 * Static entry point that hands out the shared query and registration objects and reports the
 * configured scopes; it cannot be instantiated. getLocator returns the result of
 * UserAgent.getUserAgent and getAdvertiser that of ServiceAgent.getServiceAgent, so the Locale
 * arguments have no effect on what is returned. findScopes reads the scope Vector from the
 * SLPConfig instance.
 */
package edu.cyverix.net.slp;

import java.util.Locale;
import java.util.Vector;

/**
 * <CODE>ServiceLocationManager</CODE> represents the core class of the 
 * implementation.  Advertisement agents and query clients are able to
 * get an <CODE>Advertiser</CODE> and <CODE>Locator</CODE> classes, respectively,
 * from this class.
 */
public class ServiceLocationManager
{
   /**
    * Returns the minimum refresh interval in seconds.  This is not
    * implemented.
    *
    * @exception ServiceLocationException Always, with the error code
    *                                   NOT_IMPLEMENTED.
    */
   public static int getRefreshInterval()
   throws ServiceLocationException
   {
      // Every call fails, so callers must handle the code NOT_IMPLEMENTED rather than expect an
      // interval.
      throw new ServiceLocationException
      (ServiceLocationException.NOT_IMPLEMENTED);
   }

   /**
    * Returns the scopes of the SLP configuration.
    *
    * @return A Vector containing String(s) identifying active scopes.
    * @exception ServiceLocationException If the scopes could not be
    *                 retrieved.
    */
   public static Vector findScopes()
   throws ServiceLocationException
   {
      return SLPConfig.getSLPConfig().getScopes().getScopeVector();
   }

   /**
    * Returns the Locator of this implementation.
    *
    *      @param lang The language to associate with requests issued from this
    *                  Locator.  It is currently not used.
    *
    * @return The Locator instance.
    * @exception ServiceLocationException If the Locator could not be
    *                                   obtained.
    */
   public static Locator getLocator(final Locale lang)
   throws ServiceLocationException
   {
      // lang is ignored, so calls with different Locales receive whatever UserAgent.getUserAgent
      // returns.
      return UserAgent.getUserAgent();
   }

   /**
    * Returns the <CODE>Advertiser</CODE> of this implementation.
    *
    *      @param lang The language to associate with registrations issued 
    *                  from this <CODE>Advertiser</CODE>.  It is currently
    *                  not used.
    *      
    *      @return An instance of the Advertiser interface.
    *      
    * @exception ServiceLocationException If the instance could not be 
    *                                   created.
    */
   public static Advertiser getAdvertiser(final Locale lang)
   throws ServiceLocationException
   {
      return ServiceAgent.getServiceAgent();
   }

   /** This cannot be instantiated. */
   private ServiceLocationManager()
   {
      // Private, so the class is used only through its static methods.
      super();
   }

} // class edu.cyverix.net.slp.ServiceLocationManager
/* end of file */
