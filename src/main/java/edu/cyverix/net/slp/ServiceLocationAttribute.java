/*
 * Holds one service attribute: a non-null identifier and an optional Vector of values, each a
 * String, Integer, Boolean or byte[], checked once in the constructor. The static escapeId and
 * escapeValue methods turn identifiers and values into their escaped text form. They rely on
 * SLPAttributeParser to decide which characters are reserved or allowed, and on Opaque for byte
 * arrays. Identifiers compare ignoring case in equals, and a null value Vector is kept distinct
 * from an empty one throughout equals, getValues and toString.
 */
package edu.cyverix.net.slp;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the representation of an attribute: a String
 * identifier with an optional Vector of values.  Values may be instances of
 * String, Integer, Boolean or byte[].
 */
public class ServiceLocationAttribute implements Serializable 
{
   /** The attributeID of this <code>ServiceLocationAttribute</code>. */
   private String _attributeId;

   /** The values for this <code>ServiceLocationAttribute</code> */
   private Vector _values;

   // ////////////////////////////////////////////////////////////////////////
   // static methods for encoding
   // ////////////////////////////////////////////////////////////////////////

   /**
    *      Escapes the attribute identifier according to RFC 2608 section 5.
    *
    *      @param id The attribute identifier to escape.
    *      @return The escaped representation of id.
    */
   public static String escapeId(final String id)
   {
      // Each input character yields itself, preceded by a backslash when it is reserved, so the
      // result is at least as long as id. An empty id gives an empty result, and a null id fails
      // with a NullPointerException from toCharArray.
      final StringBuffer buffer = new StringBuffer();
      final char[] chars = id.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         // escape reserved characters defined in SLPAttributeParser
         if (SLPAttributeParser.isReserved(chars[i]))
         {
            buffer.append('\\');
         }
         // otherwise check if id contains only safe tag characters.
         // throw exception for unsafe characters.
         else if (!(SLPAttributeParser.isSafeTag(chars[i])))
         {
            // A character that is neither reserved nor a safe tag character makes the whole
            // identifier invalid, and no partial result is returned.
            throw new IllegalArgumentException();
         }
         buffer.append(chars[i]);
      }
      return buffer.toString();
   }

   /**
    *      Escapes the keyword value or attribute value according to RFC 2608
    *      section 5.  The only valid types to be passed in are String, Integer,
    *      Boolean, or byte[].
    *
    *      @param value The attribute value to escape.
    *      @return The escaped representation of value.
    */
   public static String escapeValue(final Object value)
   {
      // Only String takes the early return; the other three accepted types set escaped and fall
      // through to the single return at the end.
      String escaped = null;
      if (value instanceof String)
      {
         final String string = (String)value;
         final char[] chars = string.toCharArray();
         // Twice the length is always enough, because escaping adds at most one backslash per
         // character.
         final StringBuffer buffer = new StringBuffer(string.length() * 2);
         for (int i = 0; i < chars.length; i++)
         {
            // Unlike escapeId, characters that are not reserved are copied without any further
            // check, so any String value is accepted.
            if (SLPAttributeParser.isReserved(chars[i]))
            {
               buffer.append('\\');
            }
            buffer.append(chars[i]);
         }
         return buffer.toString();
      }
      else if (value instanceof byte[])
      {
         escaped = Opaque.toEscapedString((byte[])value);
      }
      else if (value instanceof Boolean)
      {
         // Booleans become true or false and Integers their decimal text, for example -7 gives -7.
         escaped = ((Boolean)value).toString();
      }
      else if (value instanceof Integer)
      {
         escaped = ((Integer)value).toString();
      }
      else
      {
         // Any other type is rejected, and so is null, since null is an instance of no type.
         throw new IllegalArgumentException();
      }
      return escaped;
   }

   // ////////////////////////////////////////////////////////////////////////
   // attribute value methods
   // ////////////////////////////////////////////////////////////////////////

   /**
    * Returns a copy of the values of this attribute.
    *
    *      @return A Vector containing instances of String,
    *              Integer, Boolean, or byte[] OR
    *      @return null if no associated attribute values were defined.
    */
   public Vector getValues()
   {
      // A null value list is reported as null rather than as an empty Vector, so an attribute
      // built without values stays distinguishable from one built with an empty Vector.
      if (_values == null)
      {
         return null;
      }
      // Vector.clone is shallow: the caller gets its own list to change, but byte[] elements are
      // the same arrays this attribute holds.
      return (Vector)_values.clone();
   }

   /**
    * Returns the attributeID of this <code>ServiceLocationAttribute</code>.
    *
    *      @return The attributeID of this <code>ServiceLocationAttribute</code>.
    */
   public String getId()
   {
      return _attributeId;
   }

   // ////////////////////////////////////////////////////////////////////////
   // public utility methods
   // ////////////////////////////////////////////////////////////////////////

   /**
    * This returns true if o and <code>this</code> are both instances of
    * <code>ServiceLocationAttribute</code> and their attributeIDs and Vector 
    * of values are equal.
    *
    * @return A <code>boolean</code> representing if o is equal to 
    *         this<code>ServiceLocationAttribute</code>.
    */
   public boolean equals(final Object o)
   {
      boolean equal = false;
      if (o instanceof ServiceLocationAttribute)
      {
         final ServiceLocationAttribute sla = (ServiceLocationAttribute)o;
         // Identifiers match ignoring case, so Color and color name the same attribute here.
         if (_attributeId.equalsIgnoreCase(sla._attributeId))
         {
            //if both attribute values null then true
            if (sla._values == null && _values == null)
            {
               equal = true;
            }
            //if both have attribute values, and are equal, then true;
            else if (sla._values != null && _values != null &&
            sla._values.size() == _values.size())
            {
               // Order is ignored: with equal sizes, each value of o must be found among this
               // attribute's values by equals, and each of these among o's. Arrays use identity
               // for equals, so two separately built byte[] values with the same bytes do not match.
               final Enumeration enumeration = sla._values.elements();
               equal = true;
               while (equal && enumeration.hasMoreElements())
               {
                  if (!(_values.contains(enumeration.nextElement())))
                  {
                     equal = false;
                  }
               }
               equal = equal && sla._values.containsAll(_values);
            }
         }
      }
      return equal;
   }

   /**
    * Returns a <code>String</code> representation of this 
    * <code>ServiceLocationAttribute<code>.  The format is the attributeId,
    * followed, if values exist, by a colon and one line per value giving
    * the value and its class.
    */
   public String toString()
   {
      final StringBuffer buffer = new StringBuffer();
      buffer.append(_attributeId);
      if (_values != null)
      {
         buffer.append(":\n");
         // For id color with the single String value red, this builds color and a colon, a
         // newline, then a tab, red (class java.lang.String) and a newline. An empty Vector gives
         // just the id, the colon and the newline.
         final Enumeration enumeration = _values.elements();
         while (enumeration.hasMoreElements())
         {
            final Object value = enumeration.nextElement();
            buffer.append('\t');
            buffer.append(value);
            buffer.append(" (");
            buffer.append(value.getClass());
            buffer.append(")\n");
         }
      }
      return buffer.toString();
   }

   /**
    * Returns the hashCode of this <code>ServiceLocationAttribute</code>.
    *
    * @return The hashCode of this <code>ServiceLocationAttribute</code>.
    */
   public int hashCode()
   {
      // Only the identifier feeds the hash, in lower case as equals ignores case; the values play
      // no part in it.
      return _attributeId.toLowerCase().hashCode();
   }

   // ////////////////////////////////////////////////////////////////////////
   // constructors
   // ////////////////////////////////////////////////////////////////////////

   /**
    * Creates a ServiceLocationAttribute with a non-null attribute ID.
    *
    *      @param id       The attribute's ID.
    *
    *      @param values   The vector of values for the attribute.  This vector
    *                      may not contain nulls and may not contain values of
    *                      unknown types.
    */
   public ServiceLocationAttribute(final String id, final Vector values)
   {
      //try to set the value, if null throw appropriate exception.
      _attributeId = id;
      // The identifier is stored before the check, but the exception leaves no usable object, so
      // every constructed attribute has a non-null id.
      if (_attributeId == null)
      {
         throw new NullPointerException();
      }

      // The caller's Vector itself is kept, not a copy, so changes the caller makes to it later
      // are seen by this attribute and do not pass through the type check below.
      _values = values;
      if (_values != null)
      {
         for (int i = 0; i < _values.size(); i++)
         {
            // Each element must be one of the four accepted types. A null element fails every
            // instanceof test and is rejected like an unknown type. An empty Vector passes.
            if (!(_values.elementAt(i) instanceof Integer) &&
            !(_values.elementAt(i) instanceof String) &&
            !(_values.elementAt(i) instanceof java.lang.Boolean) &&
            !(_values.elementAt(i) instanceof byte[]))
            {
               throw new IllegalArgumentException();
            }
         }
      }
   }

} // class ServiceLocationAttribute
// end of file
