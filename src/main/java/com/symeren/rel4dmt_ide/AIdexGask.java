/*
 * Manages one node of a binary window-layout tree. Each node either splits its rectangle between
 * two child nodes, holds one program fragment, or is empty and draws a plus sign that can be
 * tapped. Menu commands reach OnCommand, which fills a choice list and a matching table of work
 * codes; the chosen code drives OnSelectWork. Follow-up dialogs chain through OnSelectFrag and
 * OnSelectChnl down to NewFrag, each callback running under mWindow.mRenderLocker. OnLayoutBegin
 * places children from the shared frame width, SaveStates and LoadStates persist the tree under
 * dotted key prefixes, and mFloatingGask lets a root node show a descendant's fragment maximized.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * A node whose parent is not another AIdexGask counts as a root. In the split and close works that
 * parent is cast to AIdexBody, whose mGasks array is kept in step with the control tree.
 */
class AIdexGask extends ACtrl
{
	// static
	static int GenCounter = 0;
	static int PriHintLayoutNumChnls;
	//
	
	// variables
	AViewIdex mView;
	/**
	 * Start time in milliseconds of the blue highlight. OnDraw fades it over 1500 ms and then
	 * resets it to 0, and 0 means no highlight.
	 */
	long mEmphasisMs;
	//
	
	// view
	int mFrmW;
	//
	
	// gask
	boolean mPort; // 0 = horizontal, 1 = vertical
	//
	
	// gask
	AIdexGask[] mGasks; // maximum gask count is 2
	/**
	 * Set only on a root node while a descendant's fragment is shown maximized in it. The
	 * descendant stays in its parent's mGasks with no fragment until it is restored. While this is
	 * set, the searches, depth checks and layout here ignore mGasks, because those children are
	 * detached.
	 */
	AIdexGask mFloatingGask; // floats above ancestor's mGasks
	//
	
	// frag
	AFrag mFrag; // a gask can contains only one frag
	//
	
	// work
	int NChnl;
	/**
	 * Program index chosen from the program list. It can be remapped, for example from 2 to 4 for
	 * a PUL channel in exercise mode, and OnSelectChnl reads it to pick the fragment class.
	 */
	int NFrag;
	/**
	 * Pending data name. When it is non-null, NewFrag reuses a node that already shows the
	 * matching document, loads the name into it and clears the field on both nodes.
	 */
	String mNameToLoadAfterSelectChnl;
	//
	
	static final String LocGask = "Window";
	static final String LocFrag = "Program";
	
	/**
	 * Command ids checked in OnCommand: Menu1 builds the window menu and Menu2 builds the program
	 * menu.
	 */
	static final int Cmd_Menu1 = 0;
	static final int Cmd_Menu2 = 1;
	
	/**
	 * Work codes below 100 change the layout itself. Codes from 100 act on the current fragment's
	 * record or document, and 200 pastes clipboard data.
	 */
	static final int NWork_DivGask = 0;
	static final int NWork_DelGask = 1;
	static final int NWork_RstGask = 2;
	static final int NWork_NewFrag = 3;
	static final int NWork_DelFrag = 4;
	static final int NWork_SwtPage = 5;
	static final int NWork_SwtFull = 6;
	static final int NWorkX_SelEmgPart = 100;
	static final int NWorkX_SelMonPart = 101;
	static final int NWorkX_SetMonIncl = 102;
	static final int NWorkX_ScnMonAngle = 103;
	
	static final int NWorkX_SelEmgTestMode = 105;
	static final int NWorkX_SelEmgAnalMode = 106;
	static final int NWorkX_SelPu2TestModeA2P = 107;
	static final int NWorkX_SelPu2TestModePUL = 108;
	static final int NWorkX_SelPu2ExerMode = 109;
	static final int NWorkX_Paste = 200;
	
	/**
	 * Compared with AIdex.mMode. They decide which programs are listed and which fragment classes
	 * NewFrag substitutes.
	 */
	static final int NMode_Mgmt = 0;
	static final int NMode_Test = 1;
	static final int NMode_Anal = 2;
	static final int NMode_Exer = 3;
	static final int NMode_Emgx = 4;
	
	/**
	 * Selectors for FindGaskWithFragPart, which compares by reference the fragment itself or its
	 * head, diag or info part.
	 */
	static final int SearchWithFrag = 0;
	static final int SearchWithFragHead = 1;
	static final int SearchWithFragDiag = 2;
	static final int SearchWithFragInfo = 3;
	
	/**
	 * Maps each row of the menu dialog to a work code. It is rewritten from index 0 each time a
	 * menu is built, and its sixteen slots bound the menu length.
	 */
	private final int[] NWork_Items = new int[16];
	int NWork;
	
	/**
	 * Display names of the three module types, taken from AIdex.ModTypeNames indexes 0 to 2 when
	 * the node is created.
	 */
	private final String EmgName = AIdex.ModTypeNames[0];
	private final String RomName = AIdex.ModTypeNames[1];
	private final String Pu2Name = AIdex.ModTypeNames[2];
	
	/**
	 * Maps rows of the pivot dialog back to pivot ids for OnSelectMonPart. The shown cases fill at
	 * most three slots.
	 */
	private final int[] OnSelectMonPart_MonPivotIds = new int[8]; // max 8 items

	private int mMonInclVec1;
	private int mMonInclVec2;

	/**
	 * IsPortrait fixes the split direction this node uses. Children made by a split or by layout
	 * get the opposite orientation.
	 */
	AIdexGask(MainActivity Activity, AViewIdex _View, boolean IsPortrait)
	{
		// Ids start at 90000000 and grow with every node created, including nodes that are later
		// destroyed.
		super(Activity, GenCounter++ + 90000000);

		mView = _View;
		mPort = IsPortrait;
	}

	/**
	 * Writes a presence flag and then recurses, so keys nest by prefix: the second child's
	 * fragment lands under Scope + "mGasks[1].mFrag.". A node with neither children nor a fragment
	 * writes nothing, and LoadStates reads that back as an empty node.
	 */
	void SaveStates(JSONObject J, String Scope) throws Exception
	{
		if (mGasks != null)
		{
			Utils.JsonPut(J, Scope + "mGasks", true);
			for (int i = 0; i < mGasks.length; i++)
				mGasks[i].SaveStates(J, Scope + "mGasks[" + i + "].");
		}
		
		// LoadStates reads Class and IDD back from this same prefix to rebuild the fragment before
		// handing the prefix to it.
		if (mFrag != null)
		{
			Utils.JsonPut(J, Scope + "mFrag", true);
			mFrag.SaveStates(J, Scope + "mFrag.");
		}
	}

	/**
	 * When set, LoadStates passes every restored fragment id through ConvertToVirtualDevice before
	 * building the fragment.
	 */
	static boolean LoadStates_ConvertToVirtualDevice;
	
	/**
	 * Shifts a device id past the configured channels of its device type, so a configured index
	 * becomes the matching virtual one. With 4 configured channels, index 1 becomes 5. Index 6 is
	 * already at or above the count and is returned unchanged, so applying the mapping to its own
	 * result changes nothing.
	 */
	static int ConvertToVirtualDevice(AConfData Conf, int Idd)
	{
		int IddClass = BlueInfo.IddClass(Idd);
		int IddIndex = BlueInfo.IddIndex(Idd);
		int Dvt = ADocx.IddClassToDvt(IddClass);
		int NumChnls = Conf.mNumChns[Dvt];
		if (IddIndex < NumChnls)
			Idd = BlueInfo.MakeIdd(IddClass, IddIndex + NumChnls);
		return Idd;
	}
	
	/**
	 * Clears this node first, then rebuilds children and fragment from the flags SaveStates wrote.
	 * Missing flags read as false, so absent keys give an empty node.
	 */
	void LoadStates(JSONObject J, String Scope) throws Exception
	{
		TLog.v("{ Gask.LoadStates " + Scope);
		
		Reset(true, true);
		
		if (Utils.JsonGetBool(J, Scope + "mGasks", false))
		{
			mGasks = new AIdexGask[2];
			for (int i = 0; i < mGasks.length; i++)
			{
				// Children get the opposite orientation of this node, as a split produces.
				mGasks[i] = new AIdexGask(mActivity, mView, ! mPort);
				Ctrl_AttachChild(mGasks[i]);
				mGasks[i].LoadStates(J, Scope + "mGasks[" + i + "].");
			}
		}
		
		if (Utils.JsonGetBool(J, Scope + "mFrag", false))
		{
			String _Scope = Scope + "mFrag.";

			String ClassName = Utils.JsonGetString(J, _Scope + "Class");
			// A missing IDD reads as -1, the same id the management fragments use.
			int IDD = Utils.JsonGetI32(J, _Scope + "IDD", -1);

			if (LoadStates_ConvertToVirtualDevice)
				IDD = ConvertToVirtualDevice(mView.mConf, IDD);
		
			// Attach is true but SaveLayout is false, so restoring does not save the layout again.
			// NewFrag may swap the class for the current mode. A null result means the stored name
			// matched no class, and the fragment's saved state is skipped.
			AFrag Frag = NewFrag(ClassName, IDD, true, false);
			
			if (Frag != null)
			{
				Frag.LoadStates(J, _Scope);
			}
		}
		
		TLog.v("} Gask.LoadStates " + Scope);
	}
	
