/*
 * Checks each way the program can start from the logo screen, booted fresh by PhoneTest. Start
 * reaches the head and the Management panes, and the back key offers exit or a PNG screenshot.
 * Setting a password takes the new phrase on the keypad twice and then the old one, and works
 * again after a restart; a confirmation that does not match finishes the activity. A zero-length
 * certificate file in Download still lets the program start.
 */
package com.symeren.rel4dmt_ide;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: logo screen, Start, the password keypad and the back key. */
public class StartTest extends PhoneTest
{
	@Test
	public void StartOpensMainScreenWithHeadAndManagementPanes()
	{
		assertTrue(Top() instanceof AViewIdexLogo);
		phone.TapUi("AViewIdexLogo:0");
		// The test waits until all four named hit areas are drawn, so every pane has laid out
		// before the top view is checked.
		WaitFor("main screen panes", 5000, () -> phone.UiAreas().keySet().containsAll(java.util.Arrays.asList(
			"AIdexHead:0", "ABodyMgmtUser:20", "ABodyMgmtData:10", "ABodyMgmtConf:0")));
		assertTrue(Top() instanceof AViewIdex);
	}

	@Test
	public void BackKeyOffersExitAndSavesTheScreen()
	{
		phone.TapUi("AViewIdexLogo:0");
		phone.Back();
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Select...", d.getTitle().toString());
		assertArrayEquals(new CharSequence[] { "Exit the application", "Save current screen" }, d.getItems());
		// Item 1 is "Save current screen". The test expects exactly one PNG file under
		// 4D-MT/_Screenshots in external storage.
		phone.Pick(1);
		File Shots = new File(Environment.getExternalStorageDirectory(), "4D-MT/_Screenshots");
		WaitFor("a saved screen", 5000, () -> Shots.list() != null && Shots.list().length == 1 && Shots.list()[0].endsWith(".png"));
		phone.Back();
		// Item 0 is "Exit the application", which finishes the activity.
		phone.Pick(0);
		assertTrue(phone.mActivity.isFinishing());
	}

	void Keys(String Phrase)
	{
		// Each character maps to a keypad hit id offset from Cmd_PassChars by its char code. For
		// example, '1' (code 49) taps Cmd_PassChars + 49.
		for (char c : Phrase.toCharArray()) phone.TapUi("AViewIdexLogo:" + (AViewIdexLogo.Cmd_PassChars + c));
	}

	@Test
	public void SetPasswordTakesNewPhraseTwiceThenTheOldOneAndTheNextStartOpensWithIt()
	{
		phone.TapUi("AViewIdexLogo:1");
		Keys("1234");
		assertTrue(phone.ScreenToasts(false).contains("password step 2"));
		Keys("1234");
		assertTrue(phone.ScreenToasts(false).contains("password step 3"));
		// The third step takes the old phrase, here four '*' keys; after it the main screen must
		// open.
		Keys("****");
		WaitFor("main screen", 3000, () -> Top() instanceof AViewIdex);
		// Restart keeps the app's preferences, so at the next start the logo takes the new phrase
		// "1234" on its own.
		phone.Restart();
		assertTrue(Top() instanceof AViewIdexLogo);
		Keys("1234");
		WaitFor("main screen after a restart", 3000, () -> Top() instanceof AViewIdex);
	}

	@Test
	public void WrongConfirmationEndsTheProgram()
	{
		phone.TapUi("AViewIdexLogo:1");
		Keys("1234");
		Keys("4321");
		assertTrue(phone.mActivity.isFinishing());
		// After the mismatch, nothing is stored under key "pph" in the "pph" preferences.
		assertNull(phone.mActivity.getSharedPreferences("pph", Context.MODE_PRIVATE).getString("pph", null));
	}

	/** An empty .crt in Download, as a broken download leaves it, doesn't hold up the start. */
	@Test
	public void EmptyCertificateFileInDownloadStillStarts() throws Exception
	{
		// Runs Utils.CodeZip on a zero-length array in a daemon thread and joins it for at most 5
		// s. A hang then fails the assertion instead of stalling the whole test run.
		Thread Read = new Thread(() -> { try { Utils.CodeZip(new byte[0], false); } catch (Exception e) { } });
		Read.setDaemon(true);
		Read.start();
		Read.join(5000);
		assertFalse("reading an empty certificate never ends", Read.isAlive());
		File Dl = new File(Environment.getExternalStorageDirectory(), "Download");
		Dl.mkdirs();
		// An empty broken.crt is placed in Download before the restart, and Start must still reach
		// the main screen within 5 s.
		new File(Dl, "broken.crt").createNewFile();
		phone.Restart();
		phone.TapUi("AViewIdexLogo:0");
		WaitFor("main screen", 5000, () -> Top() instanceof AViewIdex);
	}
}
