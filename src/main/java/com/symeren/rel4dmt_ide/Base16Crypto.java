/*
 * Converts byte arrays to and from ASCII hex text, with an optional checksum prefix, and reads or
 * writes single ints as fixed-width hex. Encrypt writes two digits per byte, high nibble first, in
 * upper- or lowercase. Decrypt reverses this and accepts either case. It returns null on any
 * non-hex character or on a checksum mismatch. Both sides must pass the same Checksum flag, since
 * only that flag decides whether the first 8 characters are read as a sum. Test round-trips random
 * arrays and logs how many came back equal.
 */
package com.symeren.rel4dmt_ide;

import java.util.Arrays;

class Base16Crypto
{
	/**
	 * Four checksum bytes at two hex characters each.
	 */
	private static final int CodedChecksumLen = 8; //2*4
	private static final String ClassName = Base16Crypto.class.getSimpleName();

	private static byte[] CryptoCharsUpper = "0123456789ABCDEF".getBytes();
	private static byte[] CryptoCharsLower = "0123456789abcdef".getBytes();

	//-----------------------------

	static
		void
		EncodeInt(byte[] buf, int pos, int len, int val, boolean upper)
	{
		byte[] CryptoChars;

		if ( upper )    CryptoChars = CryptoCharsUpper;
		else		    CryptoChars = CryptoCharsLower;

		// Fills from the right, one nibble per character; e.g. val 0x1A3 with len 4 gives "01A3",
		// and bits above 4*len are dropped.
		for (int i = 0;i < len;++i)
		{
			buf[pos+len-1-i] = CryptoChars[val & 0x0F]; val >>>= 4;
		}
	}

	static
		int
		DecodeInt(byte[] buf, int pos, int len)
	{
		int val = 0;

		for (int i = 0; i < len; ++i)
		{
			// 0x30..0x39 are '0'..'9'; setting bit 0x20 folds 'A'..'F' onto 'a'..'f'.
			int a = buf[pos+i] & 0xFF;
			if ( a >= 0x30 && a <= 0x39 )  a = a - 0x30;
			else
			{
				// case-insensitive 'a'..'f'
				a = (a|0x20) - 0x61 + 10;
				// Any other character makes the whole decode return -1.
				if ( a < 10 || a > 15 )  return -1;
			}
			val = (val<<4) | a;
		}

		return val;
	}

	static
		byte[]
		Encrypt(byte[] Raw, boolean Checksum, boolean Upper)
	{
		int ChecksumLen = (Checksum?CodedChecksumLen:0);
		byte[] CryptoChars;

		if ( Upper )  CryptoChars = CryptoCharsUpper;
		else          CryptoChars = CryptoCharsLower;

		byte[] Enc = new byte[ Raw.length*2 + ChecksumLen ];
		int iEnc = 0;

		if ( Checksum )
		{
			int Sum = 0;
			int i;

			// Sum of unsigned byte values, so an empty array gives 0.
			for (i = 0;i < Raw.length;++i)  Sum += Raw[i]&0xFF;
			// Emitted low byte first; e.g. {0x01, 0xFF} sums to 0x100, giving "00010000" ahead of
			// "01FF".
			for (i = 0;i < 4;++i)
			{
				int IntVal = Sum & 0xFF;  Sum >>>= 8;
				int Hi = IntVal >>> 4;
				int Lo = IntVal & 0x0F;
				Enc[iEnc++] = CryptoChars[Hi];
				Enc[iEnc++] = CryptoChars[Lo];
			}
		}

		for (int i = 0;i < Raw.length;++i)
		{
			int IntVal = Raw[i] & 0xFF;
			int Hi = IntVal >>> 4;
			int Lo = IntVal & 0x0F;
			Enc[iEnc++] = CryptoChars[Hi];
			Enc[iEnc++] = CryptoChars[Lo];
		}

		return Enc;
	}

	private static
		int
		GetByteFrom2HexChars(int Hi, int Lo)
	{
		if      ( Hi >= 0x30 && Hi <= 0x39 ) Hi = Hi - 0x30;
		else if (((Hi|0x20)-0x61+10) <10||(Hi|0x20)-0x61+10 > 15)  return -1;
		else  Hi = (Hi|0x20) - 0x61 +10;

		if      ( Lo >= 0x30 && Lo <= 0x39 ) Lo = Lo - 0x30;
		else if (((Lo|0x20)-0x61+10) <10||(Lo|0x20)-0x61+10 > 15)  return -1;
		else  Lo = (Lo|0x20) - 0x61 +10;

		return (Hi<<4) | Lo;
	}

	static
		byte[]
		Decrypt(byte[] Enc, boolean Checksum)
	{
		int ChecksumLen = (Checksum?CodedChecksumLen:0);

		byte[] Raw = new byte[ (Enc.length - ChecksumLen)/2 ];
		int    iRaw = 0;
		int SumRef = 0; //verify
		int iEnc = 0;

		if ( Checksum )
		{
			for (int i = 0;i < ChecksumLen;i+=2)
			{
				int Hi = Enc[iEnc++] & 0xFF;
				int Lo = Enc[iEnc++] & 0xFF;

				// Each decoded byte enters at the top and moves down 8 bits per step, so after
				// four steps the first byte is lowest, matching Encrypt's order: "00010000"
				// rebuilds 0x100.
				if ( ( Hi = GetByteFrom2HexChars(Hi, Lo) ) == -1 )  return null;
				else  SumRef = ( SumRef >>> 8 ) | ( Hi << 24 ); //checksum bytes are stored lowest first
			}
		}

		for (int i = 0; i < Enc.length - ChecksumLen ; i+=2)
		{
			int Hi = Enc[iEnc++] & 0xFF;
			int Lo = Enc[iEnc++] & 0xFF;
			if ( (Hi = GetByteFrom2HexChars(Hi, Lo)) == -1 )  return null;
			else  Raw[iRaw++] = (byte)Hi;
		}

		if ( Checksum )
		{
			int Sum = 0;

			for (int i = 0;i < Raw.length;++i)  Sum += Raw[i]&0xFF;
			// A mismatch discards the decoded bytes and returns null, the same result as a bad
			// character.
			if ( SumRef == Sum )  return Raw;
			else  return null;
		}
		else  return Raw;
	}

	static
		void
		Test(int TestCount, int MinLen, int MaxLen)
	{
		try
		{
			byte[] Raw;
			int    MatchCount = 0;

			for (int TestSeq = 0; TestSeq < TestCount; ++TestSeq)
			{
				// Length ranges from MinLen up to MaxLen - 1.
				int     RLen = ((int)(Math.random()*((double)(MaxLen - MinLen) ))) + MinLen;
				Raw = new byte[ RLen ];
				for (int i = 0; i < RLen; ++i) Raw[i] = (byte)((int)(Math.random()*(double)256));
				boolean Checksum = Math.random()<0.5;
				boolean Upper    = Math.random()<0.5;
				byte[] Enc = Encrypt(Raw, Checksum, Upper);
				byte[] reRaw = Decrypt(Enc, Checksum);
				if ( !Arrays.equals(Raw, reRaw) )
				{
					if (Config.logging) TLog.i("Array mismatch");
				}
				else  ++MatchCount;
			}

			if (Config.logging) TLog.i(ClassName+".Test: Match = "+MatchCount+" / "+TestCount);
		}
		catch (Exception e)
		{
			if (Config.logging) TLog.logException(e);
		}
	}
}
