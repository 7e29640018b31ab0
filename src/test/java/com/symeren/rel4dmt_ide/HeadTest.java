package com.symeren.rel4dmt_ide;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The head: the 2EM-skin toolbar, the classic mode buttons and their layout options. */
public class HeadTest extends PhoneTest
{
	void WaitMode(int Mode)
	{
		WaitFor("mode " + Mode, 5000, () -> AIdex.mMode == Mode);
	}

	@Test
	public void ToolbarModesLayoutOptionsGuideAndQuit()
	{
		Main();
		phone.TapUi("AIdexHead:3");                           // offline: no user, no 2EM page
		assertEquals(0, AIdex.mMode);
		NewUser();

		// 2EM skin: a tool button opens the 2EM page on its tool; MGMT comes back
		phone.TapUi("AIdexHead:3");
		WaitMode(4);
		APageEmgx Page = View().mEmgx;
		WaitFor("reaction tool", 3000, () -> Page.mMode == 1 && Page.mToolMode == APageEmgx.ModeX_Reaction);
		phone.TapUi("APageEmgx:0");
		WaitMode(0);
		assertTrue(AIdex.is2emSkin);

		// the guide opens the phone's browser
		phone.TapUi("AIdexHead:8");
		Intent Started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Started.getAction());
		assertEquals(Uri.parse("http://www.vendor.example/dataroom1.php"), Started.getData());

		// the classic head: mode buttons, and the current one again offers the layout options
		ClassicHead();
		Mode(1);
		phone.TapUi("AIdexHead:50001");
		phone.Pick(2);
		assertFalse(AIdex.mTimeSyncEnable);
		phone.TapUi("AIdexHead:50001");
		phone.Pick(1);
		assertTrue(View().mLayoutModified[1]);
		phone.TapUi("AIdexHead:50001");
		phone.Pick(0);
		assertFalse(View().mLayoutModified[1]);
		phone.TapUi("AIdexHead:50001");
		phone.Pick(2);
		assertTrue(AIdex.mTimeSyncEnable);
		Mode(2);
		Mode(3);
		Mode(4);
		// the page's 4DMT button goes back to the classic head
		phone.TapUi("APageEmgx:7");
		WaitMode(0);
		WaitFor("the classic head", 3000, () -> phone.UiAreas().containsKey("AIdexHead:50000"));

		// from the 2EM skin, quit ends the program
		Mode(4);
		phone.TapUi("APageEmgx:0");
		WaitMode(0);
		phone.TapUi("AIdexHead:9");
		assertTrue(phone.mActivity.isFinishing());
	}
}
