/*
 * Records one EMG channel into three disk-backed paged caches: filtered samples (Dat, 2 bytes
 * each), and squared and RMS values (Dsq and Rms, 4 bytes each). Update drains sample blocks from
 * an Emg_Dev queue, or from a timed random generator when FakeData_Enable is set. It subtracts a
 * one-second running mean from each sample, keeps a windowed RMS, and estimates the sample rate
 * Dps. It then advances Dat_Read so readers see samples at a paced rate. Load and SaveEx
 * round-trip the Dat pool through a text file of hex lines and also export an HTML table. Dat_Sync
 * guards the pool positions and counters shared by Update, Load, Save and Reset.
 */
package com.symeren.rel4dmt_ide;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

class EmgRecx extends ARecx
{
	/**
	 * When true, Update takes blocks from FakeData_GetBlock instead of the device queue, and
	 * IsConnected always reports true.
	 */
	static boolean FakeData_Enable = Config.NoDevice;
	/**
	 * Ring of squared samples scaled by 10 and rounded to int. FastDsqSum is the exact running sum
	 * of the ring, and FastDsqIndex is the next slot to overwrite.
	 */
	int[] FastDsqWindow;
	int FastDsqIndex;
	long FastDsqSum;
	/**
	 * Blocks owed to the fake generator, and the millisecond time up to which they have been
	 * credited.
	 */
	int FakeData_NumBlocks;
	long FakeData_PrevMs;
	
	/**
	 * Seconds accumulated toward releasing more samples to Dat_Read, while AbsElapsed is total
	 * running time summed from DeltaTime.
	 */
	private float AccumTime;
	private float AbsElapsed;
	/**
	 * Samples-per-second estimate: set to StdDps by Reset, smoothed in Update and read from the
	 * second line of a file in Load.
	 */
	float Dps;

	/**
	 * Largest RMS since the last Start or Load.
	 */
	float Rms_Max;
	static final float StdCps = 0.001f;
	static final int StdDps = 1000;
	/**
	 * At the standard rate of 1000 samples per second, the mean window spans about one second.
	 */
	static final int FastAvgWindowSize = StdDps;
	short[] FastAvgWindow;
	int FastAvgIndex;
	long FastAvgSum;

	static final String XpEmgTestModeKey = "EmgTestMode";
	static final int DataType_Raw = 0;
	static final int DataType_Rms = 1;
	static final int DataType_Html = 9;
	static final int DataType_RmsRatio = 10;
	static final int DataType_RmsRatioDiff = 11;
	static final int DataType_RmsDiff = 12;

	/**
	 * Index n holds 10 to the power n, up to 10^9, the largest power of ten that fits in an int.
	 */
	static final int[] __PowerOf10s = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

	/**
	 * Each 10-byte code holds a 2-byte min and a 2-byte max, then 16 weights of 3 bits (48 bits, 6
	 * bytes): 4 + 6 = 10.
	 */
	private static final int BTC_BtcNumBits = 3;
	private static final int BTC_BtcCodesSize = 10;
	private static final int BTC_RawBlockSize = 16;
	static final boolean UseFastDsqTrick = true;
	static final boolean UsePoolFiles = true;
	/**
	 * Scratch output reused for every decoded packet; 576 samples is room for 36 codes of 16
	 * samples.
	 */
	private final short[] BTC_RawBlocks = new short[576];
	/**
	 * Added to pool indices to form absolute sample positions; Reset and Load set it to 0.
	 */
	long Dat_CutTotal;
	/**
	 * Samples counted since DpsEstmTime, the AbsElapsed value at which the current rate-measuring
	 * interval began.
	 */
	private long DpsEstmNumData;
	private float DpsEstmTime;
	/**
	 * 36,000,000 samples is ten hours at 1000 per second; pool files are sized from it at 2 or 4
	 * bytes per sample.
	 */
	static final int Data_Cap = 36000000;

	/**
	 * Alive becomes true only when the PagedCacheFile was created, so __PreparePoolFiles recreates
	 * pools that failed or were destroyed.
	 */
	static class MappedFile
	{
		boolean Alive;
		PagedCacheFile fm;
		
