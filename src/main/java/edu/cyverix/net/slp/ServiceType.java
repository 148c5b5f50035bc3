/*
 * Parses a service type string once, in the constructor, into its principal name, an optional
 * naming authority and, for service: types, an optional concrete name, and keeps each part for the
 * getters. Parsing stops cleanly when a site such as //, /ipx/ or /at/ follows a colon. This lets
 * a whole service URL be passed in while only its type is kept, which ServiceURL relies on.
 * toString rebuilds a canonical form from the parts and caches it, hashCode hashes that cached
 * form, and equals compares the parts ignoring case.
 */
package edu.cyverix.net.slp;

import java.io.Serializable;

/**
 * This class represents a Service Type value usually contained within a
 * SrvReg, SrvRqst, or an associated URL entry.  Service Types 
 * are either service: URLs or standard service types containing or not containing an
 * abstract name.
 */
public class ServiceType implements Serializable
{
   // ////////////////////////////////////////////////////////////////////////
   // private constants
   // ////////////////////////////////////////////////////////////////////////

   private final static String SERVICE_STRING = "service:";
   private final static String EMPTY_STRING = "";
   
   // ////////////////////////////////////////////////////////////////////////
   // private member variables
   // ////////////////////////////////////////////////////////////////////////

   // All of these Strings are in the format they are to be presented to the
   // end user.
   
   private String _type;      // _type is the full string form of the 
                              // service type.
   private boolean _isServiceURL;
   private boolean _isAbstractType;         // set to true if abstract, part of the service type.
   /**
    * True when no dot followed the principal name; _namingAuthority is then the empty string
    * rather than null.
    */
   private boolean _isNADefault;
   private String _namingAuthority;
   /**
    * Set only for abstract types, where it repeats the principal name; otherwise it stays null.
    */
   private String _abstractTypeName;
   /**
    * Set only for service: types that have a second colon part. It stays null otherwise, and
    * equals relies on that.
    */
   private String _concreteTypeName;
   /**
    * Never null after construction, but it may be empty, for example for blank input.
    */
   private String _principleTypeName;
   /**
    * Built lazily by toString or hashCode. The parts never change after construction, so it never
    * needs clearing.
    */
   private String _stringRepresentation;
   
   // ////////////////////////////////////////////////////////////////////////
   // private methods
   // ////////////////////////////////////////////////////////////////////////
   
   /**
    * Returns the string representation of the ServiceType.
    */
   private final String getStringRepresentation()
   {
      final StringBuffer buffer = new StringBuffer();
      if (_isServiceURL)    buffer.append(SERVICE_STRING); 
      buffer.append(_principleTypeName);               // [service]
      
      boolean hasAuthority = false;
      if (_namingAuthority != null)   hasAuthority = true;
      // The dot is written only for a non-empty authority; the parser sets the empty string when
      // none was given, so printer prints as printer.
      if (hasAuthority & (!(_namingAuthority.equals(EMPTY_STRING))))
      {
         buffer.append('.');                  // [.]
         buffer.append(_namingAuthority);     // [authority]
      }
      if (_isAbstractType)
      {
         buffer.append(':');                  // [:]
         buffer.append(_concreteTypeName);    // [concretename]
      }
      return new String(buffer);
   }

