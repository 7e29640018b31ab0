/*
 * Step codes for exercise 2, with the same values as the exercise 1 codes.
 */
package com.symeren.rel4dmt_ide;

class Pu2E2Step {
	// For Exercise 2
	static final int Nul = 0;
	static final int Exe = 1;
	static final int Del = 2;
}