		MappedFile(String Prefix,File TheCacheDir,int Size)
		{
			int pageSize = 65536;

			try
			{
				// 65536 bytes becomes 16 units of 4096 bytes.
				pageSize /= 4096;
				int BytesPerScreen = Math.round(TS.WindowMax * StdDps * 4.0f);
				// Pages needed to hold three screens of 4-byte samples, rounded up. If
				// TS.WindowMax were 10, then 40000 bytes times 3 is 120000, and (120000 + 65535) /
				// 65536 = 2.
				int NumKeeps = (BytesPerScreen * 3 + pageSize*4096-1) / (pageSize*4096);
				fm=new PagedCacheFile(TheCacheDir,Prefix,Size,pageSize,NumKeeps);
				Alive=true;
			}
			catch(Exception e)
			{
				// On failure Alive stays false and fm may be null; the error is logged and shown
				// in a toast.
				String emsg = TLog.logException(e);
				AToast.Show(Prefix + " cache creation error:\r\n" + emsg);
			}
		}
		void Destroy()
		{
			Alive = false;
			if(fm!=null)
			{
				fm.Destroy();
				fm=null;
			}
		}
	}

	/**
	 * Must run before the first GetFastAvg after Dat_Size returns to 0, because GetFastAvg's
	 * divisor counts positions from zero.
	 */
	private void PrepareFastAvgWindow()
	{
		FastAvgWindow = new short[FastAvgWindowSize];
		FastAvgIndex = 0;
		FastAvgSum = 0;
	}
	private void PrepareFastDsqWindow()
	{
		// Sized from the current setting, so a changed window size takes effect at the next Start
		// or Load.
		FastDsqWindow = new int[AConfData.mEmgRmsWinSize];
		FastDsqIndex = 0;
		FastDsqSum = 0;
	}

	/**
	 * Running mean of up to the last 1000 raw values. Values are stored as short and read back
	 * masked with 0xffff, so 0..65535 survives. Early on, the divisor is Pos + 1: after raws 10,
	 * 20, 30, 40 at Pos 3, the mean is 100 / 4 = 25.
	 */
	private float GetFastAvg(int Pos,int Raw)
	{
		FastAvgSum += Raw - (0xffff & FastAvgWindow[FastAvgIndex]);
		FastAvgWindow[FastAvgIndex] = (short)Raw;
		FastAvgIndex = (FastAvgIndex + 1) % FastAvgWindow.length;
		return ((float)FastAvgSum) / Math.min(Pos + 1, FastAvgWindow.length);
	}

	/**
	 * Guards Dat_Size, Dat_Read and the sequential positions of the pool files.
	 */
	final Object Dat_Sync = new Object();
	final short[] Dat_Pool = null;
	final float[] Dsq_Pool = null;
	final float[] Rms_Pool = null;
	/**
	 * Dat_Size is the number of samples stored; Dat_Read is how many of them have been released to
	 * readers.
	 */
	int Dat_Size;
	int Dat_Read;
	MappedFile Dat_PoolFile;
	MappedFile Dsq_PoolFile;
	MappedFile Rms_PoolFile;

	EmgRecx(MainActivity _Activity,int _IndexInArray,ADocx[] _MatchingDocs)
	{
		super(_Activity,0,_IndexInArray,_MatchingDocs);
		Dat_Size = 0;
		Dat_Read = 0;
		Dat_CutTotal = 0;
		// A negative reading, including the -1 fallback, stores 0 as the test mode.
		if(GetXpInt(XpEmgTestModeKey,-1) < 0)
			PutXpVal(XpEmgTestModeKey,0);
		Reset();
	}
	long Dat_AbsolutePosition()
	{
		return Dat_CutTotal + Dat_Read;
	}

	@Override
	long TotalSamples()
	{
		return Dat_CutTotal + Dat_Size;
	}

