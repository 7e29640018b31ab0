/*
 * Owns every recorder and document, moves the app between its modes, and starts, updates, stops
 * and saves recordings. The constructor calls ConstructModules, which builds one recorder per
 * channel, each paired with its documents, and flattens them into mAllRecs and mAllDocs.
 * App_StartStopEx toggles a run that shares one key and start time across all documents. OnDraw
 * advances the running recorders through App_UpdateRunning on every frame. App_StopRunning stops
 * the documents on a worker thread and writes the .lay, .nfo, .emgx and .html results from
 * __App_StopRunning. ChangeMode waits for that stop, then swaps the head/body panes for the emgx
 * page or back and rebuilds or reloads the pane layout.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

class AViewIdex extends AView {

	/**
	 * Static gate read by OnDraw; while false, no player rectangle is configured and any tracked
	 * dialog is dropped.
	 */
	static boolean mUPlayer_HasPermission = false;

	AConfData 							mConf;
	AIdexHead							mHead;
	AIdexBody							mBody;

	AFragDiag							mUnityFragDiag;
	/**
	 * Set while a post to mHandler that reconfigures the player is queued, so OnDraw does not
	 * queue another one on every frame before the first has run.
	 */
	private boolean						mUPlayer_PendingHandler;
	/**
	 * Scratch points reused by OnDraw to map the dialog rectangle from window to screen
	 * coordinates without allocating on each frame.
	 */
	private final PointF				mUPlayer_WinLT = new PointF();
	private final PointF				mUPlayer_WinRB = new PointF();
	private final PointF				mUPlayer_ScrLT = new PointF();
	private final PointF				mUPlayer_ScrRB = new PointF();

	/**
	 * Static reference to the most recently constructed view, assigned first thing in the
	 * constructor.
	 */
	static AViewIdex					This;
	/**
	 * Indexed by AIdex.mMode; ClearLayout sets an entry and ResetLayout clears it, and ChangeMode
	 * reads it in IdexBuild to decide whether to reload the saved layout.
	 */
	final boolean[] 					mLayoutModified = new boolean[4];

	/**
	 * Eight channels each for the Emg and Mon families and six each for Pu1 and Pu2; entry i of a
	 * document array belongs to recorder i of the same family.
	 */
	final EmgRecx[]						mEmgRecs = new EmgRecx[8];
	final EmgTest[]						mEmgTest = new EmgTest[8];
	final EmgExer[] 					mEmgExer = new EmgExer[8];
	final MonRecx[]						mMonRecs = new MonRecx[8];
	final MonTest[]						mMonTest = new MonTest[8];
	final MonExer[]						mMonExer = new MonExer[8];
	final Pu1Recx[] 					mPu1Recs = new Pu1Recx[6];
	final Pu1Test[] 					mPu1Test = new Pu1Test[6];
	final Pu1Exer[] 					mPu1Exer = new Pu1Exer[6];
	final Pu2Recx[] 					mPu2Recs = new Pu2Recx[6];
	final Pu2Test[] 					mPu2Test = new Pu2Test[6];
	final Pu2Exe1[] 					mPu2Exe1 = new Pu2Exe1[6];
	final Pu2Exe2[] 					mPu2Exe2 = new Pu2Exe2[6];

	APageEmgx							mEmgx;

	/**
	 * Flattened views filled by ConstructModules; their order sets the order in which
	 * App_StartVisible, App_OnChangeRange and App_OnSwitchRangeMode visit documents.
	 */
	final ArrayList<ARecx>				mAllRecs = new ArrayList<>();
	final ArrayList<ADocx>				mAllDocs = new ArrayList<>();
	/**
	 * Wall-clock time of the previous App_UpdateRunning call, used to derive the per-frame delta.
	 */
	private long 						PrevMs;

	/**
	 * Outside IdexBuild, the user directory is named from a device UUID; if that lookup throws,
	 * the path falls back to "private", which OnCreate later recognises and clears.
	 */
	AViewIdex(MainActivity Atvt) {
		super(Atvt, 0);
		This = this;
		if (!Config.IdexBuild) {
			try {
				String UidStr16 = Utils.GetUUIDEx(mActivity, 0);
				ADocx.UserPath = ABodyMgmtUser.Util_GetDirName("private", UidStr16);
			}
			catch (Exception e) {
				ADocx.UserPath = "private";
			}
			ADocx.GetUserDirectory().mkdirs();
			AIdex.mTimeSyncEnable = true;
		}
		ConstructModules();
	}

	/**
	 * Any Throwable while building modules ends the app through Toaster.ShowAndExit, so later code
	 * can assume every array slot is filled.
	 */
	void ConstructModules() {
		try {
			mConf = new AConfData(mActivity);
			mConf.Load();
			// Clearing first lets ConstructModules run again without duplicating entries in the
			// flat lists.
			mAllRecs.clear();
			mAllDocs.clear();
			for (int i = 0; i < 8; ++i) {
				mEmgTest[i] = new EmgTest(mConf, 0);
				mEmgExer[i] = new EmgExer(mConf, 0);
				// Each Emg recorder receives its test and exercise documents as its document array
				// and has its channel number stored under "Channel".
				mEmgRecs[i] = new EmgRecx(mActivity, i, new ADocx[] { mEmgTest[i], mEmgExer[i] });
				mEmgRecs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mEmgRecs);
			Collections.addAll(mAllDocs, mEmgTest);
			Collections.addAll(mAllDocs, mEmgExer);

			// The flip flag is read once and passed to all eight Mon recorders.
			boolean IsMpuFlipped = MonRecx.IsMpuFlipped(mActivity);
			for (int i = 0; i < 8; ++i) {
				mMonTest[i] = new MonTest(mConf, 0);
				mMonExer[i] = new MonExer(mConf, 0);
				mMonRecs[i] = new MonRecx(mActivity, IsMpuFlipped, i, new ADocx[] { mMonTest[i], mMonExer[i] });
				mMonRecs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mMonRecs);
			Collections.addAll(mAllDocs, mMonTest);
			Collections.addAll(mAllDocs, mMonExer);

			for (int i = 0; i < 6; ++i) {
				mPu1Test[i] = new Pu1Test(mConf, 0);
				mPu1Exer[i] = new Pu1Exer(mConf, 0);
				mPu1Recs[i] = new Pu1Recx(mActivity, i, new ADocx[] { mPu1Test[i], mPu1Exer[i] });
				mPu1Recs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mPu1Recs);
			Collections.addAll(mAllDocs, mPu1Test);
			Collections.addAll(mAllDocs, mPu1Exer);

			// Pu2 recorders own three documents, a test and two exercise kinds, whereas the other
			// families own two.
			for (int i = 0; i < 6; ++i) {
				mPu2Test[i] = new Pu2Test(mConf, 0);
				mPu2Exe1[i] = new Pu2Exe1(mConf, 0);
				mPu2Exe2[i] = new Pu2Exe2(mConf, 0);
				mPu2Recs[i] = new Pu2Recx(mActivity, i, new ADocx[] { mPu2Test[i], mPu2Exe1[i], mPu2Exe2[i] });
				mPu2Recs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mPu2Recs);
			Collections.addAll(mAllDocs, mPu2Test);
			Collections.addAll(mAllDocs, mPu2Exe1);
			Collections.addAll(mAllDocs, mPu2Exe2);
		}
		catch(Throwable Xxx) {
			Toaster.ShowAndExit(mActivity, mHandler, Xxx.getClass().getSimpleName() + " while init-modules:" + Xxx.getMessage(), true);
		}
		if (!Config.IdexBuild) {
			AIdex.OnPriModChange();
		}
	}

	/**
	 * On the first create, all run flags are cleared and ChangeMode enters Mgmt mode;
	 * PrepareResources runs on every create.
	 */
	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		if (FirstCreate) {
			if ("private".equals(ADocx.UserPath)) {
				// the constructor falls back to "private" when no user directory could be resolved
				ADocx.UserPath = null;
				ADocx.UserInfo = null;
			}
			AIdex.mMode = AIdex.Mgmt;
			AIdex.mRunning = false;
			AIdex.mLogging = false;
			AIdex.mSaving = false;
			ChangeMode(AIdex.mMode);
			if (!Config.IdexBuild) {
				String _VersionString = AViewIdexLogo.GetVersionString(mActivity);
				AToast.Show(_VersionString);
			}
		}
		mConf.PrepareResources(this);
	}

	@Override void OnDestroy() {
		super.OnDestroy();
		for (ARecx Rec : mAllRecs) {
			Rec.Destroy();
		}
	}

	@Override void OnPause() {
		super.OnPause();
	}

	/**
	 * Returns false on the first layout or when the base class declines; in Emgx mode it returns
	 * true without sizing the head and body, since those panes are detached then.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout) {
		if (!super.OnLayoutBegin(FirstLayout))
			return false;
		if (FirstLayout)
			return false;
		if (AIdex.IsMode(AIdex.Emgx))
			return true;
		APageEmgx.LayoutBasic(ww, wh); // layout constants (APageEmgx.ToolH)
		{
			// The head takes the strip from the top of mCtrlRect down to ToolH and the body takes
			// the rest; with ToolH 80 and a rect spanning 0..1920, the head covers 0..80 and the
			// body 80..1920.
			Rect rc = mCtrlRect;
			int HeadH = APageEmgx.ToolH;
			mHead.mCtrlRect.set(rc);
			mHead.mCtrlRect.bottom = HeadH;
			mBody.mCtrlRect.set(rc);
			mBody.mCtrlRect.top = HeadH;
		}
		return true;
	}

	@Override boolean OnKeyDown(int keyCode, KeyEvent event) {
		// A back-key press opens custom dialog -1 and is consumed, so it never reaches the base
		// handler.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			mActivity.ShowCustomDialog(-1);
			return true;
		}
		return super.OnKeyDown(keyCode, event);
	}

	/**
	 * Stops any run without saving or broadcasting, then clears every document's Filename in the
	 * post task, which runs after the stop has finished.
	 */
	void App_InvalidateUser() {
		App_StopRunning(false, false, true, new Runnable() {
			@Override public void run() {
				for (ADocx Doc : mAllDocs) {
					Doc.Filename = null;
				}
			}
		});
	}

	/**
	 * Returns true when the document needed stopping: either it was running, in which case it is
	 * stamped with the current app key and start time before Stop, or it only had a pending
	 * ExerTrigger, which is cleared. Otherwise it returns false.
	 */
	static boolean _App_StopIfRunning(ADocx Doc) {
		ARecx Rec = Doc.mMatchingRec;
		if (Doc.IsRunning()) {
			Doc.AppKey = AIdex.mAppKey;
			Doc.AppStartMs = AIdex.mAppStartMs;
			Doc.Stop(Rec);
			return true;
		}
		else if (Doc.ExerTrigger) {
			Doc.ExerTrigger = false;
			return true;
		}
		return false;
	}

	/**
	 * Euclid's algorithm by recursion: gcd(12,18) calls gcd(18,12) then gcd(12,6), where 12 % 6 is
	 * 0, so it returns 6.
	 */
	static int __GreatestCommonDivisor(int a, int b) {
		int Mod = a % b;
		if (Mod == 0)
			return b;
		return __GreatestCommonDivisor(b, Mod);
	}
	/**
	 * Product divided by the gcd; for 12 and 18 that is 216 / 6 = 36.
	 */
	static int __LeastCommonMultiple(int a, int b) {
		return (a * b) / __GreatestCommonDivisor(a, b);
	}
	/**
	 * Per-recorder bookkeeping for the HTML table: the sample rate, length in ms, number of output
	 * cells and a cursor into the current second.
	 */
	static class RecColForHtml {
		int Idd, Dev, Dvt, Did;
		int ColMode;
		float ColParm;
		int NumCols;
		int IntDps;
		int MilLong;
		int MilCurr;
		int IdxInSecond;
		/**
		 * Millisecond offset within the current second of the next sample; at IntDps 50, index 3
		 * gives 60 ms, and index IntDps gives exactly 1000.
		 */
		int NextMilsInSecond() {
			return (IdxInSecond * 1000 / IntDps);
		}
	}

	/**
	 * Writes one HTML table whose rows are the union of all recorders' sample times. A first pass
	 * sizes each column, then the header is written, then rows are merged by time until the
	 * longest recording ends.
	 */
	void App_GenerateHtmlDataTable(ArrayList<ARecx> RecsList, File HtmlFile) throws Exception {
		int NumRecs = RecsList.size();
		RecColForHtml[] Cols = new RecColForHtml[NumRecs];
		int NumHtmlCols = 0;
		long MaxMilLong = 0;
		for (int iR = 0; iR < NumRecs; iR += 1) {
			Cols[iR] = new RecColForHtml();
			RecColForHtml Col = Cols[iR];
			ARecx R = RecsList.get(iR);
			int Idd = R.GetIdd(-1);
			int DClass = BlueInfo.IddClass(Idd);
			boolean PriPulMode = AIdex.IsPuxTypePul(BlueInfo.IddIndex(Idd));

			Col.Idd = Idd;
			Col.Dev = ADocx.IddClassToDev(DClass);
			Col.Dvt = ADocx.IddClassToDvt(DClass);
			Col.Did = BlueInfo.IddIndex(Idd);

			int NumCols = 0;

			switch (Col.Dev) {
			case 0: { // emg (raw / RMS)*[recorder]
				EmgRecx ER = (EmgRecx)R;
				int D = BlueInfo.IddIndex(ER.GetIdd(-1));
				EmgTest ED = mEmgTest[D];
				int EmgTestMode = ER.GetXpInt("EmgTestMode", 0);
				// a little ad-hock here...
				// we'll use the threshold set by user, or Emg.RngStats_Max as the percentage.
				float Thres = ED.RmsThres > 0.f ? ED.RmsThres : ED.RngStats_Max;
				// The ratio column needs EmgTestMode 3 or higher and a positive user threshold, so
				// in that case Thres always equals RmsThres.
				boolean IsThresGraph = (EmgTestMode >= 3 && mEmgTest[D].RmsThres > 0.f);
				if (IsThresGraph) {
					Col.ColMode = 1;
					Col.ColParm = Thres;
					NumCols = 3;
				}
				else {
					NumCols = 2;
				}
				Col.IntDps = 1000; // hard code!
				// The rate is fixed at 1000, so the length in ms equals the number of data points
				// read.
				Col.MilLong = ER.Dat_Read * 1000 / Col.IntDps;
			} break;
			case 1: { // mpu (xyz / pra)*[recorder]
				MonRecx MR = (MonRecx)R;
				if (MR.PoolIncValid()) {
					Col.ColMode = 1;
					// Seven columns: three angles, three angle differences against the included
					// channel, and one PoolInc value.
					NumCols = 3 + 3 + 1;
				}
				else {
					NumCols = 3;
				}
				int MDps = MR.GetEstimatedDps();
				Col.IntDps = MDps;
				// PoolPra holds three values per sample; for example, PoolLen 300 at 50 dps gives
				// 100 samples, which is 2000 ms.
				Col.MilLong = MR.PoolLen / 3 * 1000 / Col.IntDps;
			} break;
			case 2: // pu1
			case 3: { // pu2
				if (RecsList.get(iR) instanceof Pu1Recx) {
					NumCols = 1;
					Pu1Recx P1 = (Pu1Recx)RecsList.get(iR);
					Col.IntDps = Math.round(P1.SoftDps());
					Col.MilLong = P1.PoolLen * 1000 / Col.IntDps;
				}
				else if (PriPulMode) {
					NumCols = 1;
					Pu2Recx P2 = (Pu2Recx)RecsList.get(iR);
					Col.IntDps = Math.round(P2.SoftDps());
					Col.MilLong = P2.PoolLen * 1000 / Col.IntDps;
				}
				else {
					NumCols = 2;
					Pu2Recx P2 = (Pu2Recx)RecsList.get(iR);
					Col.IntDps = Math.round(P2.SoftDps());
					Col.MilLong = P2.PoolLen * 1000 / Col.IntDps;
				}
			} break;
			// Any other device class adds no columns but still counts toward the table length.
			default:
				Col.IntDps = Math.round(R.SoftDps());
				Col.MilLong = (int)R.TotalSamples() * 1000 / Col.IntDps;
				NumCols = 0;
				break;
			}

			NumHtmlCols += NumCols;
			Col.NumCols = NumCols;

			// The longest recording decides when the row loop ends; shorter columns are padded
			// with empty cells.
			if (Col.MilLong > MaxMilLong)
				MaxMilLong = Col.MilLong;
		} // for i

		FileWriter fw = null;
		BufferedWriter ow = null;
		try {
			fw = new FileWriter(HtmlFile);
			ow = new BufferedWriter(fw);

			ow.write("<html>\r\n");
			ow.write("<head>\r\n");
			ow.write(String.format("<title>%s</title>\r\n", HtmlFile.getName()));
			ow.write("<style type=\"text/css\">\r\n");
			ow.write("td {\r\n");
			ow.write("width: 50pt;\r\n");
			ow.write("text-align: center;\r\n");
			ow.write("font-size: 10pt;\r\n");
			ow.write("}\r\n");
			ow.write("</style>\r\n");
			ow.write("</head>\r\n");
			ow.write("<body>\r\n");
			ow.write("<center>\r\n");
			ow.write("<table bordercolor=lightgray border=1 cellpadding=0 cellspacing=0 style=\"border-collapse:collapse;\">\r\n");
			ow.write("<tr>\r\n");
			ow.write("<td>time</td>");
			// The header cells per recorder must match NumCols from the first pass, or the data
			// rows would shift under the wrong headings.
			for (int iR = 0; iR < NumRecs; iR += 1) {
				RecColForHtml Col = Cols[iR];
				switch (Col.Dev) {
				case 0:
					ow.write(String.format("<td>2EM[%02d].raw</td>", Col.Did));
					ow.write(String.format("<td>2EM[%02d].rms</td>", Col.Did));
					if (Col.ColMode == 1)
						ow.write(String.format("<td>2EM[%02d].ratio</td>", Col.Did));
					break;
				case 1:
					ow.write(String.format("<td>ROM[%02d].x</td>", Col.Did));
					ow.write(String.format("<td>ROM[%02d].y</td>", Col.Did));
					ow.write(String.format("<td>ROM[%02d].z</td>", Col.Did));
					if (Col.ColMode == 1) {
						int D2 = ((MonRecx)RecsList.get(iR)).GetXpInt("TestMonInclChnl", -1);
						ow.write(String.format("<td>ROM[%02d-%02d].x</td>", Col.Did, D2));
						ow.write(String.format("<td>ROM[%02d-%02d].y</td>", Col.Did, D2));
						ow.write(String.format("<td>ROM[%02d-%02d].z</td>", Col.Did, D2));
						ow.write(String.format("<td>ROM[%02d-%02d].a</td>", Col.Did, D2));
					}
					break;
				case 2:
					ow.write(String.format("<td>A2P/PUL[%02d].a</td>", Col.Did));
					break;
				case 3:
					ow.write(String.format("<td>A2P/PUL[%02d].a</td>", Col.Did));
					if (Col.NumCols > 1)
						ow.write(String.format("<td>A2P/PUL[%02d].b</td>", Col.Did));
					break;
				} // switch
			} // for i
			ow.write("</tr>\r\n");

			int CurrSecs = 0;
			int MilsInSecond = 0;

			// Each pass emits one row at the earliest pending sample time across all columns.
			// Columns whose next sample falls at that time output values and advance, and the
			// others output empty cells. For example, with 1000 dps and 50 dps columns, every row
			// carries the first column and every twentieth row also carries the second.
			while (true) {
				if (CurrSecs * 1000 + MilsInSecond >= MaxMilLong)
					break;
				// get min(next-mils-in-second)
				int MinNextMil = Integer.MAX_VALUE;
				for (int iR = 0; iR < NumRecs; iR += 1) {
					RecColForHtml Col = Cols[iR];
					int NextMil = Col.NextMilsInSecond();
					if (NextMil < MinNextMil)
						MinNextMil = NextMil;
				}
				// The minimum reaches 1000 only when every column has used all its samples of the
				// current second, so the clock moves to the next second and all cursors restart at
				// 0.
				if (MinNextMil == 1000) {
					CurrSecs += 1;
					MinNextMil = 0;
					for (int iR = 0; iR < NumRecs; iR += 1) {
						Cols[iR].IdxInSecond = 0;
					}
				}
				MilsInSecond = MinNextMil;
				ow.write("<tr>\r\n");
				{
					ow.write("<td>");
					int Mils = (CurrSecs * 1000 + MilsInSecond);
					int D = MilsInSecond;
					// Prints seconds plus three millisecond digits; for CurrSecs 3 and
					// MilsInSecond 45 this writes "3.045". Each write(int) emits one character,
					// and D stays below 1000.
					int S100 = D % 100;
					int S10 = S100 % 10;
					ow.write(String.valueOf(CurrSecs));
					ow.write('.');
					ow.write(D / 100 + '0');
					ow.write(S100 / 10 + '0');
					ow.write(             S10 + '0');
					ow.write("</td>");
				}
				for (int iR = 0; iR < NumRecs; iR += 1) {
					RecColForHtml Col = Cols[iR];
					if (Col.NextMilsInSecond() != MinNextMil) {
						for (int i = 0; i < Col.NumCols; ++i)
							ow.write("<td></td>");
						continue;
					}
					// Absolute sample index: the whole seconds times the rate plus the index
					// within the second.
					int Pos = Col.IntDps * CurrSecs + Col.IdxInSecond;
					// The cursor advances before the length check, so a column past its end keeps
					// moving in step and just writes blanks.
					Col.IdxInSecond += 1;
					if (CurrSecs * 1000 + MinNextMil >= Col.MilLong) {
						for (int i = 0; i < Col.NumCols; ++i)
							ow.write("<td></td>");
						continue;
					}
					switch (Col.Dev) {
					case 0: { // emg
						EmgRecx ER = (EmgRecx)RecsList.get(iR);
						for (int i = 0; i < Col.NumCols; ++i) {
							int Dec10;
							// Values are scaled by 10 and rounded to print one decimal place; the
							// ratio column is the RMS as a percentage of the threshold, so an RMS
							// of 30 with a threshold of 60 prints 50.0.
							if (i == 0)
								Dec10 = Math.round(ER.GetOneDat(Pos) * 10);
							else if (i == 1)
								Dec10 = Math.round(ER.GetOneRms(Pos) * 10.f);
							else if (i == 2)
								Dec10 = Math.round(ER.GetOneRms(Pos) * 100.f / Col.ColParm * 10.f);
							else
								Dec10 = 0;
							ow.write("<td>");
							// The sign is written on its own, because for -0.3 (Dec10 -3) the
							// integer part -3 / 10 would be 0 and the minus would be lost.
							if (Dec10 < 0) {
								Dec10 = -Dec10;
								ow.write('-');
							}
							ow.write(String.valueOf(Dec10 / 10));
							ow.write('.');
							ow.write(Dec10 % 10 + '0');
							ow.write("</td>");
						}
					} break;
					case 1: { // mpu
						MonRecx MR = (MonRecx)RecsList.get(iR);
						for (int i = 0; i < Col.NumCols; ++i) {
							int Dec10;
							if (i < 3) { // pra.x, pra.y, pra.z
								// Output column 0 reads PoolPra slot 1, column 1 reads slot 2, and
								// column 2 reads slot 0; the radians are converted to degrees, so
								// 0.5 rad prints 28.6.
								int XyzToYpr; // 012 => 120
								if (i == 2) XyzToYpr = 0; else XyzToYpr = i + 1;
								Dec10 = Math.round(MR.PoolPra[Pos*3 + XyzToYpr] * 57.29578f * 10.f);
							}
							else if (i < 6) { // pra delta against the included channel
								// The difference partner is the Mon recorder at the channel stored
								// under TestMonInclChnl; a cell is left blank once that recorder
								// has no sample at this index.
								int D2 = MR.GetXpInt("TestMonInclChnl", -1);
								MonRecx MR2 = mMonRecs[D2];
								if (Pos >= MR2.PoolLen / 3) {
									ow.write("<td>");
									ow.write("</td>");
									continue;
								}
								int i2 = i - 3;
								int XyzToYpr; // 012 => 120
								if (i2 == 2) XyzToYpr = 0; else XyzToYpr = i2 + 1;
								float DeltaRads = MR.PoolPra[Pos*3 + XyzToYpr] -
												  MR2.PoolPra[Pos*3 + XyzToYpr];
								// The difference is passed through NormalizeRads before the
								// conversion to degrees.
								DeltaRads = (float)PhyMath.NormalizeRads(DeltaRads);
								Dec10 = Math.round(57.29578f * DeltaRads * 10.f);
							}
							else if (i == 6) { // PoolInc.a
								// PoolInc cells stay blank beyond PoolIncSync.
								if (Pos >= MR.PoolIncSync) {
									ow.write("<td>");
									ow.write("</td>");
									continue;
								}
								Dec10 = Math.round(MR.PoolInc[Pos] * 57.29578f * 10.f);
							}
							else
								Dec10 = 0;
							ow.write("<td>");
							if (Dec10 < 0) {
								Dec10 = -Dec10;
								ow.write('-');
							}
							ow.write(String.valueOf(Dec10 / 10));
							ow.write('.');
							ow.write(Dec10 % 10 + '0');
							ow.write("</td>");
						}
					} break;
					case 2: // pu1
					case 3: { // pu2
						boolean PriPulMode = AIdex.IsPuxTypePul(BlueInfo.IddIndex(RecsList.get(iR).GetIdd(-1)));
						if (RecsList.get(iR) instanceof Pu1Recx) {
							Pu1Recx P1 = (Pu1Recx)RecsList.get(iR);
							for (int i = 0; i < Col.NumCols; ++i) {
								// Pu1 pools hold one value per sample, whereas Pu2 pools below are
								// read with a stride of 4.
								int Dec10 = Math.round(P1.PoolBuf[Pos * 1 + i] * 10.f);
								ow.write("<td>");
								if (Dec10 < 0) {
									Dec10 = -Dec10;
									ow.write('-');
								}
								ow.write(String.valueOf(Dec10 / 10));
								ow.write('.');
								ow.write(Dec10 % 10 + '0');
								ow.write("</td>");
							}
						}
						else if (PriPulMode) {
							Pu2Recx P2 = (Pu2Recx)RecsList.get(iR);
							for (int i = 0; i < Col.NumCols; ++i) {
								int Dec10 = Math.round(P2.PoolBuf[Pos * 4 + i] * 10.f);
								ow.write("<td>");
								if (Dec10 < 0) {
									Dec10 = -Dec10;
									ow.write('-');
								}
								ow.write(String.valueOf(Dec10 / 10));
								ow.write('.');
								ow.write(Dec10 % 10 + '0');
								ow.write("</td>");
							}
						}
						else {
							Pu2Recx P2 = (Pu2Recx)RecsList.get(iR);
							for (int i = 0; i < Col.NumCols; ++i) {
								int Dec10 = Math.round(P2.PoolBuf[Pos * 4 + i] * 10.f);
								ow.write("<td>");
								if (Dec10 < 0) {
									Dec10 = -Dec10;
									ow.write('-');
								}
								ow.write(String.valueOf(Dec10 / 10));
								ow.write('.');
								ow.write(Dec10 % 10 + '0');
								ow.write("</td>");
							}
						}
					} break;
					} // switch
				} // for iR
				ow.write("</tr>\r\n");
			} // while true

			ow.write("</table>\r\n");
			ow.write("</center>\r\n");
			ow.write("</body>\r\n");
			ow.write("</html>\r\n");
		}
		finally {
			// Both writers are closed even when writing throws, and the exception still propagates
			// to the caller.
			Utils.ForceClose(ow);
			Utils.ForceClose(fw);
		}
	}

	/**
	 * Clears mRunning at once; mSaving is set while logging so OnDraw stops calling
	 * App_UpdateRunning during saving. When a run was active, the stop runs on a new thread and
	 * the follow-up is posted to mHandler; otherwise both run synchronously on the caller.
	 */
	void App_StopRunning(boolean SaveResult, boolean Broadcast, boolean ToastOnStop, final Runnable PostTask) {
		boolean WasRunning = AIdex.mRunning;
		// A toast is shown only if the caller asked for one and a run was actually active.
		final boolean Toast = (ToastOnStop && WasRunning);
		AIdex.mRunning = false;
		if (AIdex.mLogging)
			AIdex.mSaving = true;
		if (Toast)
			AToast.Show(SaveResult ? "Saving..." : "Stopping...");
		final boolean z = Toast;

		// Runs under mRenderLocker so that PostTask, the broadcast and the flag resets do not
		// interleave with rendering; mLogging and mSaving are cleared only here, after the stop.
		final Runnable OtherWork = new Runnable() { @Override public void run() {
			synchronized (mWindow.mRenderLocker) {
				if (PostTask != null)
					PostTask.run();
				if (Broadcast)
					BroadcastFileChange();
				Ctrl_InvalidateCommands();
				AIdex.mLogging = false;
				AIdex.mSaving = false;
				if (z) {
					AToast.Show(SaveResult ? "Saved" : "Stopped");
				}
			}
		}};
		Runnable Work = new Runnable() { @Override public void run() {
			__App_StopRunning(SaveResult);
			if (!WasRunning)
				OtherWork.run();
			else
				mHandler.post(OtherWork);
		}};

		if (!WasRunning)
			Work.run();
		else
			(new Thread(Work)).start();
	}

	/**
	 * Only Test, Exer and Emgx modes have documents to stop; SaveMode is 1 for Exer and 0 for Test
	 * or Emgx and is passed to every file-name prefix.
	 */
	void __App_StopRunning(boolean SaveResult) {
		if (!AIdex.IsModeOfAny(AIdex.Test, AIdex.Exer, AIdex.Emgx)) return;
		int SaveMode = (!AIdex.IsModeOfAny(AIdex.Test, AIdex.Emgx) ? 1 : 0);
		int Key = AIdex.mAppKey;
		long Sms = AIdex.mAppStartMs;
		String NfoPrefix = ADocx.GetDevSavePrefix(4, SaveMode, Key, Sms, 0);
		// The pane layout of the run is saved as a .lay file next to the results, except on the
		// emgx page.
		if (SaveResult && !AIdex.IsMode(AIdex.Emgx)) {
			String LayoutName = NfoPrefix + ".lay";
			File LayoutFile = ADocx.GetUserFile(LayoutName);
			SaveLayout(LayoutFile);
		}

		// The two lists are kept parallel; a recorder appears once for each of its documents that
		// was stopped, so it can appear twice.
		ArrayList<String> SubFileList = new ArrayList<>();
		ArrayList<ARecx> SubRecsList = new ArrayList<>();
		for (int i = 0; i < 8; ++i) {
			if (_App_StopIfRunning(mEmgTest[i])) {
				SubFileList.add(ADocx.GetDevSavePrefix(0, 0, Key, Sms, i));
				SubRecsList.add(mEmgRecs[i]);
			}
			if (_App_StopIfRunning(mEmgExer[i])) {
				SubFileList.add(ADocx.GetDevSavePrefix(0, 1, Key, Sms, i));
				SubRecsList.add(mEmgRecs[i]);
			}
		}
		for (int i = 0; i < 8; ++i) {
			if (_App_StopIfRunning(mMonTest[i])) {
				SubFileList.add(ADocx.GetDevSavePrefix(1, 0, Key, Sms, i));
				SubRecsList.add(mMonRecs[i]);
			}
			if (_App_StopIfRunning(mMonExer[i])) {
				SubFileList.add(ADocx.GetDevSavePrefix(1, 1, Key, Sms, i));
				SubRecsList.add(mMonRecs[i]);
			}
		}
		for (int i = 0; i < 6; ++i) {
			if (_App_StopIfRunning(mPu1Test[i])) {
				SubFileList.add(ADocx.GetDevSavePrefix(2, 0, Key, Sms, i));
				SubRecsList.add(mPu1Recs[i]);
			}
			if (_App_StopIfRunning(mPu1Exer[i])) {
				SubFileList.add(ADocx.GetDevSavePrefix(2, 1, Key, Sms, i));
				SubRecsList.add(mPu1Recs[i]);
			}
		}
		for (int i = 0; i < 6; ++i) {
			if (_App_StopIfRunning(mPu2Test[i])) {
				SubFileList.add(ADocx.GetDevSavePrefix(3, 0, Key, Sms, i));
				SubRecsList.add(mPu2Recs[i]);
			}
			if (_App_StopIfRunning(mPu2Exe1[i])) {
				SubFileList.add(ADocx.GetDevSavePrefix(3, 1, Key, Sms, i));
				SubRecsList.add(mPu2Recs[i]);
			}
			if (_App_StopIfRunning(mPu2Exe2[i])) {
				SubFileList.add(ADocx.GetDevSavePrefix(3, 2, Key, Sms, i));
				SubRecsList.add(mPu2Recs[i]);
			}
		}
		// The .nfo file lists the per-document prefixes as a JSON array. Any exception is only
		// logged, so files written before a failure remain on disk.
		if (SaveResult) {
			try {
				{
					JSONArray JArr = new JSONArray();
					for (int i = 0; i < SubFileList.size(); ++i)
						JArr.put(SubFileList.get(i));
					String NfoName = NfoPrefix + ".nfo";
					File NfoFile = ADocx.GetUserFile(NfoName);
					Utils.WriteString(NfoFile, JArr.toString(1));
				}
				if (AIdex.IsMode(AIdex.Emgx)) {
					String EmgxName = NfoPrefix + ".emgx";
					File EmgxFile = ADocx.GetUserFile(EmgxName);
					JSONObject J = new JSONObject();
					{
						Utils.JsonPut(J, "mMode", mEmgx.mMode);
						for (int i = 0; i < mEmgx.NumTicks; ++i)
							Utils.JsonPut(J, "mTickMils[" + i + "]", mEmgx.mTickMils[i]);
						for (int i = 0; i < APageEmgx.NumDevsMax; ++i)
							Utils.JsonPut(J, "mEnabled[" + i + "]", mEmgx.mInfos[i].mEnabled);
					}
					Utils.WriteString(EmgxFile, J.toString(1));
					// In emgx mode 0, enabled channels are switched to EmgTestMode 3, which lets
					// App_GenerateHtmlDataTable add the ratio column when a threshold is set.
					if (mEmgx.mMode == 0) {
						for (ARecx _Rec : SubRecsList) {
							if (!(_Rec instanceof EmgRecx)) continue;
							EmgRecx Rec = (EmgRecx)_Rec;
							int Idx = BlueInfo.IddIndex(Rec.GetIdd(-1));
							if (mEmgx.mInfos[Idx].mEnabled)
								Rec.PutXpVal("EmgTestMode", 3);
						} // for each Rec in SubRecsList
					} // if mode is 0
				} // if page is emgx

				String HtmlName = NfoPrefix + ".html";
				File HtmlFile = ADocx.GetUserFile(HtmlName);
				App_GenerateHtmlDataTable(SubRecsList, HtmlFile);
			}
			catch (Exception e) {
				TLog.logException(e);
			}
		}
	}

	/**
	 * Toggles the run: starts when idle, otherwise stops with both saving and broadcasting
	 * following mLogging. Outside Test, Exer and Emgx modes it does nothing.
	 */
	void App_StartStopEx(ArrayList<ADocx> CustomDocs, boolean ToastOnStop, Runnable PostTask) {
		if (!AIdex.IsModeOfAny(AIdex.Test, AIdex.Exer, AIdex.Emgx)) return;
		Ctrl_InvalidateCommands();
		if (!AIdex.mRunning) {
			AIdex.mRunning = true;
			// Each run gets a fresh key from the shared counter and one start time, which every
			// started document copies.
			AIdex.mAppKey = ADocx.mKeyGen++;
			AIdex.mAppStartMs = System.currentTimeMillis();
			PrevMs = AIdex.mAppStartMs;
			if (AIdex.IsModeOfAny(AIdex.Test, AIdex.Emgx)) {
				// A delay of 0 or more is taken in seconds, so 2 gives 2000 ms; -2 draws
				// Utils.Random(4, 8) seconds, -3 or less draws Utils.Random(3, 6) seconds, and -1
				// draws Utils.Random(5, 10) seconds.
				if (AIdex.mTestDelay1 >= 0) AIdex.mTestDelay1Ms = AIdex.mTestDelay1 * 1000;
				else if (AIdex.mTestDelay1 <= -3) AIdex.mTestDelay1Ms = Utils.Random(3, 6) * 1000;
				else if (AIdex.mTestDelay1 == -2) AIdex.mTestDelay1Ms = Utils.Random(4, 8) * 1000;
				else AIdex.mTestDelay1Ms = Utils.Random(5, 10) * 1000;
				AIdex.mTestDelay1Notified = false;
			}
			ADocx.EmgTestStart(AIdex.mAppKey);
			AIdex.mAppTs.Reset(false);
			if (CustomDocs == null) {
				// With no explicit list, the floating gasks are detached while the documents shown
				// in the body panes are started, and then restored.
				AIdexGask[] Floatings = mBody.GetFloatingGasks();
				mBody.DestroyFloatingGasks();
				App_StartVisible(mBody.mGasks);
				mBody.RestoreFloatingGasks(Floatings);
			}
			else {
				int NumDocs = CustomDocs.size();
				for (int iDoc = 0; iDoc < NumDocs; ++iDoc) {
					ADocx Doc = CustomDocs.get(iDoc);
					_App_StartOne(Doc);
				} // for iDoc
			}
			if (PostTask != null)
				PostTask.run();
		} else {
			App_StopRunning(AIdex.mLogging, AIdex.mLogging, ToastOnStop, PostTask);
		}
	}

	/**
	 * Returns false when the document is already running, when its recorder's channel is outside
	 * the configured count, or when the device is missing or not connected. In every case the
	 * document is first stamped with the run's key and start time.
	 */
	private boolean _App_StartOne(ADocx Doc) {
		ARecx Rec = Doc.mMatchingRec;
		Doc.AppKey = AIdex.mAppKey;
		Doc.AppStartMs = AIdex.mAppStartMs;
		if (!Doc.IsRunning()) {
			Doc.ExerTrigger = false;
			int D = Rec.mIndexInArray;
			int IDD = Rec.GetIdd(-1);
			int CfgNumChnls;
			if (AIdex.IsMode(AIdex.Emgx))
				CfgNumChnls = APageEmgx.NumDevsMax;
			else
				CfgNumChnls = mConf.mNumChns[Math.min(2, Rec.mDevType)];
			if (D < 0 || D >= CfgNumChnls) // absolutely no test.
				return false;
			Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
			if (Dev == null || !Dev.IsConnected(true))
				return false;
			Doc.ExerTrigger = false;
			Doc.Start(Rec);
			if (AIdex.IsModeOfAny(AIdex.Test, AIdex.Emgx))
				Rec.PutXpVal("TestDelay1Ms", AIdex.mTestDelay1Ms);
			Doc.AppKey = AIdex.mAppKey;
			Doc.AppStartMs = AIdex.mAppStartMs;
			return true;
		}
		return false; // already running
	}

	private boolean _App_StartOneIfVisible(AIdexGask[] RootGasks, ADocx Doc) {
		if (RootGasks == null) return false;
		// The loop body returns on its first pass; a document starts only if some gask under
		// RootGasks shows it.
		while (true) {
			if (AIdexGask.FindGaskWithFragDoc(RootGasks, Doc, null) > 0)
				return _App_StartOne(Doc);
			return false;
		}
	}

	/**
	 * Returns how many documents were newly started; returns 0 for a null root array.
	 */
	int App_StartVisible(AIdexGask[] RootGasks) {
		if (RootGasks == null) return 0;
		int NumStarted = 0;
		for (ADocx Doc : mAllDocs) {
			if (_App_StartOneIfVisible(RootGasks, Doc)) {
				NumStarted += 1;
			}
		}
		return NumStarted;
	}

	/**
	 * Does nothing when the state is unchanged. Enabling resets the shared time span and pushes it
	 * to every document; disabling copies the shared span into each document's DocTs, so each one
	 * continues from the shared view.
	 */
	void App_SetTimeSyncEnable(boolean Enable) {
		if (AIdex.mTimeSyncEnable == Enable)
			return;
		AIdex.mTimeSyncEnable = Enable;
		// update immediately
		if (Enable) {
			AIdex.mAppTs.Reset(false);
			App_OnChangeRange(null);
		}
		else {
			for (ADocx Doc : mAllDocs) {
				Doc.DocTs.From(AIdex.mAppTs);
			}
		}
	}

	/**
	 * Called from OnDraw on each frame while not saving; it feeds device data into the recorders
	 * and then into their running documents.
	 */
	void App_UpdateRunning() {
		MyExecutor mExecutor = mActivity.mExecutor;
		long NowMs = System.currentTimeMillis();
		// The frame delta is capped at 5 s, so an 8 s stall counts as 5.0; Seconds is kept at
		// 0.001 or more even at the very start of a run.
		float DeltaTime = Math.min(5000, NowMs - PrevMs) / 1000.f;
		PrevMs = NowMs;
		boolean EmgxMode = AIdex.IsMode(AIdex.Emgx);
		boolean CanEmgTestOnsetNotify = false;
		boolean AnyEmgTestOnsetRunning = false;
		if (EmgxMode && mEmgx != null && mEmgx.mMode == 1)
			AnyEmgTestOnsetRunning = true;
		long AppElapMs = (NowMs - AIdex.mAppStartMs); // real time for update DPS etc
		if (AIdex.mRunning)
			AIdex.mAppElapsedS = (float)(AppElapMs * 0.001);
		float Seconds = Math.max(0.001f, (float)(AppElapMs * 0.001));
		for (int i = 0; i < 8; ++i) {
			boolean WasNotified = ADocx.EmgTestStartNotified;
			Emg_Dev Emg = mExecutor.Emg_FromIdd(i + BlueInfo.IddBaseEmg);
			// The absolute position is read before and after Update so that the exercise document
			// receives the number of data points added this frame.
			long PrvAbsPos = mEmgRecs[i].Dat_AbsolutePosition();
			mEmgRecs[i].Update(Emg, DeltaTime);
			long NowAbsPos = mEmgRecs[i].Dat_AbsolutePosition();
			if (mEmgRecs[i].IsRunning()) {
				// note: order of Update is important to .Dat_AbsolutePosition()
				mEmgRecs[i].UpdateDpsInner(Seconds);
			}
			if (mEmgTest[i].IsRunning()) {
				mEmgTest[i].Update(mEmgRecs[i], DeltaTime);
			}
			if (mEmgExer[i].IsRunning()) {
				mEmgExer[i].Update(mEmgRecs[i], DeltaTime, (int)(NowAbsPos - PrvAbsPos));
			}
			// An onset notice fires only when EmgTestStartNotified turned from false to true
			// during this frame and an onset test is active, meaning EmgTestMode 1 outside emgx or
			// emgx page mode 1.
			if (!WasNotified && ADocx.EmgTestStartNotified) CanEmgTestOnsetNotify = true;
			if (!AnyEmgTestOnsetRunning && !EmgxMode && mEmgTest[i].IsRunning() && mEmgRecs[i].GetXpInt("EmgTestMode", 0) == 1)
				AnyEmgTestOnsetRunning = true; // for notification of emg-onset
		} // for i
		if (CanEmgTestOnsetNotify && AnyEmgTestOnsetRunning) {
			mActivity.App_Notify(true, 0);
		}
		for (int i = 0; i < 8; ++i) {
			// Mon devices are looked up by the bare channel index, while Emg and Pu devices use
			// their base offsets.
			int IDD = i + 0;
			Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(IDD);
			mMonRecs[i].Update(Mon, false, 0);
			if (mMonRecs[i].IsRunning()) {
				// note: order of Update is important to .Dat_AbsolutePosition()
				mMonRecs[i].UpdateDpsInner(Seconds);
			}
			if (mMonTest[i].IsRunning())
				mMonTest[i].Update(mMonRecs[i], false, 0);
			if (mMonExer[i].IsRunning())
				mMonExer[i].Update(mMonRecs[i]);
		}
		for (int i = 0; i < 6; ++i) {
			Pux_Dev Pux = mExecutor.Pux_FromIdd(i + BlueInfo.IddBasePul);
			// Unlike Emg and Mon, Pu1 and Pu2 recorders are updated only while running; both Pu
			// loops read the same Pux device for index i.
			if (mPu1Recs[i].IsRunning()) {
				mPu1Recs[i].Update(Pux);
				mPu1Recs[i].UpdateDpsInner(Seconds);
			}
			if (mPu1Test[i].IsRunning())
				mPu1Test[i].Update(mPu1Recs[i], Pux);
			if (mPu1Exer[i].IsRunning())
				mPu1Exer[i].Update(mPu1Recs[i], Pux);
		}
		for (int i = 0; i < 6; ++i) {
			Pux_Dev Pux = mExecutor.Pux_FromIdd(i + BlueInfo.IddBasePul);
			if (mPu2Recs[i].IsRunning()) {
				mPu2Recs[i].Update(Pux);
				mPu2Recs[i].UpdateDpsInner(Seconds);
			}
			if (mPu2Test[i].IsRunning())
				mPu2Test[i].Update(mPu2Recs[i], Pux, false);
			if (mPu2Exe1[i].IsRunning())
				mPu2Exe1[i].Update(mPu2Recs[i], Pux);
			if (mPu2Exe2[i].IsRunning())
				mPu2Exe2[i].Update(mPu2Recs[i], Pux);
		}

		// alert if delay on
		if (AIdex.mRunning && AIdex.mLogging && AIdex.IsMode(AIdex.Test) && !AIdex.mTestDelay1Notified) {
			long TestElapsedMs = System.currentTimeMillis() - AIdex.mAppStartMs;
			if (TestElapsedMs >= AIdex.mTestDelay1Ms) {
				AIdex.mTestDelay1Notified = true;
				mActivity.App_Notify(true, 0);
			}
		}
	}

	//============================================================================
	// CALL-BACKS
	//============================================================================

	void App_OnChangeJointOrPart(ARecx Rec) {
		// Copies the default camera values {0, 0, 1} into each document of that recorder's
		// channel; arraycopy keeps every document's array separate from the default.
		int i = Rec.mIndexInArray;
		switch (Rec.mDevType) {
		case ADocx.DevEmg: {
			System.arraycopy(_UnityCamMods_Default, 0, mEmgTest[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mEmgExer[i].UnityCamMods, 0, 3);
		} break;
		case ADocx.DevMon: {
			System.arraycopy(_UnityCamMods_Default, 0, mMonTest[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mMonExer[i].UnityCamMods, 0, 3);
		} break;
		case ADocx.DevPu1: {
			System.arraycopy(_UnityCamMods_Default, 0, mPu1Test[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mPu1Exer[i].UnityCamMods, 0, 3);
		} break;
		case ADocx.DevPu2: {
			System.arraycopy(_UnityCamMods_Default, 0, mPu2Test[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mPu2Exe1[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mPu2Exe2[i].UnityCamMods, 0, 3);
		} break;
		}
	} final private float[] _UnityCamMods_Default = { 0, 0, 1 };

	void App_OnSwitchRangeMode() {
		int NumDocs = mAllDocs.size();
		for (int i = 0; i < NumDocs; ++i)
			mAllDocs.get(i).OnChangeRange();
	}
	void App_OnChangeScroll(ADocx ChangedDoc) {
	}
	void App_OnChangeWindow(ADocx ChangedDoc) {
	}
	void App_OnChangeSelect(ADocx ChangedDoc) {
		App_OnChangeRange(ChangedDoc);
	}
	/**
	 * With time sync off, only the changed document refreshes, and null is ignored; with sync on,
	 * every document refreshes whatever was passed.
	 */
	void App_OnChangeRange(ADocx ChangedDoc) {
		if (!AIdex.mTimeSyncEnable) {
			if (ChangedDoc != null)
				ChangedDoc.OnChangeRange();
		}
		else {
			int NumDocs = mAllDocs.size();
			for (int i = 0; i < NumDocs; ++i)
				 mAllDocs.get(i).OnChangeRange();
		}
	}

	/**
	 * Mode 2 maps to "Layout2.json" under ADocx.GetSaveFile.
	 */
	static String GetLayoutFileName(int Mode) {
		return "Layout" + Mode + ".json";
	}
	static File GetLayoutFile(int Mode) {
		return ADocx.GetSaveFile(GetLayoutFileName(Mode));
	}
	boolean SaveLayout(File LayoutFile) {
		try {
			JSONObject J = new JSONObject();
			mBody.SaveStates(J, "Layout.");
			String JStr = J.toString(1); // format
			Utils.WriteString(LayoutFile, JStr);
			return true;
		}
		catch (Exception Xxx) {
			return false;
		}
	}
	/**
	 * Mode 4 is the emgx page, which has no pane layout to save.
	 */
	boolean SaveLayout(int Mode) {
		if (Mode == 4) // emgx page
			return false;
		File LayoutFile = GetLayoutFile(Mode);
		return SaveLayout(LayoutFile);
	}
	boolean LoadLayout(File LayoutFile) {
		return LoadLayoutEx(LayoutFile, true);
	}
	/**
	 * Returns false for a missing or empty file or one that fails to parse or load, so callers can
	 * fall back to a default layout.
	 */
	boolean LoadLayoutEx(File LayoutFile, boolean WithRightPane) {
		if (LayoutFile.exists() && LayoutFile.length() > 0) {
			try {
				String JStr = Utils.ReadString(LayoutFile);
				JSONObject J = new JSONObject(JStr);
				mBody.LoadStatesEx(J, "Layout.", WithRightPane);
				return true;
			}
			catch (Exception Xxx) {
				return false;
			}
		}
		return false;
	}
	boolean LoadLayout(int Mode) {
		File LayoutFile = GetLayoutFile(Mode);
		return LoadLayout(LayoutFile);
	}
	/**
	 * The right pane takes part when entering or leaving Mgmt mode.
	 */
	void ChangeMode(int Mode) {
		boolean WithRightPane = false;
		if (AIdex.IsMode(AIdex.Mgmt) || Mode == AIdex.Mgmt)
			WithRightPane = true;
		ChangeMode(Mode, Mode, WithRightPane);
	}
	void ChangeMode(final int Mode, final int LayoutMode, final boolean WithRightPane) {
		File LayoutFile = GetLayoutFile(LayoutMode);
		ChangeMode(Mode, LayoutMode, LayoutFile, WithRightPane);
	}
	/**
	 * All work happens in the stop task, so the switch waits for running documents to stop; it
	 * runs after the background stop when a run was active, or at once otherwise.
	 */
	void ChangeMode(final int Mode, final int LayoutMode, final File LayoutFile, final boolean _WithRightPane) {
		final AViewIdex idex = this;
		App_StopRunning(false, false, true, new Runnable() { @Override public void run() {
			if (Mode == AIdex.Exer) {
				for (int i = 0; i < 8; ++i)
					mMonTest[i].CalibrateEx(mMonRecs[i], 0, false);
			}
			// The emgx page and the head/body pair are never attached together; whichever set is
			// not needed is detached and nulled.
			if (Mode == AIdex.Emgx) { // section off mEmgx or mHead,mBody
				if (mHead != null) {
					Ctrl_DetachChild(mHead, true);
					mHead = null;
				}
				if (mBody != null) {
					Ctrl_DetachChild(mBody, true);
					mBody = null;
				}
				if (mEmgx == null) {
					mEmgx = new APageEmgx(mActivity);
					mEmgx.mCtrlRect.set(0, 0, mCtrlRect.width(), mCtrlRect.height());
					Ctrl_AttachChild(mEmgx);
				}
			} else {
				if (mEmgx != null) {
					Ctrl_DetachChild(mEmgx, true);
					mEmgx = null;
				}
				if (mHead == null) {
					mHead = new AIdexHead(mActivity, idex);
					Ctrl_AttachChild(mHead);
				}
				if (mBody == null) {
					mBody = new AIdexBody(mActivity, idex);
					Ctrl_AttachChild(mBody);
				}
			}
			boolean z = _WithRightPane;
			AIdex.mMode = Mode;
			if (!AIdex.IsMode(AIdex.Emgx)) {
				// Mgmt mode always gets fixed pane contents, with three panes in IdexBuild and two
				// otherwise.
				if (AIdex.IsMode(AIdex.Mgmt)) {
					mBody.LayoutGasks(true);
					if (Config.IdexBuild) {
						mBody.mGasks[0].NFrag = 0;
						mBody.mGasks[0].OnSelectChnl(0);
						mBody.mGasks[1].NFrag = 1;
						mBody.mGasks[1].OnSelectChnl(0);
						mBody.mGasks[2].NFrag = 2;
						mBody.mGasks[2].OnSelectChnl(0);
					}
					else {
						mBody.mGasks[0].NFrag = 2;
						mBody.mGasks[0].OnSelectChnl(0);
						mBody.mGasks[1].NFrag = 1;
						mBody.mGasks[1].OnSelectChnl(0);
					}
				}
				else if (AIdex.IsModeOfAny(AIdex.Mgmt, AIdex.Anal) ||
						 Config.IdexBuild && mLayoutModified[AIdex.mMode]) {
					boolean WithRightPane = z;
					if (!AViewIdex.this.LoadLayoutEx(LayoutFile, WithRightPane))
						mBody.LayoutGasksEx(true, true, WithRightPane);
				}
				else { // reset layout ...
					ClearLayout();
					ResetLayout();
				}
			}
			// When the layout came from another mode's file, the result is also saved under this
			// mode.
			if (Mode != LayoutMode)
				SaveLayout(Mode);
		}});
	}

	/**
	 * Lays out default gasks, saves them and marks the mode's layout as modified; ResetLayout
	 * later clears that mark.
	 */
	void ClearLayout() {
		mBody.LayoutGasks(true);
		SaveLayout(AIdex.mMode);
		mLayoutModified[AIdex.mMode] = true;
	}

	/**
	 * An Idd of -2 gives the management data fragment and any other negative Idd gives null.
	 * Otherwise the fragment class depends on the device type and on whether the mode is Test or
	 * Anal, and a nonzero Page switches the new fragment's page.
	 */
	static AFrag V2V3_NewFrag(AIdexGask GTarget, int Idd, int Page) {
		if (Idd == -2) { // mgmt data
			String CName = AFragMgmtData.class.getSimpleName();
			return GTarget.NewFrag(CName, -1, true, false);
		}
		if (Idd < 0) return null;
		int Dvt = ADocx.IddClassToDvt(BlueInfo.IddClass(Idd));
		String CName = null;
		boolean IsModeTestOrAnlz = AIdex.IsModeOfAny(AIdex.Test, AIdex.Anal);
		switch (Dvt) {
			case 0: CName = IsModeTestOrAnlz ? AFragEmgTest.class.getSimpleName()
							     			 : AFragEmgExer.class.getSimpleName();
				break;
			case 1: CName = IsModeTestOrAnlz ? AFragMonTest.class.getSimpleName()
											 : AFragMonExer.class.getSimpleName();
				break;
			case 2:
				CName = IsModeTestOrAnlz
						? AFragPu2Test.class.getSimpleName()
						: (AIdex.IsPuxTypePul(BlueInfo.IddIndex(Idd)))
							? AFragPu1Exer.class.getSimpleName()
							: AFragPu2Exe1.class.getSimpleName();
				break;
		}
		AFrag Frag = GTarget.NewFrag(CName, Idd, true, false);
		if (Page != 0)
			Frag.SwitchPage();
		return Frag;
	}

	/**
	 * Fills one gask with a fragment. Outside IdexBuild the device comes from PriMod and the pane
	 * index. In IdexBuild, F either splits the gask into two children filled recursively with
	 * orientation flipped, or names one device and page.
	 */
	private void V3_LayoutFrag(AIdexGask G, ABodyMgmtConf.LFrag F, boolean Portrait) {
		if (!Config.IdexBuild) {
			// The pane index is found by identity in mBody.mGasks and stays 0 if G is not a root
			// gask.
			int Pane = 0; {
				for (int i = 0; i < mBody.mGasks.length; ++i) {
					if (mBody.mGasks[i] == G) {
						Pane = i;
						break;
					}
				}
			}
			int NumChnls = AIdexGask.PriHintLayoutNumChnls;
			if (NumChnls <= 0) NumChnls = AIdex.PriNch;

			int Idd;
			if (AIdex.PriMod == 0) Idd = BlueInfo.IddBaseEmg;
			else if (AIdex.PriMod == 1) Idd = 0;
			else if (AIdex.PriMod == 2) Idd = BlueInfo.IddBasePul;
			else Idd = BlueInfo.IddBasePul;
			// With one channel every pane shows the same device on page Pane; otherwise pane P
			// shows device base+P on page 0, so PriMod 0 with two channels puts IddBaseEmg+1 in
			// pane 1.
			if (NumChnls == 1) {
				if (AIdexGask.LoadStates_ConvertToVirtualDevice)
					Idd = AIdexGask.ConvertToVirtualDevice(mConf, Idd);
				V2V3_NewFrag(G, Idd, Pane);
			}
			else {
				Idd += Pane;
				if (AIdexGask.LoadStates_ConvertToVirtualDevice)
					Idd = AIdexGask.ConvertToVirtualDevice(mConf, Idd);
				V2V3_NewFrag(G, Idd, 0);
			}
		}
		else if (F.Frags != null) {
			AIdexGask[] IncludingGs;
			ACtrl Parent = G.mCtrlParent;
			IncludingGs = (Parent instanceof AIdexGask) ? ((AIdexGask)Parent).mGasks : mBody.mGasks;
			int P = 0;
			for (; P < IncludingGs.length; ++P) {
				if (IncludingGs[P] == G) break;
			}
			if (P < IncludingGs.length) {
				G.OnSelectWork(0);
				// The gask is looked up again at position P after OnSelectWork, and its two
				// children are then filled from F.Frags[0] and F.Frags[1].
				IncludingGs = (Parent instanceof AIdexGask) ? ((AIdexGask)Parent).mGasks : mBody.mGasks;
				AIdexGask gask = IncludingGs[P];
				for (int i = 0; i < 2; ++i) {
					V3_LayoutFrag(gask.mGasks[i], F.Frags[i], !Portrait);
				}
			}
		}
		else {
			V2V3_NewFrag(G, F.Idd, !Portrait ? F.PrfView : 0);
		}
	}

	/**
	 * Builds the default fragments for every pane, saves the result for the current mode and
	 * clears its modified mark.
	 */
	void ResetLayout() {
		int NumPanes = AIdex.NumPanes;
		AConfData Conf = mConf;
		boolean DontTouchRight;
		if (Config.IdexBuild) {
			// In IdexBuild, the right pane keeps its contents when it already holds a fragment or
			// children and panel device 2 is 0; LayoutGasksEx then gets false as the flag that
			// ChangeMode uses for the right pane.
			AIdexGask GRight = mBody.mGasks[2];
			DontTouchRight = (GRight.mFrag != null || GRight.mGasks != null)
									&& Conf.mPanelDevs[2] == 0;
		}
		else {
			DontTouchRight = false;
		}
		if (DontTouchRight) {
			mBody.LayoutGasksEx(true, true, false);
		}
		else {
			mBody.LayoutGasks(true);
		}
		if (ABodyMgmtConf.mLayoutVer == 3) {
			boolean RootGasksArePortrait = Config.IdexBuild;
			if (Config.IdexBuild) {
				for (int Pane = 0; Pane < NumPanes; ++Pane) {
					V3_LayoutFrag(mBody.mGasks[Pane], Conf.mLV3Frags[Pane], RootGasksArePortrait);
				}
			}
			else {
				for (int Pane = 0; Pane < NumPanes; ++Pane) {
					V3_LayoutFrag(mBody.mGasks[Pane], null, RootGasksArePortrait);
				}
			}
		} else if (ABodyMgmtConf.mLayoutVer == 2) {
			for (int P1 = 0; P1 < NumPanes; ++P1) {
				int Cap = Conf.mPanelCaps[P1];
				int i = Conf.mPanelDevs[P1];
				// Version 2 grids: a capacity of 1 or less gives one fragment, 2 or less gives a
				// 2x2 grid indexed row*2+col, and 4 or less gives a 4x4 grid. For example, P2=1,
				// P4=0, P3=1, P5=1 gives row 2, column 3, index 11.
				if (Cap <= 1) {
					V2V3_NewFrag(mBody.mGasks[P1], Conf.mPanelMats[P1][0], 0);
				}
				else {
					mBody.mGasks[P1].OnSelectWork(0);
					AIdexGask G1 = mBody.mGasks[P1];
					for (int P2 = 0; P2 < 2; ++P2) {
						G1.mGasks[P2].OnSelectWork(0);
						AIdexGask G2 = G1.mGasks[P2];
						if (Cap <= 2) {
							for (int P3 = 0; P3 < 2; ++P3) {
								int RowInPanel, ColInPanel, IndexInPanel;
								RowInPanel = P2;
								ColInPanel = P3;
								IndexInPanel = RowInPanel * 2 + ColInPanel;
								V2V3_NewFrag(G2.mGasks[P3], Conf.mPanelMats[P1][IndexInPanel], 0);
							}
						}
						else {
							for (int P3 = 0; P3 < 2; ++P3) {
								G2.mGasks[P3].OnSelectWork(0);
								AIdexGask G3 = G2.mGasks[P3];
								for (int P4 = 0; P4 < 2; ++P4) {
									G3.mGasks[P4].OnSelectWork(0);
									AIdexGask G4 = G3.mGasks[P4];
									if (Cap <= 4) {
										for (int P5 = 0; P5 < 2; ++P5) {
											int RowInPanel, ColInPanel, IndexInPanel;
											RowInPanel = P2 * 2 + P4;
											ColInPanel = P3 * 2 + P5;
											IndexInPanel = RowInPanel * 4 + ColInPanel;
											V2V3_NewFrag(G4.mGasks[P5], Conf.mPanelMats[P1][IndexInPanel], 0);
										}
									} else {
										TLog.e("no more layout depth is supported.");
									}
								}
							}
						}
					}
				}
			} // for P1
		}
		SaveLayout(AIdex.mMode);
		mLayoutModified[AIdex.mMode] = false;
	}

	/**
	 * Tells every management data fragment in the body panes that files changed; in emgx mode
	 * there is no body, so nothing is told.
	 */
	void BroadcastFileChange() {
		ArrayList<AIdexGask> ListGasks = new ArrayList<>();
		if (!AIdex.IsMode(AIdex.Emgx)) {
			if (mBody.mGasks != null)
				AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtData.class.getSimpleName(), ListGasks);
		}
		for (int i = 0; i < ListGasks.size(); ++i) {
			AIdexGask Gask = ListGasks.get(i);
			AFragMgmtData Frag = (AFragMgmtData)Gask.mFrag;
			Frag.mBody.OnFileChange();
		}
	}
	/**
	 * The shared list is cleared after each pass so that the user-list search does not revisit
	 * data fragments.
	 */
	void BroadcastUserChange(boolean DataList, boolean UserList) {
		ArrayList<AIdexGask> ListGasks = new ArrayList<>();
		if (DataList) {
			AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtData.class.getSimpleName(), ListGasks);
			for (int i = 0; i < ListGasks.size(); ++i) {
				AIdexGask Gask = ListGasks.get(i);
				AFragMgmtData Frag = (AFragMgmtData)Gask.mFrag;
				Frag.mBody.OnUserChange();
			}
			ListGasks.clear();
		}
		if (UserList) {
			AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtUser.class.getSimpleName(), ListGasks);
			for (int i = 0; i < ListGasks.size(); ++i) {
				AIdexGask Gask = ListGasks.get(i);
				AFragMgmtUser Frag = (AFragMgmtUser)Gask.mFrag;
				Frag.mBody.OnUserChange();
			}
			ListGasks.clear();
		}
	}

	@Override boolean OnCommand(Object Ctrl, int CtrlId) {

		return super.OnCommand(Ctrl, CtrlId);
	}

	/**
	 * Each frame first advances running recordings unless saving, paints a white background, then
	 * keeps the player rectangle in line with the dialog recorded in mUnityFragDiag.
	 */
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		if (!AIdex.mSaving)
			App_UpdateRunning();
		Rect rc = mCtrlRect;
		int vw = rc.width(), vh = rc.height();
		Utils.DrawRect(c, 0, 0, vw, vh, 0xffffffff, true, p);

		if (!mUPlayer_HasPermission) {
			mUnityFragDiag = null;
			return;
		}

		if (!mActivity.IsUnityActivity    ||
			 mActivity.mUnityPlayerScreen ||
			 mUPlayer_PendingHandler)
			return;
		// A dialog that is no longer among this view's descendants is forgotten, and a visible
		// player is then hidden through a posted call.
		if (mUnityFragDiag != null &&
									   Ctrl_FindInDescendants(mUnityFragDiag) == null)
			mUnityFragDiag = null;
		if (mUnityFragDiag == null) {
			if (mActivity.mUnityPlayerVisible) {
				mUPlayer_PendingHandler = true;
				mHandler.post(new Runnable() {
					@Override public void run() {
						mActivity.UnityPlayer_Configure(false, 0, 0, 0, 0);
						mUPlayer_PendingHandler = false;
					}
				});
			}
		}
		else {
			AFragDiag Diag = mUnityFragDiag;
			Rect xrc = Diag.mCtrlRectOut;
			int mg = Diag.GetGeneralMargin();
			// The dialog's outer rect minus its margin is mapped to screen space and clamped to
			// the measured size, so an ScrLT.x of -3.4 becomes 0.
			int ul = xrc.left  + mg,
				ut = xrc.top   + mg,
				ur = xrc.right - mg,
				ub = xrc.bottom - mg;
			PointF	WinLT = mUPlayer_WinLT,
					WinRB = mUPlayer_WinRB,
					ScrLT = mUPlayer_ScrLT,
					ScrRB = mUPlayer_ScrRB;
			WinLT.set(ul, ut);
			WinRB.set(ur, ub);
			mWindow.WindowToScreen(WinLT, ScrLT);
			mWindow.WindowToScreen(WinRB, ScrRB);
			ul = Math.max(0, Math.round(ScrLT.x));
			ut = Math.max(0, Math.round(ScrLT.y));
			ur = Math.min(mActivity.mMeasuredW, Math.round(ScrRB.x));
			ub = Math.min(mActivity.mMeasuredH, Math.round(ScrRB.y));
			// The player is reconfigured only when it is hidden or its rectangle differs, which
			// avoids posting a call on every frame.
			if (!mActivity.mUnityPlayerVisible ||
					  		ul != mActivity.mUnityPlayerRect.left   ||
					  		ut != mActivity.mUnityPlayerRect.top    ||
					  		ur != mActivity.mUnityPlayerRect.right  ||
					  		ub != mActivity.mUnityPlayerRect.bottom) {
				final int _ul = ul, _ut = ut, _ur = ur, _ub = ub;
				mUPlayer_PendingHandler = true;
				mHandler.post(new Runnable() { @Override public void run() {
					mActivity.UnityPlayer_Configure(true, _ul, _ut, _ur, _ub);
					mUPlayer_PendingHandler = false;
				}});
			}
		}
	}
}
