/*
 * Hosts the user list page: a header and an ABodyMgmtUser body placed below it. The body's
 * List_CardTarget is saved under Scope+"CardTarget". On load the value waits in CardTargetInit
 * until a non-first layout, which copies it into both List_CardTarget and CardTarget.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtUser extends AFrag
{
	AViewIdex mView;
	ABodyMgmtUser mBody;
	/**
	 * Pending restored target; zero means none, so a saved 0 is not reapplied.
	 */
	private int CardTargetInit;
	AFragMgmtUser(MainActivity _Activity,AViewIdex _View)
	{
		super(_Activity,-1,new AFragHead(_Activity,-1,"User list",true,true),null,null);
		mView=_View;
		mBody=new ABodyMgmtUser(_Activity,_View);
	}
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		if(FirstCreate)
			Ctrl_AttachChild(mBody);
	}
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		if(super.OnLayoutBegin(FirstLayout))
			if(!FirstLayout)
			{
				Rect rc=mCtrlRect;
				int rw=rc.width(),rh=rc.height();
				mBody.mCtrlRect.set(0,mHead.mCtrlRect.bottom,rw,rh);
				if(CardTargetInit!=0)
				{
					mBody.List_CardTarget=CardTargetInit;
					mBody.CardTarget=CardTargetInit;
					// The body is relaid only once its name list exists; the pending value is
					// cleared regardless.
					if(mBody.mNames!=null)mBody.OnChangeLayout();
					CardTargetInit=0;
				}
				return true;
			}
		return false;
	}
	@Override void SetFullPage(boolean FullPage)
	{
		super.SetFullPage(FullPage);
		if(!mBody.mCtrlShouldCreate)mBody.OnChangeLayout();
	}
	@Override void SaveStates(JSONObject J,String Scope)throws Exception
	{
		// List_CardTarget is saved here, not CardTarget, and loading restores it into both.
		super.SaveStates(J,Scope);Utils.JsonPut(J,Scope+"CardTarget",mBody.List_CardTarget);
	}
	@Override void LoadStates(JSONObject J,String Scope)throws Exception
	{
		super.LoadStates(J,Scope);CardTargetInit=Utils.JsonGetI32(J,Scope+"CardTarget",0);
	}
}