	/**
	 * File layout: the first non-empty line goes to ImportParams, the second is Dps as an integer,
	 * and each later non-empty line is one hex sample. Blank lines are skipped because NumChars
	 * must be above 0. Samples beyond Data_Cap are dropped.
	 */
	void Load(String Name)
	{
		BufferedInputStream is = null;
		File OutFile = ADocx.GetUserFile(Name);
		int RmsWinSize = AConfData.mEmgRmsWinSize;
		PrepareFastDsqWindow();
		Rms_Max = 0;

		try
		{
			is = new BufferedInputStream(new FileInputStream(OutFile));

			// The whole file is read into one buffer, with its length cast to int.
			int len = (int)OutFile.length();
			byte[] buf = new byte[len];
			is.read(buf, 0, len);
			is.close();
			is = null;

			StringBuilder sb = new StringBuilder();
			int NumLines = 0;
			int Val = 0;
			synchronized(Dat_Sync)
			{
				Dat_Size = 0;
				int NumChars = 0;
				for(int iByte=0; iByte<len;)
				{
					byte ch = buf[iByte++];
					boolean ForHex = (NumLines >= 2);

					if(ch == '\r' || ch == '\n')
					{
						if(NumChars > 0)
						{
							if(NumLines == 0)
							{
								ImportParams(sb.toString());
								sb = new StringBuilder();
								TLog.i("Emg.Channel = " + mChannel);
							}
							else if(NumLines == 1)
							{
								Dps = Integer.parseInt(sb.toString().trim());
								sb = new StringBuilder();
								TLog.i("Emg.Dps = " + Dps);
							}
							else if(Dat_Size < Data_Cap)
							{
								Dat_PoolFile.fm.position(2*Dat_Size);
								Dat_PoolFile.fm.putShort((short)Val);
								Dat_Size++;
							}
							NumLines++;
							Val = 0;
							NumChars = 0;
						}
					}
					else if(!ForHex)
					{
						sb.append((char)ch);
						NumChars++;
					}
					else if(ch>='0'&&ch<='9')
					{
						// For example, "ff38" builds 65336, which the short cast stores as -200.
						Val = (Val << 4) + (ch - '0');
						NumChars++;
					}
					else if(ch>='a'&&ch<='f')
					{
						Val = (Val << 4) + (ch - 'a' + 10);
						NumChars++;
					}
					else if(ch>='A'&&ch<='F')
					{
						Val = (Val << 4) + (ch - 'A' + 10);
						NumChars++;
					}
				}
				// last value without a trailing line break
				if(NumLines >= 2 && NumChars > 0)
				{
					if(Dat_Size < Data_Cap)
					{
						Dat_PoolFile.fm.position(2*Dat_Size);
						Dat_PoolFile.fm.putShort((short)Val);
						Dat_Size++;
					}
				}

				// Second pass: rewind and rebuild RMS as Update does. The mean is not subtracted,
				// because the file holds Dat pool values, which are already filtered.
				Dat_PoolFile.fm.position(0);
				Rms_PoolFile.fm.position(0);
				for(int iDat = 0; iDat<Dat_Size; iDat++)
				{
					int NumSamples = Math.min(iDat + 1,RmsWinSize);
					short Bpf = Dat_PoolFile.fm.getShort();

					float Dsq_f = ((float)Bpf);
					Dsq_f *= Dsq_f;

					// Scaling by 10 and summing integers keeps the running sum exact. Bpf -200
					// gives 400000, and a single sample yields sqrt(400000 * 0.1 / 1) = 200 before
					// mEmgRmsExScale.
					int IntDsq = Math.round(Dsq_f * 10);
					FastDsqSum += IntDsq - FastDsqWindow[FastDsqIndex];
					FastDsqWindow[FastDsqIndex] = IntDsq;
					FastDsqIndex = (FastDsqIndex + 1) % FastDsqWindow.length;

					float Rms = ((float)Math.sqrt(FastDsqSum * 0.1f / NumSamples)) * AConfData.mEmgRmsExScale;

					if(Rms > Rms_Max) Rms_Max = Rms;

					Rms_PoolFile.fm.putFloat(Rms);
				}
				// Every loaded sample is released to readers at once.
				Dat_Read = Dat_Size;
				Dat_CutTotal = 0;// it's not cut while reading. so always 0
				UpdateDpsInner(mSeconds);
			}
		}
		catch(Exception e)
		{
			TLog.logException(e);
		}
		finally
		{
			Utils.ForceClose(is);
		}
	}
	/**
	 * The HTML export is written first; the prefix returned is the one from the raw .dat save.
	 */
	String Save(int AppMode,int AppKey,long AppStartMs)
	{
		SaveEx(AppMode,AppKey,AppStartMs,DataType_Html,".html");
		
		return SaveEx(AppMode,AppKey,AppStartMs,DataType_Raw,".dat");
	}
    /**
     * Writes an optional sign byte picked by the sign of Val (0 means none), then decimal digits,
     * at least DigitsWidth of them, with FixedPointIndex digits after a '.'. Returns the bytes
     * written. Val -1234 with width 1, fixed 1 and '-' gives "-123.4" (6 bytes); Val 5 with fixed
     * 1 gives "0.5".
     */
    int __IntToAsciiBytes(int Val,byte[] Buf,int Pos,int DigitsWidth,int FixedPointIndex,char PositiveSign,char ZeroSign,char NegativeSign)
    {
    	int i = Pos;
    	if(Val == 0)
    	{
    		if(ZeroSign != 0)
        		Buf[i++] = (byte)ZeroSign;
    	}
    	else if(Val > 0)
    	{
    		if(PositiveSign != 0)
    			Buf[i++] = (byte)PositiveSign;
    	}
    	else
    	{
    		if(NegativeSign != 0)
    			Buf[i++] = (byte)NegativeSign;
    	}

    	Val          = Math.abs(Val);
    	DigitsWidth  = (DigitsWidth  > 0) ? DigitsWidth  : 1;

    	// Widen DigitsWidth until it can hold every digit of Val.
    	while (DigitsWidth  < __PowerOf10s.length - 1
    		&& Val >= (__PowerOf10s[DigitsWidth ]))
    	{
    		 DigitsWidth ++;
    	}

    	// If DigitsWidth  <= FixedPointIndex, append some zeros after the fixed point.
    	if (DigitsWidth  <= FixedPointIndex)
    	{
    		Buf[i++] = '0';
    		Buf[i++] = '.';
    		 for (int k = 0; k < FixedPointIndex - DigitsWidth ; ++k)
    		{
    			Buf[i++] = '0';
    		}
    	}

    	int DigitsIndex = DigitsWidth  - 1;
    	while (DigitsIndex >= 0)
    	{
    		int Divisor  = __PowerOf10s[DigitsIndex];
    		int Number   = Val / Divisor;
    		Val          = Val % Divisor;
    		Buf[i++]     = (byte) (Number + '0');
    		if (FixedPointIndex == DigitsIndex && FixedPointIndex > 0)
    			Buf[i++] = '.';
    		 DigitsIndex--;
    	}
    	return i - Pos;
    }
	/**
	 * HTML rows hold the 1-based index, the signed Dat value and RMS with one decimal. Raw output
	 * holds a parameter line, the rounded Dps, then four lowercase hex digits and CRLF per sample.
	 */
	String SaveEx(int AppMode,int AppKey,long AppStartMs,int DataType,final String SuffixWithDot)
	{
		String NamePrefix = ADocx.GetDevSavePrefix(0,AppMode,AppKey,AppStartMs,mChannel);
		File OutFile = ADocx.GetUserFile(NamePrefix + SuffixWithDot);
		OutputStream out = null;

		try
		{
			int StrBufSize = 32;
			byte[] StrBuf = new byte[StrBufSize];
			// CRLF is preset at bytes 4-5, so each raw sample only fills bytes 0-3 and writes 6
			// bytes.
			StrBuf[4] = '\r';
			StrBuf[5] = '\n';
			byte[] HexChars = "0123456789abcdef".getBytes();

			out = new BufferedOutputStream(new FileOutputStream(OutFile,false));

			if(DataType == DataType_Html)
			{
				out.write("<html>\r\n".getBytes());
				out.write("<head>\r\n".getBytes());
				out.write(String.format("<title>%s</title>\r\n",NamePrefix).getBytes());
				out.write("<style type=\"text/css\">\r\n".getBytes());
				out.write("td {\r\n".getBytes());
				out.write("width: 50pt;\r\n".getBytes());
				out.write("text-align: center;\r\n".getBytes());
				out.write("font-size: 10pt;\r\n".getBytes());
				out.write("}\r\n".getBytes());
				out.write("</style>\r\n".getBytes());
				out.write("</head>\r\n".getBytes());
				out.write("<body>\r\n".getBytes());
				out.write("<center>\r\n".getBytes());
				out.write("<table bordercolor=lightgray border=1 cellpadding=0 cellspacing=0 style=\"border-collapse:collapse;\">\r\n".getBytes());
				int tempDps = EmgTest.IntDps(Dps);
				out.write(String.format("<tr><td>%d</td><td>BPF</td><td>RMS</td></tr>\r\n", tempDps).getBytes());
			}
			else
			{
				out.write(String.format("%s\r\n",ExportParams()).getBytes());
				out.write(String.format("%d\r\n",Math.round(Dps)).getBytes());
			}

			synchronized(Dat_Sync)
			{
				// Rewind so the sequential get calls start at sample 0.
				Dat_PoolFile.fm.position(0);
				Dsq_PoolFile.fm.position(0);
				Rms_PoolFile.fm.position(0);

				if(DataType == DataType_Html)
				{
					byte[] IntToDigits = new byte[20];
					byte[] RowHead = "<tr><td>".getBytes();
					byte[] RowMiddle = "</td><td>".getBytes();
					byte[] RowTail = "</td></tr>\r\n".getBytes();
					for(int iDat = 0; iDat < Dat_Size; iDat++)
					{
						int pos;

						out.write(RowHead);
						pos = __IntToAsciiBytes((iDat+1),IntToDigits,0,1,0,(char)0,(char)0,(char)0);
						out.write(IntToDigits,0,pos);

						out.write(RowMiddle);
						// Read as signed, so negative values are written with a '-' sign.
						int RawVal = Dat_PoolFile.fm.getShort();
						pos = __IntToAsciiBytes(RawVal,IntToDigits,0,1,0,(char)0,(char)0,'-');
						out.write(IntToDigits,0,pos);

						out.write(RowMiddle);
						float RmsVal = Rms_PoolFile.fm.getFloat();
						// RMS 12.37 becomes 123, printed "12.3": the int cast truncates toward
						// zero.
						pos = __IntToAsciiBytes((int)(RmsVal * 10),IntToDigits,0,1,1,(char)0,(char)0,'-');
						out.write(IntToDigits,0,pos);

						out.write(RowTail);
					}
				}
				else if(DataType == DataType_Raw)
				{
					{
						for(int iDat = 0; iDat < Dat_Size; iDat++)
						{
							// Masking gives four hex digits even for negatives: -200 prints
							// "ff38", which Load reads back as -200.
							int Val = 0xffff & Dat_PoolFile.fm.getShort();
							StrBuf[0] = HexChars[(Val >>> 12) & 0xf];
							StrBuf[1] = HexChars[(Val >>> 8) & 0xf];
							StrBuf[2] = HexChars[(Val >>> 4) & 0xf];
							StrBuf[3] = HexChars[(Val) & 0xf];
							out.write(StrBuf, 0, 6);
						}
					}
				}
			}

			if(DataType == DataType_Html)
			{
				out.write("</table>\r\n".getBytes());
				out.write("</center>\r\n".getBytes());
				out.write("</body>\r\n".getBytes());
				out.write("</html>\r\n".getBytes());
			}
			out.flush();
		}
		catch(Exception e)
		{
			// write errors are logged and shown; the prefix is still returned
			String emsg = TLog.logException(e);
			AToast.Show(NamePrefix + SuffixWithDot + " save error:\r\n" + emsg);
		}
		finally
		{
			Utils.ForceClose(out);
		}

		return NamePrefix;
	}

