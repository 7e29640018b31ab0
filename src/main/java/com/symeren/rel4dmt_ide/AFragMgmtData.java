/*
 * Hosts the data list page: a header built with the caller's NoFragCtrl flag and an ABodyMgmtData
 * body filling the space below it. It keeps no state of its own, so saving and loading just
 * delegate to the superclass.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtData extends AFrag
{
	AViewIdex mView;
	ABodyMgmtData mBody;
	AFragMgmtData(MainActivity _Activity,AViewIdex _View,boolean NoFragCtrl)
	{
		super(_Activity,-1,new AFragHead(_Activity,-1,"Data list",true,NoFragCtrl),null,null);
		mView=_View;
		mBody=new ABodyMgmtData(_Activity,_View);
	}
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		if(FirstCreate)
			Ctrl_AttachChild(mBody);
	}
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		// On layouts after the first that the superclass accepts, the body spans the full width
		// from the header's bottom edge to the bottom.
		if(super.OnLayoutBegin(FirstLayout))
			if(!FirstLayout)
			{
				Rect rc=mCtrlRect;
				int rw=rc.width(),rh=rc.height();
				mBody.mCtrlRect.set(0,mHead.mCtrlRect.bottom,rw,rh);
				return true;
			}
		return false;
	}
	@Override void SetFullPage(boolean FullPage)
	{
		super.SetFullPage(FullPage);
		// The body's layout is redone on a full-page change only after the body has been created.
		if(!mBody.mCtrlShouldCreate)mBody.OnChangeLayout();
	}
	@Override void SaveStates(JSONObject J,String Scope)throws Exception
	{
		super.SaveStates(J,Scope);
	}
	@Override void LoadStates(JSONObject J,String Scope)throws Exception
	{
		super.LoadStates(J,Scope);
	}
}