   /**
    * Parses the supplied text into the components of the ServiceType.
    * 
    * @param text A possible ServiceType, such as service:printer:lpr or 
    *             printer, optionally followed by a network address.
    */
   private final void parseServiceType(final String text)
   {
      // stop marks the end after trailing whitespace and pos the start after leading whitespace,
      // with any character at or below 0x20, the space, counting as whitespace. Every later read
      // stays below stop.
      int pos = 0, stop = text.length();
      
      // trim leading and trailing whitespace
      while (stop > 0 && text.charAt(stop - 1) <= 0x20) stop--;
      while (pos < stop && text.charAt(pos) <= 0x20) pos++;

      // see if it starts with "service:"
      if (text.regionMatches(pos, SERVICE_STRING, 0, SERVICE_STRING.length()))
      {
         // The service: prefix is matched case-sensitively, so SERVICE:printer is not treated as a
         // service type and is then rejected at its colon.
         _isServiceURL = true;
         pos += SERVICE_STRING.length();
      }
      // getResName reads only letters, digits, plus and minus signs, so the name ends at the first
      // dot, colon or other character, and pos moves on by the name's length.
      _principleTypeName = getResName(text, pos, stop);
      pos += _principleTypeName.length();
      if (pos < stop && text.charAt(pos) == '.')
      {
         pos++;
         // The authority after a dot may be empty, as in service:printer.:lpr, which still clears
         // _isNADefault.
         _namingAuthority = getResName(text, pos, stop);
         _isNADefault = false;
         pos += _namingAuthority.length();
      }
      else
      {
         _namingAuthority = EMPTY_STRING;
         _isNADefault = true;
      }
      
      // Anything left after the names must begin with a colon, so for example printer lpr, with a
      // space inside, is rejected.
      if (pos < stop)
      {
         if (text.charAt(pos) == ':')
         {
            pos++;
            if (isBeginningSAP(text, pos, stop))
            {
               return;
            }
            else
            {
               // Only service: types may carry a concrete name, so printer:lpr is rejected below.
               if (_isServiceURL)
               {
                  // For service:printer:lpr the concrete name is lpr, the abstract name repeats
                  // printer, and parsing ends at stop.
                  _concreteTypeName = getResName(text, pos, stop);
                  pos += _concreteTypeName.length();
                  
                  _abstractTypeName = _principleTypeName;
                  _isAbstractType = true;
                  if (pos >= stop)
                     return;
                  else
                  {
                     if (text.charAt(pos) == ':')
                     {
                        pos++;
                        if (isBeginningSAP(text, pos, stop))
                           return;
                     }
                  }
               }
               throw new IllegalArgumentException();
            }

         }
         else
         {
            throw new IllegalArgumentException();
         }
      }
   }

   /**
    * Returns true if the substring starting at start begins with an IP,
    * IPX or AT site identifier.
    */
   private final boolean isBeginningSAP(final String inURL, int start, final int stop)
   {
      // Only the shape of the site marker is checked here; ServiceURL parses the site itself.
      if (isIPSite(inURL, start, stop) || 
      isIPXSite(inURL, start, stop) || 
      isATSite(inURL, start, stop))
      {
         return true;
      }
      return false;
   }

   /**
    * Returns true if the substring starting at offset begins
    * with the IP site identifier (ie //).
    */
   private final boolean isIPSite(final String inURL, int start, final int stop)
   {
      // The length guards in these three checks keep every charAt below stop: two characters for
      // //, five for /ipx/, and more than four for /at/, so at least one character follows it.
      if (stop - start < 2) return false;
      if (inURL.charAt(start) == '/')
      {
         start++;
         if (inURL.charAt(start) == '/')
            return true;
      }
      return false;
   }