	@Override
	void Destroy()
	{
		// Pools are nulled after release so a later __PreparePoolFiles builds new ones.
		super.Destroy();
		
		if(Dat_PoolFile!=null)
		{
			Dat_PoolFile.Destroy();
			Dat_PoolFile=null;
		}
		if(Dsq_PoolFile!=null)
		{
			Dsq_PoolFile.Destroy();
			Dsq_PoolFile=null;
		}
		if(Rms_PoolFile!=null)
		{
			Rms_PoolFile.Destroy();
			Rms_PoolFile=null;
		}
	}
	/**
	 * Keeps live pools and recreates only missing or dead ones, then calls Reset on each pool's
	 * cache. Exceptions are logged only.
	 */
	private void __PreparePoolFiles()
	{
		try
		{
			File ExtCacheDir = mActivity.getExternalCacheDir();
			ExtCacheDir.mkdirs();

			if(Dat_PoolFile==null || !Dat_PoolFile.Alive)
				Dat_PoolFile=new MappedFile("dat_pool" + mIndexInArray + "_",ExtCacheDir,2 * Data_Cap);
			Dat_PoolFile.fm.Reset();
			
			if(Dsq_PoolFile==null || !Dsq_PoolFile.Alive)
				Dsq_PoolFile=new MappedFile("dsq_pool" + mIndexInArray + "_",ExtCacheDir,4 * Data_Cap);
			Dsq_PoolFile.fm.Reset();
			
			if(Rms_PoolFile==null || !Rms_PoolFile.Alive)
				Rms_PoolFile=new MappedFile("rms_pool" + mIndexInArray + "_",ExtCacheDir,4 * Data_Cap);
			Rms_PoolFile.fm.Reset();
		}
		catch(Exception e)
		{
			TLog.logException(e);
		}
	}
	void Reset()
	{
		// Pool preparation and counter clearing happen under the lock so Update and Save never see
		// a half-reset pool.
		synchronized(Dat_Sync)
		{
			__PreparePoolFiles();
			Dat_Size = 0;
			Dat_Read = 0;
			Dat_CutTotal = 0;
			DpsEstmTime = 0;
			DpsEstmNumData = 0;
			Dps = StdDps;
			AccumTime = 0;
			AbsElapsed = 0;
		}
	}
	/**
	 * Reads little-endian 16-bit MinV and MaxV, then BlockSize weights of NumBits each, packed low
	 * bit first. Each output is MinV + Wgt * (MaxV - MinV) / WgtMax in fixed point. With 3 bits,
	 * Min 100 and Max 170: Dap = 70 * 65536 / 7 = 655360, weight 7 gives 170 and weight 3 gives
	 * 130.
	 */
	static int BTC_Decode(int NumBits, int BlockSize, byte[] Src, int SrcPos ,short[] Dst,int DstPos)
	{
		final int WgtMax = (1 << NumBits) - 1;// calculate from number of bits
		int Dec = SrcPos;
		int MinV, MaxV;
		int Delta;
		int Wgt, Dap, NewVal, BitLen;
		int ByPo, BiPo;

		MinV = (Src[Dec + 0] & 255) + (((Src[Dec + 1] & 255) << 8));
		Dec += 2;
		MaxV = (Src[Dec + 0] & 255) + (((Src[Dec + 1] & 255) << 8));
		Dec += 2;

		int FixedBits;
		Delta = MaxV - MinV;
		// A delta at or above 32768 shifts by 15 instead of 16, so Delta << FixedBits stays below
		// 2^31.
		if((Delta & 0x8000) != 0)
		{
			FixedBits = 15;
		}
		else {
			FixedBits = 16;
		}
		Dap = ((Delta << FixedBits) / WgtMax);
		BitLen = 0;

		do {
			ByPo = (BitLen >> 3);
			BiPo = (BitLen & 7);
			Wgt = ((Src[Dec + ByPo] & 255) >>> BiPo) & WgtMax;
			// A weight that crosses a byte boundary takes its upper bits from the next byte; the
			// third 3-bit weight, for instance, uses bits 6-7 of byte 0 and bit 0 of byte 1.
			if (BiPo + NumBits > 8)
				Wgt |= (((Src[Dec + ByPo + 1] & 255) << (8 - BiPo)) & WgtMax);
			BitLen += NumBits;
			NewVal = MinV + ((Wgt * Dap) >>> FixedBits);

			Dst[DstPos++] = (short)NewVal;
		} while (--BlockSize != 0);

		// only the four header bytes are counted
		return Dec - SrcPos;
	}
    @Override
	void Start()
    {
        Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        if(_Dev!=null)
        {
            _Dev.ClearQueue();
            _Dev.ResetData();
        }

		Reset();
		super.Start();
		// The windows are cleared after Reset has zeroed Dat_Size, so the mean and RMS divisors
		// restart together with positions.
		PrepareFastAvgWindow();
		PrepareFastDsqWindow();
		Rms_Max = 0;
	}
	/**
	 * Credits one block per 100 ms elapsed and returns the total still owed. A gap of 250 ms
	 * credits two blocks and carries 50 ms. At 500 ms or more, one block is credited and PrevMs
	 * jumps to Now - 99, dropping the backlog.
	 */
	private int FakeData_GetNumBlocks()
	{
		long Now = System.currentTimeMillis();
		int Ms = 100;
		while((Now - FakeData_PrevMs) >= Ms)
		{
			FakeData_NumBlocks++;
			if((Now - FakeData_PrevMs) >= Ms*5)
				FakeData_PrevMs = Now - (Ms - 1);
			else
				FakeData_PrevMs += Ms;
		}
		return FakeData_NumBlocks;
	}
	/**
	 * 50 samples in 0..4999 per 100 ms block, which is 500 samples per second.
	 */
	private short[] FakeData_GetBlock()
	{
		if(FakeData_NumBlocks > 0)
		{
			FakeData_NumBlocks--;
			short[] Block = new short[50];
			for(int iSample = 0; iSample < Block.length; iSample++)
			{
				Block[iSample] = (short)(5000 * Math.random());
			}
			return Block;
		}
		return null;
	}
	boolean IsConnected(final Emg_Dev Emg,boolean AndRunning)
	{
		if(FakeData_Enable)
			return true;
		return Emg.IsConnected(AndRunning);
	}

