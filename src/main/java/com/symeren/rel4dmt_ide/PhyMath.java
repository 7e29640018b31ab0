/*
 * Angle conversion constants plus helpers that wrap an angle into the half turn on either side of
 * zero.
 */
package com.symeren.rel4dmt_ide;

class PhyMath{
    final static double EpsilonD =  1E-6;
    final static  float EpsilonF =  1E-6f;
    final static double ToDegsD  = 180 / Math.PI;
    final static  float ToDegsF  = 57.29578f;
    final static double ToRadsD  = Math.PI / 180;
    final static  float ToRadsF  = (float)Math.PI / 180;
    static double NormalizeRads(double a) {
        a %= Math.PI*2;
        if (Math.abs(a) > Math.PI) {
            if (a >= 0) a -= Math.PI * 2;
            else a += Math.PI * 2;
        }
        return a;
    }
    /**
     * E.g. 270 becomes -90 and -190 becomes 170; exactly 180 or -180 is kept.
     */
    static double NormalizeDegs(double a) {
        a %= 360;
        if (Math.abs(a) > 180) {
            if (a >= 0) a -= 360;
            else a += 360;
        }
        return a;
    }
}
