/*
 * Offers hex encoding and decoding, plus conversions between 4-byte arrays and ints in big- or
 * little-endian order, chosen by a type flag. SUN_CPU_ENDIAN records the JVM's reported byte order
 * once, at class load. Any type other than the two constants makes the conversions throw
 * IllegalArgumentException.
 */
package kz.gallavo.service;

public class UtilCM
{
	public static final int SUN_CPU_ENDIAN_LITTLE = 0;
	public static final int SUN_CPU_ENDIAN_BIG = 1;
	/**
	 * Set during class initialization from the sun.cpu.endian property; a missing or unrecognized
	 * value gives little-endian.
	 */
	public static final int SUN_CPU_ENDIAN = calculateEndian();
	public static final String hexChars = "0123456789ABCDEF";

	/**
	 * This handles bytes, including negative ones: for -1 (0xFF), (val >> 4) & 0xF is 15, so the
	 * result is "FF", with upper-case digits.
	 */
	public static String toHexByte(int val)
	{
		return "" + hexChars.charAt(val >> 4 & 0xF) + hexChars.charAt(val & 0xF);
	}

	/**
	 * Adding 0x100 forces three hex digits before the first is dropped, so 0x0A becomes "10a" and
	 * then "0a"; the output is lower case, unlike array2hex.
	 */
	public String getHexString(byte[] b)
	{
		String result = "";
		for (int i = 0; i < b.length; i++)
		{
			result += Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1);
		}
		return result;
	}

	/**
	 * Expects an even-length string of hex digits; an odd length throws
	 * StringIndexOutOfBoundsException on the last charAt(i + 1).
	 */
	public static byte[] hex2array(String hex)
	{
		int hexLength = hex.length();
		byte[] data = new byte[hexLength / 2];
		for (int i = 0; i < hexLength; i += 2)
		{
			data[i / 2] = (byte)((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
		}
		return data;
	}

	public static String array2hex(byte[] value)
	{
		String ret = new String();
		for (int i = 0; i < value.length; i++)
			ret += toHexByte(value[i]);
		return ret;
	}

	/**
	 * Defaults to big-endian, not to SUN_CPU_ENDIAN.
	 */
	@Deprecated
	public static int byteToInt(byte[] x, int offset)
	{
		return byteToInt(x, offset, SUN_CPU_ENDIAN_BIG);
	}

	public static int byteToInt(byte[] x, int offset, int type)
	{
		switch (type)
		{
			case SUN_CPU_ENDIAN_BIG:
				// For {0x12, 0x34, 0x56, 0x78}, big-endian gives 0x12345678 and little-endian
				// gives 0x78563412; the unmasked top byte sign-extends, but the shift by 24
				// discards the extra bits.
				return x[offset++] << 24 | (x[offset++] & 0xFF) << 16 | (x[offset++] & 0xFF) << 8 | x[offset++] & 0xFF;
			case SUN_CPU_ENDIAN_LITTLE:
				return x[offset++] & 0xFF | (x[offset++] & 0xFF) << 8 | (x[offset++] & 0xFF) << 16 | x[offset++] << 24;
		}

		throw new IllegalArgumentException("Illegal type: " + type);
	}

	@Deprecated
	public static byte[] intToByte(int x)
	{
		return intToByte(x, SUN_CPU_ENDIAN_BIG);
	}

	public static byte[] intToByte(int x, int type)
	{
		byte[] out = new byte[4];

		switch (type)
		{
			case SUN_CPU_ENDIAN_BIG:
				out[0] = (byte)(x >>> 24);
				out[1] = (byte)(x >>> 16);
				out[2] = (byte)(x >>> 8);
				out[3] = (byte)x;
				break;
			case SUN_CPU_ENDIAN_LITTLE:
				out[0] = (byte)x;
				out[1] = (byte)(x >>> 8);
				out[2] = (byte)(x >>> 16);
				out[3] = (byte)(x >>> 24);
				break;
			default:
				throw new IllegalArgumentException("Illegal type: " + type);
		}

		return out;
	}

	public static byte[] copyByte(byte[] x, int offset, int size)
	{
		byte[] out = new byte[size];

		System.arraycopy(x, offset, out, 0, size);

		return out;
	}

	public static byte[] inverseCopyByte(byte[] x, int offset, int size)
	{
		byte[] out = new byte[size];

		for (int i = 0; i < size; i++) {
			out[size - i - 1] = x[offset + i];
		}

		return out;
	}

	/**
	 * Reverses each half separately: {a, b, c, d} becomes {b, a, d, c}; for an odd size the middle
	 * byte belongs to the second half, so five bytes x0..x4 become {x1, x0, x4, x3, x2}.
	 */
	public static byte[] revertParts(byte[] x, int offset, int size)
	{
		byte[] out = new byte[size];

		for (int i = 0; i < size / 2; i++) {
			out[size / 2 - i - 1] = x[offset + i];
		}

		for (int i = size / 2; i < size; i++) {
			out[size - i - 1 + size / 2] = x[offset + i];
		}

		return out;
	}

	/**
	 * BIG returns a plain copy, and LITTLE returns the same range in reverse order.
	 */
	public static byte[] copyByte(byte[] x, int offset, int size, int type)
	{
		switch (type)
		{
			case SUN_CPU_ENDIAN_BIG:
				return copyByte(x, offset, size);
			case SUN_CPU_ENDIAN_LITTLE:
				return inverseCopyByte(x, offset, size);
		}

		throw new IllegalArgumentException("Illegal type: " + type);
	}

	private static int calculateEndian()
	{
		String result = null;
		try
		{
			result = System.getProperty("sun.cpu.endian");

			if (result == null)
				return SUN_CPU_ENDIAN_LITTLE;

			if (result.trim().toUpperCase().equals("LITTLE"))
				return SUN_CPU_ENDIAN_LITTLE;

			if (result.trim().toUpperCase().equals("BIG"))
				return SUN_CPU_ENDIAN_BIG;

			return SUN_CPU_ENDIAN_LITTLE;
		}
		catch (Throwable t)
		{
		}return SUN_CPU_ENDIAN_LITTLE;
	}
}
