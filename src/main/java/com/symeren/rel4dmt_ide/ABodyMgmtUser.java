/*
 * Manages user records stored as JSON ".sso" files in the save directory and shows them as a
 * vertically snapping list of cards. In list mode (mMode 0) every record is loaded, filtered by a
 * search word against name and reg number, and shown with New and Search buttons; tapping a card
 * offers login/edit or delete. In edit mode (mMode 1) the cards are the nine fields of NewObj,
 * each changed through a dialog and checked in Edit_OnEdit; Save writes the file, moves the
 * record's data directory to match, and makes the record the current user in ADocx. Dialog
 * callbacks run under mWindow.mRenderLocker. Touch scrolling, OnScroll and OnDraw share CardScroll
 * and CardTarget, and CorrectScroll keeps CardTarget zero or negative.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.io.File;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * A control whose two modes share one card area and one pair of buttons; mMode decides whether the
 * cards are records or fields.
 */
class ABodyMgmtUser extends ACtrl
{
	/**
	 * Keeps the owning view, which is used for scrolling, the gask tree and user-change
	 * broadcasts.
	 */
	ABodyMgmtUser(MainActivity _Activity, AViewIdex _View)
	{
		super(_Activity, -1);
		mView = _View;
	}
	
	/**
	 * Reads DirName + ".sso" and returns the stored name, a CRLF, then the directory name; a
	 * missing file, bad JSON or any other failure gives null.
	 */
	static String Util_GetHeadTextFromDirName(String DirName)
	{
		try
		{
			String JStr = Utils.ReadString(ADocx.GetSaveFile(DirName + ".sso"));
			JSONObject J = new JSONObject(JStr);
			return Utils.JsonGetString(J, Key_Name) + "\r\n" + DirName;
		}
		catch(Exception Ex)
		{
			return null;
		}
	}

	static String Util_GetDirNamePart(String SsoFilename)
	{
		return SsoFilename.substring(0, SsoFilename.indexOf('.'));
	}

	/**
	 * Example: Name "J.Doe" and RNum "12/3" give "J;Doe_12@3".
	 */
	static String Util_GetDirName(String Name, String RNum) throws Exception
	{
		// '.', '/' and '\' in the name and reg number are replaced so they cannot add path levels,
		// and so Util_GetDirNamePart's cut at the first '.' lands on the ".sso" extension.
		return (Name + "_" + RNum).replace('.', ';').replace('/', '@').replace('\\', '#');
	}
		
	void SetProperHeadTitle()
	{
		// Intentionally empty.
	}
	
	/**
	 * Children are removed depth first because File.delete does not remove a non-empty directory.
	 */
	static void Util_DeleteRecursive(File fileOrDirectory)
	{
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            Util_DeleteRecursive(child);

	    fileOrDirectory.delete();
	}

	
	File GetSaveDir()
	{
		return ADocx.GetSaveDirectory();
	}

	/**
	 * Rebuilds mNames and mInfos from the full arrays. With no search they simply alias mNamesAll
	 * and mInfosAll; otherwise the two filtered arrays stay parallel and keep file order.
	 */
	void ApplySearch()
	{

		Ctrl_InvalidateCommands();
		if (mSearch == null)
		{
			mNames = mNamesAll;
			mInfos = mInfosAll;
			return;
		}

		// Lowercased once so the match is a case-insensitive substring test; searching "kim"
		// matches a name "Kim Lee".
		String SearchLo = mSearch.trim().toLowerCase();
		int[] Indices = new int[mNamesAll.length];
		int NumMatches = 0;
		for (int i = 0; i < mNamesAll.length; i++)
		{
			String InfoName = null,
				   InfoRnum = null;
			try { InfoName = Utils.JsonGetString(mInfosAll[i], ABodyMgmtUser.Key_Name);
				  // A record whose fields can't be read leaves both values null and is not
				  // matched, so it drops out of the filtered list.
				  InfoRnum	= Utils.JsonGetString(mInfosAll[i], ABodyMgmtUser.Key_RegNumber); } catch(Exception Ex) {}
				if ((InfoName != null && InfoName.toLowerCase().contains(SearchLo)) ||
					(InfoRnum != null && InfoRnum.toLowerCase().contains(SearchLo)))
					Indices[NumMatches++] = i;
		}

		// Indices holds the first NumMatches matching positions, which are copied out so mNames[i]
		// and mInfos[i] keep describing the same file.
		mNames = new String[NumMatches];
		mInfos = new JSONObject[NumMatches];
		for (int i = 0; i < NumMatches; i++)
		{
			mNames[i] = mNamesAll[Indices[i]];
			mInfos[i] = mInfosAll[Indices[i]];
		}
	}
	
	// Loads every .sso file in the save directory.
	void ListAllInfoFiles()
	{
		FilenameFilter fnf = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
			    {
			    	return filename.toLowerCase().endsWith(".sso");
			    }
			};
			
		// File.list returns null when the directory is missing or unreadable, so an empty array is
		// used instead.
		mNamesAll = GetSaveDir().list(fnf);
		if (mNamesAll == null)
			mNamesAll = new String[0];
		mInfosAll = new JSONObject[mNamesAll.length];
		// A file that fails to read or parse leaves a null slot and shows one toast. Its name
		// stays in mNamesAll so the arrays keep the same length.
		for (int i = 0; i < mNamesAll.length; i++)
		{
			try
			{
				String JStr = Utils.ReadString(ADocx.GetSaveFile(mNamesAll[i]));
				mInfosAll[i] = new JSONObject(JStr);
			}
			catch(Exception Ex)
			{
				ToastException(Ex);
			}

		}

