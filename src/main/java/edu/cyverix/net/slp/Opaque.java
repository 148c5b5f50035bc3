/*
 * Wraps a byte array used as an SLP attribute value, compares wrappers byte by byte, and renders
 * bytes as an escaped string.
 */
package edu.cyverix.net.slp;

/**
 * An Opaque object is array of bytes used as a service URL attribute value
 * in SLP.
 */
public class Opaque
{

  /**
   * The array passed to the constructor is stored and returned as is, so changes the caller makes
   * to it show through.
   */
  private byte[] _opaqueValue;

  /**
   * Returns the Opaque bytes
   */
  public byte[] getOpaqueValue()
  {
    return _opaqueValue;
  }

  /**
   * Creates an escaped string representation of the given bytes.
   */
  public static String toEscapedString(byte[] opaqueVal)
  {
    // Capacity 2 + 2n matches the output exactly: a two-character prefix, then a backslash and one
    // character per byte.
    StringBuffer sb = new StringBuffer(2 + 2*opaqueVal.length);
    sb.append('\\');
    sb.append('\u00ff');
    for (int i = 0; i < opaqueVal.length; i++)
    {
      sb.append('\\');
      // Masking with 0xFF maps signed bytes to 0..255, so byte -1 becomes char 255 and byte 65
      // becomes 'A'.
      sb.append((char) (0x00FF & opaqueVal[i]));
    }

    return sb.toString();
  }

  /**
   * Two Opaque objects are equal if they have the same bytes.
   */
  public boolean equals(Object o)
  {

    boolean areEqual = false;

    if (o instanceof Opaque)
    {
      Opaque op2 = (Opaque) o;

      // Arrays of different lengths are unequal, and so are two wrappers whose arrays are both
      // null.
      if ((_opaqueValue != null) && (op2._opaqueValue != null)
          && (_opaqueValue.length == op2._opaqueValue.length))
      {
        areEqual = true;
        for (int i = 0; areEqual && (i < _opaqueValue.length); i++)
        {
          if (_opaqueValue[i] != op2._opaqueValue[i])
          {
            areEqual = false;
          }
        }
      }
    }

    return areEqual;
  }

  /**
   * Builds an Opaque with the specified value.
   */
  public Opaque(byte[] opaqueValue)
  {
    _opaqueValue = opaqueValue;
  }

}