	/**
	 * Passes true to Ctrl_DetachChild, the flag the other works use for controls they do not
	 * reattach. It then nulls the references, so layout and searches see an empty node.
	 */
	void Reset(boolean Gasks, boolean Frag)
	{
		if (Gasks && mGasks != null)
		{
			for (AIdexGask G : mGasks)
				Ctrl_DetachChild(G, true);
			mGasks = null;
		}

		if (Frag && mFrag != null)
		{
			Ctrl_DetachChild(mFrag, true);
			mFrag = null;
		}
	}
	
	/**
	 * Depth-first search in array order that returns the first node whose fragment matches by
	 * reference. A root hosting a floated fragment is matched on that fragment, and its detached
	 * children are not searched.
	 */
	static AIdexGask FindGaskWithFragPart(AIdexGask[] Gasks, int SearchWith, Object SearchEval)
	{
		for (AIdexGask G : Gasks)
		{
			if (G.mFrag != null)
			{
				switch (SearchWith)
				{
					case SearchWithFrag:
						if (G.mFrag == SearchEval)
							return G;
						break;
						
					case SearchWithFragHead:
						if (G.mFrag.mHead == SearchEval)
							return G;
						break;

					case SearchWithFragDiag:
						if (G.mFrag.mDiag == SearchEval)
							return G;
						break;

					case SearchWithFragInfo:
						if (G.mFrag.mInfo == SearchEval)
							return G;
						break;
				}		
			}
			
			// Skips the children while this node hosts a floated fragment, because they are
			// detached during that time.
			if (G.mGasks != null && G.mFloatingGask == null)
			{
				AIdexGask G2 = FindGaskWithFragPart(G.mGasks, SearchWith, SearchEval);
				if (G2 != null)
					return G2;
			}
		}
		
		return null;
	}

	/**
	 * Counts every node whose fragment uses the given document and appends each one to OutArray in
	 * depth-first order when the list is non-null. Passing null only counts.
	 */
	static int FindGaskWithFragDoc(AIdexGask[] Gasks, ADocx SearchDoc, ArrayList<AIdexGask> OutArray)
	{
		int NumFound = 0;

		for (AIdexGask G : Gasks)
		{
			if (G.mFrag != null && G.mFrag.mDoc == SearchDoc)
			{
				if (OutArray != null)
					OutArray.add(G);
				NumFound++;
			}
			
			if (G.mGasks != null && G.mFloatingGask == null)
			{
				NumFound += FindGaskWithFragDoc(G.mGasks, SearchDoc, OutArray);
			}
		}
		
		return NumFound;
	}

	/**
	 * Same walk as FindGaskWithFragDoc, but matches the fragment's simple class name exactly.
	 * FragClassName must not be null, since equals is called on it.
	 */
	static int FindGaskWithFragClass(AIdexGask[] Gasks, String FragClassName, ArrayList<AIdexGask> OutArray)
	{
		int NumFound = 0;

		for (AIdexGask G : Gasks)
		{
			if (G.mFrag != null)
			{
				if (FragClassName.equals(G.mFrag.getClass().getSimpleName()))
				{
					if (OutArray != null)
						OutArray.add(G);
					NumFound++;
				}
			}
			
			if (G.mGasks != null && G.mFloatingGask == null)
			{
				NumFound += FindGaskWithFragClass(G.mGasks, FragClassName, OutArray);
			}
		}
		
		return NumFound;
	}
	
	/**
	 * Counts AIdexGask ancestors: a root returns 0 and a child of a root returns 1.
	 */
	int GetDepthUpper()
	{
		int Depth = 0;
		AIdexGask Gask = this;
		
		while (Gask.mCtrlParent instanceof AIdexGask)
		{
			Depth++;
			Gask = (AIdexGask) Gask.mCtrlParent;
		}
		
		return Depth;
	}
	
	/**
	 * Number of split levels below this node: 0 for a leaf or a floating host, otherwise 1 plus
	 * the deepest child. A node split once whose second child is split again gives 2.
	 */
	int GetDepthLower()
	{
		int Depth = 0;

		if (mGasks != null && mFloatingGask == null)
		{
			Depth++;
			
			int MaxDepth = 0;
			
			for (AIdexGask G : mGasks)
			{
				int _Depth = G.GetDepthLower();
				if (_Depth > MaxDepth)
					MaxDepth = _Depth;
			}

			Depth += MaxDepth;
		}

		return Depth;
	}
	
	/**
	 * Picks the leaf with the smallest ancestor depth, scoring an occupied leaf one deeper than an
	 * empty one. An occupied leaf at depth 1 therefore ties with an empty leaf at depth 2. Ties go
	 * to the earlier candidate when PreferForemostForEqualDepths is true and to the later one
	 * otherwise.
	 */
	static AIdexGask FindLowDepthGaskForNewFrag(AIdexGask[] Gasks, boolean PreferForemostForEqualDepths)
	{
		// Larger than any real depth, so the first candidate is always taken.
		int MinDepth = 32767;
		AIdexGask MinGask = null;
		
		for (AIdexGask G : Gasks)
		{
			// A split node is replaced by the best leaf among its descendants before scoring, so
			// only leaves and floating hosts are compared.
			if (G.mGasks != null && G.mFloatingGask == null)
				G = FindLowDepthGaskForNewFrag(G.mGasks, PreferForemostForEqualDepths);
			
			int Depth = G.GetDepthUpper();
			if (G.mFrag != null)
				Depth++;
			
			if (Depth == MinDepth)
			{
				if (! PreferForemostForEqualDepths)
					MinGask = G;
			}
			else if (Depth < MinDepth)
			{
				MinDepth = Depth;
				MinGask = G;
			}
		}

		return MinGask;
	}

	boolean IsRootGask()
	{
		return ! (mCtrlParent instanceof AIdexGask);
	}
	
	AIdexGask GetRootGask()
	{
		AIdexGask G = this;
		while (G.mCtrlParent instanceof AIdexGask)
			G = (AIdexGask) G.mCtrlParent;
		return G;
	}
	
	/**
	 * Does its work only when the base step returns true and this is not the first layout. It
	 * places children and the fragment inside mCtrlRect, then removes stray gask children that
	 * mGasks does not list.
	 */
	@Override
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		if (super.OnLayoutBegin(FirstLayout))
		{
			if (FirstLayout)
				return false;
			
			// The frame width is read from the body on each pass, so every node uses the same
			// gutter.
			mFrmW = mView.mBody.mFrmW;
			
			Rect rc = mCtrlRect;
			int gw = rc.width(), gh = rc.height();

			// Centres a band of width mFrmW in the node, in coordinates relative to the node. With
			// gw 300 and mFrmW 10, ghx1 is 145 and ghx2 is 155, so the first child spans 0 to 145
			// and the second spans 155 to 300.
			int ghx1 = 0 + (gw - mFrmW) / 2, ghx2 = ghx1 + mFrmW;
			int ghy1 = 0 + (gh - mFrmW) / 2, ghy2 = ghy1 + mFrmW;
			
			// While a fragment is floated here, the children are detached and are not laid out.
			if (mGasks != null && mFloatingGask == null)
			{
				for (int i = 0; i < mGasks.length; i++)
				{
					AIdexGask Gask = mGasks[i];
					// A child that is not ready ends the pass with false, leaving later children
					// unplaced and skipping the fragment and cleanup steps.
					if (Gask == null || Gask.mCtrlRect == null)
						return false;
					
					// Both children start as the full rectangle and then one edge is cut back to
					// the band, so only the split axis differs.
					Gask.mCtrlRect.set(0 + 0, 0 + 0, 0 + gw, 0 + gh);
					
					// A child named in mGasks but missing from the control children is reported
					// and attached again.
					if (! mCtrlChilds.contains(Gask))
					{
						String Msg = this + ": Re-link lost gasket[" + i + "]=" + Gask;
						TLog.e(Msg);
						AToast.Show(Msg);
						Ctrl_AttachChild(Gask);
					}
					
					// Children always take the opposite orientation of this node. A portrait node
					// stacks them top and bottom; a landscape node places them left and right.
					if (mPort)
					{
						Gask.mPort = false;

						if (i == 0)
							Gask.mCtrlRect.bottom = 0 + ghy1;
						else
							Gask.mCtrlRect.top = 0 + ghy2;
					}
					else
					{
						Gask.mPort = true;

						if (i == 0)
							Gask.mCtrlRect.right = 0 + ghx1;
						else
							Gask.mCtrlRect.left = 0 + ghx2;
					}
				}
			}
			
			if (mFrag != null)
			{
				// The fragment is inset by mFrmW on every side, and SetFullPage receives this
				// node's orientation.
				mFrag.mCtrlRect.set(0 + mFrmW, 0 + mFrmW, 0 + gw - mFrmW, 0 + gh - mFrmW);
				mFrag.SetFullPage(mPort);
			}
			
			// Any AIdexGask child that mGasks does not list is reported and detached. The index
			// only advances when nothing was removed, because detaching shifts the later items
			// down. Children that are not gasks, such as the fragment, are kept.
			for (int i = 0; i < mCtrlChilds.size(); )
			{
				ACtrl Child = mCtrlChilds.get(i);
				
				if (Child instanceof AIdexGask)
				{
					boolean IsGask = false;
					
					if (mGasks != null && (mGasks[0] == Child || mGasks[1] == Child))
						IsGask = true;
					
					if (! IsGask)
					{
						String Msg = this + ": Delete lost" + " gasket=" + Child;
						TLog.e(Msg);
						AToast.Show(Msg);
						Ctrl_DetachChild(Child, true);
						continue;
					}
				}
				
				i++;
			}
			
			return true;
		}

