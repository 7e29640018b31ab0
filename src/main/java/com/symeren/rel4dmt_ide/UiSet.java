/*
 * Keeps a tree of rectangles, each keyed by a Ctrl object compared by reference plus a CtrlId,
 * with attribute bits and transient flags. A node's ScrollX/ScrollY shifts only its descendants,
 * so its screen rectangle is Area plus the summed scroll of its ancestors. Hit testing and the
 * outline Render walk the tree with that offset, clipping each subtree to its parent. ATTR_POPUP
 * subtrees are overlays: the first popup in pre-order limits hits and interactability.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

class UiSet
{
		
	final static int FLAG_DOWN					= 1;
	final static int FLAG_INSIDE				= 2;
	final static int FLAG_SCROLL				= 4;
	
	final static int ATTR_VISIBLE				= 1;
	final static int ATTR_ENABLE				= 2;
	final static int ATTR_ACTIVE				= ATTR_ENABLE | ATTR_VISIBLE;	
	final static int ATTR_POPUP					= 4;
	final static int ATTR_PREVENT_AUTOCLOSE		= 8;
	
	static DashPathEffect DashPathFx			= new DashPathEffect(new float[]{1, 2}, 0);
	
	int					Attr;
	int					Flag;
	
	float				ScrollX;
	float				ScrollY;	
	float				Scale;
	float				Scale2;
	int					CtrlId;
	Object				Ctrl;
	
	RectF				Area;
	UiSet				Parent;
	ArrayList<UiSet>	Childs;
	
	final static int UNDEFINED_ID		= Ui.Null;
	
	UiSet (UiSet _Parent, RectF _Area, Object _Ctlr, int _CtrlId, int _Flag, int _Attr)
	{
		Scale	= 1;
		Childs	= new ArrayList<UiSet>();
		
		Parent	= _Parent;		
		Area	= _Area;
		Ctrl	= _Ctlr;
		CtrlId	= _CtrlId;
		Flag	= _Flag;
		Attr	= _Attr;
	}
	
	/**
	 * Pack zero-based indices into decimal fields, each raised by one so index 0 is nonzero:
	 * Id3(0, 1, 2) = 100000000 + 20000 + 3 = 100020003. An index of 9999 or more spills into the
	 * next field, and id1 + 1 above 21 overflows int in Id2Pop and Id3.
	 */
	static int	Id1Pop				(int id1)							{ return (id1 + 1) * 10000; }	
	static int	Id2					(int id1, int id2)					{ return (id1 + 1) * 10000 + (id2 + 1); }
	static int	Id2Pop				(int id1, int id2)					{ return (id1 + 1) * 100000000 + (id2 + 1) * 10000; }
	static int	Id3					(int id1, int id2, int id3)			{ return (id1 + 1) * 100000000 + (id2 + 1) * 10000 + (id3 + 1);	}
	
	@Override
	public String	toString()
	{
		return (Ctrl == null	?							"?" 
		:						Ctrl.getClass().getSimpleName())
		+	":"		+		CtrlId; 
	}
	
	/**
	 * Childs is emptied before ClearFlags runs, so only this node's Flag is reset.
	 */
	void	Clear				()
	{
		Childs.clear();
		ClearFlags();
	}
	
	/**
	 * True only when every bit of AttrMask is set, so a mask of 0 always passes.
	 */
	boolean	IsAttribute			(int AttrMask)
	{
		return (Attr & AttrMask) == AttrMask;
	}
	
	void	AddAttribute		(int AttrMask)
	{
		Attr |= AttrMask;
	}
	
	void	SubAttribute		(int AttrMask)
	{
		Attr &= ~AttrMask;
	}
	
	void	Add					(UiSet Child)
	{		
		Childs.add(Child);
		Child.Parent = this;
	}
	
	/**
	 * If (Ctrl, CtrlId) already occurs anywhere in this subtree, that node is returned unchanged
	 * and Area and Attr are ignored. Otherwise a new node becomes a direct child.
	 */
	UiSet	Add					(RectF Area, Object Ctrl, int CtrlId, int Attr)
	{
		UiSet Ui;
		
		Ui = Find(Ctrl, CtrlId, 0, 0);
		if (Ui != null)
		{
			return Ui;
		}
		Ui = new UiSet(null, Area, Ctrl, CtrlId, 0, Attr);
		
		Add(Ui);
		return Ui;
	}
	
	UiSet	Add					(RectF Area, Object Ctrl, int CtrlId)
	{
		return Add(Area, Ctrl, CtrlId, UiSet.ATTR_ACTIVE);
	}
	
	/**
	 * A negative inset grows the caller's RectF in place on each side: a 10x10 rect with InfX 5
	 * becomes 20 wide, even when Add returns an existing node.
	 */
	UiSet	AddInf				(RectF Area, float InfX, float InfY, Object Ctrl, int CtrlId)
	{
		Area.inset(-InfX, -InfY);
		return Add(Area, Ctrl, CtrlId);
	}
	
	UiSet	AddInf				(RectF Area, float Inflate, Object Ctrl, int CtrlId)
	{
		Area.inset(-Inflate, -Inflate);
		return Add(Area, Ctrl, CtrlId);
	}
	
	void	Unlink				()
	{
		if (Parent != null)
		{
			Parent.Childs.remove(this);
			Parent = null;
		}
	}
	
	void	Unlink				(Object Ctrl, int CtrlId)
	{
		UiSet Node = Find(Ctrl, CtrlId, 0, 0);
		if (Node != null)
		{
			Node.Unlink();
		}
	}
	
	void	ClearFlags			()
	{
		
		Flag = 0;
		int NumChild = Childs.size();
		for (int i = 0; i < NumChild; i++)
		{
			Childs.get(i).ClearFlags();
		}
	}
	
	UiSet	FindRoot			()
	{
		UiSet UiRoot = this;
		while (UiRoot.Parent != null)
		{
			UiRoot = UiRoot.Parent;
		}
		return UiRoot;
	}
	
	/**
	 * Ref must be this node with every LA bit, or lie below it through nodes that each carry every
	 * CA bit; this node must pass CA unless it is Ref.
	 */
	boolean	Contains			(UiSet Ref, int CA, int LA)
	{
		if (this == Ref)
		{
			return IsAttribute(LA);
		}
		else if (!IsAttribute(CA))
		{
			return false;
		}
		int NumChild = Childs.size();
		for (int i = 0; i < NumChild; i++)
		{
			if (Childs.get(i).Contains(Ref, CA, LA))
			{
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Pre-order with no attribute checks: each child is compared, then its whole subtree searched
	 * before the next sibling.
	 */
	UiSet	FindFast_Childs		(Object Ctrl, int CtrlId, int NumChild)
	{
		for (int i = 0; i < NumChild; i++)
		{
			UiSet Child = Childs.get(i);			
			if (Child.CtrlId == CtrlId && Child.Ctrl == Ctrl)
			{
				return Child;
			}
			int Child_NumChild = Child.Childs.size();
			if (Child_NumChild > 0)
			{
				UiSet Match = Child.FindFast_Childs(Ctrl, CtrlId, Child_NumChild);
				if (Match != null)
				{
					return Match;
				}
			}
		}
		return null;
	}
	
	UiSet	FindFast			(Object Ctrl, int CtrlId)
	{
		if (this.Ctrl == Ctrl && this.CtrlId == CtrlId)
		{
			return this;
		}
		int NumChild = Childs.size();
		if (NumChild > 0)
		{
			return FindFast_Childs(Ctrl, CtrlId, NumChild);
		}
		return null;
	}
	
	/**
	 * A key match lacking LA returns null without searching below it, so the caller moves on to
	 * the next sibling; a node lacking CA prunes its subtree. With CA and LA both 0, this finds
	 * what FindFast finds.
	 */
	UiSet	Find				(Object Ctrl, int CtrlId, int CA, int LA)
	{
		if (this.Ctrl == Ctrl && this.CtrlId == CtrlId)
		{
			return (Attr & LA) == LA ? this : null;
		}
		if	((Attr & CA) != CA)
		{
			return null;
		}
		int NumChild = Childs.size();
		for (int i = 0; i < NumChild; i++)
		{
			UiSet Match = Childs.get(i).Find(Ctrl, CtrlId, CA, LA);
			if (Match != null)
			{
				return Match;
			}
		}
		return null;
	}
	
	/**
	 * First node in pre-order with every LA bit, descending only through nodes with every CA bit;
	 * this node counts too.
	 */
	UiSet	FindFirst			(int CA, int LA)
	{
		if (IsAttribute(LA))
		{
			return this;
		}
		else if (!IsAttribute(CA))
		{
			return null;
		}	
		int NumChild = Childs.size();
		for (int i = 0; i < NumChild; i++)
		{
			UiSet Match = Childs.get(i).FindFirst(CA, LA);
			if (Match != null)
			{
				return Match;
			}
		}
		return null;		
	}		
	
	UiSet	FindPopup			(int CA, int LA)
	{
		return FindFirst(CA, LA | UiSet.ATTR_POPUP);
	}	
	
	void	Scroll				(float DeltaX, float DeltaY)
	{
		ScrollX += DeltaX;
		ScrollY += DeltaY;
	}
	
	void	ScrollTo			(float _ScrollX, float _ScrollY)
	{
		ScrollX = _ScrollX;
		ScrollY = _ScrollY;
	}
		
	/**
	 * InAreaL..InAreaB is the running clip, the intersection of each ancestor's shifted Area with
	 * this one; this node's own scroll applies only to its children. Every child is tested, but a
	 * node is added only when none of its descendants hit, so Hits holds the deepest matches.
	 * Bounds are half-open: x equal to InAreaR misses.
	 */
	boolean	HitTestIntersect	(ArrayList<UiSet> Hits, float InAreaL, float InAreaT, float InAreaR, float InAreaB, float InScrollX, float InScrollY, float x, float y, int CA, int LA)
	{		
		if (Area.left + InScrollX > InAreaL)
		{
			InAreaL = Area.left + InScrollX;
		}
		if (Area.top + InScrollY > InAreaT)
		{
			InAreaT = Area.top + InScrollY;
		}
		if (Area.right + InScrollX < InAreaR)
		{
			InAreaR = Area.right + InScrollX;
		}
		if (Area.bottom + InScrollY < InAreaB)
		{
			InAreaB = Area.bottom + InScrollY;
		}
		boolean SomethingHit = false;
		if (IsAttribute(CA))
		{
			InScrollX	+= ScrollX;
			InScrollY	+= ScrollY;
			final int NumChild = Childs.size();
			for (int i = 0; i < NumChild; i++)
			{
				if (Childs.get(i).HitTestIntersect(Hits, InAreaL, InAreaT, InAreaR, InAreaB, InScrollX, InScrollY, x, y, CA, LA))
				{
					SomethingHit = true;
				}
			}
		}
		if (SomethingHit)
		{
			// 已经取决于其子要素的命中
			return true;
		}
		else if	(IsAttribute(LA)
			&&	x >= InAreaL
			&&	y >= InAreaT
			&&	x < InAreaR
			&&	y < InAreaB)
		{
			Hits.add(this);
			return true;
		}
		return false;
	}
	
	UiSet	HitTest				(float x, float y, int CA, int LA)
	{
		ArrayList<UiSet> Hits = new ArrayList<UiSet>(16);
		// The starting clip 0..Short.MAX_VALUE (32767) limits hits to coordinates in that range.
		HitTestIntersect(Hits, 0, 0, Short.MAX_VALUE, Short.MAX_VALUE, 0, 0, x, y, CA, LA);
		int NumHit = Hits.size();
		if (NumHit == 0)
		{
			return null;
		}
		else if (NumHit == 1)
		{
			return Hits.get(0);
		}
		// 点中的东西不止一个, 应该是分属在多层Popups中		
		UiSet UiPopup = FindPopup(CA, CA);
		if (UiPopup == null)
		{
			return Hits.get(0);
		}
		else
		{
			for (int i  = 0; i < NumHit; i++)
			{
				UiSet Ui = Hits.get(i);
				if (UiPopup.Contains(Ui, CA, LA))
				{
					return Ui;
				}
			}
		}	
		// 点到外面异空间去了
		return null;
	}	

	/**
	 * If any visible popup exists, the first in pre-order must reach this node through visible
	 * nodes; otherwise the root must.
	 */
	boolean	IsInteractable		()
	{
		UiSet UiRoot = FindRoot();
		UiSet UiPopup = UiRoot.FindPopup(ATTR_VISIBLE, ATTR_VISIBLE);
		boolean Contains;
		if (UiPopup != null)
		{
			Contains = UiPopup.Contains(this, ATTR_VISIBLE, ATTR_VISIBLE);
			if (!Contains && Config.logging)
			{
				TLog.i("Popup(" + UiPopup.CtrlId + ") can't see " + CtrlId);
			}
		}
		else
		{
			Contains = UiRoot.Contains(this, ATTR_VISIBLE, ATTR_VISIBLE);
			if (!Contains && Config.logging)
			{
				TLog.i("Root can't see " + CtrlId);
			}
		}
		return Contains;
	}
	
	/**
	 * Hides rather than unlinks: walks up to the root, clearing ATTR_VISIBLE on popups, and stops
	 * after the first one (possibly this node) unless Recursively is set.
	 */
	void	ClosePopupParental	(boolean Recursively)
	{ 
		 
		UiSet UiCursor = this;
		do { 
			if	(UiCursor	.IsAttribute	(UiSet.ATTR_POPUP))
			{ 
				UiCursor	.SubAttribute	(UiSet.ATTR_VISIBLE); 
				if			(!Recursively)	return; 
			} 
		}	while	((UiCursor	= UiCursor.Parent) != null);
	}
	
	/**
	 * Children go first, so popups nested under a popup kept by ATTR_PREVENT_AUTOCLOSE are still
	 * closed; Force unlinks kept popups too.
	 */
	void	CloseAllPopups		(boolean Force)
	{
		// Backwards, since a child may unlink itself from Childs
		for (int i = Childs.size() - 1; i >= 0; i--)
		{
			Childs.get(i).CloseAllPopups(Force);
		}
		if (IsAttribute(UiSet.ATTR_POPUP)
		&&	(Force || !IsAttribute(UiSet.ATTR_PREVENT_AUTOCLOSE)))
		{
			Unlink();
		}
	}
	
	private void	__Render (Canvas c, float InScrollX, float InScrollY, Paint p)
	{
		if ((Attr & ATTR_VISIBLE) != 0)
		{
			int LineColor;
			int LineAlpha = 255;
			// Pressed nodes are green while the touch is inside and red otherwise; other nodes are
			// blue shades for popups and white or gray otherwise, the lighter when enabled.
			if ((Flag & FLAG_DOWN) != 0)
			{
				LineColor =	(Flag & FLAG_INSIDE) != 0 
				?				Color.GREEN 
				:				Color.RED;
			}
			else
			{				
				LineColor =	(Attr & ATTR_POPUP) != 0 
				?
					((Attr & ATTR_ENABLE) != 0 
					? 			Color.argb(255, 136, 136, 255) 
					:			Color.BLUE)
				:	((Attr & ATTR_ENABLE) != 0 
					? 			Color.WHITE 
					:			Color.GRAY);
			}
			int AlphaMask = Utils.GetAlphaMask(LineAlpha);
			// ~0xFFFFFF keeps only the alpha byte, so the shadow drawn one pixel down and right is
			// black.
			p.setColor(~0xFFFFFF & AlphaMask);
			c.drawRect(Area.left + InScrollX + 1, Area.top + InScrollY + 1, Area.right + InScrollX + 1, Area.bottom + InScrollY + 1, p);
			p.setColor(LineColor & AlphaMask);
			c.drawRect(Area.left + InScrollX + 0, Area.top + InScrollY + 0, Area.right + InScrollX + 0, Area.bottom + InScrollY + 0, p);

			int NumChild = Childs.size();
			if (NumChild > 0)
			{
				// The clip uses this node's position before its own scroll; restore lifts it so
				// siblings are not cut.
				c.save(Canvas.CLIP_SAVE_FLAG);
				// 裁剪剩下的绘制范围
				c.clipRect(Area.left + InScrollX, Area.top + InScrollY, Area.right + InScrollX, Area.bottom + InScrollY, Region.Op.INTERSECT);
				InScrollX += ScrollX;
				InScrollY += ScrollY;
				for (int i = 0; i < NumChild; i++)
				{
					Childs.get(i).__Render(c, InScrollX, InScrollY, p);
				}
				c.restore();
			}
		}
	}
	
	void Render (Canvas c, Paint p)
	{
		// Only style and path effect are restored; the paint keeps the last outline colour.
		Paint.Style OldStyle = p.getStyle();
		PathEffect OldPathFx = p.getPathEffect();
		
		p.setStyle(Paint.Style.STROKE);
		p.setPathEffect(DashPathFx);
		
		__Render(c, 0, 0, p);
		
		p.setPathEffect(OldPathFx);
		p.setStyle(OldStyle);
	}
}