	/**
	 * Reads a little-endian 16-bit value at sample ix straight from the live page, loading a page
	 * only when it differs from mPagePrev. Even offsets keep both bytes in one power-of-two page:
	 * with 16 page bits, ix 40000 maps to page 1, offset 14464.
	 */
	static int Cache_Int16(PagedCacheFile Cache,int ix)
	{
		int FilePos = 2 * ix;
		int iPage = (FilePos >>> Cache.mPageSizeBits);
		byte[] CacheBuf;
		
		if(Cache.mPagePrev != iPage)
			Cache.GetLive(iPage);
		CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = Cache.mPageSizeMask & FilePos;
		int UInt16Val = ((CacheBuf[CachePos+1] & 0xff) <<8) + (CacheBuf[CachePos+0] & 0xff);
		
		return (short)UInt16Val;
	}

	/**
	 * Same paging as Cache_Int16 with 4-byte aligned offsets, assembling the four bytes low byte
	 * first.
	 */
	static int Cache_Int32(PagedCacheFile Cache,int ix)
	{
		int FilePos = ix << 2;
		int iPage = (FilePos >>> Cache.mPageSizeBits);
		byte[] CacheBuf;

		if(Cache.mPagePrev != iPage)
			Cache.GetLive(iPage);
		CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = Cache.mPageSizeMask & FilePos;
		int Int32Val = ((CacheBuf[CachePos+3] & 0xff) << 24) + ((CacheBuf[CachePos+2] & 0xff) << 16)
					+  ((CacheBuf[CachePos+1] & 0xff) << 8)  + ((CacheBuf[CachePos+0] & 0xff));

		return Int32Val;
	}

