package com.symeren.rel4dmt_ide;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The head: the 2EM-skin toolbar, the classic mode buttons and their layout options. */
public class HeadTest extends PhoneTest
{
	/** A new user saved from the user list, and so logged in, as the mode buttons need one. */
	static void NewUser(Phone phone)
	{
		Tap(phone, "ABodyMgmtUser:10");
		Tap(phone, "ABodyMgmtUser:100");
		phone.Type("Kim");
		Tap(phone, "ABodyMgmtUser:102");
		phone.Type("1234");
		Tap(phone, "ABodyMgmtUser:10");
		assertNotNull(ADocx.UserPath);
	}

	/** Taps once the screen has settled, as a person does. */
	static void Tap(Phone phone, String Area)
	{
		phone.Settle();
		phone.TapUi(Area);
	}

	/** The app's statics outlive the program here (one JVM): leave them as a new start has them. */
	@After
	public void ForgetUser()
	{
		ADocx.UserPath = null;
		ADocx.UserInfo = null;
		AIdex.is2emSkin = true;
	}

	void WaitMode(int Mode)
	{
		WaitFor("mode " + Mode, 5000, () -> AIdex.mMode == Mode);
	}

	@Test
	public void ToolbarModesLayoutOptionsGuideAndQuit()
	{
		Tap(phone, "AViewIdexLogo:0");
		Tap(phone, "AIdexHead:3");                           // offline: no user, no 2EM page
		assertEquals(0, AIdex.mMode);
		NewUser(phone);

		// 2EM skin: a tool button opens the 2EM page on its tool; MGMT comes back
		Tap(phone, "AIdexHead:3");
		WaitMode(4);
		APageEmgx Page = ((AViewIdex) Top()).mEmgx;
		WaitFor("reaction tool", 3000, () -> Page.mMode == 1 && Page.mToolMode == APageEmgx.ModeX_Reaction);
		Tap(phone, "APageEmgx:0");
		WaitMode(0);
		assertTrue(AIdex.is2emSkin);

		// the guide opens the browser
		ComponentName Browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter Web = new IntentFilter(Intent.ACTION_VIEW);
		Web.addDataScheme("http");
		Web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(phone.mActivity.getPackageManager()).addActivityIfNotPresent(Browser);
		shadowOf(phone.mActivity.getPackageManager()).addIntentFilterForActivity(Browser, Web);
		Tap(phone, "AIdexHead:8");
		Intent Started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Started.getAction());
		assertEquals(Uri.parse("http://www.vendor.example/dataroom1.php"), Started.getData());

		// the classic head: mode buttons, and the current one again offers the layout options
		Tap(phone, "AIdexHead:7");
		Tap(phone, "AIdexHead:50001");
		WaitMode(1);
		Tap(phone, "AIdexHead:50001");
		phone.Pick(2);
		assertFalse(AIdex.mTimeSyncEnable);
		Tap(phone, "AIdexHead:50001");
		phone.Pick(1);
		assertTrue(((AViewIdex) Top()).mLayoutModified[1]);
		Tap(phone, "AIdexHead:50001");
		phone.Pick(0);
		assertFalse(((AViewIdex) Top()).mLayoutModified[1]);
		Tap(phone, "AIdexHead:50001");
		phone.Pick(2);
		assertTrue(AIdex.mTimeSyncEnable);
		Tap(phone, "AIdexHead:50002");
		WaitMode(2);
		Tap(phone, "AIdexHead:50003");
		WaitMode(3);
		Tap(phone, "AIdexHead:50004");
		WaitMode(4);
		// the page's 4DMT button goes back to the classic head
		Tap(phone, "APageEmgx:7");
		WaitMode(0);
		WaitFor("the classic head", 3000, () -> phone.UiAreas().containsKey("AIdexHead:50000"));

		// from the 2EM skin, quit ends the program
		Tap(phone, "AIdexHead:50004");
		WaitMode(4);
		Tap(phone, "APageEmgx:0");
		WaitMode(0);
		Tap(phone, "AIdexHead:9");
		assertTrue(phone.mActivity.isFinishing());
	}
}
