/*
 * Parses a service URL string once, in the constructor, into a ServiceType, a site and a URL path,
 * and keeps the original string for toString, equals and hashCode. ServiceType parses the type and
 * stops at the site. parseServiceURL then finds where the type ended, expects a colon and a site
 * marker, and hands the rest to parseSite and parseURLPart, each of which returns the offset it
 * reached. A site is an IP host with an optional user and port, an IPX net:node:socket address or
 * an AT object:type zone, and only the fields of that one kind are filled. Any leftover character
 * or malformed part raises IllegalArgumentException.
 */
package edu.cyverix.net.slp;

import java.io.Serializable;

/**
 * This class represents a service URL with a lifetime, consisting of a
 * service type followed by an IP, IPX or AT site and an optional URL path.
 */
public class ServiceURL implements Serializable
{

   // ////////////////////////////////////////////////////////////////////////
   // public static final constants
   // ////////////////////////////////////////////////////////////////////////
   
   /** 
    * The default port number assigned to a service that does not specify a 
    * port portion in the URL.
    */
   public static final int NO_PORT = 0;

   /**
    * The value for a lifetime field of a URLEntry, for a non-caching service.
    */
   public static final int LIFETIME_NONE = 0;

   /**
    * The default lifetime of three hours.
    */
   public static final int LIFETIME_DEFAULT = 3*60*60; //10800 is default

   /**
    * The maximum lifetime that may be specified.
    */
   public static final int LIFETIME_MAXIMUM = (256*256) - 1; // 65535

   // ////////////////////////////////////////////////////////////////////////
   // private constants
   // ////////////////////////////////////////////////////////////////////////

   private final static String IP_STRING = "";
   /**
    * Transport names stored in _transport for IPX and AT sites; getTransport returns them
    * unchanged.
    */
   private final static String IPX_STRING = "ipx";
   private final static String AT_STRING = "at";
   
   // ////////////////////////////////////////////////////////////////////////
   // private member variables
   // ////////////////////////////////////////////////////////////////////////
   
   // All of these Strings are in the format they are to be presented to the
   // end user.
   
   private String _host;               // holds the host address w/o the port 
                                       // number for ip sites.
   private int    _port;
   
   private ServiceType _serviceType;   // holds the service type of this 
                                       // serviceURL.
   private String _transport;          // the transport for ServiceType, 
                                       // either empty string("") if ip, or 
                                       // ipx, or at

   private String _user;               // if username was specified, it is put 
                                       // here.
   private String _ipx_net;
   /**
    * With _ipx_net these hold the three parts of an /ipx/ site, 8, 12 and 4 upper-case hex digits,
    * and they stay null for other sites. getHost tests _ipx_net to choose the IPX form.
    */
   private String _ipx_node;
   private String _ipx_socket; 
   /**
    * These hold the parts of an /at/ site, at most 31 characters each, and stay null otherwise.
    * getHost tests _at_object to choose the AT form.
    */
   private String _at_object;
   private String _at_type;
   private String _at_zone;
   
   private String _urlPathDescription; // holds everything after the site.
   /**
    * The constructor's argument unchanged, including any whitespace, used by toString, equals,
    * hashCode and getURLEntry.
    */
   private String _URL;
   private int _lifetime;   // lifetime field, from 0 to 65535.
   
   // ////////////////////////////////////////////////////////////////////////
   // private methods
   // ////////////////////////////////////////////////////////////////////////
   
   /**
    * Parses the URL supplied as _URL variable into the components of the 
    * ServiceURL.  Throws an IllegalArgumentException if it is malformed.
    */
   private final void parseServiceURL(final String text)
   {
      int pos = 0;
      
      // set service type and parse it.
      _serviceType = new ServiceType(text);

      // find position after service type
      pos += text.indexOf(_serviceType.toString()) + 
        _serviceType.toString().length();
      
      //trim trailing whitespace.
      int stop = text.length();

      while (stop > 0 && text.charAt(stop - 1) <= 0x20) stop--;

      // The type must be followed by a colon and a site marker; a bare type such as
      // service:printer with nothing after it reaches the exception below.
      if (pos < stop && text.charAt(pos) == ':')
      {
         pos++;
         
         // determine the site type.
         if (isBeginningSAP(text, pos, stop))
         {
            // parse site, then url path, and put it in urlPathDescription.
            if (parseSAP(text, pos, stop) < stop)
            {
               // parseSAP returns where parsing stopped. Any unconsumed character before stop,
               // such as a # in the path, makes the URL invalid.
               throw new IllegalArgumentException();
            }
            return;
         }
      }
      throw new IllegalArgumentException();
   }
   