		// The current filter is reapplied to the fresh data, and the layout update clamps the
		// scroll to the new card count.
		ApplySearch();
		OnChangeLayout();
	}
	
	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		// The first creation starts in list mode at the remembered list position and loads all
		// records.
		if (FirstCreate)
		{
			mMode = 0;
			CardTarget = List_CardTarget;
			ListAllInfoFiles();
			SetProperHeadTitle();
		}
	}
	
	@Override
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		// Relayout happens only when the base class accepts the layout and it is not the first
		// one.
		if (super.OnLayoutBegin(FirstLayout) && !FirstLayout)
		{
			OnChangeLayout();
			return true;
		}
		
		return false;
	}
	
	private static void ToastException(Exception e)
	{
		AToast.Show("에러 (" + e.getClass().getSimpleName() + "," + e.getMessage() + ")");
	}
	
	/**
	 * Resets selection, highlight fade and the modified flag. Entering edit mode saves the list
	 * position before putting CardTarget at the top; returning to the list drops NewObj, restores
	 * that position and reloads the files. CorrectScroll runs last so the target fits the new
	 * mode's card count.
	 */
	private void Mode_Change(int NewMode)
	{
		mScrollAlpha = 1.0f;
		mSelected = -1;
		mModified = false;
		Ctrl_InvalidateCommands();
		mMode = NewMode;
		if (mMode == 1)
		{
			List_CardTarget = CardTarget;
			CardTarget = 0;
		}
		else if (mMode == 0)
		{
			NewObj = null;
			CardTarget = List_CardTarget;
			ListAllInfoFiles();
		}
		CorrectScroll();
	}
	
	/**
	 * Counts the user-management fragments in the view's gask tree whose body is in edit mode;
	 * callers use a non-zero result to refuse a second edit.
	 */
	int GetNumberOfEditingUser()
	{
		int NumEditing = 0;
		
		ArrayList<AIdexGask> ListGasks = new ArrayList<AIdexGask>();
		AIdexGask.FindGaskWithFragClass(mView.mBody.mGasks, AFragMgmtUser.class.getSimpleName(), ListGasks);
		for (int i1 = 0; i1 < ListGasks.size(); i1++)
		{
			AIdexGask Gask = ListGasks.get(i1);
			AFragMgmtUser Frag = (AFragMgmtUser)Gask.mFrag;
			if (Frag.mBody.mMode == 1)
				NumEditing++;
		}
		
		ListGasks.clear();
		return NumEditing;
	}
	
	void OnUserChange()
	{
		ListAllInfoFiles();
		SetProperHeadTitle();
	}
	
	void OnLoginSuccess()
	{
		ADocx.GetUserDirectory().mkdirs();
		mView.BroadcastUserChange(true, true);
	}
	
	/**
	 * On a matching reg number the selected record is copied into NewObj through a toString round
	 * trip, so edits don't touch the mInfos entry. A null RegNumber throws inside the try and ends
	 * in a toast.
	 */
	void Login_Password(String RegNumber)
	{
		TLog.i("Login_Password");
		
		try
		{
			JSONObject J = mInfos[mSelected];
			String InfoRegNumber = Utils.JsonGetString(J, ABodyMgmtUser.Key_RegNumber);
			
			if (RegNumber.equals(InfoRegNumber))
			{
				NewObj = new JSONObject(J.toString());
				// EditIndex is taken before Mode_Change, which resets mSelected to -1.
				// Mode_Change(1) does not reload the lists, so mNames[EditIndex] is still the same
				// file afterwards.
				EditIndex = mSelected;
				EditFilename = mNames[EditIndex];
				Mode_Change(1);
				String TheDirName = Util_GetDirNamePart(mNames[EditIndex]);
				// The user switch happens only when the record's directory differs from the
				// current user path: the old user is invalidated, then ADocx is pointed at the new
				// directory, which is created if needed.
				if (!TheDirName.equals(ADocx.UserPath))
				{
					mView.App_InvalidateUser();			// 여기를 직접 부르네.
					ADocx.UserPath = TheDirName;
					ADocx.UserInfo = J;
					ADocx.GetUserDirectory().mkdirs();
					
				
					OnLoginSuccess();		// mView.BroadcastUserChange 부름.
				}
			}
			else
			{
				AToast.Show("Reg Number doesn't match");
			}
		}
		catch(Exception Ex)
		{
			ToastException(Ex);
		}
	}
	
	void Login_Start()
	{
		TLog.i("Login_Start");

		// Only one user may be in edit mode at a time across all user fragments.
		if (GetNumberOfEditingUser() > 0)
		{
			AToast.Show("Can not edit multiple users simultaneously");
			return;
		}
		
		String InfoName = null,
			   InfoRegNumber = null;
		try { InfoName = Utils.JsonGetString(mInfos[mSelected], ABodyMgmtUser.Key_Name);
				InfoRegNumber = Utils.JsonGetString(mInfos[mSelected], ABodyMgmtUser.Key_RegNumber); } catch(Exception Ex) {}
		// When Login_CheckPassword is set and the name isn't the one exempted literal, the user
		// must type the reg number. Otherwise the stored number is passed on, so Login_Password
		// compares it with itself.
		if (Login_CheckPassword && (InfoName == null || !InfoName.equals("홍길동")))
		{
			mActivity.TextDialog(android.R.drawable.ic_dialog_info, "Registration number...", "Enter registration number",
				"", 16785410,
				new TextDialog.OnSelectListener()
					{
						public  void onSelect(String Text)
						{
							// The dialog callback takes the render lock so the state change can't
							// run while a draw holding the same lock is in progress.
							synchronized (mWindow.mRenderLocker)
							{
								Login_Password(Text);
							}
						}
					},
				new TextDialog.OnCancelListener()
					{
						public  void onCancel()
						{
						}
					});
		}
		else
			Login_Password(InfoRegNumber);
	}
	
	/**
	 * Asks for a single confirmation. On confirm it deletes the record file, reloads the list,
	 * logs out if the record was the current user, and then deletes the record's data directory.
	 */
	void List_OnItemDelete()
	{
		TLog.i("List_OnItemDelete");
		
		try
		{
			String InfoName = Utils.JsonGetString(mInfos[mSelected], ABodyMgmtUser.Key_Name);
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Confirm delete");
			mActivity.SelectDialog(InfoName, Items, 1,
				new SelectDialog.OnSelectListener()
					{
						public  void onSelect(int Index, String Item)
						{
							synchronized (mWindow.mRenderLocker)
							{
								if (Index == 0)
								{
									// Delete .sso
									String Name = mNames[mSelected];
									// Name is read before mSelected is reset and the list
									// reloaded, because both change what mNames[mSelected] refers
									// to.
									File DelFile = ADocx.GetSaveFile(Name);
									DelFile.delete();
									mSelected = -1;
									ListAllInfoFiles();
									
									String TheDirName = Util_GetDirNamePart(Name);
									// Deleting the current user clears ADocx and sends the full
									// broadcast; any other deletion sends the broadcast with false
									// as its first flag.
									if (TheDirName.equals(ADocx.UserPath))
									{
										// 사용자 로그아웃
										mView.App_InvalidateUser();
										ADocx.UserPath = null;
										ADocx.UserInfo = null;
										mView.BroadcastUserChange(true, true);
									}
									else
									{
										mView.BroadcastUserChange(false, true);
									}
									
									// Delete Directory + subdirs
									File DelDir = ADocx.GetSaveFile(TheDirName);
									Util_DeleteRecursive(DelDir);
								}
							}
						}
					},
				mActivity.SelectDialogOnCancelDummy);
		}
		catch(Exception Ex)
		{
			ToastException(Ex);
		}
	}
	
	/**
	 * Checks and stores one field of NewObj, chosen by mSelected. A null value (no text) is
	 * ignored, and any early return leaves mModified unchanged.
	 */
	void Edit_OnEdit(String NewValue)
	{
		TLog.i("Edit_OnEdit");

		if (NewValue == null)
			return;
		try
		{
			NewValue = NewValue.trim();
			String Key = FieldKeys[mSelected];
			switch (mSelected)
			{
			// 텍스트
			case 0: case 2: case 3: case 6: case 7: case 8:
				{
					// Date of birth: the separator is the first non-digit that follows a digit,
					// '-' by default, so "2000/01/15" splits on '/'. It is escaped with a
					// backslash because split takes a regex.
					if (mSelected == 3)
					{
						char Splitter = '-';
						int len = NewValue.length();
						boolean FoundNumericChars = false;
						for (int i1 = 0; i1 < len; i1++)
						{
							char ch = NewValue.charAt(i1);
							if (ch >= '0' && ch <= '9')
							{
								FoundNumericChars = true;
								continue;
							}
							if (FoundNumericChars)
							{
								Splitter = ch;
								break;
							}
						}
						String[] Params = NewValue.split("\\" + Character.toString(Splitter));
						// Fewer than three parts, as in "5-3", is ignored without a message; a
						// part that isn't a number throws and shows a toast.
						if (Params.length < 3)
							return;
						Calendar cal = Calendar.getInstance();
						int NowY = cal.get(Calendar.YEAR);
						int NowM = cal.get(Calendar.MONTH) - Calendar.JANUARY + 1;
						int NowD = cal.get(Calendar.DAY_OF_MONTH);
						int DateY = Integer.parseInt(Params[0]);
						int DateM = Integer.parseInt(Params[1]);
						int DateD = Integer.parseInt(Params[2]);
						// Two-digit years take the current century when they are not above the
						// current year's last two digits, and the previous century otherwise. When
						// NowY % 100 is 30, 25 stays in this century and 45 goes to the one
						// before.
						if (DateY >= 0 && DateY <= 99)
						{
							if (DateY <= NowY % 100)
								DateY += (NowY / 100) * 100;
							else
								DateY += (NowY / 100) * 100 - 100;
						}
						boolean Valid = true;
						if (Valid)
						{
							// Years below 1800 and future years are rejected.
							if (DateY < 1800 || DateY > NowY)
								Valid = false;
						}
						if (Valid)
						{
							if (DateM < 1 || DateM > 12 ||
								(DateY == NowY && DateM > NowM))
									Valid = false;
						}
						if (Valid)
						{
							// Day 1 is set so the calendar can't roll over before getActualMaximum
							// reports the month's length (28 to 31); a day later than today in the
							// current month is rejected.
							cal.set(DateY, DateM - 1 + Calendar.JANUARY, 1);
							if (DateD < 1 || DateD > cal.getActualMaximum(Calendar.DAY_OF_MONTH) ||
								(DateY == NowY && DateM == NowM && DateD > NowD))
									Valid = false;
						}
						
						if (!Valid)
						{
							AToast.Show("Out of range: " + NewValue);
							return;
						}
						// Stored zero-padded, so "99-5-3" becomes year-month-day as four, two and
						// two digits.
						NewValue = String.format("%04d-%02d-%02d", DateY, DateM, DateD);
					}
					Utils.JsonPut(NewObj, Key, NewValue);
				}
				break;
			// 수치
			case 1: case 4: case 5:
				{
					int Int;
					// Gender
					if (mSelected == 1)
					{
						// Gender text maps to 1 for m/male, 2 for f/female and 3 for "*"/etc.;
						// anything else is ignored.
						NewValue = NewValue.toLowerCase();
						if (NewValue.equals("m") || NewValue.equals("male"))
							Int = 1;
						else if (NewValue.equals("f") || NewValue.equals("female"))
							Int = 2;
						else if (NewValue.equals("*") || NewValue.equals("etc."))
							Int = 3;
						else
							return;
					}
					else
					{
						// Weight and height must be positive integers; zero or less is ignored.
						Int = Integer.parseInt(NewValue);
						if (Int <= 0)
							return;
					}
					Utils.JsonPut(NewObj, Key, Int);
				}
				break;
			}
			mModified = true;
		}
		catch(Exception Ex)
		{
			ToastException(Ex);
		}
	}
	
	private String _GenerateUniqueRegNumber()
	{
		// The string from Utils.GetUUIDEx is read as base 16 and written in base 10, then "@" and
		// the Unix time in seconds are appended, so a hex "ff" gives "255@" followed by the
		// seconds.
		BigDecimal Uid = Utils.BigDecimalFromBaseString(Utils.GetUUIDEx(mActivity, 0), 16);
		long Sec = System.currentTimeMillis() / 1000;
		return Utils.BigDecimalToBaseString(Uid, 10) + "@" + Sec;
	}

	private void List_OnClickNew()
	{
		TLog.i("List_OnClickNew");

		if (GetNumberOfEditingUser() > 0)
		{
			AToast.Show("Can not edit multiple users simultaneously");
			return;
		}
		
		// A new record starts with only a generated reg number. EditIndex -1 and a null
		// EditFilename tell Save that there is no old file or directory to move.
		NewObj = new JSONObject();
		try { Utils.JsonPut(NewObj, Key_RegNumber, _GenerateUniqueRegNumber()); } catch(Exception Ex) {};
		EditIndex = -1;
		EditFilename = null;
		Mode_Change(1);
	}
	
	private void List_OnClickSearch()
	{
		TLog.i("List_OnClickSearch");
		mActivity.TextDialog(android.R.drawable.ic_dialog_info, "Search", "Input word", mSearch, 0,
			new TextDialog.OnSelectListener()
				{
					public  void onSelect(String Text)
					{
						synchronized (mWindow.mRenderLocker)
						{
							List_OnSearch(Text);
						}
					}
				},
			new TextDialog.OnCancelListener()
				{
					public  void onCancel()
					{
					}
				});
	}
	
	private void List_OnSearch(String Text)
	{
		
		// A blank or all-space entry clears the filter; any other entry is stored trimmed.
		if (Text == null || Text.trim().length() == 0)
		{
			mSearch = null;
		}
		else
		{
			mSearch = Text.trim();
		}
		ApplySearch();
		OnChangeLayout();
	}
	
	private void List_OnClickItem()
	{
		TLog.i("List_OnClickItem");

		try
		{
			String InfoName = Utils.JsonGetString(mInfos[mSelected], ABodyMgmtUser.Key_Name);
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Login or edit");
			Items.add("Delete user");
			mActivity.SelectDialog(InfoName, Items, 1,
				new SelectDialog.OnSelectListener()
					{
						public  void onSelect(int Index, String Item)
						{
							synchronized (mWindow.mRenderLocker)
							{
								switch (Index)
								{
								case 0: Login_Start(); break;
								case 1: List_OnItemDelete(); break;
								}
							}
						}
					},
				mActivity.SelectDialogOnCancelDummy);
		}
		catch(Exception Ex)
		{
			ToastException(Ex);
		}
	}
	
	/**
	 * Name and reg number are required because they form the file and directory name. The new file
	 * is written first, and only then is the old one removed.
	 */
	private void Edit_OnClickSave()
	{
		TLog.i("Edit_OnClickSave");

		try
		{
			String Name = Utils.JsonGetString(NewObj, Key_Name);
			String RNum = Utils.JsonGetString(NewObj, Key_RegNumber);
			if (Name == null || RNum == null)
			{
				AToast.Show("Essential fields: 'Name' 'Reg Number'");
				return;
			}
			String NewPrefix = Util_GetDirName(Name, RNum);
			String NewFilename = NewPrefix + ".sso";
			File NewSsoDir = ADocx.GetSaveFile(NewPrefix);
			File NewSsoFile = ADocx.GetSaveFile(NewFilename);
			// JSON indented by one space per level.
			String JStr = NewObj.toString(1);
			Utils.WriteString(NewSsoFile, JStr);
			
			// On a rename the old file is deleted and the old data directory is moved onto the new
			// name, replacing any directory already there. A new record (null EditFilename) skips
			// this, and its directory comes from the mkdirs below.
			if (EditFilename != null && !NewFilename.equals(EditFilename))
			{
				String OldFilename = EditFilename;
				String OldPrefix = Util_GetDirNamePart(OldFilename);
				File OldSsoDir = ADocx.GetSaveFile(OldPrefix);
				File OldSsoFile = ADocx.GetSaveFile(OldFilename);
				if (OldSsoFile.exists())
					OldSsoFile.delete();
				if (OldSsoDir.exists())
				{
					if (NewSsoDir.exists())
					{
						Util_DeleteRecursive(NewSsoDir);
					}
					
					OldSsoDir.renameTo(NewSsoDir);
				}
				else
					NewSsoDir.mkdirs();
			}
			
			EditIndex = -1;
			EditFilename = NewFilename;
			mModified = false;
			
			String TheDirName = Util_GetDirNamePart(NewFilename);
			// Saving makes this record the current user: a different directory triggers a full
			// user switch, and the same one just refreshes UserInfo and broadcasts.
			if (!TheDirName.equals(ADocx.UserPath))
			{
				mView.App_InvalidateUser();			// 여기를 직접 부르네.
				ADocx.UserPath = TheDirName;
				ADocx.UserInfo = NewObj;
				
			
				ADocx.GetUserDirectory().mkdirs();
				OnLoginSuccess();		// mView.BroadcastUserChange(true, true);
			}
			else
			{
				ADocx.UserInfo = NewObj;
				mView.BroadcastUserChange(false, true);
			}
			// NewObj is rebuilt from the saved text, so later edits don't change the object now
			// held in ADocx.UserInfo.
			NewObj = new JSONObject(JStr);
			AToast.Show("Saved");
		}
		catch(Exception Ex)
		{
			ToastException(Ex);
		}
	}

	private void Edit_OnClickList()
	{
		
		TLog.i("Edit_OnClickList");

		// With unsaved changes the user must confirm. Confirming clears the flag and calls again,
		// which then takes the Mode_Change(0) path.
		if (mModified)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Ignore modification and go to list");
			mActivity.SelectDialog("Some attributes modified", Items, 1,
				new SelectDialog.OnSelectListener()
					{
						public  void onSelect(int Index, String Item)
						{
							synchronized (mWindow.mRenderLocker)
							{
								if (Index == 0)
								{
									mModified = false;
									Edit_OnClickList();
								}
							}
						}
					},
				mActivity.SelectDialogOnCancelDummy);
		}
		else
			Mode_Change(0);
	}
	
	/**
	 * Opens the editor for the selected field, seeded with its current value. Gender uses a
	 * three-choice dialog that feeds "M", "F" or "*" through Edit_OnEdit and returns early; the
	 * other fields use a text dialog whose result goes to Edit_OnEdit.
	 */
	private void Edit_OnClickItem()
	{
		TLog.i("Edit_OnClickItem");

		try
		{
			String Key = FieldKeys[mSelected];
			String Desc = null,
				   Str = null;
			int DlgFlags = 16777216;
			switch (mSelected)
			{
			case 0: case 2: case 3: case 6: case 7: case 8:		// 텍스트, Key_Name Key_DateOfBirth Key_TPhone Key_HPhone Key_EMail Key_RegNumber
				{

					Str = Utils.JsonGetString(NewObj, Key);
					// A missing text value is shown as an empty box rather than null.
					if (Str == null)
						Str = "";
					if (mSelected == 3)		// Key_DateOfBirth
						Desc = "ex) 2000-01-01";
					else if (mSelected == 6)
						Desc = "ex) 02-1234-5678";
					else if (mSelected == 7)
						Desc = "ex) name@gmail.com";
					else if (mSelected == 8)
						Desc = "ex) 010-1234-5678";
					if (mSelected == 2)			// Key_RegNumber
						DlgFlags |= 0x2002;
				}
				break;
			case 1:		// Gender
				{

					final int TheIndexForF = 1;
					ArrayList<String> Items = new ArrayList<String>();
					Items.add("Male");
					Items.add("Female");
					Items.add("Ignore");
					mActivity.SelectDialog("Gender select...", Items, TheIndexForF,
						new SelectDialog.OnSelectListener()
							{
								public  void onSelect(int Index, String Item)
								{
									synchronized (mWindow.mRenderLocker)
									{
										final String GenderStr;
										
										if (Index == 0)
											GenderStr = "M";
										else if (Index == 1)
											GenderStr = "F";
										else
											GenderStr = "*";
										
										Edit_OnEdit(GenderStr);
									}
								}
							},
						mActivity.SelectDialogOnCancelDummy);
				}
				return;
			case 4: case 5:		// Key_Weight Key_Height
				{
					// A missing or non-positive weight or height shows an empty box.
					int Int = Utils.JsonGetI32(NewObj, Key, 0);
					if (Int <= 0)
						Str = "";
					else
					{
						if (mSelected == 1)
							Str = Int == 1 ? "M" : Int == 2 ? "F" : "-";
						else
							Str = String.valueOf(Int);
					}
					
					if (mSelected == 1)
					{
						Desc = "ex) M(Male) / F(Female) / *(Ignore)";
					}
					else
						DlgFlags |= 0x2002;
				}
				break;
			}
			mActivity.TextDialog(android.R.drawable.ic_dialog_info, Key, Desc, Str, DlgFlags,
				new TextDialog.OnSelectListener()
					{
						public  void onSelect(String Text)
						{
							synchronized (mWindow.mRenderLocker)
							{
								Edit_OnEdit(Text);
							}
						}
					},
				new TextDialog.OnCancelListener()
					{
						public  void onCancel()
						{
						}
					});
		}
		catch(Exception Ex)
		{
			ToastException(Ex);
		}
	}
	
	/**
	 * mMode values and the field indices used as card positions in edit mode; the Cmd_Key values
	 * follow the same order as FieldKeys.
	 */
	static final int ModeList = 0;
	static final int ModeEdit = 1;
	static final int ScrollNumRecents = 3;

	static final int Cmd_KeyName = 0;
	static final int Cmd_KeyGender = 1;
	static final int Cmd_KeyRegNumber = 2;
	static final int Cmd_KeyDateOfBirth = 3;
	static final int Cmd_KeyWeight = 4;
	static final int Cmd_KeyHeight = 5;
	static final int Cmd_KeyTPhone = 6;
	static final int Cmd_KeyEMail = 7;
	static final int Cmd_KeyHPhone = 8;

	/**
	 * Command ids: the two bottom buttons are 10 and 11, the card group is 20, and card i is 100 +
	 * i, so the fourth card is 103.
	 */
	static final int Cmd_Button0 = 10;

	static final int Cmd_CardGrp = 20;
	static final int Cmd_Card0 = 100;

	/**
	 * List mode: 10 creates a record, 11 opens search, and a card id picks a record. Edit mode: 10
	 * saves, 11 returns to the list, and a card id picks a field. mSelectTime starts the highlight
	 * fade, and every command is also passed to the base class.
	 */
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if (Ctrl == this)
		{
			if (mMode == 0)		// 명단
			{
				if (CtrlId == Cmd_Button0)
				{
					List_OnClickNew();
				}
				if (CtrlId == Cmd_Button0 + 1)
				{
					List_OnClickSearch();
				}
				else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mNames.length)
				{
					mSelected = CtrlId - Cmd_Card0;
					mSelectTime = System.currentTimeMillis();
					List_OnClickItem();
				}
			}
			else if (mMode == 1)		// 편집
			{
				if (CtrlId == Cmd_Button0)
				{
					Edit_OnClickSave();
				}
				else if (CtrlId == Cmd_Button0 + 1)
				{
					Edit_OnClickList();
				}
				else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + NumFields)
				{
					mSelected = CtrlId - Cmd_Card0;
					mSelectTime = System.currentTimeMillis();
					Edit_OnClickItem();
				}
			}
		}
		
		return super.OnCommand(Ctrl, CtrlId);
	}
	
	/**
	 * Returns true for every touch once the view allows scrolling for this control. A press on the
	 * group or a card starts a vertical scroll from the current target card, with the sample
	 * history filled with that position so the start speed is zero.
	 */
	@Override
	boolean OnTouch(SimpleTouch t)
	{
		if (!mView.Scroll_IsAvail(this))
			return false;
		
		UiSet UiRoot = mView.UiRoot;
		UiSet UiDown = mView.UiDown;

		// Setup runs only when no scroll is already prepared, so a second finger-down doesn't
		// restart it.
		if (t.IsDown())
		{
			if (!mView.Scroll_IsReady())
			{
				int NumCards = NumCards();
	
				UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
				if (Group != null && UiDown != null &&
					UiDown.Ctrl == this &&
					(UiDown.CtrlId == Cmd_CardGrp ||
					(UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + NumCards)))
				{
					CardTargetBefore = CardTarget;
					CardScroll = CardTarget;
					Group.ScrollY = CardTarget * CardStep;
					Arrays.fill(ScrollRecentDatas, Group.ScrollY);
					Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis() / 1000.0f);
					mView.Scroll_Setup(this, t.X, t.Y,
						0, mWindow.mUiScale * 15,
						0, Group.ScrollY,
						0, 2,
						 AView.ScrollDirection.Vertical);
					TLog.e("Scroll_Setup()");
				}
			}
		}
		else if (t.IsUp() || t.IsCancel())
		{
			if (t.IsCancel())
			{
				TLog.e("Scroll_Cancel()");
				mView.Scroll_Cancel();
			}
			else
			{
				TLog.e("Scroll_Finish()");
				mView.Scroll_Finish();
			}
		}
		else if (t.IsMove())
		{
			mView.Scroll_Perform(t.X, t.Y);
		}
		
		return true;
	}
	
	/**
	 * Turns the drag into a fractional card position and, on release, picks the card to snap to.
	 * AbsY is in pixels, so dividing by CardStep gives cards, for example -196 px at 98 px per
	 * card is -2.0.
	 */
	@Override
	void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir)
	{
		if (Ctrl != this)
		{
			super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
			return;
		}
		UiSet Group = mView.UiRoot.FindFast(this, Cmd_CardGrp);
		if (Group != null)
		{
			float UiScale = mWindow.mUiScale;
			float PixelsPerCard = CardStep;
			
			CardScroll = AbsY / PixelsPerCard;
			
			float NowSecs = SystemClock.uptimeMillis() / 1000.0f;

			// Keep the most recent scroll samples for speed estimation
			if (State == AView.ScrollState.Progress)
			{
				// Keeps the last three samples, oldest first, by shifting left and writing the
				// newest at the end.
				for (int i = 1; i < 3; i++)
				{
					ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
					ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
				}
				ScrollRecentDatas[3 - 1] = AbsY;
				ScrollRecentTimes[3 - 1] = NowSecs;
			}
			
			if (State == AView.ScrollState.Finish)
			{
				float DistSum = 0.0f,
					  TimeSum = 0.0f;
				float Dist, Time;
				// Only sample pairs whose newer sample is under 0.1 s old count, so a drag that
				// stopped before release has no speed.
				for (int i = 1; i < 3; i++)
				{
					if (NowSecs - ScrollRecentTimes[i] > 0.1f)
						continue;
					
					Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
					Time = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
					DistSum += Dist;
					TimeSum += Time;
				}
				
				float 	Distance = CardScroll - CardTargetBefore;
				// A flick needs at least 0.75 card of travel from the start card, at least 5 *
				// UiScale pixels of recent movement, and a non-zero time.
				boolean UseSpd = Math.abs(Distance) >= 0.75f &&
							     Math.abs(DistSum) >= 5 * UiScale &&
							     TimeSum >= 0.0001f;
				float 	OverScrollAmount = UseSpd ? 0.1f : 0.5f;
				float 	FwdOverScroll = DistSum >= 0 ? OverScrollAmount : -OverScrollAmount;
				
				if (UseSpd)
				{
					float ScrollSpdPerS = DistSum / TimeSum;
					ScrollSpdPerS /= PixelsPerCard;
					// Target = round(position + 0.25 s of travel + 0.1 overshoot in the drag
					// direction). For example -2.3 with -8 cards/s gives -2.3 - 2 - 0.1 = -4.4,
					// which rounds to -4.
					CardTarget = Math.round(CardScroll + 0.25f * ScrollSpdPerS + FwdOverScroll);
					
					TLog.v("Scroll [Ovr]: SS=" + CardTarget + ", CS=" + CardScroll +
						", SPD=" + ScrollSpdPerS + ", OS=" + FwdOverScroll);
				}
				else
				{
					// Without a flick it adds a 0.5 card bias in the drag direction, so -2.3
					// moving up gives -2.8, which rounds to -3.
					CardTarget = Math.round(CardScroll + FwdOverScroll);
					
					TLog.v("Scroll [Man]: SS=" + CardTarget + ", CS=" + CardScroll +
						", SPD=" + "NONE" + ", OS=" + FwdOverScroll);
				}
				CorrectScroll();

				TLog.e("CardTarget=" + CardTarget);
				mView.SaveLayout(AIdex.mMode);
			}
		}
	}
	
	/**
	 * Seven cards fit in portrait or square layouts and three in landscape.
	 */
	private int NumCardsVisible()
	{
		if (mCtrlRect.height() >= mCtrlRect.width())
			return 7;
		else
			return 3;
	}
	
	private int NumCards() { return mMode == 0 ? mNames.length : NumFields; }

	// Clamps the (negated) card target to the scrollable range
	private void CorrectScroll()
	{
		// Negates, clamps to 0..NumCards - NumCardsVisible and negates back. With 10 cards and 7
		// visible the target stays within -3..0; with fewer cards than slots the upper bound goes
		// negative and the second clamp forces 0.
		int NumCardsVisible = NumCardsVisible();
		int NumCards = NumCards();
		
		CardTarget = -CardTarget;
		if (CardTarget > NumCards - NumCardsVisible)
			CardTarget = NumCards - NumCardsVisible;
		if (CardTarget < 0)
			CardTarget = 0;
		CardTarget = -CardTarget;
		if (mMode == 0)		// 명단
			List_CardTarget = CardTarget;
	}

	void OnChangeLayout()
	{
		// Also shows the scroll bar at full opacity again.
		CorrectScroll();
		
		mScrollAlpha = 1.0f;
	}
		
	private void DrawScrollBar(Canvas c, Paint p, int rl, int rt, int rr, int rb)
	{
		// The view fades the alpha. The bar is 2% of the width, at least 2 px, on the right edge,
		// and gets -CardScroll because scroll positions are zero or negative.
		mScrollAlpha = mView.Scroll_AnimateAlpha(this, mScrollAlpha);
		
		if (mScrollAlpha > 0)
		{
			int rw = rr - rl;
			
			int st, sb, sr, sl;
			st = rt;
			sb = rb;
			sr = rr;
			sl = sr - Math.max(2, Math.round(rw * 0.02f));
			float sa = Utils.AddTransition(Utils.Transition.DECELERATE, Math.min(1, mScrollAlpha));
			ACtrlUtil.VScrollBar_Draw(c, p, sl, st, sr, sb, 
										NumCards(), NumCardsVisible(),
										-CardScroll, sa);
		}
	}
		  
	static final int IdKey_Name = 0;
	static final int IdKey_Gender = 1;
	static final int IdKey_RegNumber = 2;
	static final int IdKey_DateOfBirth = 3;
	static final int IdKey_Weight = 4;
	static final int IdKey_Height = 5;
	static final int IdKey_TPhone = 6;
	static final int IdKey_EMail = 7;
	static final int IdKey_HPhone = 8;

	static final String Key_Name = "Name";
	static final String Key_Gender = "Gender";
	static final String Key_RegNumber = "Reg Number";
	static final String Key_DateOfBirth = "Date of Birth";
	static final String Key_Weight = "Weight";
	static final String Key_Height = "Height";
	static final String Key_TPhone = "Tel";
	static final String Key_EMail = "E-mail";
	static final String Key_HPhone = "H.P";

	/**
	 * Order matters: a field's index is its card position, mSelected in edit mode, and the case
	 * label in Edit_OnEdit, Edit_OnClickItem and DrawEditList.
	 */
	private static final String[] FieldKeys = new String[] { Key_Name, Key_Gender, Key_RegNumber,
															 Key_DateOfBirth, Key_Weight, Key_Height,
															 Key_TPhone, Key_EMail, Key_HPhone };
	private static final int NumFields = FieldKeys.length;

	private String _SearchBtnName;
	/**
	 * Starts non-null so that on the first draw it does not match a null mSearch and the label
	 * gets built.
	 */
	private String _SearchBtnName_Search = "<ignored>ignored</ignored>";

	// Cached display strings per card slot; cards past the array length share slots
	private final String[] _DispName = new String[256];
	private final String[] _DispName_Rnum = new String[256];
	private final String[] _DispName_Name = new String[256];
	/**
	 * FieldStrs holds each field's drawn label, and RepObj the values those labels were built
	 * from, so a label is rebuilt only when NewObj changes.
	 */
	private final String[] FieldStrs = new String[NumFields];
	private final JSONObject RepObj = new JSONObject();

	static final int FillColorActive = Utils.Lighten(Color.RED);
	
	/**
	 * For the card picked in the last two seconds, Alpha rises from 0 to 255 with elapsed time
	 * (500 ms gives 63) between the red highlight and the plain color. After that mSelectTime is
	 * cleared, and the OR keeps the result opaque.
	 */
	int GetFillColor(int i)
	{
		int FillColor = ACtrlUtil.ButtonFlatColor;
		if (mSelectTime != 0 && i == mSelected)
		{
			// Fade the highlight out over two seconds after selection
			long Elapsed = System.currentTimeMillis() - mSelectTime;
			if (Elapsed < 2000)
			{
				int Alpha = (int)Elapsed * 255 / 2000;
				FillColor = Utils.LerpColor(FillColorActive, FillColor, Alpha) | 0xFF000000;
			}
			else
			{
				mSelectTime = 0;
			}
		}
		
		return FillColor;
	}
	
	/**
	 * Card i sits at rt + i * StepH in unscrolled coordinates and is registered once as a hit
	 * rectangle; drawing shifts it by Grp.ScrollY and skips cards entirely outside rt..rb.
	 */
	private void DrawUserList(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp,
							int rl, int rt, int rr, int rb,
							int ItemH, int PrsvH, int StepH)
	{
		int NumCardsVisible = NumCardsVisible();
		int ItemW = rr - rl;

		
		for (int i = 0; i < mNames.length; i++)
		{

			int it = StepH * i + rt,
				  ib = it + ItemH;
			int Cmd = Cmd_Card0 + i;
			if (Grp.FindFast(this, Cmd) == null)
				Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
			it += Grp.ScrollY;
			ib += Grp.ScrollY;
			
			if (it >= rb || ib <= rt)
				continue;
			int Slot = i % _DispName.length;
			
			try
			{
				String Name = Utils.JsonGetString(mInfos[i], Key_Name),
					   Rnum = Utils.JsonGetString(mInfos[i], Key_RegNumber);
					  
				// Compares by reference, so the label is rebuilt whenever the getter returns a
				// different String object; if the getter throws, the old slot text is kept.
				if (_DispName_Name[Slot] == Name && _DispName_Rnum[Slot] == Rnum)
					;
				else
				{
					_DispName_Name[Slot] = Name;
					_DispName_Rnum[Slot] = Rnum;
					_DispName[Slot] = _DispName_Name[Slot] + " - " + _DispName_Rnum[Slot];
				}
			}
			catch(Exception Ex)
			{
				
			}

			int FillColor = GetFillColor(i);
			ACtrlUtil.Button(c, p, rl, it, rr, ib, _DispName[Slot],
				Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f,
					FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
		}
		
		DrawScrollBar(c, p, rl, rt, rr, rb);
	}

	/**
	 * Labels read "Key : value". Gender shows "?" for unset, M, F or "*", and weight and height
	 * get " kg" and " cm", as in "Weight : 70 kg".
	 */
	private void DrawEditList(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp,
							int rl, int rt, int rr, int rb,
							int ItemH, int PrsvH, int StepH)
	{
		int NumCardsVisible = NumCardsVisible();
		int ItemW = rr - rl;

		
		for (int i = 0; i < NumFields; i++)
		{

			int it = StepH * i + rt,
				  ib = it + ItemH;
			int Cmd = Cmd_Card0 + i;
			if (Grp.FindFast(this, Cmd) == null)
				Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
			it += Grp.ScrollY;
			ib += Grp.ScrollY;
			
			if (it >= rb || ib <= rt)
				continue;
			
			String Key = FieldKeys[i];
			switch (i)
			{
			// 텍스트
			case 0: case 2: case 3: case 6: case 7: case 8:
				try
				{
					String Str1, Str2;
					Str1 = Utils.JsonGetString(NewObj, Key);
					Str2 = Utils.JsonGetString(RepObj, Key);
					// Skip rebuilding the label while the value is unchanged
					if (FieldStrs[i] != null && StrUtil.Equals(Str1, Str2))
						break;
					FieldStrs[i] = Str1 == null ? "" : Str1;
					FieldStrs[i] = Key + " : " + FieldStrs[i];
					Utils.JsonPut(RepObj, Key, Str1);
				}
				catch(Exception e)
				{
					
				}
				break;
			// 수치
			case 1: case 4: case 5:
				try
				{
					int Int1, Int2;
					Int1 = Utils.JsonGetI32(NewObj, Key, 0);
					Int2 = Utils.JsonGetI32(RepObj, Key, 0);
					if (FieldStrs[i] != null && Int1 == Int2)
						break;
					if (i == 1)	// Gender
						FieldStrs[i] = Int1 <= 0 ? "?" : Int1 == 1 ? "M" : Int1 == 2 ? "F" : "*";
					else if (i == 4)	// Weight
						FieldStrs[i] = String.valueOf(Int1) + " kg";
					else if (i == 5)	// Height
						FieldStrs[i] = String.valueOf(Int1) + " cm";
					else
						FieldStrs[i] = String.valueOf(Int1);
					FieldStrs[i] = Key + " : " + FieldStrs[i];
					Utils.JsonPut(RepObj, Key, Int1);
				}
				catch(Exception e)
				{
					
				}
				break;
			}
			
			int FillColor = GetFillColor(i);
			ACtrlUtil.Button(c, p, rl, it, rr, ib, FieldStrs[i],
				Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f,
				FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
		}
		
		DrawScrollBar(c, p, rl, rt, rr, rb);
	}

	/**
	 * CardScroll is the drawn position in cards (fractional, zero or negative), CardStep the
	 * pixels per card from the last draw, CardTarget the card being eased toward, and
	 * CardTargetBefore the target when the drag began.
	 */
	private float CardScroll,
				  CardStep;
	int CardTarget,
		CardTargetBefore;
	private float mScrollAlpha = 1.0f;
	
	private boolean Login_CheckPassword = false;
	
	/**
	 * The three most recent scroll positions (pixels) and times (seconds), oldest first.
	 */
	final float[] ScrollRecentDatas = new float[3];
	final float[] ScrollRecentTimes = new float[3];
	/**
	 * mSelected indexes mNames in list mode or FieldKeys in edit mode; -1 means none.
	 */
	int mMode,
		mSelected = -1;
	long mSelectTime;
	String[] mNames;
	JSONObject[] mInfos;
	String[] mNamesAll;
	JSONObject[] mInfosAll;
	JSONObject NewObj;
	int List_CardTarget;
	int EditIndex;
	String EditFilename;
	boolean mModified;
	String mSearch;
	
	AViewIdex mView;
	/**
	 * Splits the area into NumCardsVisible + 1 rows: the cards, then a row for the two buttons.
	 * For 480x800, mw = 10, StepH = 790 / 8 = 98, PrsvH = 10, ItemH = 88, rh = 774, rt = top + 13
	 * and rbGroup = rt + 676.
	 */
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		Rect rc = mCtrlRectOut;
		int _rw = rc.width();
		int _rh = rc.height();
		int mw = Math.round(Math.min(_rw, _rh) * 0.02f);
		int rw = _rw - mw * 2;
		
		int rl = rc.left + mw,
			  rr = rl + rw;
		int NumCardsVisible = NumCardsVisible();
		int StepH = (_rh - mw) / (1 + NumCardsVisible),
			  PrsvH = Math.max(2, Math.round(StepH * 0.1f)),
			  ItemH = StepH - PrsvH;
		int rh = StepH * (NumCardsVisible + 1) - PrsvH,
			  rt = rc.top + (_rh - rh) / 2,
			  rb = rt + rh,
			  rbGroup = rt + StepH * NumCardsVisible - PrsvH;
		
		UiSet Grp = UiRoot.FindFast(this, Cmd_CardGrp);
		if (Grp == null)
			Grp = UiRoot.Add(new RectF(rl, rt, rr, rbGroup), this, Cmd_CardGrp);
		
		// Ease the scroll position toward the target card
		if (!mView.Scroll_IsDoing())
		{
			float Delta = CardTarget - CardScroll;
			if (Math.abs(Delta) < 0.01f)
				CardScroll = CardTarget;
			else
				CardScroll += Delta * 0.15f;
		}
		
		CardStep = StepH;
		Grp.ScrollY = CardScroll * CardStep;
		
		if (UiDown != null && UiDown.Ctrl == this)
		{
			int DownCtrlId = UiDown.CtrlId;
		}
		
		// The clip covers the card group plus one gap, so cards scrolled past it are hidden.
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rc.left, Math.max(rc.top, rt - PrsvH),
						 rc.right, rbGroup + PrsvH);

		// Text is the smaller of a twentieth of the width and 80% of a card height; the button
		// text cap is overridden here and restored at the end.
		float TextS = Math.min(rw / 20.0f, ItemH * 0.8f);
		p.setTextSize(TextS);
		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;
		if (mMode == 0)	// 명단
		{
			DrawUserList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
		}
		else if (mMode == 1)	// 편집
		{
			DrawEditList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
		}

		c.restore();
		
		int l, t, r, b;
		if (mMode == 0)	// 명단
		{
			t = rt + StepH * NumCardsVisible;
			b = t + ItemH;
			// Two equal buttons with one margin between them.
			final int BtnW = (rr - rl - mw) / 2;
			for (int i = 0; i < 2; i++)
			{
				int Cmd = Cmd_Button0 + i;
				l = rl + Utils.StepWithSize(rr - rl, BtnW, i, 2, false);
				r = l + BtnW;

				String BtnName;
				int BtnFlatColor;
				if (i == 0)
				{
					BtnName = "New";
					BtnFlatColor= ACtrlUtil.ButtonFlatColor;
				}
				else
				{
					BtnFlatColor= ACtrlUtil.ButtonFlatColor;
					// The Search label is rebuilt only when mSearch changes, and the button turns
					// green while a filter is active.
					if (!StrUtil.Equals(_SearchBtnName_Search, mSearch))
					{
						_SearchBtnName_Search = mSearch;
						if (_SearchBtnName_Search == null)
							_SearchBtnName = "Search";
						else
							_SearchBtnName = "Search:\r\n" + _SearchBtnName_Search;
					}
					BtnName = _SearchBtnName;
					if (mSearch != null)
						BtnFlatColor= Utils.Lighten(Color.GREEN);
				}
				
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, BtnName,
					Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f,
						BtnFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			}
		}
		else
		{
			t = rt + StepH * NumCardsVisible;
			b = t + ItemH;
			final int BtnW = (rr - rl - mw) / 2;
			for (int i = 0; i < 2; i++)
			{
				int Cmd = Cmd_Button0 + i;
				l = rl + Utils.StepWithSize(rr - rl, BtnW, i, 2, false);
				r = l + BtnW;
				// The Save button turns red while there are unsaved changes.
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, i == 0 ? "Save" : "List",
					Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f,
						i == 0 && mModified ? Utils.Lighten(Color.RED) : ACtrlUtil.ButtonFlatColor,
							ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			}
		}
		
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}
}
