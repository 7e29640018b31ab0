package com.symeren.rel4dmt_ide;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Management, Data list, on recordings the program made from its start. */
public class MgmtDataTest extends PhoneTest
{
	final File UserDir = new File(Environment.getExternalStorageDirectory(), "4D-MT/Kim_1234");

	/** The tests share one process: the next starts with no user and the 2EM head, as a new process does. */
	@After
	public void Fresh()
	{
		ADocx.UserPath = null;
		ADocx.UserInfo = null;
		AIdex.is2emSkin = true;
	}

	AViewIdex View() { return (AViewIdex) Top(); }

	AIdexGask[] Gasks() { return View().mBody.mGasks; }

	/**
	 * Taps a hit area ("Ctrl:Id") or a control until Done holds, as a person taps again when a
	 * tap is lost: a press that spans a rebuild of the screen's hit areas gives no command.
	 */
	void TapUntil(Object What, BooleanSupplier Done)
	{
		for (int i = 0; !Done.getAsBoolean(); i++) {
			if (i == 8) fail("no effect of tapping " + What);
			WaitFor("a redrawn screen", 5000, () -> !Top().UiInvalidated);
			phone.Pump(50);
			if (What instanceof String) phone.TapUi((String) What);
			else phone.Tap(((ACtrl) What).mCtrlRectOut.centerX(), ((ACtrl) What).mCtrlRectOut.centerY());
		}
	}

	int Dialogs() { return ShadowDialog.getShownDialogs().size(); }

	void TapForDialog(Object What)
	{
		int n = Dialogs();
		TapUntil(What, () -> Dialogs() > n);
	}

	/** The title of a pane's program, which opens its menu, once laid out. */
	ACtrl Title(AIdexGask G)
	{
		WaitFor("a pane title", 5000, () -> G.mFrag != null && G.mFrag.mHead.mTitle != null);
		return G.mFrag.mHead.mTitle;
	}

	/** The device status icon of a pane's program, once laid out. */
	ACtrl Status(AIdexGask G)
	{
		WaitFor("a status icon", 5000, () -> G.mFrag != null && G.mFrag.mHead.mDevState != null);
		return G.mFrag.mHead.mDevState;
	}

