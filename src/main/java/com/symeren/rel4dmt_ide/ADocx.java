/*
 * Base for a recorded device session. Static helpers choose a storage root from build
 * configuration, map device class ids, build timestamped save-name prefixes and scale values.
 * Instances hold the document type, configuration, key and running flags: Start clears the
 * filename and sets running, Stop raises the exercise trigger, and LoadData records a filename.
 * Exercise events sound or vibrate according to AppConf notification bits.
 */
package com.symeren.rel4dmt_ide;

import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

class ADocx
{
	static final int
		DvtEmg				=0,
		DvtMon				=1,
		DvtPu2				=2;
	/**
	 * Checks run in this order: the Idex build first, then PriModFix 0 to 3, then PrivHeal, then
	 * the default. A PriModFix of 4 or more falls through to the later checks.
	 */
	static String RootPath()
	{
		if(Config.__IdexBuild)
		{
			return "4D-MT";
		}
		if(Config.__PriModFix >= 0)
		{
			if(Config.__PriModFix == 0)
			{
				return "4D-MT-P-2EM";
			}else if(Config.__PriModFix == 1)
			{
				return "4D-MT-P-ROM";
			}else if(Config.__PriModFix == 2)
			{
				return "4D-MT-P-A2P";
			}else if(Config.__PriModFix == 3)
			{
				return "4D-MT-P-PUL";
			}
		}
		if(Config.__PrivHeal)
		{
			return "HNX_ROM";
		}
		return "4D-MT-P";
	}
	static File GetSaveDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), RootPath());
	}
	static String UserPath;
	static JSONObject UserInfo;
	/**
	 * Returns null until a user path is set.
	 */
	static File GetUserDirectory()
	{
		if(UserPath == null)
		{
			return null;
		}
		return new File(Environment.getExternalStorageDirectory(), RootPath()+"/"+UserPath);
	}
	static File GetSaveFile(String Name)
	{
		return new File(Environment.getExternalStorageDirectory(), RootPath()+"/"+Name);
	}
	static File GetUserFile(String Name)
	{
		if(UserPath == null)
		{
			return null;
		}
		return new File(Environment.getExternalStorageDirectory(), RootPath()+"/"+UserPath+"/"+Name);
	}
	final TS DocTs = new TS();
	final float[] UnityCamMods = new float[]{0, 0, 1};
	static final int
		DevEmg			=0,
		DevMon			=1,
		DevPu1			=2,
		DevPu2			=3,
		DevNfo			=4,
		IddEmg_0		=0x100,
		IddMon_0		=0x000,
		IddPu1_0		=0x300,
		IddPu2_0		=0x300;
	static final float
		Bounds_Min		=0,
		Bounds_Max		=2.1474836E9f;
	final int mDocType;
	AConfData AppConf;
	static boolean IdexMode;
	static int	EmgTestAppKey, EmgTestRandomStartS;
	static boolean EmgTestStartNotified;
	static long EmgTestStartNotifyMs;
	/**
	 * Swaps classes 0 and 1, and maps every other class to 2.
	 */
	static int IddClassToDvt(int DClass)
	{
		if(DClass < 2)
		{
			return DClass ^ 1;
		}
		return 2;
	}
	/**
	 * Swaps classes 0 and 1, and returns other classes unchanged, so 3 stays 3.
	 */
	static int IddClassToDev(int DClass)
	{
		if(DClass < 2)
		{
			return DClass ^ 1;
		}
		return DClass;
	}
	/**
	 * Picks a random start delay, with a different range in Emgx mode, and resets the notification
	 * state for the new test.
	 */
	static void EmgTestStart(int AppKey)
	{
		EmgTestAppKey = AppKey;
		if(AIdex.IsMode(AIdex.Emgx))
		{
			EmgTestRandomStartS = Utils.Random(5, 10);
		}else
		{
			EmgTestRandomStartS = Utils.Random(3, 7);
		}
		EmgTestStartNotified = false;
		EmgTestStartNotifyMs = 0;
	}
	/**
	 * Builds yymmdd_hhmmss_dev_mode_key_ch, with the key as four hex digits and the channel as two
	 * digits. For example, Dev 1, Mode 2, Key 0x1a and Ch 3 end in "_mon_exe2_001a_03". An unknown
	 * device 7 becomes "007".
	 */
	static String GetDevSavePrefix(int Dev, int Mode, int Key, long Millis, int Ch)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Millis);
		// Calendar months start at 0, hence the +1.
		final int dateY = cal.get(Calendar.YEAR)-2000, YRef = 0, dateM = cal.get(Calendar.MONTH)+1-YRef, dateD = cal.get(Calendar.DAY_OF_MONTH), timeH = cal.get(Calendar.HOUR_OF_DAY),
			timeM = cal.get(Calendar.MINUTE), timeS = cal.get(Calendar.SECOND);
		String DevStr, ModeStr;
		Locale Loc = Locale.getDefault();
		switch(Dev)
		{
		case DevEmg: DevStr = "emg"; break;
		case DevMon: DevStr = "mon"; break;
		case DevPu1: DevStr = "pu1"; break;
		case DevPu2: DevStr = "pu2"; break;
		case DevNfo: DevStr = "nfo"; break;
		default: DevStr = String.format(Loc, "%03d", Dev); break;
		}
		switch(Mode)
		{
		case 0: ModeStr = "test"; break;
		case 1: ModeStr = "exe1"; break;
		case 2: ModeStr = "exe2"; break;
		default: ModeStr = String.format(Loc, "exe%d", Mode); break;
		}
		return String.format(Loc, "%02d%02d%02d_%02d%02d%02d_%s_%s_%04x_%02d", dateY, dateM, dateD, timeH, timeM, timeS, DevStr, ModeStr, Key, Ch);
	}
	/**
	 * Values up to 20 shift by 20*Amount, so 10 with 0.5 gives 20. Larger values are multiplied by
	 * (1+Amount) or divided by (1-Amount), so 50 with 0.2 gives 60 and 60 with -0.2 gives back 50.
	 */
	static float ScaleValue(float Value, float Amount)
	{
		if(Amount < 0)
		{
			if(Value <= 20)
			{
				return Value+20*Amount;
			}
			return Value/(1-Amount);
		}
		if(Value <= 20)
		{
			return Value+20*Amount;
		}
		return Value*(1+Amount);
	}
	int AppKey;
	String Filename;
	protected boolean Running, Logging;
	boolean ExerTrigger;
	long AppStartMs;
	ARecx mMatchingRec;
	/**
	 * Uses the shared app timestamp when time sync is on, and otherwise this document's own.
	 */
	TS RefTs()
	{
		return AIdex.mTimeSyncEnable ? AIdex.mAppTs : DocTs;
	}
	/**
	 * Returns this document's position among the matching record's documents, and 0 when there is
	 * no list or no match, which is the same as the first slot.
	 */
	int GetSibilingDocIndex()
	{
		if(mMatchingRec == null || mMatchingRec.mMatchingDocs == null)
		{
			return 0;
		}
		int NumSibiling = mMatchingRec.mMatchingDocs.length;
		for(int i = 0; i < NumSibiling; i++)
		{
			if(mMatchingRec.mMatchingDocs[i] == this)
			{
				return i;
			}
		}
		return 0;
	}
	ADocx(int _DocType, AConfData Conf, int Key)
	{
		mDocType = _DocType;
		AppConf = Conf;
		AppKey = Key;
	}
	/**
	 * mNotiVals slots 0 and 1 are entering and leaving for the higher bound, and 2 and 3 for the
	 * lower bound. Bit 0 requests sound and bit 1 a 250 ms vibration.
	 */
	void OnExerEvent(boolean ForHigher, boolean Entering)
	{
		if(AppConf == null)
		{
			return;
		}
		int nc;
		if(ForHigher)
		{
			nc = AppConf.mNotiVals[Entering ? 0 : 1];
		}else
		{
			nc = AppConf.mNotiVals[Entering ? 2 : 3];
		}
		boolean Snd = (nc&1) != 0, Vib = (nc&2) != 0;
		if(Snd || Vib)
		{
			AppConf.mActivity.App_Notify(Snd, Vib ? 250 : 0);
		}
	}
	final boolean IsRunning()
	{
		return Running;
	}
	static int mKeyGen = 0;
	void Start(ARecx _Rec)
	{
		Filename = null;
		Running = true;
		Logging = AIdex.mLogging;
	}
	void Stop(ARecx _Rec)
	{
		// Only the first Stop after a Start sets ExerTrigger.
		if(Running)
		{
			Running = false;
			ExerTrigger = true;
		}
	}
	void LoadData(ARecx _Rec, String Name)
	{
		Filename = Name;
	}
	void OnChangeRange()
	{
	}
}
