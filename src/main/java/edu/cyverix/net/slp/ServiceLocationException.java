/*
 * Checked exception that carries a short SLP error code, which callers read with getErrorCode. The
 * code constants run from 1 to 22 with gaps. toString maps a code to a fixed name through the
 * ERROR_STRINGS table, whose index equals the code. The message constructor leaves the code at 0,
 * and because toString ignores the message, such an exception prints as NO ERROR.
 */
package edu.cyverix.net.slp;

/**
 * Indicates that a service location error has occurred.  The kind of error
 * is given by the error code of the exception.
 */
 
public class ServiceLocationException extends Exception
{
   // ////////////////////////////////////////////////////////////////////////
   // public static final error codes
   // ////////////////////////////////////////////////////////////////////////

   /** This indicates that the language requested passed in is not supported. */
   public final static short LANGUAGE_NOT_SUPPORTED = 1;

   /** This indicates that a parsing error occurred. */
   public final static short PARSE_ERROR = 2;
   
   /** This indicates that the registration to be processed is invalid, either 
    * by the format of the registration, or the fields that are missing.  */
   public final static short INVALID_REGISTRATION = 3;
  
   /** <CODE>SCOPE_NOT_SUPPORTED</CODE> field - This indicates that the scope
    * passed in is not supported.
    */
   public final static short SCOPE_NOT_SUPPORTED = 4;
  
   /** <CODE>AUTHENTICATION_UNKNOWN</CODE> field - This indicates that the 
    * authentication block passed in is not supported, or is unknown.
    */
   public final static short AUTHENTICATION_UNKNOWN = 5;
   
   /** <CODE>AUTHENTICATION_ABSENT</CODE> field - This indicates that 
    * authenticators are required.
    */
   public final static short AUTHENTICATION_ABSENT = 6;
   
   /** <CODE>AUTHENTICATION_FAILED</CODE> field - This indicates that the 
    * authenticator passed in or out of UA/SA is invalid.
    */
   public final static short AUTHENTICATION_FAILED = 7;
   
   /** <CODE>VER_NOT_SUPPORTED</CODE> field - This indicates that the 
    * version passed in is not supported.
    */
   public final static short VER_NOT_SUPPORTED = 9;
   
   /** <CODE>INTERNAL_ERROR</CODE> field - This indicates that an internal 
    * error occurred.
    */
   public final static short INTERNAL_ERROR = 10;
   
   /** 
    * <CODE>DA_BUSY_NOW</CODE> field - This indicates that the DA was busy
    * and could not respond to the request.
    */
   public final static short DA_BUSY_NOW = 11;
   
   /** 
    * <CODE>OPTION_NOT_UNDERSTOOD</CODE> field - This indicates that an option
    * that is not understood was present in the request.
    */
   public final static short OPTION_NOT_UNDERSTOOD = 12;
   
   /** 
    * <CODE>INVALID_UPDATE</CODE> field - This indicates that an update of a
    * registration failed because no matching registration existed.
    */
   public final static short INVALID_UPDATE = 13;
   
   /** <CODE>REFRESH_REJECTED</CODE> field - This is returned if a SrvReg or 
    * SrvDereg is issued too soon after the original SrvReg is received.
    */
   public final static short REFRESH_REJECTED = 15;
   
   /** 
    * <CODE>NOT_IMPLEMENTED</CODE> field - This is returned if an unimplemented
    * feature was requested.
    */
   public final static short NOT_IMPLEMENTED = 16;

   /** Network initialization failed... */
   public final static short NETWORK_INIT_FAILED = 17;
   
   /** A network timeout occured... */
   public final static short NETWORK_TIME_OUT = 18;

   /** Network errors */
   public final static short NETWORK_ERROR = 19;
   
   /** Internal System Error */
   public final static short INTERNAL_SYSTEM_ERROR = 20;
   
   /** Type error */
   public final static short TYPE_ERROR = 21;

   /** Buffer overflow */
   public final static short BUFFER_OVERFLOW = 22;

   // ////////////////////////////////////////////////////////////////////////
   // private static final constants
   // ////////////////////////////////////////////////////////////////////////

   /**
    * Strings corresponding to error codes, indexed by error code.
    */
   private final static String [] ERROR_STRINGS =
   {
      "NO ERROR",
      "LANGUAGE NOT SUPPORTED",
      "PARSE ERROR",
      "INVALID REGISTRATION",
      "SCOPE NOT SUPPORTED",
      "AUTHENTICATION UNKNOWN",
      "AUTHENTICATION ABSENT",
      "AUTHENTICATION FAILED",
      "",
      "VER NOT SUPPORTED",
      "INTERNAL ERROR",
      "DA BUSY NOW",
      "OPTION NOT UNDERSTOOD",
      "INVALID UPDATED",
      "",
      "REFRESH REJECTED",
      "NOT IMPLEMENTED",
      "NETWORK INIT FAILED",
      "NETWORK TIMEOUT",
      "NETWORK ERROR",
      "INTERNAL SYSTEM ERROR",
      "TYPE ERROR",
      "BUFFER OVERFLOW"
   };

   // ////////////////////////////////////////////////////////////////////////
   // private member variables
   // ////////////////////////////////////////////////////////////////////////
   
   /** The error code of this exception. */
   private short _errorCode;
   
   // ////////////////////////////////////////////////////////////////////////
   // public getters
   // ////////////////////////////////////////////////////////////////////////

   /**
    * Returns the requested error code.
    *
    *      @return The error code for this exception.
    */
   public short getErrorCode()
   {
      // Returns 0 for an exception built from a message alone.
      return _errorCode;
   }

   // ////////////////////////////////////////////////////////////////////////
   // public methods
   // ////////////////////////////////////////////////////////////////////////

   /** Returns the String representation of this exception. */
   public String toString() 
   {
     // The bounds check keeps the table lookup in range. The table has 23 entries, indexes 0 to
     // 22, and BUFFER_OVERFLOW is 22, so any code from 0 to 22 maps directly; for example
     // PARSE_ERROR, 2, gives PARSE ERROR. Negative codes, which are possible because the
     // constructor takes any short, and codes above 22 skip the lookup.
     if ((_errorCode >= 0) && (_errorCode <= BUFFER_OVERFLOW))
     {
       return ERROR_STRINGS[_errorCode];
     }
     // Codes outside the table give an empty string instead of an ArrayIndexOutOfBoundsException.
     return "";
   }

   // ////////////////////////////////////////////////////////////////////////
   // private initialization
   // ////////////////////////////////////////////////////////////////////////
   
   /** Initializes newly created exceptions. */
   private final void initialize()
   {
      // Sets the default code 0, which indexes NO ERROR in the table. Both constructors call this
      // before anything else.
      _errorCode = 0;
   }

   // ////////////////////////////////////////////////////////////////////////
   // constructors
   // ////////////////////////////////////////////////////////////////////////
   
   /**
    * Creates a <code>ServiceLocationException</code> with the given error
    * code.
    *
    *      @param e The error code with which this exception is
    *      associated.
    */
   public ServiceLocationException(short e)
   {
      // No message is passed to Exception, so getMessage returns null for an exception built from
      // a code.
      super();
      initialize();
      // The code is stored as given, without any range check; toString copes with values outside 0
      // to 22.
      _errorCode = e;
   }

   /**
    * Creates a <code>ServiceLocationException</code> with a message.
    * @param s The message to associate with this exception.
    */
   public ServiceLocationException(final String s)
   {
      // The message goes to Exception and is available through getMessage, but the code stays 0
      // and toString does not show the message.
      super(s);
      initialize();
   } 

} // class ServiceLocationException
/* end of file */
