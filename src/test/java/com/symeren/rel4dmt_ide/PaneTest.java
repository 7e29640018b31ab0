/*
 * Drives the measurement screen's panes through their menus. It splits the first pane, opens a ROM
 * program and a virtual 2EM channel, then switches, maximizes, restores and sets the ROM region
 * from the title menu. It closes the bottom pane and reloads the saved layout by leaving and
 * re-entering Test mode. MenuOf taps a control and returns the items of the latest alert dialog,
 * or null when no alert dialog has been shown.
 */
package com.symeren.rel4dmt_ide;

import org.junit.Test;

import static org.junit.Assert.*;

/** The panes of the measurement screen: split, program open, the frag menus, maximize, close. */
public class PaneTest extends PhoneTest
{
	CharSequence[] MenuOf(Object Ctrl, int CtrlId)
	{
		phone.TapCtrl(Ctrl, CtrlId);
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null
			: org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	static String Title(AFrag F) { return F.mHead.mTitle.mCtrlText; }

	@Test
	public void SplitOpenSwitchMaximizeRestoreAndClose() throws Exception
	{
		LogInWithTwoChannels();
		Mode(AIdex.Test);
		AIdexGask Root = Pane(0);
		assertArrayEquals(new CharSequence[] { "Program - open", "Window - split" }, MenuOf(Root, AIdexGask.Cmd_Menu1));
		phone.Pick("Window - split");
		// After the split the root pane becomes the top child, so Top is the same object as Root,
		// as asserted next, while Bottom is a new pane.
		AIdexGask Top = Pane(0).mGasks[0], Bottom = Pane(0).mGasks[1];
		assertSame(Root, Top);

		AFrag Rom = Open(Top, "ROM", 0);
		assertTrue(Rom instanceof AFragMonTest);
		assertSame(View().mMonRecs[0], Rom.mRec);
		WaitFor("the title", 2000, () -> "[ROM-01] Test".equals(Title(Rom)));
		// Channel index 2 lies past the two 2EM channels set by LogInWithTwoChannels. The test
		// expects its IDD to be 256 + 2 and its status icon to answer with a virtual-channel
		// toast.
		AFrag Emg = Open(Bottom, "2EM", 2);              // Virtual 1: a channel past the two set
		assertEquals(256 + 2, Emg.IDD);
		phone.TapCtrl(Emg.mHead.mDevState, -1);
		assertTrue(phone.ScreenToasts(false).contains("Virtual channel."));

		phone.TapCtrl(Rom.mHead.mTitle, -1);
		phone.Pick("View - switch");
		assertEquals(1, Rom.mPage);
		phone.TapCtrl(Rom.mHead.mTitle, -1);
		phone.Pick("View - maximize");
		// Maximize puts the top pane in the root's floating slot and shows the ROM frag on the
		// root; restore puts the frag back in Top and empties the floating slot.
		assertSame(Top, Pane(0).mFloatingGask);
		assertSame(Rom, Pane(0).mFrag);
		phone.TapCtrl(Rom.mHead.mTitle, -1);
		phone.Pick("View - restore");
		assertSame(Rom, Top.mFrag);
		assertNull(Pane(0).mFloatingGask);

		phone.TapCtrl(Rom.mHead.mTitle, -1);
		phone.Pick("ROM region");
		phone.Pick("Knee");
		phone.Pick("flexion-extension");
		phone.Pick("Right");
		WaitFor("the region in the title", 2000, () -> Title(Rom).endsWith("Knee:flexion-extension (R)"));

		phone.TapCtrl(Emg.mHead.mButton, -1);
		phone.Pick("Window - close");
		// Closing the bottom pane collapses the split, so the root is Top again with no child
		// panes. The Test mode layout file then names AFragMonTest.
		assertSame(Top, Pane(0));
		assertNull(Top.mGasks);
		assertTrue(Utils.ReadString(AViewIdex.GetLayoutFile(AIdex.Test)).contains("AFragMonTest"));

		Mode(AIdex.Mgmt);
		// Going to Management and back rebuilds the panes from that layout file, so a new
		// AFragMonTest instance returns with the region in its title.
		Mode(AIdex.Test);                                // the layout comes back
		AFrag Back = Pane(0).mFrag;
		assertTrue(Back instanceof AFragMonTest);
		WaitFor("the title", 2000, () -> Title(Back).startsWith("[ROM-01] Test") && Title(Back).contains("Knee"));
		phone.TapCtrl(Back.mHead.mTitle, -1);
		phone.Pick("View - close");
		assertNull(Pane(0).mFrag);
	}
}
