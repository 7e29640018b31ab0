/*
 * MonExer.mExStep codes: idle, checking the hold, pause between repetitions.
 */
package com.symeren.rel4dmt_ide;

class MonExStep {
	static final int Nul = 0, Run = 1, Del = 2;
}
