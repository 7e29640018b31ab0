/*
 * Step codes held in Pu2Exe1.mExStep: idle, exercising, or waiting between repeats.
 */
package com.symeren.rel4dmt_ide;

class Pu2E1Step {
	// For Exercise 1
	static final int Nul = 0;
	static final int Exe = 1;
	static final int Del = 2;
}
