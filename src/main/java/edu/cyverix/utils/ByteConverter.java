/*
 * Packs an int into two big-endian bytes and reads it back; only the low 16 bits survive, so
 * 0x12345 comes back as 0x2345.
 */
package edu.cyverix.utils;

public class ByteConverter
{
	/* ------------------------------------------------------------------
	 * Static utilities.
	 * ------------------------------------------------------------------
	 */

	public static void fromUnsignedShortIntTo2Bytes(final int val, final byte[] bytes)
	{
		bytes[0] = (byte) (val >> 8 & 0xff);
		bytes[1] = (byte) (val & 0xff);
	}

	public static int from2BytesToUnsignedShortInt(final byte[] bytes)
	{
		int ret = 0;

		int b0 = bytes[0];
		// Bytes are signed, so 0xFF reads as -1; adding 256 restores 255.
		if (b0 < 0)
		{
			b0 += 256;
		}
		ret |= b0 << 8;

		int b1 = bytes[1];
		if (b1 < 0)
		{
			b1 += 256;
		}
		ret |= b1;

		return ret;
	}
}
