/*
 * Drives the User list screen: making, saving, searching, logging in, renaming and deleting users,
 * and refusing bad field values. The helpers turn field and button numbers into UI area ids, and
 * TapUser finds a user's card by its name prefix. The tests check the .sso JSON under the save
 * directory, ADocx.UserPath and the names the list shows.
 */
package com.symeren.rel4dmt_ide;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** Management, User list: users are NAME_REGNUMBER.sso files (and folders) under 4D-MT/. */
public class MgmtUserTest extends PhoneTest
{
	ABodyMgmtUser Open()
	{
		// Pane 0 of the main view holds the user list fragment.
		return ((AFragMgmtUser) Main().mBody.mGasks[0].mFrag).mBody;
	}

	/**
	 * Taps the field's card, then types into the input it opens.
	 */
	void Edit(int Field, String Text)
	{
		phone.TapUi("ABodyMgmtUser:" + (ABodyMgmtUser.Cmd_Card0 + Field));
		phone.Type(Text);
	}

	void Tap(int Button) { phone.TapUi("ABodyMgmtUser:" + (ABodyMgmtUser.Cmd_Button0 + Button)); }

	void TapUser(ABodyMgmtUser U, String Name)
	{
		// Matching on Name + "_" keeps "Kim" from matching a longer name, and index i gives the
		// card offset.
		for (int i = 0; i < U.mNames.length; i++)
			if (U.mNames[i].startsWith(Name + "_")) { phone.TapUi("ABodyMgmtUser:" + (ABodyMgmtUser.Cmd_Card0 + i)); return; }
		fail("no user " + Name + " in " + Arrays.toString(U.mNames));
	}

	@Test
	public void NewEditSaveSearchLoginRenameDelete() throws Exception
	{
		ABodyMgmtUser U = Open();
		Tap(0);                                   // New
		Edit(ABodyMgmtUser.IdKey_Name, "Kim");
		phone.TapUi("ABodyMgmtUser:" + (ABodyMgmtUser.Cmd_Card0 + ABodyMgmtUser.IdKey_Gender));
		phone.Pick(1);                            // Female
		Edit(ABodyMgmtUser.IdKey_DateOfBirth, "90.5.6");
		Edit(ABodyMgmtUser.IdKey_Weight, "70");
		Tap(0);                                   // Save
		// The Reg Number is generated, and the file is named Name_RegNumber.sso from it.
		String Rn = U.NewObj.getString(ABodyMgmtUser.Key_RegNumber);
		File Kim = ADocx.GetSaveFile("Kim_" + Rn + ".sso");
		JSONObject J = new JSONObject(Utils.ReadString(Kim));
		assertEquals(2, J.getInt("Gender"));
		// Gender pick 1 is stored as 2, and "90.5.6" is stored as "1990-05-06".
		assertEquals("1990-05-06", J.getString("Date of Birth"));
		assertEquals(70, J.getInt("Weight"));
		// Saving a new user also logs that user in.
		assertEquals("Kim_" + Rn, ADocx.UserPath);

		Tap(1);                                   // List
		Tap(0); Edit(ABodyMgmtUser.IdKey_Name, "Lee"); Tap(0); Tap(1);
		assertEquals(2, U.mNames.length);
		assertTrue(ADocx.UserPath.startsWith("Lee_"));

		Tap(1); phone.Type("kim");                // Search
		// The lowercase "kim" still finds Kim.
		assertArrayEquals(new String[] { Kim.getName() }, U.mNames);
		TapUser(U, "Kim"); phone.Pick(0);         // Login or edit
		assertEquals("Kim_" + Rn, ADocx.UserPath);
		assertEquals("Kim", ADocx.UserInfo.getString("Name"));

		Edit(ABodyMgmtUser.IdKey_Name, "Cho"); Tap(0);
		Edit(ABodyMgmtUser.IdKey_Name, "Park"); Tap(0);   // rename twice: the file and the folder move
		assertFalse(Kim.exists());
		assertFalse(ADocx.GetSaveFile("Cho_" + Rn + ".sso").exists());
		// The user's folder moves to the new name along with the file.
		assertTrue(ADocx.GetSaveFile("Park_" + Rn).isDirectory());
		assertEquals("Park_" + Rn, ADocx.UserPath);
		Tap(1);
		Tap(1); phone.Type("");                   // search cleared
		assertEquals(2, U.mNames.length);

		TapUser(U, "Park"); phone.Pick(1); phone.Pick(0);  // Delete user, Confirm delete
		// Deleting the logged-in user leaves no one logged in.
		assertNull(ADocx.UserPath);
		assertFalse(ADocx.GetSaveFile("Park_" + Rn + ".sso").exists());
		assertFalse(ADocx.GetSaveFile("Park_" + Rn).exists());
		assertEquals(1, U.mNames.length);
		assertTrue(U.mNames[0].startsWith("Lee_"));
	}

	@Test
	public void CheckedFieldsRefuseBadValues() throws Exception
	{
		ABodyMgmtUser U = Open();
		Tap(0);
		Tap(0);                                   // Save without a name
		assertTrue(phone.ScreenToasts(false).contains("Essential fields: 'Name' 'Reg Number'"));
		Edit(ABodyMgmtUser.IdKey_DateOfBirth, "2999-01-01");
		assertTrue(phone.ScreenToasts(false).contains("Out of range: 2999-01-01"));
		// February 30 is refused as out of range, and so is a future date.
		Edit(ABodyMgmtUser.IdKey_DateOfBirth, "1990-02-30");
		assertTrue(phone.ScreenToasts(false).contains("Out of range: 1990-02-30"));
		Edit(ABodyMgmtUser.IdKey_DateOfBirth, "1799-12-31");
		Edit(ABodyMgmtUser.IdKey_Weight, "0");
		Edit(ABodyMgmtUser.IdKey_Height, "tall");
		// None of the values typed after the failed save is stored: not 1799-12-31, not weight 0,
		// not "tall".
		assertEquals(1, U.NewObj.length());                 // only the generated Reg Number
		assertFalse(U.mModified);
		assertEquals(0, ADocx.GetSaveDirectory().list((d, n) -> n.endsWith(".sso")).length);
	}
}