   // ////////////////////////////////////////////////////////////////////////
   // private parser methods
   // ////////////////////////////////////////////////////////////////////////

   /**
    * Returns true if the substring starting at offset start begins with an
    * IP, IPX or AT site identifier.
    */
   private final boolean isBeginningSAP(final String inURL, int start, final int stop)
   {
      // check for ip, ipx, or at site.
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
      // Same length guards as in ServiceType: two characters for //, five for /ipx/, and more than
      // four for /at/, so no charAt goes past stop.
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
    * Returns the offset after the SAP portion in a URL.  Parses the site
    * starting at start, then the URL path.
    */
   private final int parseSAP(final String inURL, int start, final int stop)
   {
      // at or after start you see: (user@)hostname:port/anytextyouwant
      //                         or (user@)IPAddress:port/anytextyouwant
      //                         or ipxnet:node:socket/anytextyouwant
      //                         or object:type zone/anytextyouwant

      start = parseSite(inURL, start, stop);
      
      // Each step returns the offset it reached, and parseURLPart starts where the site ended.
      return parseURLPart(inURL, start, stop);
   }
  
   /**
    * Sets up the Site fields, that is the transport, user info, and the
    * hostname/ipaddress, port or the ipx fields or the at fields.  Returns the
    * position after the site.
    */
   private final int parseSite(final String inURL, final int pos, final int inStop)
   {
      int start = pos;
      if (isIPSite(inURL, start, inStop))
      {
         _transport = IP_STRING;
         // Skips the two slashes, so for //user@host:515/queue the user part is read first.
         start += 2;

         // get username info
         if (thereIsUser(inURL, start, inStop))
         {
            // Unescaped reserved characters other than ;, +, & and = end the user part, so the
            // first unescaped @ stops the loop. A backslash escape is stored as the following
            // character alone.
            final StringBuffer buffer = new StringBuffer();
            // parse user now
            while (start < inStop && (isUChar(inURL, start, inStop) ||
                    inURL.charAt(start) == ';' || inURL.charAt(start) == '+' ||
                    inURL.charAt(start) == '&' || inURL.charAt(start) == '='))
            {
               if (isEscaped(inURL, start, inStop))
                  start++;
               buffer.append(inURL.charAt(start++));
            }
            _user = new String(buffer);
            // The user part must end exactly at @ and a host must follow it; otherwise the URL is
            // rejected.
            if (inURL.charAt(start) != '@')
               throw new IllegalArgumentException();
            start++;
            if (start >= inStop)
               throw new IllegalArgumentException();
         }

         // parse hostname
         final StringBuffer buffer = new StringBuffer();
         while (start < inStop && (Character.isLetterOrDigit(inURL.charAt(start)) ||
                    inURL.charAt(start) == '.' || inURL.charAt(start) == '-'))
         {
            buffer.append(inURL.charAt(start++));
         }
         _host = new String(buffer);
         
         // Without a colon, _port keeps its default 0, NO_PORT. A colon with no digits, as in
         // //host:/x, leaves an empty string that parseInt rejects, and that failure becomes
         // IllegalArgumentException; a digit string too large for an int fails the same way.
         if (start < inStop && inURL.charAt(start) == ':')
         {
            final StringBuffer portBuffer = new StringBuffer();
            start++;
            while (start < inStop && Character.isDigit(inURL.charAt(start)))
            {
               portBuffer.append(inURL.charAt(start++));
            }
            try
            {
               _port = Integer.parseInt(new String(portBuffer));
            }
            catch (NumberFormatException e)
            {
               throw new IllegalArgumentException();
            }
         }
      }
      else if (isIPXSite(inURL, start, inStop))
      {
         _transport = IPX_STRING;
         // Skips /ipx/. The three hex fields must be separated by single colons, so
         // /ipx/0000000A:00000000000B:0451 gives net 0000000A, node 00000000000B and socket 0451.
         start += 5;
         _ipx_net = parseHex(inURL, start, inStop, 8);
         start += _ipx_net.length();
         if (start >= inStop || inURL.charAt(start++) != ':')
            throw new IllegalArgumentException();

         _ipx_node = parseHex(inURL, start, inStop, 12);
         start += _ipx_node.length();
         if (start >= inStop || inURL.charAt(start++) != ':')
            throw new IllegalArgumentException();

         _ipx_socket = parseHex(inURL, start, inStop, 4);
         start += _ipx_socket.length();
      }
      else if (isATSite(inURL, start, inStop))
      {
         _transport = AT_STRING;
         // Skips /at/. The object and type are separated by a colon and the type and zone by a
         // single space, as in /at/obj:type zone.
         start += 4;
         _at_object = parseATString(inURL, start, inStop);
         start += _at_object.length();
         if (start >= inStop || inURL.charAt(start++) != ':')
            throw new IllegalArgumentException();

         _at_type = parseATString(inURL, start, inStop);
         start += _at_type.length();
         if (start >= inStop || inURL.charAt(start++) != ' ')
            throw new IllegalArgumentException();
               
         _at_zone = parseATString(inURL, start, inStop);
         start += _at_zone.length();
      }
      else throw new IllegalArgumentException();
      
      // The returned offset is where the URL path, if any, must begin.
      return start;
   }

   /**
    * Parses the urlPath portion of the URL.
    * xchar = unreserved / reserved / escaped. 
    */
   private final int parseURLPart(final String inURL, int start, final int stop)
   {
      final StringBuffer buffer = new StringBuffer();
      
      // A path must open with / or ;. Otherwise the path stays empty and start is returned
      // unchanged, so any remaining text is rejected by parseServiceURL.
      if (start < stop && (inURL.charAt(start) == '/' || inURL.charAt(start) == ';'))
      {
         buffer.append(inURL.charAt(start++));
         while (start < stop && isXChar(inURL, start, stop))
         {
            // Escapes keep their backslash in the stored path, unlike the user and AT fields,
            // where the backslash is dropped.
            if (isEscaped(inURL, start, stop))
            {
               buffer.append('\\');
               start++;
            }
            buffer.append(inURL.charAt(start++));
         }
      }
      
      _urlPathDescription = new String(buffer);
      return start;
   }
   
   // returns true if an unescaped '@' follows start.
   private final boolean thereIsUser(final String inURL, int start, final int stop)
   {
      // Scans up to the first unescaped / that opens the path, skipping the character after each
      // backslash, and reports whether an unescaped @ was found before it.
      boolean found = false;
      while (!found && start < stop && inURL.charAt(start) != '/')
      {
         // ignore escaped characters.
         if (isEscaped(inURL, start, stop)) 
            start++;
         else if (inURL.charAt(start) == '@')
            found = true;
         start++;
      }
      return found;
   }
   
   private final boolean isReserved(final char c)
   {
      // Used both to end the user part and, through isXChar, to allow these characters inside a
      // path.
      if (c != ';' && c != '/' && c !='?' && c != ':' && 
          c != '@' && c != '&' && c != '=' && c != '+')
             return false;
      return true;
   }

   // unreserved  = alphanum / mark
   private final boolean isUnreserved(final char c)
   {
      // A space counts as unreserved, so paths may contain spaces.
      if (Character.isLetterOrDigit(c) || isSafe(c) || isExtra(c) || c == ' ')
         return true;
      return false;
   }

   // mark = safe / extra
   // safe     =  "$" / "-" / "_" / "." / "~"
   private final boolean isSafe(final char c)
   {
      if (c != '$' && c != '-' && c != '_' && c != '.' && c != '~')
         return false;
      return true;
   }

   // extra    =  "!" / "*" / "'" / "(" / ")" / "," / "+"
   private final boolean isExtra(final char c)
   {
      if (c != '!' && c != '*' && c != '\'' && c != '(' && c != ')' &&
           c != ',' && c != '+')
         return false;
      return true;
   }
   
   private final boolean isUChar(final String inURL, final int position, final int stop)
   {
      // Every character except the reserved ones qualifies, including a backslash, which the
      // caller then treats as an escape.
      if (isReserved(inURL.charAt(position)) && !isEscaped(inURL, position, stop))
         return false;
      else
         return true;
   }

   private final boolean isXChar(final String inURL, final int position, final int stop)
   {
      // A character fails only when it is neither unreserved nor reserved nor a backslash that
      // starts an escape, for example #.
      if (!isUnreserved(inURL.charAt(position)) && !isReserved(inURL.charAt(position)) &&
              !isEscaped(inURL, position, stop))
         return false;
      else
         return true;
   }
   
   private final boolean isEscaped(final String inURL, final int position, final int stop)
   {
      boolean result = false;
      // A backslash counts as an escape only when at least one character follows it before stop; a
      // backslash in the last position is not an escape.
      if (stop - position >= 2 && inURL.charAt(position) == '\\')
         result = true;
      return result;
   }

   // reads exactly numChars digits or upper case hex letters.
   private final String parseHex(final String inURL, int start, final int stop, final int numChars)
   {
      final StringBuffer buffer = new StringBuffer();
      int count = 0;

      // The length is checked up front so the loop can read numChars characters without passing
      // stop. Lower-case a to f are rejected.
      if (stop - start < numChars)
         throw new IllegalArgumentException();
         
      while(count < numChars)
      {
         if(Character.isDigit(inURL.charAt(start)) || (inURL.charAt(start) >= 'A' && inURL.charAt(start) <= 'F'))
         {
            buffer.append(inURL.charAt(start++));
            count++;
         }
         else
         { 
            throw new IllegalArgumentException();
         }
      }
      return new String(buffer);
   }
  
   // reads at most 31 alphanumeric, safe or escaped characters.
   private final String parseATString(final String inURL, int start, final int stop)
   {
      final StringBuffer buffer = new StringBuffer();
      int count = 0;
      // Stops after 31 characters, at stop, or at the first character that is not a letter, digit,
      // safe character or escape, such as the colon or space that separates AT fields.
      while(count < 31 && 
              start < stop &&
              (Character.isLetterOrDigit(inURL.charAt(start)) || 
               isSafe(inURL.charAt(start)) || 
              isEscaped(inURL, start, stop)))
      {
         if (isEscaped(inURL, start, stop)) start++;
         buffer.append(inURL.charAt(start++));
         count++;
      }
      return new String(buffer);
   }
    
   // /////////////////////////////////////////////////////////////////////////
   // public methods
   // /////////////////////////////////////////////////////////////////////////
   
   /**
    * Returns a URLEntry representation of the serviceURL, with lifetime and url
    * set.
    *
    *      @return A URLEntry representation of the serviceURL, with lifetime
    *              and url set.
    */
   public URLEntry getURLEntry()
   {
      // Built from the stored lifetime and the original URL string.
      return new URLEntry(_lifetime, _URL, null);
   }

   /**
    * Returns the service URLs serviceType.
    * @return The serviceType of this service URL.
    */
   public ServiceType getServiceType()
   {
      return _serviceType;
   }

   /**
    * Sets the service type of this ServiceURL.  If the ServiceURL already has
    * a service: service type, then calling this method will have no effect.
    * @param s The service type to set this serviceURL with.
    */
   public final void setServiceType(final ServiceType s)
   throws ServiceLocationException
   {
      if (!_serviceType.isServiceURL())
         _serviceType = s;
   }

   /**
    * Returns a String representation of the transport for this ServiceURL.
    * String representations of transports are the empty string, ipx, or at.
    * A blank String is returned for normal ipv4 addresses.
    *
    *      @return A String representation of the transport for this ServiceURL.
    */
   public String getTransport()
   {
      return _transport;
   }

   /**
    * Returns the host of this ServiceURL.  For IPX and AT sites, this
    * returns the net:node:socket or the object:type zone format of the
    * address.
    *
    *      @return The host portion of this ServiceURL, such as
    *              host.example or 203.0.113.4.
    */
   public String getHost()
   {
      // For IP sites _host was set during parsing and is returned as it is. For IPX and AT sites
      // it is built on the first call from the parts and cached, for example
      // 0000000A:00000000000B:0451.
      if (_host == null)
      {
         final StringBuffer buffer = new StringBuffer();
         if (_ipx_net != null)
         {
            buffer.append(_ipx_net);
            buffer.append(':');
            buffer.append(_ipx_node);
            buffer.append(':');
            buffer.append(_ipx_socket);
         }
         else if (_at_object != null)
         {
            buffer.append(_at_object);
            buffer.append(':');
            buffer.append(_at_type);
            buffer.append(' ');
            buffer.append(_at_zone);
         }
         _host = new String(buffer);
      }
      return _host;
   }

   /**
    * Returns the port number associated with the URL.
    *
    *      @return The port associated with this URL.
    */
   public int getPort()
   {
      // 0, NO_PORT, when the URL gave no port, and also for IPX and AT sites.
      return _port;
   }

   /**
    * Returns the url-path portion of this ServiceURL.  If no URL path was
    * given, this value is a zero length String.
    *
    * @return The urlPath portion of this ServiceURL.
    */
   public String getURLPath()
   {
      return _urlPathDescription;
   }

   /**
    * Returns the lifetime value for this ServiceURL.
    *
    * @return The lifetime value of this service URL.
    */
   public int getLifetime()
   {
      return _lifetime;
   }

   /**
    * Returns the String representation of this ServiceURL, the String
    * passed into the ServiceURL constructor.
    *
    *      @return the String representation of this ServiceURL.
    */
   public String toString()
   {
      return _URL;
   }

   /**
    * Returns the hashcode of the String representation of this ServiceURL.
    *
    * @return The hashcode of the String representation of this ServiceURL.
    */
   public int hashCode()
   {
      // Uses the raw URL string, matching equals, which compares that same string.
      return _URL.hashCode();
   }

   /**
    * This method returns true if o is an instance of <CODE>ServiceURL</CODE>
    * with the same URL String, compared case sensitively.
    *
    * @param o The object to compare with this.
    * @return True if o is a ServiceURL with an equal URL String.
    */
   public boolean equals(final Object o)
   {
      // The comparison is exact, so a difference in case or whitespace makes two otherwise
      // identical URLs unequal.
      boolean result = false;
      if (o instanceof ServiceURL)
      {
         final ServiceURL url = (ServiceURL)o;
         if (_URL.equals(url._URL))
            result = true;
      }
      return result;
   }
  
   // ////////////////////////////////////////////////////////////////////////
   // constructors
   // ////////////////////////////////////////////////////////////////////////
  
   /**
    * Creates a ServiceURL with the given URL String and the proper
    * lifetime.  The lifetime must be a value between 0 and 65535 (decimal).
    * A badly formed service URL creates an exception.
    *
    *      @param urlString A non-empty String with a valid URL format, such as:
    *                    <UL><LI>&lt;service-type&gt;://&lt;hostname&gt;:
    *                    &lt;port&gt;/&lt;urlpath&gt;</LI>
    *                    <LI>&lt;service-type&gt;:/ipx/&lt;net&gt;:
    *                    &lt;node&gt;:&lt;socket&gt;</LI>
    *                    <LI>&lt;service-type&gt;:/at/&lt;object&gt;:
    *                    &lt;type&gt; &lt;zone&gt;</LI></UL>
    * @param lifetime The lifetime for this ServiceURL.  A ServiceURL may
    *                 have a lifetime between LIFETIME_NONE (zero) and
    *                 LIFETIME_MAXIMUM (65535 decimal, both inclusive).
    */
   public ServiceURL(final String urlString, final int lifetime)
   {
      // The string is stored first and the lifetime checked before parsing. (char)-1 is 65535
      // because char is an unsigned 16-bit type, so the accepted range is 0 to LIFETIME_MAXIMUM,
      // and for example 70000 is rejected before any parsing.
      _URL = urlString;

      // check lifetime validity
      if (lifetime >= 0 && lifetime <= (char)-1)
         _lifetime = lifetime;
      else
         throw new IllegalArgumentException(
         "lifetime must be between 0 and 65535 (seconds).");

      // Parsing fills the type, site and path fields or throws IllegalArgumentException. A null
      // string fails with a NullPointerException inside ServiceType.
      parseServiceURL(_URL);
   }
  
} // class edu.cyverix.net.slp.ServiceURL
/* end of file */
