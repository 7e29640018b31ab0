/*
 * AFragInfoEmgTest subclass whose only addition is a stored AViewIdex reference.
 */
package com.symeren.rel4dmt_ide;

class AInfoEmgAnal extends AFragInfoEmgTest 
{
	AViewIdex mView;

	AInfoEmgAnal( MainActivity _Activity,  AViewIdex _View, ARecx _Rec,  ADocx _Doc)
	{
		super(_Activity,  _Rec, _Doc);
		mView = _View;
	}
}