		return false;
	}

	/**
	 * Handles only commands aimed at this node. Menu1 and Menu2 fill Items and NWork_Items in
	 * step, so the row index picked in the dialog maps to a work code. Any other command id from
	 * this node is consumed with true.
	 */
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if (Ctrl == this)
		{
			// A root hosting a floated fragment offers no split or close. Its program menu offers
			// restore instead of maximize and close.
			boolean IsProjecting = mFloatingGask != null;
			
			if (CtrlId == Cmd_Menu1 || CtrlId == Cmd_Menu2)
			{
				ArrayList<String> Items = new ArrayList<>();
				int NumItems = 0;

				if (CtrlId == Cmd_Menu1)
				{
					// For a non-root node that is not floating, the window menu lists open, split
					// and close, with codes 3, 0 and 1. A root node can be split but not closed.
					Items.add("Program - open"); NWork_Items[NumItems++] = NWork_NewFrag;
					
					if (! IsProjecting)
					{
						Items.add("Window - split"); NWork_Items[NumItems++] = NWork_DivGask;
						
						if (! IsRootGask())
						{
							Items.add("Window - close"); NWork_Items[NumItems++] = NWork_DelGask;
						}
					}
				}
				else
				{
					Items.add("Program - open"); NWork_Items[NumItems++] = NWork_NewFrag;
					
					// Items for the fragment appear only when this node has one; otherwise the
					// program menu holds just the open item.
					if (mFrag != null)
					{
						// Page switching is offered only when the fragment has both a diag part
						// and an info part.
						if (mFrag.mDiag != null && mFrag.mInfo != null)
						{
							Items.add("View - switch"); NWork_Items[NumItems++] = NWork_SwtPage;
						}
						
						if (IsProjecting)
						{
							Items.add("View - restore"); NWork_Items[NumItems++] = NWork_SwtFull;
						}
						else
						{
							if (! IsRootGask())
							{
								Items.add("View - maximize"); NWork_Items[NumItems++] = NWork_SwtFull;
							}
							
							Items.add("View - close"); NWork_Items[NumItems++] = NWork_DelFrag;
						}
						
						ARecx Rec = mFrag.mRec; ADocx Doc = mFrag.mDoc;
						
						// Region items depend on the record's device type. Angle searching is
						// added only in analysis mode.
						if (Rec != null && Doc != null)
						{
							if (Rec.mDevType == ADocx.DevEmg)
							{
								Items.add(EmgName + " region"); NWork_Items[NumItems++] = NWorkX_SelEmgPart;
							}
							else if (Rec.mDevType == ADocx.DevMon)
							{
								Items.add(RomName + " region"); NWork_Items[NumItems++] = NWorkX_SelMonPart;
								Items.add(RomName + " relative-angle setting"); NWork_Items[NumItems++] = NWorkX_SetMonIncl;

								if (AIdex.IsMode(NMode_Anal))
								{
									Items.add(RomName + " angle searching"); NWork_Items[NumItems++] = NWorkX_ScnMonAngle;
								}
							}
						}
						else
						{
							TLog.v("mFrag.mRec/mDoc is null");
						}
						
						// EMG records get a test or analysis mode list, depending on the current
						// mode. A PU-type device with document type 0 gets the A2P and PUL
						// choices. Other records with a device type of at least DevPu1 and a
						// non-zero document type get the exercise modes.
						if (Rec != null && Doc != null)
						{
							if (Rec.mDevType == ADocx.DevEmg)
							{
								if (AIdex.IsMode(NMode_Test))
								{
									Items.add(EmgName + " mode"); NWork_Items[NumItems++] = NWorkX_SelEmgTestMode;
								}
								else if (AIdex.IsMode(NMode_Anal))
								{
									Items.add(EmgName + " mode"); NWork_Items[NumItems++] = NWorkX_SelEmgAnalMode;
								}
							}
							else if (BlueInfo.IsPux(Rec.GetIdd(-1)) && Doc.mDocType == 0)
							{
								Items.add("A2P mode"); NWork_Items[NumItems++] = NWorkX_SelPu2TestModeA2P;
								Items.add("PUL mode"); NWork_Items[NumItems++] = NWorkX_SelPu2TestModePUL;
							}
							else if (Rec.mDevType >= ADocx.DevPu1 && Doc.mDocType >= 1)
							{
								Items.add(Pu2Name + " mode"); NWork_Items[NumItems++] = NWorkX_SelPu2ExerMode;
							}
						}
						else
						{
							TLog.v("mFrag.mRec/mDoc is null");
						}
						
						// Paste is offered only for document type 0, and only when the clipboard
						// entry's module flag equals the bit for this record's device type. For
						// example, device type 2 needs a flag of 4.
						if (Rec != null && Doc != null && Doc.mDocType == 0)
						{
							if (ABodyMgmtData.mClipNfoInfo != null)
							{
								String Name = ABodyMgmtData.mClipNfoInfo.mSubFiles[ABodyMgmtData.mClipSubFile];
								int ModuFlag = ABodyMgmtData.mClipNfoInfo.mSubModus[ABodyMgmtData.mClipSubFile];
								int Modu = Rec.mDevType;
								if (ModuFlag == (1 << Modu))
									Items.add(Name + " - paste"); NWork_Items[NumItems++] = NWorkX_Paste;
							}
						}
					}						
				}
				
				TLog.v("NumItems = " + NumItems);

				// The dialog answers later. Its callback runs OnSelectWork while holding
				// mWindow.mRenderLocker, so the work happens under the render lock.
				mActivity.SelectDialog("Select...", Items, 1, new SelectDialog.OnSelectListener()
				{
					public void onSelect(int Index, String Item)
					{
						synchronized (mWindow.mRenderLocker)
						{
							OnSelectWork(NWork_Items[Index]);
						}
					}
				}, mActivity.SelectDialogOnCancelDummy);
			}
			
			return true;
		}

		return super.OnCommand(Ctrl, CtrlId);
	}
	
	/**
	 * Saves the layout for the current mode, marks that mode's layout as modified and invalidates
	 * commands. Called after works that change the tree or a fragment setting.
	 */
	private void OnChangeLayout()
	{
		mView.SaveLayout(AIdex.mMode);
		mView.mLayoutModified[AIdex.mMode] = true;
		Ctrl_InvalidateCommands();
	}

	/**
	 * Dispatches a work code and keeps it in NWork. Codes that need more input open another
	 * dialog, whose callback continues the chain under the render lock.
	 */
	void OnSelectWork(int _NWork)
	{
		NWork = _NWork;
		
		// Split: a new node, Blob, takes this node's place in its parent. This node, still holding
		// its fragment, becomes Blob's first child beside a new empty second child. Blob keeps the
		// original orientation and both children get the opposite one.
		if (NWork == NWork_DivGask)
		{
			ACtrl Root = Ctrl_GetRoot();
			Root.Ctrl_PrintTree(0);
			
			boolean ParnIsBody = IsRootGask();
			
			ACtrl Parn = mCtrlParent;
			
			AIdexGask Blob = new AIdexGask(mActivity, mView, mPort);
			
			// Detaching with false keeps this node intact so it can be reused as Blob's child.
			Parn.Ctrl_DetachChild(this, false);
			Parn.Ctrl_AttachChild(Blob);
			
			if (ParnIsBody)
			{
				AIdexBody Body = (AIdexBody) Parn;
				// The parent's array is repointed by identity to Blob. A parent node whose mGasks
				// still named this node would treat Blob as a lost child in OnLayoutBegin.
				for (int k = 0; k < Body.mGasks.length; k++)
				{
					if (Body.mGasks[k] == this)
					{
						Body.mGasks[k] = Blob;
						break;
					}
				}
			}
			else
			{
				AIdexGask Gask = (AIdexGask) Parn;
				for (int k = 0; k < Gask.mGasks.length; k++)
				{
					if (Gask.mGasks[k] == this)
					{
						Gask.mGasks[k] = Blob;
						break;
					}
				}
			}

			Blob.mGasks = new AIdexGask[2];

			boolean IsChildPortrait = ! mPort;
			mPort = IsChildPortrait;
			
			Blob.mGasks[0] = this;
			Blob.mGasks[1] = new AIdexGask(mActivity, mView, IsChildPortrait);
			
			for (int k = 0; k < 2; k++)
				Blob.Ctrl_AttachChild(Blob.mGasks[k]);
			
			// The fragment's page mode follows the node's new orientation.
			if (mFrag != null) mFrag.SetFullPage(mPort);
			
			Root.Ctrl_PrintTree(0);
			
			OnChangeLayout();
		}
		else if (NWork == NWork_RstGask)
		{
			Reset(true, true);
			OnChangeLayout();
		}
		else if (NWork == NWork_DelGask)
		{
			if (IsRootGask())
			{
				if (mFrag == null)
				{
					AToast.Show("Root Window closing is not allowed");
					return;
				}
				else
					Reset(false, true);
			}
			else
			{
				ACtrl Root = Ctrl_GetRoot();
				Root.Ctrl_PrintTree(0);
				
				AIdexGask Parn = (AIdexGask) mCtrlParent;
				boolean GranIsBody = Parn.IsRootGask();
				ACtrl Gran = Parn.mCtrlParent;
				// The child of the parent that is not this node survives.
				AIdexGask Frnd = Parn.mGasks[(Parn.mGasks[0] == this) ? 1 : 0];
				
				// Both children are detached with false so that Frnd survives intact; the parent
				// is then removed from the grandparent with true.
				for (int k = 0; k < 2; k++)
					Parn.Ctrl_DetachChild(Parn.mGasks[k], false);
				Parn.mGasks = null;
				
				Frnd.mPort = Parn.mPort;
				// Copies the parent's orientation and rectangle so that Frnd fills the parent's
				// former slot.
				Frnd.mCtrlRect.set(Parn.mCtrlRect);
				
				Gran.Ctrl_DetachChild(Parn, true);
				Gran.Ctrl_AttachChild(Frnd);
				
				Ctrl_Destroy();
				Parn.Ctrl_Destroy();
				
				// As in the split, the grandparent's array must be repointed from the parent to
				// Frnd.
				if (GranIsBody)
				{
					AIdexBody Body = (AIdexBody) Gran;
					for (int k = 0; k < Body.mGasks.length; k++)
					{
						if (Body.mGasks[k] == Parn)
						{
							Body.mGasks[k] = Frnd;
							break;
						}
					}
				}
				else
				{
					AIdexGask Gask = (AIdexGask) Gran;
					for (int k = 0; k < Gask.mGasks.length; k++)
					{
						if (Gask.mGasks[k] == Parn)
						{
							Gask.mGasks[k] = Frnd;
							break;
						}
					}
				}
				
				if (Frnd.mFrag != null) Frnd.mFrag.SetFullPage(Frnd.mPort);
				
				Root.Ctrl_PrintTree(0);
			}
			
			OnChangeLayout();
		}
		else if (NWork == NWork_NewFrag)
		{
			// Builds the program list for the current mode and passes the chosen row to
			// OnSelectFrag, which remaps it when the list was shortened. In builds where
			// Config.IdexBuild is false, the test, analysis and exercise lists hold only the
			// primary module and the data list.
			ArrayList<String> Items = new ArrayList<String>();
			
			switch (AIdex.mMode)
			{
				case NMode_Mgmt:
					if (Config.IdexBuild) Items.add("User list");
					Items.add("Data list");
					Items.add("Settings");
					break;
				case NMode_Test:
					if (! Config.IdexBuild)
						Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
					else
						Collections.addAll(Items, AIdex.ModTypeNames);
					Items.add("Data list");
					break;
				case NMode_Anal:
					if (! Config.IdexBuild)
						Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
					else
						Collections.addAll(Items, AIdex.ModTypeNames);
					Items.add("Data list");
					break;
				case NMode_Exer:
					if (! Config.IdexBuild)
						Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
					else
						Collections.addAll(Items, AIdex.ModTypeNames);
					Items.add("Data list");
					break;
				default:
					// An unknown mode offers one placeholder row.
					Items.add("No available commands");
					break;
			}
			
			mActivity.SelectDialog("Program select...", Items, 1, new SelectDialog.OnSelectListener()
			{
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectFrag(Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWork_DelFrag)
		{
			if (mFrag != null)
				Reset(false, true);
			OnChangeLayout();
		}
		else if (NWork == NWork_SwtPage)
		{
			if (mFrag != null)
				mFrag.SwitchPage();
			OnChangeLayout();
		}
		else if (NWork == NWork_SwtFull)
		{
			// Restore runs on the root hosting a floated fragment: the fragment moves back to its
			// origin node, the root's children are reattached, and mFloatingGask is cleared.
			// Maximize detaches the root's children and moves this node's fragment into the root.
			// This node stays in its parent's mGasks with no fragment until restored.
			if (mFloatingGask != null)
			{
				// retrieve
				AFrag Frag = mFrag;
				Ctrl_DetachChild(Frag, false);
				mFrag = null;
				
				for (int k = 0; k < 2; k++)
					Ctrl_AttachChild(mGasks[k]);
				
				mFloatingGask.Ctrl_AttachChild(Frag);
				mFloatingGask.mFrag = Frag;
				mFloatingGask = null;
			}
			else
			{			
				// float
				AIdexGask Root = GetRootGask();

				// The root node cannot maximize its own fragment.
				if (Root == this)
				{
					AToast.Show("Root Program maximizing is not allowed");
				}
				else
				{
					AFrag Frag = mFrag;
					Ctrl_DetachChild(Frag, false);
					mFrag = null;
					
					for (int k = 0; k < 2; k++)
						Root.Ctrl_DetachChild(Root.mGasks[k], false);
	
					Root.Ctrl_AttachChild(Frag);
					Root.mFrag = Frag;
					
					Root.mFloatingGask = this;
				}
			}
		}
		else if (NWork == NWorkX_SelEmgPart)
		{
			// Rows of the group list are passed on as group numbers starting at 1.
			ArrayList<String> Items = new ArrayList<String>();
			Collections.addAll(Items, AIdex.EmgPartGroups);
			
			mActivity.SelectDialog(EmgName + " muscle select...", Items, 1, new SelectDialog.OnSelectListener()
			{
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectEmgGroup(Index + 1);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWorkX_SelMonPart)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Collections.addAll(Items, MonRecx.JointNames);
			
			mActivity.SelectDialog(RomName + " movement select...", Items, 1, new SelectDialog.OnSelectListener()
			{
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonPart(Index + 1);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWorkX_SetMonIncl)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Enable");
			Items.add("Disable");
			
			mActivity.SelectDialog(RomName + " relative-angle setting...", Items, 1, new SelectDialog.OnSelectListener()
			{
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonInclEnable(Index == 0);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWorkX_ScnMonAngle)
		{
			int DlgFlags = 16777216;
			
			{
				DlgFlags |= 0x2002;
			}
			
			mActivity.TextDialog(android.R.drawable.ic_dialog_info, "Search for angle arrival time", "Enter angle to search:",
								   "",
								   DlgFlags, new TextDialog.OnSelectListener()
			{
				public void onSelect(String Text)
				{
					synchronized (mWindow.mRenderLocker)
					{
						float Angle;
						try
						{
							// Text that does not parse as a float ends the search without a
							// message.
							Angle = Float.parseFloat(Text);
						}
						catch (NumberFormatException e)
						{
							return;
						}
						OnSelectMonScanAngle(Angle);
					}
				}
			},
			new TextDialog.OnCancelListener()
			{
				public void onCancel()
				{
				}
			});
		}
		else if (NWork == NWorkX_SelEmgTestMode || NWork == NWorkX_SelEmgAnalMode)
		{
			// When Config.IdexBuild is false, the mode toggles between 0 and 3 without a dialog. A
			// missing or negative stored mode counts as 0, so the first toggle selects 3.
			if (! Config.IdexBuild)
			{
				int OldMode = mFrag.mRec.GetXpInt("EmgTestMode", -1);
				if (OldMode < 0) OldMode = 0;
				int NewMode = (OldMode == 0) ? 3 : 0;
				AToast.Show(EmgName + " mode: " + EmgTest.TestMode_Names[NewMode]);
				OnSelectEmgTestMode(NewMode);
			}
			else
			{
				ArrayList<String> Items = new ArrayList<String>();
				Collections.addAll(Items, EmgTest.TestMode_Names);
				
				String Title = (NWork == NWorkX_SelEmgTestMode)
					? (EmgName + " measurement mode...")
					: (EmgName + " analysis mode...");
				
				mActivity.SelectDialog(Title, Items, 1, new SelectDialog.OnSelectListener()
				{
					public void onSelect(int Index, String Item)
					{
						synchronized (mWindow.mRenderLocker)
						{
							OnSelectEmgTestMode(Index);
						}
					}
				}, mActivity.SelectDialogOnCancelDummy);
			}
		}
		else if (NWork == NWorkX_SelPu2TestModeA2P)
		{
			// Stores the PU type both in AIdex.PuxTypes at the record's array index and in the
			// record: 0 for A2P and 1 for PUL. No layout save follows.
			AIdex.PuxTypes[mFrag.mRec.mIndexInArray] = 0;
			mFrag.mRec.PutXpVal("Pu2TestMode", 0);
		}
		else if (NWork == NWorkX_SelPu2TestModePUL)
		{
			AIdex.PuxTypes[mFrag.mRec.mIndexInArray] = 1;
			mFrag.mRec.PutXpVal("Pu2TestMode", 1);
		}
		else if (NWork == NWorkX_SelPu2ExerMode)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Balance");
			Items.add("Keep");
			Items.add("PUL");
			
			mActivity.SelectDialog(Pu2Name + " exercise mode...", Items, 1, new SelectDialog.OnSelectListener()
			{
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectPu2ExerMode(Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWorkX_Paste)
		{
			// Loads the clipboard sub-file into this fragment's document. For a ROM record, the
			// three relative-angle settings are then reset to -1.
			String Name = ABodyMgmtData.mClipNfoInfo.mSubFiles[ABodyMgmtData.mClipSubFile];
			mFrag.mDoc.LoadData(mFrag.mRec, Name);
			if (mFrag.mRec instanceof MonRecx)
			{
				// make safe
				mFrag.mRec.PutXpVal("TestMonInclChnl", -1);
				mFrag.mRec.PutXpVal("TestMonInclVec1", -1);
				mFrag.mRec.PutXpVal("TestMonInclVec2", -1);
			}
		}
	}

	/**
	 * Group starts at 1, so the part names come from index Group - 1. The part row is passed on
	 * starting at 1 as well.
	 */
	void OnSelectEmgGroup(int Group)
	{
		ArrayList<String> Items = new ArrayList<String>();
		String[] PartNames = AIdex.EmgPartNames[Group - 1];
		Collections.addAll(Items, PartNames);

		mActivity.SelectDialog(EmgName + " muscle select...", Items, 1, new SelectDialog.OnSelectListener()
		{
			public void onSelect(int Index, String Item)
			{
				synchronized (mWindow.mRenderLocker)
				{
					OnSelectEmgPart(Group, Index + 1);
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}
	
	/**
	 * Groups 2, 4, 5, 7 and 8 ask for a side, returned as 1 or 2. The other groups pass side 0.
	 */
	void OnSelectEmgPart(int Group, int Part)
	{
		boolean DoubleSide = false;
		
		switch (Group)
		{
			case 2: DoubleSide = true; break;
			case 4: DoubleSide = true; break;
			case 5: DoubleSide = true; break;
			case 7: DoubleSide = true; break;
			case 8: DoubleSide = true; break;
		}
		
		if (DoubleSide)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Left");
			Items.add("Right");
			
			mActivity.SelectDialog(EmgName + " side...", Items, 1, new SelectDialog.OnSelectListener()
			{
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectEmgSide(Group, Part, Index + 1);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else
		{
			OnSelectEmgSide(Group, Part, 0);
		}
	}
	
	void OnSelectEmgSide(int Group, int Part, int Side)
	{
		// Packs the choice as group*10000 + part*100 + side. Group 4, part 3, side 2 gives 40302.
		// Part and side must stay below 100 for the fields to stay separate.
		mFrag.mRec.mPartSpec = Group * 10000 + Part * 100 + Side;
		OnChangeLayout();
	}
	
	/**
	 * Each movement offers a fixed subset of pivot names. OnSelectMonPart_MonPivotIds maps dialog
	 * rows back to pivot ids, which are then passed on plus one. Parts outside 1 to 8 produce an
	 * empty list.
	 */
	void OnSelectMonPart(int Part)
	{
		ArrayList<String> Items = new ArrayList<String>();
		int NumPivots = 0;

		switch (Part)
		{
			case 1:
				Items.add(MonRecx.PivotNames[0]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[2]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 2;
				Items.add(MonRecx.PivotNames[4]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 4;
				break;

			case 2:
				Items.add(MonRecx.PivotNames[0]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[2]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 2;
				Items.add(MonRecx.PivotNames[4]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 4;
				break;

			case 3:
				Items.add(MonRecx.PivotNames[0]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[1]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 1;
				Items.add(MonRecx.PivotNames[2]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 2;
				break;

			case 4:
				Items.add(MonRecx.PivotNames[0]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 0;
				break;

			case 5:
				Items.add(MonRecx.PivotNames[0]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[1]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 1;
				Items.add(MonRecx.PivotNames[5]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 5;
				break;

			case 6:
				Items.add(MonRecx.PivotNames[0]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[1]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 1;
				Items.add(MonRecx.PivotNames[2]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 2;
				break;

			case 7:
				Items.add(MonRecx.PivotNames[0]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 0;
				break;

			case 8:
				Items.add(MonRecx.PivotNames[0]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[3]);
				OnSelectMonPart_MonPivotIds[NumPivots++] = 3;
				break;
		}

		TLog.v("NumPivots = " + NumPivots);
		
		mActivity.SelectDialog(RomName + " movement select...", Items, 1, new SelectDialog.OnSelectListener()
		{
			public void onSelect(int Index, String Item)
			{
				synchronized (mWindow.mRenderLocker)
				{
					// For part 5, the third row maps to pivot id 5, which is passed on as pivot 6.
					OnSelectMonPivot(Part, OnSelectMonPart_MonPivotIds[Index] + 1);
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}
	
	/**
	 * Movements 3 to 8 ask for a side; movements 1 and 2 pass side 0.
	 */
	void OnSelectMonPivot(int Part, int Pivot)
	{
		boolean DoubleSide = false;
		
		switch (Part)
		{
			case 3: DoubleSide = true; break;
			case 4: DoubleSide = true; break;
			case 5: DoubleSide = true; break;
			case 6: DoubleSide = true; break;
			case 7: DoubleSide = true; break;
			case 8: DoubleSide = true; break;
		}
		
		if (DoubleSide)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Left");
			Items.add("Right");
			
			mActivity.SelectDialog(RomName + " side...", Items, 1, new SelectDialog.OnSelectListener()
			{
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonSide(Part, Pivot, Index + 1);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else
		{
			OnSelectMonSide(Part, Pivot, 0);
		}
	}
	
	void OnSelectMonSide(int Part, int Pivot, int Side)
	{
		// Packed with the pivot in the top field: pivot 2, part 3, side 1 gives 20301.
		mFrag.mRec.mPartSpec = Pivot * 10000 + Part * 100 + Side;
		
		int NewAxisXyz = 0;
		
		// From here the switch uses values that start at 0, and the axis is 0, 1 or 2. Pivot
		// indexes 1 and 5 depend on part index 4, which is movement 5. Pivot index 1 with part
		// index 4 gives axis 2 instead of 1.
		Pivot--; Part--;
		
		switch (Pivot)
		{
			case 0: NewAxisXyz = 0; break;

			case 1: NewAxisXyz = 1; if (Part == 4) NewAxisXyz = 2; break;
			
			case 2: NewAxisXyz = 2; break;

			case 3: NewAxisXyz = 2; break;
			
			case 4: NewAxisXyz = 1; break;

			case 5: NewAxisXyz = 2; if (Part == 4) NewAxisXyz = 1; break;
		}

		// The axis is written to whichever of the two document types the fragment has; other
		// document types keep their axis.
		if (mFrag.mDoc instanceof MonTest)
		{
			MonTest Doc = (MonTest) mFrag.mDoc;
			Doc.AxisSel = NewAxisXyz;
		}
		else if (mFrag.mDoc instanceof MonExer)
		{
			MonExer Doc = (MonExer) mFrag.mDoc;
			Doc.Cfg_Axis = NewAxisXyz;
		}

		mView.App_OnChangeJointOrPart(mFrag.mRec);
		
		OnChangeLayout();
	}
	
	/**
	 * Disable writes -1 to all three settings. When Config.IdexBuild is false, enabling writes
	 * channel 1 and both vectors 1 to the view's first ROM record. When it is true, the user picks
	 * an opponent channel from configured and then virtual channels.
	 */
	void OnSelectMonInclEnable(boolean Enable)
	{
		if (! Enable)
		{
			MonRecx Rec;
			if (Config.IdexBuild)
			{
				Rec = (MonRecx) mFrag.mRec;
			}
			else
			{
				Rec = AViewIdex.This.mMonRecs[0];
			}
			
			Rec.PutXpVal("TestMonInclChnl", -1);
			Rec.PutXpVal("TestMonInclVec1", -1);
			Rec.PutXpVal("TestMonInclVec2", -1);
			
			return;
		}
		
		if (! Config.IdexBuild)
		{
			OnSelectMonInclVector(1, 1, 1);
		}
		else
		{
			mMonInclVec1 = -1;
			mMonInclVec2 = -1;
	
			// Math.min(16, 8) is 8. With 3 configured channels, the list shows Channel 1 to 3
			// followed by Virtual 1 to 5, and the row index becomes the channel number. More than
			// 8 configured channels makes VrtNumChnls negative and adds no virtual rows.
			int MaxNumChnls = Math.min(16, 8);
			int CfgNumChnls = mView.mConf.mNumChns[1];
			
			final ArrayList<String> Items = new ArrayList<String>();
			
			for (int Ch = 0; Ch < CfgNumChnls; Ch++)
				Items.add("Channel " + ((Ch + 1)));
			
			int VrtNumChnls = MaxNumChnls - CfgNumChnls;
			
			for (int Ch = 0; Ch < VrtNumChnls; Ch++)
				Items.add("Virtual " + ((Ch + 1)));
			
			mActivity.SelectDialog(RomName + " relative-angle opponent channel...", Items, 1, new SelectDialog.OnSelectListener()
			{
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonInclChnl(Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
	}

	void OnSelectMonInclChnl(int Chnl)
	{
		OnSelectMonInclVector(Chnl, 1, 1);
	}
	
	/**
	 * Builds with Config.IdexBuild set write to the current fragment's record; other builds write
	 * to the view's first ROM record.
	 */
	void OnSelectMonInclVector(int Chnl, int Vec1, int Vec2)
	{
		MonRecx Rec;
		if (Config.IdexBuild)
		{
			Rec = (MonRecx) mFrag.mRec;
		}
		else
		{
			Rec = AViewIdex.This.mMonRecs[0];
		}
		
		Rec.PutXpVal("TestMonInclChnl", Chnl);
		Rec.PutXpVal("TestMonInclVec1", Vec1);
		Rec.PutXpVal("TestMonInclVec2", Vec2);
	}
	
	/**
	 * Looks for the first crossing of the entered angle between a start and an end sample, then
	 * moves the document's selection to that time. The start is the range start in range mode, or
	 * the current selection otherwise. The end is the range end in range mode, or the last sample
	 * otherwise.
	 */
	void OnSelectMonScanAngle(float Angle)
	{
		MonRecx Rec = (MonRecx) mFrag.mRec;
		MonTest Doc = (MonTest)  mFrag.mDoc;

		TS RefTs = Doc.RefTs();

		int DataIdx1 = 0;
		// Index of the last usable sample, or 0 when the record has no data.
		int DataIdx2 = Math.max(0, Rec.GetSafeDataRange() - 1);

		// The start sample is clamped into 0 to the last index. In range mode the end is also
		// clamped to the range end.
		DataIdx1 = Utils.ConstrainI(DataIdx1, DataIdx2, Math.round(Rec.TimeToData(AIdex.mRangeMode ? RefTs.RangeX : RefTs.Select)));
		if (AIdex.mRangeMode)
			DataIdx2 = Utils.ConstrainI(0, DataIdx2, Math.round(Rec.TimeToData(RefTs.RangeY)));

		float[] Ypr = new float[3];
		// Reads the axis after the selected one, wrapping axis 2 to axis 0.
		int YprAxis = (Doc.AxisSel + 1) % 3; // +1 for movement angle

		boolean Finding = false;
		boolean IsAboveNow = true;

		final float ImpreciseAngleMargin = 2; // degrees
		
		// 0.017453292 is pi/180, so this converts the entered degrees to radians.
		final float ScanRadian = 0.017453292f * Angle;
		final float ImpreciseRadianMargin = (float) Math.toRadians(ImpreciseAngleMargin);
		
		float PrvDiff = 0;
		
		for (int i = DataIdx1; i <= DataIdx2; i++)
		{
			Rec.GetSafeDataAt(i, Ypr, 2);
			
			// The difference from the target is wrapped with PhyMath.NormalizeRads before its sign
			// is tested.
			float RawDiff = (float) PhyMath.NormalizeRads(Ypr[YprAxis] - ScanRadian);
			
			if (! Finding)
			{
				// Samples within the 2-degree margin are skipped until a clear side is found. A
				// start that already sits at the target is therefore not counted as a crossing.
				if (Math.abs(RawDiff) >= ImpreciseRadianMargin)
				{
					Finding = true;
					IsAboveNow = RawDiff > 0;
					TLog.v("ScanAngle: Radians=" + ScanRadian + ", StartDiff=" + RawDiff + ", IsAbove=" + IsAboveNow);
				}
				
				PrvDiff = RawDiff;
				continue;
			}
			
			// Finding == true
			
			if ((RawDiff > 0) != IsAboveNow)
			{
				// Linear interpolation with Ratio = -PrvDiff / (RawDiff - PrvDiff), clamped to 0
				// to 1. PrvDiff 0.03 and RawDiff -0.01 give 0.75, so the time lands at sample i -
				// 0.25. A step below 0.0001 rad uses sample i directly.
				if (i > DataIdx1)
				{
					final float PreciseAngleMargin = 0.0001f; // radian

					float MovDiff = (float) PhyMath.NormalizeRads(RawDiff - PrvDiff); // desired movement between previous angle and angle in raw found
					float SetDiff = (float) PhyMath.NormalizeRads(0           - PrvDiff); // movement from prv to angle zero desired
					
					if (Math.abs(MovDiff) <= PreciseAngleMargin)
						Doc.DocTs.Select = Rec.DataToTime(i);
					else
					{
						float Ratio = SetDiff / MovDiff;
						float Lerp = Utils.ConstrainF(0, 1, Ratio);
						Doc.DocTs.Select = Rec.DataToTime(i - 1 + Lerp);
						TLog.v("ScanAngle: PD=" + PrvDiff + ", RD=" + RawDiff + ", SD=" + SetDiff + ", MD=" + MovDiff + ", SD/MD=" + Ratio);
					}
				}
				else
				{
					Doc.DocTs.Select = Rec.DataToTime(i);
				}

				// With time sync enabled, the app-wide selection follows the document's selection.
				if (AIdex.mTimeSyncEnable) AIdex.mAppTs.Select = Doc.DocTs.Select;
				
				AToast.Show("Search for angle arrival time: Detected: " + String.format("%.1f", Doc.DocTs.Select) + "s");
				return;
			}

			PrvDiff = RawDiff;
		}
		
		// Reached when the sign never changes before the end sample, including when the angle
		// never leaves the 2-degree margin.
		AToast.Show("Search for angle arrival time: Not found");
	}
	
	/**
	 * Stores the EMG mode in the record and saves the layout.
	 */
	void OnSelectEmgTestMode(int Mode)
	{
		mFrag.mRec.PutXpVal("EmgTestMode", Mode);
		OnChangeLayout();
	}
	
	/**
	 * Maps exercise mode 0, mode 1, or any other value to a fragment class and NFrag value. Only
	 * when that class differs from the current fragment is it replaced: floating nodes are saved
	 * and destroyed, the channel's PU type is set, and the fragment is closed and rebuilt for the
	 * same channel before the floating nodes are restored. Nothing happens when there is no
	 * fragment.
	 */
	void OnSelectPu2ExerMode(int Mode)
	{
		String NewFragName;
		int FragId;
		boolean PulMode = false;
		
		if (Mode == 0)
		{
			NewFragName = AFragPu2Exe1.class.getSimpleName();
			FragId = 2;
		}
		else if (Mode == 1)
		{
			NewFragName = AFragPu2Exe2.class.getSimpleName();
			FragId = 5;
		}
		else
		{
			NewFragName = AFragPu1Exer.class.getSimpleName();
			FragId = 4;
			PulMode = true;
		}
		
		if (mFrag != null)
		{
			if (! mFrag.getClass().getSimpleName().equals(NewFragName))
			{
				AIdexGask[] Floatings = mView.mBody.GetFloatingGasks();
				mView.mBody.DestroyFloatingGasks();
				
				// The channel is taken from the current fragment's device id, so the new fragment
				// keeps the same channel.
				int Chnl = BlueInfo.IddIndex(mFrag.IDD);
				AIdex.PuxTypes[Chnl] = PulMode ? 1 : 0;
				
				OnSelectWork(NWork_DelFrag);
				// FragId must match the NFrag numbering in OnSelectChnl's branch for mode value 3:
				// 2 and 5 are the two Exe frags and 4 is the Pu1 exer frag.
				NFrag = FragId;
				OnSelectChnl(Chnl);
				
				mView.mBody.RestoreFloatingGasks(Floatings);
			}
		}
	}
	
	/**
	 * Turns the program row into NFrag. In management mode, builds without Config.IdexBuild add
	 * one, because their list has no user row; row 0 (data list) becomes 1. In the other modes
	 * those builds map row 0 to the primary module capped at 2, and row 1 to 3.
	 */
	void OnSelectFrag(int _NFrag)
	{
		NFrag = _NFrag;
		
		if (AIdex.IsMode(NMode_Mgmt))
		{
			if (! Config.IdexBuild)
				NFrag++;
			
			if (NFrag == 0) // mgmt:users
			{
				OnSelectChnl(0);
			}
			else if (NFrag == 1) // mgmt:data
			{
				OnSelectChnl(0);
			}
			else if (NFrag == 2) // mgmt:settings
			{
				OnSelectChnl(0);
			}
		}
		else if (AIdex.IsModeOfAny(NMode_Test, NMode_Anal, NMode_Exer))
		{
			if (! Config.IdexBuild)
			{
				if (NFrag == 0) // iebd/app:modu
					NFrag = Math.min(2, AIdex.PriMod);
				else // idex:data
					NFrag = 3;
			}
			
			// Value 3 and every management program go straight to OnSelectChnl(0). Module programs
			// first ask for a channel.
			if (NFrag == 3)
			{
				OnSelectChnl(0);
			}
			else
			{
				int MaxNumChnls = 0;
				int CfgNumChnls = 0;
				
				if (NFrag == 0)
				{
					// Lists of 8 rows for NFrag 0 and 1 and 6 rows for NFrag 2, configured
					// channels first and then virtual ones, so the row index is also the channel
					// index.
					MaxNumChnls = Math.min(16, 8);
					CfgNumChnls = mView.mConf.mNumChns[0];
				}
				else if (NFrag == 1)
				{
					MaxNumChnls = Math.min(16, 8);
					CfgNumChnls = mView.mConf.mNumChns[1];
				}
				else // NFrag == 2
				{
					MaxNumChnls = Math.min(16, 6);
					CfgNumChnls = mView.mConf.mNumChns[2];
				}
				
				if (MaxNumChnls > 0)
				{
					final ArrayList<String> Items = new ArrayList<String>();
					
					for (int Ch = 0; Ch < CfgNumChnls; Ch++)
						Items.add("Channel " + ((Ch + 1)));

					int VrtNumChnls = MaxNumChnls - CfgNumChnls;
					
					for (int Ch = 0; Ch < VrtNumChnls; Ch++)
						Items.add("Virtual " + ((Ch + 1)));

					mActivity.SelectDialog("Channel select...", Items, 1, new SelectDialog.OnSelectListener()
					{
						public void onSelect(int Index, String Item)
						{
							synchronized (mWindow.mRenderLocker)
							{
								OnSelectChnl(Index);
							}
						}
					}, mActivity.SelectDialogOnCancelDummy);
				}
			}
		}
		else
		{
			AToast.Show("????");
		}
	}
	
	/**
	 * Maps mode and NFrag to a fragment class and device id. EMG ids start at BlueInfo.IddBaseEmg,
	 * ROM ids at 0 and PU ids at BlueInfo.IddBasePul, each plus the channel; test mode with NFrag
	 * 1 and channel 2 gives id 2. Unmatched values fall back to the data list, and the labelled
	 * block is left after each match.
	 */
	void OnSelectChnl(int _NChnl)
	{
		NChnl = _NChnl;
		
	Do:
		{
			if (AIdex.mMode == NMode_Mgmt)
			{
				if (NFrag == 0) // mgmt:users
				{
					NewFrag(AFragMgmtUser.class.getSimpleName(), -1, true, true);
				}
				else if (NFrag == 1) // mgmt:data
				{
					NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
				}
				else if (NFrag == 2) // mgmt:settings
				{
					NewFrag(AFragMgmtConf.class.getSimpleName(), -1, true, true);
				}
			}
			else if (AIdex.mMode == NMode_Test)
			{
				if (NFrag == 0) // idex:emg
				{
					NewFrag(AFragEmgTest.class.getSimpleName(), BlueInfo.IddBaseEmg + NChnl, true, true);
					break Do;
				}
				if (NFrag == 1) // idex:mon
				{
					NewFrag(AFragMonTest.class.getSimpleName(), 0 + NChnl, true, true);
					break Do;
				}
				if (NFrag == 2) // idex:pu2
				{
					NewFrag(AFragPu2Test.class.getSimpleName(), BlueInfo.IddBasePul + NChnl, true, true);
					break Do;
				}
				if (NFrag == 3 && ! Config.IdexBuild) // iebd:pu1
				{
					NewFrag(AFragPu1Test.class.getSimpleName(), BlueInfo.IddBasePul + NChnl, true, true);
					break Do;
				}
				
				NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
			}
			else if (AIdex.mMode == NMode_Exer)
			{
				// A PU channel whose type is PUL is sent to the Pu1 exercise fragment instead.
				if (NFrag == 2 && AIdex.IsPuxTypePul(NChnl))
					NFrag = 4;
				
				if (NFrag == 0) // idex:emg
				{
					NewFrag(AFragEmgExer.class.getSimpleName(), BlueInfo.IddBaseEmg + NChnl, true, true);
					break Do;
				}
				if (NFrag == 1) // idex:mon
				{
					NewFrag(AFragMonExer.class.getSimpleName(), 0 + NChnl, true, true);
					break Do;
				}
				if (NFrag == 2) // idex:pu2
				{
					NewFrag(AFragPu2Exe1.class.getSimpleName(), BlueInfo.IddBasePul + NChnl, true, true);
					break Do;
				}
				if (NFrag == 5) // idex:pu2
				{
					NewFrag(AFragPu2Exe2.class.getSimpleName(), BlueInfo.IddBasePul + NChnl, true, true);
					break Do;
				}
				if (NFrag == 4) // pu1
				{
					NewFrag(AFragPu1Exer.class.getSimpleName(), BlueInfo.IddBasePul + NChnl, true, true);
					break Do;
				}
				
				NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
			}
			else if (AIdex.mMode == NMode_Anal)
			{
				if (NFrag == 0) // idex:emg
				{
					NewFrag(AFragEmgAnal.class.getSimpleName(), BlueInfo.IddBaseEmg + NChnl, true, true);
					break Do;
				}
				if (NFrag == 1) // idex:mon
				{
					NewFrag(AFragMonAnal.class.getSimpleName(), 0 + NChnl, true, true);
					break Do;
				}
				if (NFrag == 2) // idex:pu2
				{
					NewFrag(AFragPu2Test.class.getSimpleName(), BlueInfo.IddBasePul + NChnl, true, true);
					break Do;
				}
				if (NFrag == 3 && ! Config.IdexBuild) // iebd:pu1
				{
					NewFrag(AFragPu1Test.class.getSimpleName(), BlueInfo.IddBasePul + NChnl, true, true);
					break Do;
				}
				
				NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
			}
		}
	}
	
	/**
	 * Swaps the class name for the current mode: exercise classes become test classes in test
	 * mode, and test classes become analysis classes in analysis mode. It then builds the fragment
	 * for the device index in IDD, replaces any existing fragment and loads pending data. An
	 * unknown name returns null and changes nothing.
	 */
	AFrag NewFrag(String ClassName, int IDD, boolean Attach, boolean SaveLayout)
	{
		boolean IsTestMode = AIdex.IsMode(NMode_Test);
		boolean IsAnlzMode = AIdex.IsMode(NMode_Anal);
		
		if (IsTestMode)
		{
			if (ClassName == null)
			{
				TLog.v("ClassName is null");
			}
			else if (AFragEmgExer.class.getSimpleName().equals(ClassName))
			{
				ClassName = AFragEmgTest.class.getSimpleName();
			}
			else if (AFragMonExer.class.getSimpleName().equals(ClassName))
			{
				ClassName = AFragMonTest.class.getSimpleName();
			}
			else if (AFragPu1Exer.class.getSimpleName().equals(ClassName))
			{
				ClassName = AFragPu1Test.class.getSimpleName();
			}
			else if (AFragPu2Exe1.class.getSimpleName().equals(ClassName) || AFragPu2Exe2.class.getSimpleName().equals(ClassName))
			{
				ClassName = AFragPu2Test.class.getSimpleName();
			}
		}

		if (IsAnlzMode)
		{
			if (ClassName == null)
			{
				TLog.v("ClassName is null");
			}
			else if (AFragEmgTest.class.getSimpleName().equals(ClassName))
			{
				ClassName = AFragEmgAnal.class.getSimpleName();
			}
			else if (AFragMonTest.class.getSimpleName().equals(ClassName))
			{
				ClassName = AFragMonAnal.class.getSimpleName();
			}
			else if (AFragPu1Test.class.getSimpleName().equals(ClassName))
			{
				ClassName = AFragPu1Anal.class.getSimpleName();
			}
			else if (AFragPu2Test.class.getSimpleName().equals(ClassName))
			{
				ClassName = AFragPu2Anal.class.getSimpleName();
			}
		}
		
		ArrayList<AIdexGask> Found = new ArrayList<>();
		
		AIdexGask AttachedGask = null;
		
		// Device index taken from IDD. The management fragments ignore it, which matters because
		// their IDD is -1.
		int D = BlueInfo.IddIndex(IDD);

		AFrag NewFrag = null;
		
		if (AFragMgmtUser.class.getSimpleName().equals(ClassName))
		{
			AFragMgmtUser Frag;
			NewFrag = Frag = new AFragMgmtUser(mActivity, mView);
			Frag.IDD = IDD;
		}
		else if (AFragMgmtData.class.getSimpleName().equals(ClassName))
		{
			AFragMgmtData Frag;
			NewFrag = Frag = new AFragMgmtData(mActivity, mView, AIdex.IsMode(NMode_Mgmt));
			Frag.IDD = IDD;
		}
		else if (AFragMgmtConf.class.getSimpleName().equals(ClassName))
		{
			AFragMgmtConf Frag;
			NewFrag = Frag = new AFragMgmtConf(mActivity, mView);
			Frag.IDD = IDD;
		}
		else if (AFragEmgTest.class.getSimpleName().equals(ClassName))
		{
			// With a pending name, a node already showing this channel's document is reused
			// instead of building a new fragment.
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mEmgTest[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			}
			else
			{
				AFragEmgTest Frag;
				NewFrag = Frag = new AFragEmgTest(mActivity, -1, mView.mEmgRecs[D], mView.mEmgTest[D], IsAnlzMode ? "Analysis" : "Test");
				Frag.IDD = IDD;
			}
		}
		else if (AFragMonTest.class.getSimpleName().equals(ClassName))
		{
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mMonTest[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			}
			else
			{
				AFragMonTest Frag;
				NewFrag = Frag = new AFragMonTest(mActivity, -1, mView.mMonRecs[D], mView.mMonTest[D], IsAnlzMode ? "Analysis" : "Test");
				Frag.IDD = IDD;
			}
		}
		else if (AFragPu1Test.class.getSimpleName().equals(ClassName))
		{
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mPu1Test[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			}
			else
			{
				AFragPu1Test Frag;
				NewFrag = Frag = new AFragPu1Test(mActivity, -1, mView.mPu1Recs[D], mView.mPu1Test[D], IsAnlzMode ? "Analysis" : "Test");
				Frag.IDD = IDD;
			}
		}
		else if (AFragPu2Test.class.getSimpleName().equals(ClassName))
		{
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mPu2Test[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			}
			else
			{
				AFragPu2Test Frag;
				NewFrag = Frag = new AFragPu2Test(mActivity, -1, mView.mPu2Recs[D], mView.mPu2Test[D], IsAnlzMode ? "Analysis" : "Test");
				Frag.IDD = IDD;
			}
		}
		else if (AFragEmgAnal.class.getSimpleName().equals(ClassName))
		{
			AFragEmgAnal Frag;
			NewFrag = Frag = new AFragEmgAnal(mActivity, mView, mView.mEmgRecs[D], mView.mEmgTest[D]);
			Frag.IDD = IDD;
		}
		else if (AFragMonAnal.class.getSimpleName().equals(ClassName))
		{
			AFragMonAnal Frag;
			NewFrag = Frag = new AFragMonAnal(mActivity, mView, mView.mMonRecs[D], mView.mMonTest[D]);
			Frag.IDD = IDD;
		}
		else if (AFragPu1Anal.class.getSimpleName().equals(ClassName))
		{
			AFragPu1Anal Frag;
			NewFrag = Frag = new AFragPu1Anal(mActivity, mView, mView.mPu1Recs[D], mView.mPu1Test[D]);
			Frag.IDD = IDD;
		}
		else if (AFragPu2Anal.class.getSimpleName().equals(ClassName))
		{
			AFragPu2Anal Frag;
			NewFrag = Frag = new AFragPu2Anal(mActivity, mView, mView.mPu2Recs[D], mView.mPu2Test[D]);
			Frag.IDD = IDD;
		}
		else if (AFragEmgExer.class.getSimpleName().equals(ClassName))
		{
			AFragEmgExer Frag;
			NewFrag = Frag = new AFragEmgExer(mActivity, -1, mView.mEmgRecs[D], mView.mEmgExer[D]);
			Frag.IDD = IDD;
		}
		else if (AFragMonExer.class.getSimpleName().equals(ClassName))
		{
			AFragMonExer Frag;
			NewFrag = Frag = new AFragMonExer(mActivity, -1, mView.mMonRecs[D], mView.mMonExer[D]);
			Frag.IDD = IDD;
		}
		else if (AFragPu1Exer.class.getSimpleName().equals(ClassName))
		{
			AFragPu1Exer Frag;
			NewFrag = Frag = new AFragPu1Exer(mActivity, -1, mView.mPu1Recs[D], mView.mPu1Exer[D]);
			Frag.IDD = IDD;
		}
		else if (AFragPu2Exe1.class.getSimpleName().equals(ClassName))
		{
			AFragPu2Exe1 Frag;
			NewFrag = Frag = new AFragPu2Exe1(mActivity, -1, mView.mPu2Recs[D], mView.mPu2Exe1[D]);
			Frag.IDD = IDD;
		}
		else if (AFragPu2Exe2.class.getSimpleName().equals(ClassName))
		{
			AFragPu2Exe2 Frag;
			NewFrag = Frag = new AFragPu2Exe2(mActivity, -1, mView.mPu2Recs[D], mView.mPu2Exe2[D]);
			Frag.IDD = IDD;
		}
		
		// When reusing, the existing node's fragment is returned and this node attaches nothing.
		if (AttachedGask != null)
		{
			Attach = false;
			
			NewFrag = AttachedGask.mFrag;
		}
		
		if (Attach && NewFrag != null)
		{
			// An existing fragment is detached with true and replaced.
			if (mFrag != null)
			{
				Ctrl_DetachChild(mFrag, true);
				mFrag = null;
			}
			
			mFrag = NewFrag;
			Ctrl_AttachChild(mFrag);
			
			AttachedGask = this;
			
			if (SaveLayout) OnChangeLayout();
		}
		
		if (NewFrag != null && mNameToLoadAfterSelectChnl != null && AttachedGask != null)
		{
			String Name = mNameToLoadAfterSelectChnl;

			NewFrag.mDoc.LoadData(NewFrag.mRec, Name);
			
			// The pending name is cleared on this gask and on the gask that received the data, and
			// that gask is highlighted through mEmphasisMs in OnDraw.
			mNameToLoadAfterSelectChnl = null;
			AttachedGask.mNameToLoadAfterSelectChnl = null;
			AttachedGask.mEmphasisMs = System.currentTimeMillis();
			
			// When the data went to a different node, this node is closed through the normal close
			// work, unless it is a root. That close work also saves the layout.
			if (AttachedGask != this && ! IsRootGask())
				OnSelectWork(NWork_DelGask);
		}
		
		return NewFrag;
	}
	
	/**
	 * Draws a fading highlight, then a frame for leaves and floating hosts, then, for an empty
	 * leaf, a light circle with a white plus. An empty leaf's rectangle is registered once as a
	 * touch target.
	 */
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		Rect rc = mCtrlRectOut;
		
		if (mEmphasisMs != 0)
		{
			long Elapsed = System.currentTimeMillis() - mEmphasisMs;
			
			final int MaxDuration = 1500;
			
			if (Elapsed < MaxDuration)
			{
				// Alpha falls linearly from 255 to 0 over 1500 ms on a blue fill; 750 ms elapsed
				// gives (750 * 255) / 1500 = 127.
				int Intensity = (MaxDuration - (int)Elapsed) * 255 / MaxDuration;
				Utils.DrawRect(c, rc, (Intensity << 24) | 0x0000FF, true, p);
			}
			else
			{
				mEmphasisMs = 0;
			}
		}
		
		if (mGasks == null || mFloatingGask != null)
		{
			// Grey frame for an ordinary leaf and reddish for a root hosting a floated fragment.
			// The frame is inset by half the frame width, at least 1 pixel.
			int GaskFrmColor = (mFloatingGask == null) ? 0xFF888888 : 0xFFCC6666;
			
			int HalfFrmW = Math.max(1, mFrmW / 2);
			
			ACtrlUtil.Button
			(
				c,
				p,
				rc.left + HalfFrmW, rc.top + HalfFrmW,
				rc.right - HalfFrmW, rc.bottom - HalfFrmW,
				
				null, 0,
				0xFFF4F4F4,
				GaskFrmColor,
				1
			);
		}
		
		if (mGasks == null && mFrag == null)
		{
			// FindFast keeps this node from adding a duplicate touch entry on every frame.
			if (UiRoot.FindFast(this, 0) == null)
			{
				UiRoot.Add(new RectF(rc), this, 0);
			}
			
			int LineW, HalfW, CicL, CicR, CicT, CicB, CicX, CicY, Radius;
			Paint.Style OStl = p.getStyle();
			
			// The radius is 35% of the shorter side, so a 200 by 120 rectangle gives 42.
			Radius = Math.round(Math.min(rc.width(), rc.height()) * 0.35f);
			CicX = rc.centerX(); CicY = rc.centerY();
			CicL = CicX - Radius; CicR = CicX + Radius;
			CicT = CicY - Radius; CicB = CicY + Radius;
			
			p.setColor(Utils.Lighten(0xFFCCCCCC));
			p.setStyle(Paint.Style.FILL);
			c.drawCircle(CicX, CicY, Radius, p);
			
			// OR with 1 makes the bar width odd so each bar centres on the circle. Radius 42 gives
			// round(8.4) = 8, then 8 | 1 = 9, with a half width of 4.
			LineW = Math.max(1, Math.round((Radius * 0.2f))) | 1;
			HalfW = LineW / 2;
			
			Utils.DrawRect(c, Math.max(rc.left, CicL - 1), CicY - HalfW, Math.min(rc.right, CicR + 1 - 1), CicY + HalfW + 1, 0xFFFFFFFF, true, p);
			Utils.DrawRect(c, CicX - HalfW, Math.max(rc.top, CicT - 1), CicX + HalfW + 1, Math.min(rc.bottom, CicB + 1 - 1), 0xFFFFFFFF, true, p);
			
			// Restores the paint style that was changed for the filled circle.
			p.setStyle(OStl);
		}
	}
}
