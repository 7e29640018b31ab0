/*
 * Gives a reference orientation relative to a stored zero orientation. UpdateZero rebuilds the
 * zero matrix and its transpose, the inverse of a rotation matrix, only when an angle changes.
 * Calibrate combines that transpose with the reference matrix and writes the result back into
 * YprRef in place. It also copies the result into MatRef when one is given.
 */
package com.symeren.rel4dmt_ide;

class RotationCalibrator {   // ------------------------------------------------------------------------ class: RotationCalibrator

    float Y0=255f,P0=255f,R0=255f;
    private final float[] M0R = new float[16];
    private final float[] M0Ri = new float[16];

    private final float[] Calibrate_M1R = new float[16];
    private final float[] Calibrate_MXR = new float[16];

    void UpdateZero(float Y,float P,float R) {
        if ((Y0 != Y) || (P0 != P) || (R0 != R)) {
            MonUtils.GetRotationMatrixFromOrientation(Y, P, R, M0R);
            MonUtils.MatrixTranspose(4,M0R,M0Ri);
            Y0=Y;P0=P;R0=R;
        }
    }

    void Calibrate(float[] YprRef, float[] MatRef) {
        float[] M1R = Calibrate_M1R;
        float[] MXR = Calibrate_MXR;
        MonUtils.GetRotationMatrixFromOrientation(YprRef[0],YprRef[1],YprRef[2],M1R);
        MonUtils.MatrixMul(true,4,this.M0Ri,M1R,MXR);
        MonUtils.GetOrientationFromRotationMatrix(MXR,4,YprRef);
        if (MatRef != null) { System.arraycopy(MXR, 0, MatRef, 0, 16); }
    }
}
