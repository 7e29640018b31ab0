package com.symeren.rel4dmt_ide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Management, Data list, on recordings the program made from its start. */
public class MgmtDataTest extends PhoneTest
{
	final File UserDir = new File(Environment.getExternalStorageDirectory(), "4D-MT/Kim_1234");

	CharSequence[] Items() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems(); }

	/** The Data list on screen, once it has listed the files. */
	ABodyMgmtData DataList()
	{
		ABodyMgmtData[] D = new ABodyMgmtData[1];
		WaitFor("a Data list", 5000, () -> {
			for (AIdexGask G : View().mBody.mGasks) if (G.mFrag instanceof AFragMgmtData) D[0] = ((AFragMgmtData) G.mFrag).mBody;
			return D[0] != null && D[0].mInfos != null;
		});
		return D[0];
	}

	List<String> Lines(String Name) throws Exception { return Files.readAllLines(new File(UserDir, Name).toPath()); }

	/**
	 * From the start: logs in with 2 ROM and 2 A2P channels, opens in Measurement a ROM channel
	 * 1 pane (region neck) and an A2P channel 2 pane, connects their stand-in sensors from the
	 * status icons and records with READY, GO and STOP.
	 */
	void Record()
	{
		LogIn();
		Channels(0, 2, 2);
		ClassicHead();
		Mode(AIdex.Test);
		AFrag Rom = Open(Pane(0), "ROM", 0);
		phone.TapCtrl(Rom.mHead.mTitle, -1); phone.Pick(3); phone.Pick(0); phone.Pick(0);
		Connect(Rom, "rom");
		Connect(Open(Pane(1), "A2P/PUL", 1), "a2p");
		RecordAgain();
	}

	/** READY, GO, 3 s, STOP in Measurement. */
	void RecordAgain()
	{
		ReadyGo(() -> true);
		phone.Pump(3000);
		Stop();
	}

	@Test
	public void ListFiltersOpenCopyPasteAndLoadHere() throws Exception
	{
		Record();
		Mode(AIdex.Mgmt);
		ABodyMgmtData D = DataList();
		assertEquals(1, D.mInfos.length);
		assertEquals("TEST", D.mInfos[0].mFileType);
		assertEquals("-RP-", D.mInfos[0].mModuSpec);
		// file type TEST, EXER, EMGX, ALL; kind E, R, L, P, ALL; part 2, 4, 8 ... back to none
		List<Integer> Shown = new ArrayList<>();
		for (int i = 0; i < 4; i++) { phone.TapUi("ABodyMgmtData:0"); Shown.add(D.mInfos.length); }
		for (int i = 0; i < 5; i++) { phone.TapUi("ABodyMgmtData:1"); Shown.add(D.mInfos.length); }
		for (int i = 0; i < 9; i++) { phone.TapUi("ABodyMgmtData:2"); Shown.add(D.mInfos.length); }
		assertEquals(Arrays.asList(1, 0, 0, 1, 0, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1), Shown);

		phone.TapUi("ABodyMgmtData:100");
		String Mon = D.mInfos[0].mSubFiles[0], Pu2 = D.mInfos[0].mSubFiles[1];
		phone.TapUi("ABodyMgmtData:101");
		assertArrayEquals(new CharSequence[] { "Copy to clipboard" }, Items());
		phone.Pick(0);
		assertTrue(phone.ScreenToasts(false).contains("File copied to clipboard"));

		// paste into an A2P channel 1 pane in Measurement
		Mode(AIdex.Test);
		AIdexGask G = Pane(2);
		phone.TapCtrl(Open(G, "A2P/PUL", 0).mHead.mTitle, -1);
		CharSequence[] Menu = Items();
		assertEquals(Pu2 + " - paste", Menu[Menu.length - 1].toString());
		phone.Pick(Menu.length - 1);
		assertEquals(Pu2, View().mPu2Test[0].Filename);
		assertEquals(Lines(Pu2).size() - 3, View().mPu2Recs[0].TotalSamples());

		// the pane opens the Data list, whose ROM sub-file is loaded here into ROM channel 2
		phone.TapCtrl(G.mFrag.mHead.mTitle, -1); phone.Pick(0); phone.Pick(3);
		ABodyMgmtData Here = DataList();
		phone.TapUi("ABodyMgmtData:100");
		phone.TapUi("ABodyMgmtData:100");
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
		Mode(AIdex.Mgmt);
		ABodyMgmtData D = DataList();
		assertEquals(3, D.mInfos.length);
		String Gone = D.mInfos[0].mName;
		String[] GoneDats = D.mInfos[0].mSubFiles;

		phone.TapUi("ABodyMgmtData:100");
		phone.TapUi("ABodyMgmtData:0");
		phone.Pick(0);
		assertEquals(ABodyMgmtData.ModeList, D.mMode);
		assertEquals(2, D.mInfos.length);
		assertFalse(new File(UserDir, Gone).exists());
		assertFalse(new File(UserDir, GoneDats[0]).exists() || new File(UserDir, GoneDats[1]).exists());

		RectF r = phone.Area("ABodyMgmtData:100");
		phone.LongPress(r.centerX(), r.centerY());
		assertArrayEquals(new boolean[] { true, false }, D.mChoos);
		phone.TapUi("ABodyMgmtData:101");
		phone.TapUi("ABodyMgmtData:2");
		Intent Mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, Mail.getAction());
		List<String> Zipped = new ArrayList<>();
		try (ZipFile z = new ZipFile(((Uri) Mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			z.stream().forEach(e -> Zipped.add(e.getName()));
		}
		List<String> Want = new ArrayList<>(Arrays.asList("/Kim_1234.sso"));
		for (ABodyMgmtData.DataInfo Info : D.mInfos) {
			for (String Dat : Info.mSubFiles) Want.add("Kim_1234/" + Dat);
			Want.add("Kim_1234/" + Info.mName);
			Want.add("Kim_1234/" + Info.mName.replace(".nfo", ".lay"));
		}
		assertEquals(Want, Zipped);

		phone.TapUi("ABodyMgmtData:1");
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

	/** A recording opened from the Data list keeps its parts, channels and length. */
	@Test
	public void RecordingLoadsWithItsPartsChannelsAndLength() throws Exception
	{
		Record();
		Mode(AIdex.Mgmt);
		ABodyMgmtData D = DataList();
		ABodyMgmtData.DataInfo Info = D.mInfos[0];
		// the ROM neck recording shows part icon 1; the A2P one has no part
		assertEquals(2, Info.mPartFlag);
		assertArrayEquals(new int[] { 2, 0 }, Info.mSubParts);
		assertArrayEquals(new int[] { 0, 1 }, Info.mSubChnls);

		phone.TapUi("ABodyMgmtData:100");
		phone.TapUi("ABodyMgmtData:102");
		phone.Answer(true);
		WaitFor("loaded", 10000, () -> !AIdex.mSaving);
		// loaded as virtual channels, after the 2 real ones of each kind
		ARecx Mon = View().mMonRecs[2], Pu2 = View().mPu2Recs[3];
		assertSame(Mon, Pane(0).mFrag.mRec);
		assertSame(Pu2, Pane(1).mFrag.mRec);
		assertEquals(Lines(Info.mSubFiles[0]).size() - 4, Mon.TotalSamples());
		assertEquals(Lines(Info.mSubFiles[1]).size() - 3, Pu2.TotalSamples());
		assertEquals(0, View().mPu2Recs[2].TotalSamples());
		float S = Seconds(Info.mSubFiles[1]);
		assertTrue(S > 3 && S != Math.round(S));
		assertEquals(S, Pu2.TotalSeconds(), 0);
		assertEquals(Seconds(Info.mSubFiles[0]), Mon.TotalSeconds(), 0);
	}

	/** From the start: a 2EMX entry made on the 2EM page with play and stop, and the Data list. */
	void Record2emx()
	{
		LogIn();
		Channels(2, 0, 0);
		phone.TapUi("AIdexHead:2");
		WaitFor("the 2EM page", 5000, () -> AIdex.IsMode(4));
		PageConnect();
		PagePlay();
		phone.Pump(3000);
		Stop("APageEmgx:" + APageEmgx.Cmd_ToolPlay);
		phone.TapUi("APageEmgx:0");
	}

	@Test
	public void A2emxEntryOpensOnThe2emPage() throws Exception
	{
		Record2emx();
		ABodyMgmtData D = DataList();
		assertEquals("2EMX", D.mInfos[0].mFileType);
		assertEquals("----", D.mInfos[0].mModuSpec);
		phone.TapUi("ABodyMgmtData:0");                  // TEST
		assertEquals(0, D.mInfos.length);
		phone.TapUi("ABodyMgmtData:0");                  // EXER, EMGX
		phone.TapUi("ABodyMgmtData:0");
		assertEquals(1, D.mInfos.length);
		String[] Dats = D.mInfos[0].mSubFiles;
		phone.TapUi("ABodyMgmtData:100");
		WaitFor("loaded", 10000, () -> AIdex.IsMode(4) && !AIdex.mSaving);
		for (int i = 0; i < 2; i++) {
			assertEquals(Dats[i], View().mEmgTest[i].Filename);
			assertEquals(Seconds(Dats[i]), View().mEmgRecs[i].TotalSeconds(), 0);
		}
	}

	/** The texts the Data list draws in a frame. */
	List<String> Drawn(ABodyMgmtData D)
	{
		Canvas c = new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
		synchronized (phone.mActivity.mWindow.mRenderLocker) {
			D.OnDraw(c, new Paint(), new UiSet(null, null, null, -1, 0, UiSet.ATTR_ACTIVE), null);
		}
		ShadowLegacyCanvas s = Shadow.extract(c);
		List<String> Texts = new ArrayList<>();
		for (int i = 0; i < s.getTextHistoryCount(); i++) Texts.add(s.getDrawnTextEvent(i).text);
		return Texts;
	}

	/** The kind filter's steps L and P are named PUL and A2P. */
	@Test
	public void KindFilterNamesWhatItKeeps() throws Exception
	{
		Record();
		Mode(AIdex.Mgmt);
		ABodyMgmtData D = DataList();
		for (int i = 0; i < 3; i++) phone.TapUi("ABodyMgmtData:1");
		assertEquals(0, D.mInfos.length);
		assertTrue(Drawn(D).contains("PUL"));
		phone.TapUi("ABodyMgmtData:1");
		assertEquals(1, D.mInfos.length);                // the -RP- recording
		assertTrue(Drawn(D).contains("A2P"));
	}

	/** Mail.. with a 2EMX entry chosen zips the entry's .emgx and goes on to the share intent. */
	@Test
	public void A2emxEntryMailsWithItsEmgx() throws Exception
	{
		Record2emx();
		ABodyMgmtData D = DataList();
		RectF r = phone.Area("ABodyMgmtData:100");
		phone.LongPress(r.centerX(), r.centerY());
		phone.TapUi("ABodyMgmtData:2");
		Intent Mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(Mail);
		try (ZipFile z = new ZipFile(((Uri) Mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			assertNotNull(z.getEntry("Kim_1234/" + D.mInfos[0].mName.replace(".nfo", ".emgx")));
		}
	}
}
