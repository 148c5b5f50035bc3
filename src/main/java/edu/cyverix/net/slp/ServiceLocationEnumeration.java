package edu.cyverix.net.slp;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Used to enumerate through the results of a <code>Locator</code> request.
 * <code>ServiceLocationAttribute</code>'s will be returned from
 * <code>Locator.findAttributes</code> methods, and URL
 * strings will be returned from <code>Locator.findServices</code> methods.
 */
public interface ServiceLocationEnumeration extends Enumeration
{
   /**
    * Returns the next element of this enumeration.
    *
    * @return The next element of this enumeration.
    * @exception NoSuchElementException If no more elements are available.
    * @exception ServiceLocationException If an error occurred in the
    *                                   enumeration.
    */
   public Object next()
   throws ServiceLocationException, NoSuchElementException;

} // interface ServiceLocationEnumeration
/* end of file */
