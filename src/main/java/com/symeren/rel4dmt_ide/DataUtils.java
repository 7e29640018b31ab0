package com.symeren.rel4dmt_ide;

/**
 * Reads the hex fields of device packets, as Base16Crypto.EncodeInt writes them.
 */
class DataUtils
{
	/**
	 * The len hex digits at pos as an int; 8 digits give the full 32-bit pattern. -1 on a bad digit.
	 */
	static
		int
		GetHexInt(byte[] buf, int pos, int len)
	{
		return Base16Crypto.DecodeInt(buf, pos, len);
	}

	static
		int
		DecodeHex(byte[] buf, int pos, int len)
	{
		return GetHexInt(buf, pos, len);
	}

	/**
	 * A device time stamp: 14 hex digits, one byte each for the year's high and low parts, month,
	 * day, hour, minute and second.
	 */
	static
		byte[]
		DecodeTime(byte[] buf, int pos)
	{
		byte[] Time = new byte[7];
		for (int i = 0; i < Time.length; ++i)  Time[i] = (byte) GetHexInt(buf, pos + i * 2, 2);
		return Time;
	}
}