	/**
	 * Reinterprets the same four bytes as a float through Float.intBitsToFloat.
	 */
	static float Cache_Float(PagedCacheFile Cache,int ix)
	{
		int FilePos = ix << 2;
		int iPage = (FilePos >>> Cache.mPageSizeBits);
		byte[] CacheBuf;

		if(Cache.mPagePrev != iPage)
			Cache.GetLive(iPage);
		CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = Cache.mPageSizeMask & FilePos;
		int Int32Val = ((CacheBuf[CachePos+3] & 0xff) << 24) + ((CacheBuf[CachePos+2] & 0xff) << 16)
				+  ((CacheBuf[CachePos+1] & 0xff) << 8)  + ((CacheBuf[CachePos+0] & 0xff));

		return Float.intBitsToFloat(Int32Val);
	}

	/**
	 * Indexes at or beyond Dat_Size read as 0.
	 */
	short GetOneDat(int i)
	{
		if(i >= Dat_Size) return 0;
		return (short)Cache_Int16(Dat_PoolFile.fm,i);
	}
	float GetOneDsq(int i)
	{
		if(i >= Dat_Size) return 0;
		return Cache_Float(Dsq_PoolFile.fm,i);
	}
	float GetOneRms(int i)
	{
		if(i >= Dat_Size) return 0;
		return Cache_Float(Rms_PoolFile.fm,i);
	}
	
