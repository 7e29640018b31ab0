/*
 * Hosts the settings page: a header and an ABodyMgmtConf body placed below it. The body's
 * CardTarget is saved under Scope+"CardTarget". A loaded value waits in CardTargetInit and is
 * applied on the next non-first layout, so the body can take it after it has a rectangle.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtConf extends AFrag
{
	AViewIdex mView;
	ABodyMgmtConf mBody;
	/**
	 * Pending restored card target; zero means nothing pending, so a saved 0 is never reapplied.
	 */
	private int CardTargetInit;
	AFragMgmtConf(MainActivity _Activity,AViewIdex _View)
	{
		super(_Activity,-1,new AFragHead(_Activity,-1,"Settings",true,true),null,null);
		mView=_View;
		mBody=new ABodyMgmtConf(_Activity,_View);
	}
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		if(FirstCreate)
			Ctrl_AttachChild(mBody);
	}
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		// The body is positioned only on layouts after the first that the superclass accepts;
		// every other case returns false.
		if(super.OnLayoutBegin(FirstLayout))
			if(!FirstLayout)
			{
				Rect rc=mCtrlRect;
				int rw=rc.width(),rh=rc.height();
				mBody.mCtrlRect.set(0,mHead.mCtrlRect.bottom,rw,rh);
				if(CardTargetInit!=0)
				{
					mBody.CardTarget=CardTargetInit;
					// The body is relaid only if it already has cards; the pending value is
					// cleared either way.
					if(mBody.mNumCards>0)mBody.OnChangeLayout();
					CardTargetInit=0;
				}
				return true;
			}
		return false;
	}
	@Override void SetFullPage(boolean FullPage)
	{
		super.SetFullPage(FullPage);
		// The body is relaid only once it has been created.
		if(!mBody.mCtrlShouldCreate)mBody.OnChangeLayout();
	}
	@Override void SaveStates(JSONObject J,String Scope)throws Exception
	{
		super.SaveStates(J,Scope);Utils.JsonPut(J,Scope+"CardTarget",mBody.CardTarget);
	}
	@Override void LoadStates(JSONObject J,String Scope)throws Exception
	{
		super.LoadStates(J,Scope);CardTargetInit=Utils.JsonGetI32(J,Scope+"CardTarget",0);
	}
}
