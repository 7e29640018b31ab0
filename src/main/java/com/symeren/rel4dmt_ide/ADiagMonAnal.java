/*
 * Analysis variant of the monitor diagnostic fragment that keeps a reference to its view.
 */
package com.symeren.rel4dmt_ide;

class ADiagMonAnal extends AFragDiagMonTest
{
	AViewIdex mView;
	ADiagMonAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc)
	{
		super(_Activity, _Rec, _Doc);
		mView = _View;
	}
}