	CharSequence[] Items() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems(); }

	/** The Data list on screen, once it has listed the files. */
	ABodyMgmtData DataList()
	{
		ABodyMgmtData[] D = new ABodyMgmtData[1];
		WaitFor("a Data list", 5000, () -> {
			for (AIdexGask G : Gasks()) if (G.mFrag instanceof AFragMgmtData) D[0] = ((AFragMgmtData) G.mFrag).mBody;
			return D[0] != null && D[0].mInfos != null;
		});
		return D[0];
	}

	File[] Nfos() { return UserDir.exists() ? UserDir.listFiles((d, n) -> n.endsWith(".nfo")) : new File[0]; }

	List<String> Lines(String Name) throws Exception { return Files.readAllLines(new File(UserDir, Name).toPath()); }

	/** Logs in as a new user Kim and sets the channel counts of 2EM, ROM and A2P/PUL. */
	void Login(int Emg, int Rom, int Pux)
	{
		TapUntil("AViewIdexLogo:0", () -> Top() instanceof AViewIdex);
		TapUntil("ABodyMgmtUser:10", () -> phone.UiAreas().containsKey("ABodyMgmtUser:108"));
		TapForDialog("ABodyMgmtUser:100"); phone.Type("Kim");
		TapForDialog("ABodyMgmtUser:102"); phone.Type("1234");
		TapUntil("ABodyMgmtUser:10", () -> ADocx.UserPath != null);
		int[] Counts = { Emg, Rom, Pux };
		for (int i = 0; i < 3; i++) { TapForDialog("ABodyMgmtConf:" + (105 + i)); phone.Pick(Counts[i]); }
	}

	/**
	 * From the start: logs in with 2 ROM and 2 A2P channels, opens in Measurement a ROM channel
	 * 1 pane (region neck) and an A2P channel 2 pane, connects their stand-in sensors from the
	 * status icons and records with READY, GO and STOP.
	 */
	void Record()
	{
		phone.Pair("rom", 1);
		phone.Pair("a2p", 1);
		Login(0, 2, 2);
		TapUntil("AIdexHead:7", () -> !AIdex.is2emSkin);
		TapUntil("AIdexHead:50001", () -> AIdex.IsMode(1));
		AIdexGask[] G = Gasks();
		TapForDialog(G[0]); phone.Pick(0); phone.Pick(1); phone.Pick(0);
		TapForDialog(Title(G[0])); phone.Pick(3); phone.Pick(0); phone.Pick(0);
		TapForDialog(G[1]); phone.Pick(0); phone.Pick(2); phone.Pick(1);
		TapForDialog(Status(G[0])); phone.Pick(0);
		TapForDialog(Status(G[1])); phone.Pick(1);
		WaitFor("sensors linked", 10000, () -> phone.mActivity.BT_GetInfo(G[0].mFrag.IDD).Connected && phone.mActivity.BT_GetInfo(G[1].mFrag.IDD).Connected);
		RecordAgain();
	}

	/** READY, GO, 3 s, STOP in Measurement, waiting for the saved .nfo. */
	void RecordAgain()
	{
		int Before = Nfos().length;
		phone.Pump(1000);
		TapUntil("AIdexHead:50010", () -> AIdex.mRunning);
		TapUntil("AIdexHead:50010", () -> AIdex.mRunning && AIdex.mLogging);
		phone.Pump(3000);
		TapUntil("AIdexHead:50010", () -> !AIdex.mRunning);
		WaitFor("saved", 10000, () -> Nfos().length > Before && !AIdex.mSaving);
	}

	@Test
	public void ListFiltersOpenCopyPasteAndLoadHere() throws Exception
	{
		Record();
		TapUntil("AIdexHead:50000", () -> AIdex.IsMode(0));
		ABodyMgmtData D = DataList();
		assertEquals(1, D.mInfos.length);
		assertEquals("TEST", D.mInfos[0].mFileType);
		assertEquals("-RP-", D.mInfos[0].mModuSpec);
		// file type TEST, EXER, EMGX, ALL; kind E, R, L, P, ALL; part 2, 4, 8 ... back to none
		List<Integer> Shown = new ArrayList<>();
		for (int i = 0; i < 4; i++) { int f = D.mFilterFileType; TapUntil("ABodyMgmtData:0", () -> D.mFilterFileType != f); Shown.add(D.mInfos.length); }
		for (int i = 0; i < 5; i++) { int f = D.mFilterModuSpec; TapUntil("ABodyMgmtData:1", () -> D.mFilterModuSpec != f); Shown.add(D.mInfos.length); }
		for (int i = 0; i < 9; i++) { int f = D.mFilterPartFlag; TapUntil("ABodyMgmtData:2", () -> D.mFilterPartFlag != f); Shown.add(D.mInfos.length); }
		assertEquals(Arrays.asList(1, 0, 0, 1, 0, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1), Shown);

		TapUntil("ABodyMgmtData:100", () -> D.mMode == ABodyMgmtData.ModeSubf);
		String Mon = D.mInfos[0].mSubFiles[0], Pu2 = D.mInfos[0].mSubFiles[1];
		TapForDialog("ABodyMgmtData:101");
		assertArrayEquals(new CharSequence[] { "Copy to clipboard" }, Items());
		phone.Pick(0);
		assertTrue(phone.ScreenToasts(false).contains("File copied to clipboard"));

		// paste into an A2P channel 1 pane in Measurement
		TapUntil("AIdexHead:50001", () -> AIdex.IsMode(1));
		AIdexGask G = Gasks()[2];
		TapForDialog(G); phone.Pick(0); phone.Pick(2); phone.Pick(0);
		TapForDialog(Title(G));
		CharSequence[] Menu = Items();
		assertEquals(Pu2 + " - paste", Menu[Menu.length - 1].toString());
		phone.Pick(Menu.length - 1);
		assertEquals(Pu2, View().mPu2Test[0].Filename);
		assertEquals(Lines(Pu2).size() - 3, View().mPu2Recs[0].TotalSamples());

		// the pane opens the Data list, whose ROM sub-file is loaded here into ROM channel 2
		TapForDialog(Title(G)); phone.Pick(0); phone.Pick(3);
		ABodyMgmtData Here = DataList();
		TapUntil("ABodyMgmtData:100", () -> Here.mMode == ABodyMgmtData.ModeSubf);
		TapForDialog("ABodyMgmtData:100");
		assertArrayEquals(new CharSequence[] { "Copy to clipboard", "Load here" }, Items());
		phone.Pick(1);
		phone.Pick(1);
		assertTrue(G.mFrag instanceof AFragMonTest);
		assertEquals(1, G.mFrag.IDD);
		assertEquals(Mon, View().mMonTest[1].Filename);
		assertEquals(Lines(Mon).size() - 4, View().mMonRecs[1].TotalSamples());
	}

	@Test
	public void DeleteOneChooseSeveralMailAndDeleteThem() throws Exception
	{
		Record();
		RecordAgain();
		RecordAgain();
		TapUntil("AIdexHead:50000", () -> AIdex.IsMode(0));
		ABodyMgmtData D = DataList();
		assertEquals(3, D.mInfos.length);
		String Gone = D.mInfos[0].mName;
		String[] GoneDats = D.mInfos[0].mSubFiles;

		TapUntil("ABodyMgmtData:100", () -> D.mMode == ABodyMgmtData.ModeSubf);
		TapForDialog("ABodyMgmtData:0");
		phone.Pick(0);
		assertEquals(ABodyMgmtData.ModeList, D.mMode);
		assertEquals(2, D.mInfos.length);
		assertFalse(new File(UserDir, Gone).exists());
		assertFalse(new File(UserDir, GoneDats[0]).exists() || new File(UserDir, GoneDats[1]).exists());

		WaitFor("cards", 5000, () -> phone.UiAreas().containsKey("ABodyMgmtData:100"));
		RectF r = phone.UiAreas().get("ABodyMgmtData:100");
		phone.LongPress(r.centerX(), r.centerY());
		assertArrayEquals(new boolean[] { true, false }, D.mChoos);
		TapUntil("ABodyMgmtData:101", () -> D.mChoos[1]);
		Intent[] Mail = new Intent[1];
		TapUntil("ABodyMgmtData:2", () -> (Mail[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_SEND, Mail[0].getAction());
		List<String> Zipped = new ArrayList<>();
		try (ZipFile z = new ZipFile(((Uri) Mail[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			z.stream().forEach(e -> Zipped.add(e.getName()));
		}
		List<String> Want = new ArrayList<>(Arrays.asList("/Kim_1234.sso"));
		for (ABodyMgmtData.DataInfo Info : D.mInfos) {
			for (String Dat : Info.mSubFiles) Want.add("Kim_1234/" + Dat);
			Want.add("Kim_1234/" + Info.mName);
			Want.add("Kim_1234/" + Info.mName.replace(".nfo", ".lay"));
		}
		assertEquals(Want, Zipped);

		TapForDialog("ABodyMgmtData:1");
		phone.Pick(0);
		assertEquals(0, D.mInfos.length);
		assertEquals(0, UserDir.list((d, n) -> n.endsWith(".nfo") || n.endsWith(".dat")).length);
	}

	/** The Seconds a recording's header carries. */
	float Seconds(String Dat) throws Exception
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("Seconds=([0-9.]+)").matcher(Lines(Dat).get(0));
		assertTrue(Dat, m.find());
		return Float.parseFloat(m.group(1));
	}

	/** Issue 6: a recording opened from the Data list keeps its parts, channels and length. */
	@Test
	public void RecordingLoadsWithItsPartsChannelsAndLength() throws Exception
	{
		Record();
		TapUntil("AIdexHead:50000", () -> AIdex.IsMode(0));
		ABodyMgmtData D = DataList();
		ABodyMgmtData.DataInfo Info = D.mInfos[0];
		// the ROM neck recording shows part icon 1; the A2P one has no part
		assertEquals(2, Info.mPartFlag);
		assertArrayEquals(new int[] { 2, 0 }, Info.mSubParts);
		assertArrayEquals(new int[] { 0, 1 }, Info.mSubChnls);

		TapUntil("ABodyMgmtData:100", () -> D.mMode == ABodyMgmtData.ModeSubf);
		TapForDialog("ABodyMgmtData:102");
		phone.Answer(true);
		WaitFor("loaded", 10000, () -> !AIdex.mSaving);
		// loaded as virtual channels, after the 2 real ones of each kind
		ARecx Mon = View().mMonRecs[2], Pu2 = View().mPu2Recs[3];
		assertSame(Mon, Gasks()[0].mFrag.mRec);
		assertSame(Pu2, Gasks()[1].mFrag.mRec);
		assertEquals(Lines(Info.mSubFiles[0]).size() - 4, Mon.TotalSamples());
		assertEquals(Lines(Info.mSubFiles[1]).size() - 3, Pu2.TotalSamples());
		assertEquals(0, View().mPu2Recs[2].TotalSamples());
		float S = Seconds(Info.mSubFiles[1]);
		assertTrue(S > 3 && S != Math.round(S));
		assertEquals(S, Pu2.TotalSeconds(), 0);
		assertEquals(Seconds(Info.mSubFiles[0]), Mon.TotalSeconds(), 0);
	}

	@Test
	public void A2emxEntryOpensOnThe2emPage() throws Exception
	{
		phone.Pair("2em", 1);
		Login(2, 0, 0);
		TapUntil("AIdexHead:2", () -> AIdex.IsMode(4));
		TapUntil("APageEmgx:1", () -> phone.UiAreas().containsKey("APageEmgx:100"));
		TapForDialog("APageEmgx:100");
		phone.Pick(0);
		WaitFor("2EM linked", 10000, () -> phone.mActivity.BT_GetInfo(ADocx.IddEmg_0).Connected);
		TapUntil("APageEmgx:20", () -> AIdex.mRunning);
		TapUntil("APageEmgx:20", () -> AIdex.mRunning && AIdex.mLogging);
		phone.Pump(3000);
		TapUntil("APageEmgx:20", () -> !AIdex.mRunning);
		WaitFor("saved", 10000, () -> Nfos().length == 1 && !AIdex.mSaving);

		TapUntil("APageEmgx:0", () -> AIdex.IsMode(0));
		ABodyMgmtData D = DataList();
		assertEquals("2EMX", D.mInfos[0].mFileType);
		assertEquals("----", D.mInfos[0].mModuSpec);
		TapUntil("ABodyMgmtData:0", () -> D.mFilterFileType == 0);
		assertEquals(0, D.mInfos.length);
		TapUntil("ABodyMgmtData:0", () -> D.mFilterFileType == 2);
		assertEquals(1, D.mInfos.length);
		String[] Dats = D.mInfos[0].mSubFiles;
		TapUntil("ABodyMgmtData:100", () -> AIdex.IsMode(4));
		WaitFor("loaded", 10000, () -> !AIdex.mSaving);
		for (int i = 0; i < 2; i++) {
			assertEquals(Dats[i], View().mEmgTest[i].Filename);
			assertEquals(Seconds(Dats[i]), View().mEmgRecs[i].TotalSeconds(), 0);
		}
	}
}
