package com.symeren.rel4dmt_ide;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Vibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Management, Settings: values (conf.json), importing a zip, the layout editor (LV3FragLayoutFile.json). */
public class MgmtConfTest extends PhoneTest
{
	/**
	 * The card number is an offset from Cmd_Card0, which forms the UI area id to tap.
	 */
	void Tap(int Card) { phone.TapUi("ABodyMgmtConf:" + (ABodyMgmtConf.Cmd_Card0 + Card)); }

	void PickItem(String Item)
	{
		CharSequence[] Items = shadowOf((AlertDialog) phone.LatestDialog()).getItems();
		// Checked first, so a missing item fails with the whole list shown instead of picking
		// index -1.
		assertTrue(Item + " in " + Arrays.toString(Items), Arrays.asList(Items).contains(Item));
		phone.Pick(Arrays.asList(Items).indexOf(Item));
	}

	/** Scrolls the settings to their end: the last cards and the layout rows. */
	void Scroll()
	{
		ABodyMgmtConf C = ((AFragMgmtConf) Pane(2).mFrag).mBody;
		// Stops once CardTarget is -9 or lower, or after three swipes, whichever comes first.
		for (int i = 0; i < 3 && C.CardTarget > -9; i++) phone.Swipe(1588, 1000, 1588, 300);   // 17 cards, 8 shown
	}

	@Test
	public void ValuesAreSavedAndReadBackAfterRestart() throws Exception
	{
		AViewIdex V = Main();
		Tap(0); Tap(0);                           // exceed upper bound: None -> Sound -> Vib.
		Channels(2, 3, 6);
		Scroll();
		Tap(9);
		// After the restart the window size reads back as 1, so the typed 0 ends up at the lower
		// bound.
		phone.Type("0");                  // RMS window size, at least 1
		Tap(10); phone.Pick(3);                   // MVIC fore, rear, evaluation seconds
		Tap(11); phone.Pick(0);
		Tap(12); phone.Pick(5);

		V.mEmgTest[0].OnExerEvent(true, true);    // an exercise exceeding its upper bound vibrates
		Vibrator Vib = (Vibrator) phone.mActivity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(250, shadowOf(Vib).getMilliseconds());

		phone.Close();                            // a new process starts with the defaults
		Boot();
		V = Main();
		// The first value is 2, reached by the two taps on card 0, and the other three stay 0.
		assertArrayEquals(new int[] { 2, 0, 0, 0 }, V.mConf.mNotiVals);
		assertArrayEquals(new int[] { 2, 3, 6 }, V.mConf.mNumChns);
		assertEquals(1, AConfData.mEmgRmsWinSize);
		// The picks 3, 0 and 5 read back as 3, 0 and 5 seconds, so on these cards the item index
		// equals the seconds.
		assertEquals(3, AConfData.mEmgMvicForeSecs);
		assertEquals(0, AConfData.mEmgMvicBackSecs);
		assertEquals(5, AConfData.mEmgMvicBodySecs);
	}

	@Test
	public void ImportZipExtractsUsersAndTheirData() throws Exception
	{
		File Dl = new File(Environment.getExternalStorageDirectory(), "Download");
		Dl.mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(Dl, "export.zip")))) {
			// Three entries: a user file, a data file in that user's folder, and one whose path
			// begins with "../".
			String[][] Entries = { { "Park_77.sso", "{\"Name\":\"Park\",\"Reg Number\":\"77\"}" },
				{ "Park_77/240101_120000_nfo_test_0001_00.nfo", "[]" }, { "../outside.txt", "x" } };
			for (String[] e : Entries) { z.putNextEntry(new ZipEntry(e[0])); z.write(e[1].getBytes()); z.closeEntry(); }
		}
		AViewIdex V = Main();
		Tap(4);
		PickItem("Download/");
		PickItem("export.zip");
		// Only 2 files are counted out of 3 entries; the "../" entry is neither counted nor
		// written above Download.
		assertTrue(phone.ScreenToasts(false).contains("2 files imported.\r\nPlease log-in again."));
		assertTrue(ADocx.GetSaveFile("Park_77/240101_120000_nfo_test_0001_00.nfo").isFile());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "outside.txt").exists());
		ABodyMgmtUser U = ((AFragMgmtUser) V.mBody.mGasks[0].mFrag).mBody;
		// Only the .sso is listed as a user, not the folder extracted beside it.
		assertArrayEquals(new String[] { "Park_77.sso" }, U.mNames);
	}

	@Test
	public void LayoutEditorResetsAndSetsTheMeasurementPanes() throws Exception
	{
		AViewIdex V = Main();
		NewUser();                                // for the mode buttons
		Scroll();
		File Lay = ADocx.GetSaveFile("LV3FragLayoutFile.json");
		// Rows Cmd_Layout+4 and +5 are panes 0 and 1; +8 and +9, tapped after the split, set the
		// two halves of pane 0.
		int Pane0 = ABodyMgmtConf.Cmd_Layout + 4, Pane1 = Pane0 + 1;
		phone.TapUi("ABodyMgmtConf:" + Pane0); PickItem("Panel split");
		assertTrue(new JSONObject(Utils.ReadString(Lay)).getJSONObject("PaneFrags[0]").has("Frags[0]"));
		Tap(13);                                  // Reset layout
		JSONObject J = new JSONObject(Utils.ReadString(Lay));
		// After the reset, each of the three panes is stored as Idd -1 with PrfView 0, and the
		// split is gone.
		for (int p = 0; p < 3; p++) assertEquals("{\"Idd\":-1,\"PrfView\":0}", J.getJSONObject("PaneFrags[" + p + "]").toString());

		phone.TapUi("ABodyMgmtConf:" + Pane0); PickItem("Panel split");
		phone.TapUi("ABodyMgmtConf:" + (ABodyMgmtConf.Cmd_Layout + 8)); PickItem("Module select...");
		PickItem("ROM module"); PickItem("Virtual 1");
		phone.TapUi("ABodyMgmtConf:" + (ABodyMgmtConf.Cmd_Layout + 9)); PickItem("Module select...");
		PickItem("2EM module"); PickItem("Virtual 2");
		phone.TapUi("ABodyMgmtConf:" + Pane1); PickItem("Module select..."); PickItem("Data list");
		J = new JSONObject(Utils.ReadString(Lay));
		// The Idd values follow the picks in order: ROM Virtual 1, 2EM Virtual 2, then Data list
		// for pane 1.
		assertEquals(0, J.getJSONObject("PaneFrags[0]").getJSONObject("Frags[0]").getInt("Idd"));
		assertEquals(257, J.getJSONObject("PaneFrags[0]").getJSONObject("Frags[1]").getInt("Idd"));
		assertEquals(-2, J.getJSONObject("PaneFrags[1]").getInt("Idd"));

		ClassicHead();
		Mode(AIdex.Test);
		// Pane 0 must hold sub-panes from the split and pane 1 a fragment before their types are
		// checked.
		WaitFor("measurement panes", 5000, () -> V.mBody.mGasks[0].mGasks != null && V.mBody.mGasks[1].mFrag != null);
		assertTrue(V.mBody.mGasks[0].mGasks[0].mFrag instanceof AFragMonTest);
		assertTrue(V.mBody.mGasks[0].mGasks[1].mFrag instanceof AFragEmgTest);
		assertTrue(V.mBody.mGasks[1].mFrag instanceof AFragMgmtData);
	}
}