	int Update(Emg_Dev Emg,float DeltaTime)
	{
		int NumDataFetched = 0;
		byte[] bDatas = null;
		short[] sDatas = null;
		final int RmsWinSize = AConfData.mEmgRmsWinSize;

		int H_IDD = BlueInfo.GetHardwareIdd(Emg.IDD);
		int H_D = H_IDD - BlueInfo.IddBaseEmg;// index into Emg_Devs
		boolean IsRunning,UseBtcCoding = false;
		{
			if(FakeData_Enable)
				IsRunning = mRunning;
			else
			{
				if(!mRunning)
					IsRunning = false;
				else if(!mActivity.mExecutor.Emg_Devs[H_D].IsConnected(true))
					IsRunning = false;
				else
				{
					IsRunning = true;
				}
			}
			
			// Time advances only while running, and the rate interval restarts when stopped, so
			// pauses do not lower the Dps estimate.
			if(IsRunning)
			{
				AbsElapsed += DeltaTime;
				if(DpsEstmTime==0) DpsEstmTime = AbsElapsed;
			}
			else
			{
				DpsEstmTime=0;
				DpsEstmNumData = 0;
			}

			synchronized (Dat_Sync)
			{
				int NumBlockFetched;
				if(FakeData_Enable)
					NumBlockFetched = FakeData_GetNumBlocks();
				else
				{
					synchronized (Emg.SensorDatas)
					{
						// Pending blocks are counted under the producer's lock; each take below
						// re-checks the count and stops early if the queue has emptied.
						NumBlockFetched = Emg.NumDataRead - Emg.NumDataUsed;
					}
				}
				for (int iBlock = 0; iBlock < NumBlockFetched; iBlock++)
				{
					int NumData;
					if (FakeData_Enable)
					{
						sDatas = FakeData_GetBlock();
						NumData = sDatas.length;
						if (IsRunning == false) continue;
					}
					else
					{
						if(UseBtcCoding)
						{
							String Data64;
							synchronized (Emg.SensorDatas)
							{
								if(Emg.NumDataRead - Emg.NumDataUsed <= 0)
									break;
								Data64 = (String) Emg.SensorDatas[Emg.NumDataUsed++];
							}
							// Blocks taken while stopped are discarded, which drains the queue
							// without storing samples.
							if (IsRunning == false) continue;
							bDatas = Base64.decode(Data64,Base64.DEFAULT);

							// Each whole 10-byte code yields 16 samples; trailing bytes that are
							// not a full code are ignored.
							int BTC_BtcNumBlocks = bDatas.length / BTC_BtcCodesSize;
							NumData = BTC_BtcNumBlocks * BTC_RawBlockSize;
							for (int blk = 0; blk < BTC_BtcNumBlocks; blk++)
								BTC_Decode(BTC_BtcNumBits, BTC_RawBlockSize, bDatas, blk * BTC_BtcCodesSize, BTC_RawBlocks, blk * BTC_RawBlockSize);
							sDatas = BTC_RawBlocks;
						}
						else
						{
							synchronized (Emg.SensorDatas)
							{
								if(Emg.NumDataRead - Emg.NumDataUsed <= 0)
									break;
								sDatas = (short[]) Emg.SensorDatas[Emg.NumDataUsed++];
							}
							if(IsRunning == false) continue;
							NumData = sDatas.length;
						}
					}

					DpsEstmNumData += NumData;
					// Every 2 * Dps samples, the measured rate is clamped to 0 (below 10) or
					// 10000, then blended 75/25 and capped at 2000. For example, 2000 samples in
					// 1.6 s is 1250, giving 1000 * 0.75 + 1250 * 0.25 = 1062.5.
					if (DpsEstmNumData >= Dps*2)
					{
						float NowTime = AbsElapsed;
						float Elapsed = NowTime - DpsEstmTime;
						if(Elapsed < 0.00001f) Elapsed = 0.00001f;
						float Dps = DpsEstmNumData / Elapsed;
						if(Dps < 10) Dps = 0;
						else if(Dps > 10000) Dps = 10000;
						float Coef=0.75f;
						this.Dps = this.Dps * Coef + (1 - Coef) * Dps;
						if(this.Dps > StdDps*2) this.Dps = StdDps*2;
						DpsEstmTime = NowTime;
						DpsEstmNumData=0;
					}
					int NumSamples;

					// Positions are set once per block; each put then advances them.
					Dat_PoolFile.fm.position(2 * Dat_Size);
					Rms_PoolFile.fm.position(4 * Dat_Size);
					float Dsq_f;

					for(int iData = 0; iData < NumData; iData++)
					{
						// Masking to 0..65535 matches GetFastAvg's storage, and Dif is clamped
						// into short range.
						int	Raw =0xffff & sDatas[iData];
						int Dif;
						float Avg;

						int Dat_Pos = Dat_Size++;
						NumSamples = Math.min(Dat_Pos + 1,RmsWinSize);
						Avg = GetFastAvg(Dat_Pos,Raw);
						Dif = Math.round(Raw - Avg);
						if(Dif < Short.MIN_VALUE) Dif = Short.MIN_VALUE;
						else if(Dif > Short.MAX_VALUE) Dif = Short.MAX_VALUE;
						short Bpf = (short)Dif;

						Dsq_f = ((float)Bpf);
						Dsq_f *= Dsq_f;

						int IntDsq = Math.round(Dsq_f * 10);
						FastDsqSum += IntDsq - FastDsqWindow[FastDsqIndex];
						FastDsqWindow[FastDsqIndex] = IntDsq;
						FastDsqIndex = (FastDsqIndex + 1) % FastDsqWindow.length;

						float Rms = ((float)Math.sqrt(FastDsqSum * 0.1f / NumSamples)) * AConfData.mEmgRmsExScale;

						if(Rms > Rms_Max) Rms_Max = Rms;

						Dat_PoolFile.fm.putShort(Bpf);

						Rms_PoolFile.fm.putFloat(Rms);

						// When full, Dat_Size is pinned at Data_Cap - 1 and positions rewind, so
						// further samples overwrite the last slot.
						if(Dat_Size >= Data_Cap)
						{
							Dat_Size = Data_Cap - 1;
							Dat_PoolFile.fm.position(2 * Dat_Size);
							Rms_PoolFile.fm.position(4 * Dat_Size);
						}
					}
				}
			}
		}

		// Releases samples at Dps * (1 + 0.5 * secondsBehind). With 500 samples ahead at Dps 1000,
		// the rate is 1250/s, so DeltaTime 0.016 from AccumTime 0 fetches 20 and subtracts 20 /
		// 1250.
		if(IsRunning)
		{
			int DatsAhead = Dat_Size - Dat_Read;
			float FetchSeconds_byDps = DatsAhead / Dps;// how many seconds ahead
			float TargetSeconds = FetchSeconds_byDps;
			float FetchPerSec_byLatest = Dps * (1 + 0.5f*TargetSeconds);

			AccumTime += DeltaTime;
			int Fetch = (int)(AccumTime * FetchPerSec_byLatest);
			if(Fetch > DatsAhead) Fetch = DatsAhead;
			if(Fetch > 0)
			{
				AccumTime -= (Fetch / FetchPerSec_byLatest);
			}
			
			// With nothing ahead, AccumTime holds one sample interval, so the next call releases
			// at least one sample.
			if(DatsAhead == 0)
			{
				AccumTime = 1 / FetchPerSec_byLatest;
			}
			else if(AccumTime < 0)
			{
				AccumTime = 0;
			}
			synchronized(Dat_Sync)
			{
				Dat_Read += Fetch;
			}
		}

		return NumDataFetched;
	}

}