   /**
    * Returns true if the substring starting at offset begins
    * with the IPX site identifier (ie /ipx/).
    */
   private final boolean isIPXSite(final String inURL, int start, final int stop)
   {
      if (stop - start < 5) return false;

      if (inURL.charAt(start) == '/')
      {
         start++;
         if (inURL.charAt(start) == 'i')
         {
            start++;
            if (inURL.charAt(start) == 'p')
            {
               start++;
               if (inURL.charAt(start) == 'x')
               {
                  start++;
                  if (inURL.charAt(start) == '/')
                  {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   /**
    * Returns true if the substring starting at offset begins
    * with the AT site identifier (ie /at/) and has more characters after it.
    */
   private final boolean isATSite(final String inURL, int start, final int stop)
   {
      if (stop - start <= 4) return false;

      if (inURL.charAt(start) == '/')
      {
         start++;
         if (inURL.charAt(start) == 'a')
         {
            start++;
            if (inURL.charAt(start) == 't')
            {
               start++;
               if (inURL.charAt(start) == '/')
               {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * get the abstract/namingAuthority (RFC 2609) string starting at pos.
    * 
    *@param in The string to parse.              
    *@param start The offset to begin parsing.
    *@param stop The offset to stop parsing at.
    *@return The string portion within the RFC 2609 abstract/namingAuthority
    *        specification.
    */
   private final String getResName(final String in, int start, final int stop)
   {
      final StringBuffer buffer = new StringBuffer();
      // Stops at stop or at the first other character. An empty result is possible, and callers
      // then advance pos by zero.
      while (start < stop && 
      (Character.isLetterOrDigit(in.charAt(start)) ||
      in.charAt(start) == '+' || in.charAt(start) == '-'))
      {
         buffer.append(in.charAt(start++));
      }
      return new String(buffer);
   }

   
   // ////////////////////////////////////////////////////////////////////////
   // public methods
   // ////////////////////////////////////////////////////////////////////////
   
   /**
    * Returns true if this type is a service URL, in the format of
    * service:&lt;service&gt;
    *
    *      @return The boolean value signifying this is a service URL.
    */
   public boolean isServiceURL()
   {
      return _isServiceURL;
   }
   
   /**
    * Returns true if this type is an abstract type in the format of 
    * service:&lt;abstract&gt;:&lt;concrete&gt;.
    * In this case the abstractTypeName would be &lt;abstract&gt;, and the
    * concreteTypeName would be &lt;concrete&gt;.
    *
    *      @return This returns true if this ServiceType is an abstract type.
    */
   public boolean isAbstractType()
   {
      return _isAbstractType;
   }

   /**
    * Returns true if no namingauthority was included in the service type.
    *
    *      @return True if no namingauthority was included in the service type.
    */
   public boolean isNADefault()
   {
      return _isNADefault;
   }
   
   /**
    * Returns the concrete type name within the service type, if the service
    * type is an abstract type, or null otherwise.
    *
    *      @return The concrete type name of this ServiceType.
    */
   public String getConcreteTypeName()
   {
      return _concreteTypeName;
   }

   /**
    * Returns the principle type name of this service type, that is, the
    * name before any naming authority or concrete type name.
    */
   public String getPrincipleTypeName()
   {
      return _principleTypeName;
   }  
   
   /**
    * Returns the abstract type name of this service type if it is an
    * abstract type, or null otherwise.
    */
   public String getAbstractTypeName()
   {
      return _abstractTypeName;
   }  
   
   /**
    * Returns the naming authority of this Service Type, or an empty
    * String if none was given.
    *
    *      @return The naming authority of this ServiceType.
    */
   public String getNamingAuthority()
   {
      return _namingAuthority;
   }

   /** 
    * Returns true if o is an instance of ServiceType, and has the same
    * principle type name, naming authority and concrete type name,
    * ignoring case.
    *
    *      @param o The object to compare with this.
    *      @return A boolean representing whether the object is equivalent with this.
    */
   public boolean equals(final Object o)
   {
      boolean result = false;
      if (o instanceof ServiceType)
      {
         // The service: prefix is not compared, so printer and service:printer are equal. Concrete
         // names must either both be null or match ignoring case.
         final ServiceType serv = (ServiceType)o;

         // compare names ignoring case
         if ((_principleTypeName.equalsIgnoreCase(serv._principleTypeName)) &&
            (_namingAuthority.equalsIgnoreCase(serv._namingAuthority)))
         {
            if (_concreteTypeName != null && serv._concreteTypeName != null)
            {
               if (_concreteTypeName.equalsIgnoreCase(serv._concreteTypeName))
                  result = true;
            }
            else if (_concreteTypeName == null && serv._concreteTypeName == null)
            {
               result = true;
            }
         }
      }
      return result;
   }
  
   /**
    * Returns a String representation of this ServiceType.  The format is:
    * <P>
    * <tt>
    * (service:)?[principleTypeName](.[namingAuthority])?(:concreteTypeName)?
    * </tt>
    * <P><P>
    * where the concreteTypeName is omitted if the service is not an abstract
    * type.
    * 
    *      @return The string representation of this ServiceType.
    */
   public String toString()
   {
      // Computed on first use and cached.
      if (_stringRepresentation == null)
      {
         _stringRepresentation = getStringRepresentation();
      }
      return _stringRepresentation;
   }
   
   /**
    * Returns the hashcode value for this object -- the hash code for the
    * underlying String object.
    */
   public int hashCode()
   {
      // Hashes the names that equals compares, in lower case and without the service: prefix, so
      // types that equals finds equal hash alike, whatever the text passed in.
      return (_principleTypeName + '.' + _namingAuthority + ':' + _concreteTypeName).toLowerCase()
         .hashCode();
   }

   // ////////////////////////////////////////////////////////////////////////
   // constructors
   // ////////////////////////////////////////////////////////////////////////

   /** 
    * Creates a ServiceType with the given service type String.  The
    * service type representations are defined in {@link #toString}.
    *      @param type A non-empty String with a valid service type format, 
    *      either containing service: or not.
    */
   public ServiceType(final String type)
   {
      // A null type fails with a NullPointerException inside parseServiceType. A malformed one
      // throws IllegalArgumentException, so no half-parsed ServiceType is returned to the caller.
      _type = type;
      parseServiceType(_type);
   } 
  
} // class edu.cyverix.net.slp.ServiceType
/* end of file */
