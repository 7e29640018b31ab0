/*
 * Runs the Madgwick orientation filter, keeping sensor orientation as the quaternion q0..q3, which
 * starts at identity. Each update call integrates the gyroscope rates into the quaternion. It then
 * subtracts a normalized gradient-descent step, scaled by beta, that pulls the estimate toward the
 * measured gravity direction and, when magnetometer data is present, the magnetic field. Finally
 * it renormalizes. The full update hands over to the accelerometer-only version when the
 * magnetometer vector is all zero. EulerAngles reads whatever quaternion the updates have left,
 * and invSqrt supplies the approximate reciprocal square roots used for every normalization.
 */
package com.symeren.rel4dmt_ide;

class MadgwickAHRS {
    /**
     * Only the field initializer uses this; the constructor always replaces beta.
     */
    static final float betaDef = 0.1f; // algorithm gain
    /**
     * Each update advances time by 1/sampleFreq, for example about 1.95 ms at 512 Hz; the
     * constructor replaces this value.
     */
    float sampleFreq = 512.0f; // sample frequency in Hz
    float beta = betaDef;

    /**
     * Identity orientation, for which EulerAngles yields yaw, pitch and roll of 0.
     */
    float q0 = 1.0f, q1 = 0.0f, q2 = 0.0f, q3 = 0.0f; // quaternion of sensor frame relative to auxiliary frame

    MadgwickAHRS(float _sampleFreq, float _beta) {
        sampleFreq = _sampleFreq;
        beta = _beta;
    }

    /** yaw, pitch, roll in radians */
    void EulerAngles(float[] YPR) {
        float psi, theta, phi;

        float recipNorm;

        // Despite its name, this holds the squared norm, not a reciprocal.
        recipNorm = q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3;

        // Scaling by 2/|q|² keeps the matrix a pure rotation even for a non-unit quaternion; a
        // zero quaternion makes every product 0 and so gives the identity matrix.
        float _2divN = recipNorm == 0 ? 0 : 2.0f / recipNorm;
        float _2q0q1divN = q0 * _2divN * q1;
        float _2q0q2divN = q0 * _2divN * q2;
        float _2q0q3divN = q0 * _2divN * q3;
        float _2q1q1divN = q1 * _2divN * q1;
        float _2q1q2divN = q1 * _2divN * q2;
        float _2q1q3divN = q1 * _2divN * q3;
        float _2q2q2divN = q2 * _2divN * q2;
        float _2q2q3divN = q2 * _2divN * q3;
        float _2q3q3divN = q3 * _2divN * q3;

        float m00 = 1.0f - (_2q2q2divN + _2q3q3divN), m01 = _2q1q2divN - _2q0q3divN, m02 = _2q1q3divN + _2q0q2divN;
        float m10 = _2q1q2divN + _2q0q3divN, m11 = 1.0f - (_2q1q1divN + _2q3q3divN), m12 = _2q2q3divN - _2q0q1divN;
        float m20 = _2q1q3divN - _2q0q2divN, m21 = _2q2q3divN + _2q0q1divN, m22 = 1.0f - (_2q1q1divN + _2q2q2divN);

        // With identity q, m01=0 and m11=1 give yaw 0, m21=0 gives pitch 0, and m20=0 with m22=1
        // gives roll 0.
        psi = (float) Math.atan2(m01, m11);
        theta = (float) Math.asin(-m21);
        phi = (float) Math.atan2(-m20, m22);

        YPR[0] = psi;
        YPR[1] = theta;
        YPR[2] = phi;
    }

    // ---------------------------------------------------------------------------------------------------
    // AHRS algorithm update

    void MadgwickAHRSupdate(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz) {

        // Use IMU algorithm if magnetometer measurement invalid (avoids NaN in magnetometer normalisation)
        if (mx == 0.0f && my == 0.0f && mz == 0.0f) {
            // The early return skips every magnetometer term, so the result matches a direct IMU
            // update.
            MadgwickAHRSupdateIMU(gx, gy, gz, ax, ay, az);
            return;
        }

        float recipNorm;
        float s0, s1, s2, s3;
        float _2q0, _2q1, _2q2, _2q3, _2q0mx, _2q0my, _2q0mz, _2q1mx, _2bx, _2bz, _4bx, _4bz, _2q0q2, _2q2q3;
        float q0q0, q0q1, q0q2, q0q3, q1q1, q1q2, q1q3, q2q2, q2q3, q3q3;

        // Rate of change of quaternion from gyroscope
        float qDot1 = 0.5f * (-q1 * gx - q2 * gy - q3 * gz);
        // This is half of q multiplied by the pure quaternion (0, gx, gy, gz). With identity q and
        // only gz=1, the derivative is (0, 0, 0, 0.5).
        float qDot2 = 0.5f * (q0 * gx + q2 * gz - q3 * gy);
        float qDot3 = 0.5f * (q0 * gy - q1 * gz + q3 * gx);
        float qDot4 = 0.5f * (q0 * gz + q1 * gy - q2 * gx);

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if (!(ax == 0.0f && ay == 0.0f && az == 0.0f)) {

            // Normalise accelerometer measurement
            recipNorm = invSqrt(ax * ax + ay * ay + az * az);
            // The magnetometer is normalized only inside this branch, so when the accelerometer
            // reads all zero both sensors are ignored and only gyro integration happens.
            ax *= recipNorm;
            ay *= recipNorm;
            az *= recipNorm;

            // Normalise magnetometer measurement
            recipNorm = invSqrt(mx * mx + my * my + mz * mz);
            mx *= recipNorm;
            my *= recipNorm;
            mz *= recipNorm;

            // Auxiliary variables to avoid repeated arithmetic
            _2q0mx = 2.0f * q0 * mx;
            _2q0my = 2.0f * q0 * my;
            _2q0mz = 2.0f * q0 * mz;
            _2q1mx = 2.0f * q1 * mx;
            _2q0 = 2.0f * q0;
            _2q1 = 2.0f * q1;
            _2q2 = 2.0f * q2;
            _2q3 = 2.0f * q3;
            _2q0q2 = 2.0f * q0 * q2;
            _2q2q3 = 2.0f * q2 * q3;
            q0q0 = q0 * q0;
            q0q1 = q0 * q1;
            q0q2 = q0 * q2;
            q0q3 = q0 * q3;
            q1q1 = q1 * q1;
            q1q2 = q1 * q2;
            q1q3 = q1 * q3;
            q2q2 = q2 * q2;
            q2q3 = q2 * q3;
            q3q3 = q3 * q3;

            // Reference direction of Earth's magnetic field
            float hx = mx * q0q0 - _2q0my * q3 + _2q0mz * q2 + mx * q1q1 + _2q1 * my * q2 + _2q1 * mz * q3 - mx * q2q2 - mx * q3q3;
            float hy = _2q0mx * q3 + my * q0q0 - _2q0mz * q1 + _2q1mx * q2 - my * q1q1 + my * q2q2 + _2q2 * mz * q3 - my * q3q3;
            // The measured field is rotated into the earth frame and reduced to its horizontal
            // magnitude (x) and vertical part (z), so the reference carries no heading of its own.
            _2bx = (float) Math.sqrt(hx * hx + hy * hy);
            _2bz = -_2q0mx * q2 + _2q0my * q1 + mz * q0q0 + _2q1mx * q3 - mz * q1q1 + _2q2 * my * q3 - mz * q2q2 + mz * q3q3;
            _4bx = 2.0f * _2bx;
            _4bz = 2.0f * _2bz;

            // Gradient decent algorithm corrective step
            s0 = -_2q2 * (q1q3 * 2 - _2q0q2 - ax) + _2q1 * (q0q1 * 2 + _2q2q3 - ay) - q2 * _2bz * ((0.5f - q2q2 - q3q3) * _2bx + (q1q3 - q0q2) * _2bz - mx) + (-_2bx * q3 + q1 * _2bz) * ((q1q2 - q0q3) * _2bx + (q0q1 + q2q3) * _2bz - my) + q2 * _2bx * ((q0q2 + q1q3) * _2bx + (0.5f - q1q1 - q2q2) * _2bz - mz);
            s1 = _2q3 * (q1q3 * 2 - _2q0q2 - ax) + _2q0 * (q0q1 * 2 + _2q2q3 - ay) - 4 * q1 * (1 - q1q1 * 2 - q2q2 * 2 - az) + q3 * _2bz * ((0.5f - q2q2 - q3q3) * _2bx + (q1q3 - q0q2) * _2bz - mx) + (q2 * _2bx + q0 * _2bz) * ((q1q2 - q0q3) * _2bx + (q0q1 + q2q3) * _2bz - my) + (q3 * _2bx - _4bz * q1) * ((q0q2 + q1q3) * _2bx + (0.5f - q1q1 - q2q2) * _2bz - mz);
            s2 = -_2q0 * (q1q3 * 2 - _2q0q2 - ax) + _2q3 * (q0q1 * 2 + _2q2q3 - ay) - 4 * q2 * (1 - q1q1 * 2 - q2q2 * 2 - az) + (-_4bx * q2 - _2bz * q0) * ((0.5f - q2q2 - q3q3) * _2bx + (q1q3 - q0q2) * _2bz - mx) + (_2bx * q1 + _2bz * q3) * ((q1q2 - q0q3) * _2bx + (q0q1 + q2q3) * _2bz - my) + (_2bx * q0 - _4bz * q2) * ((q0q2 + q1q3) * _2bx + (0.5f - q1q1 - q2q2) * _2bz - mz);
            s3 = _2q1 * (q1q3 * 2 - _2q0q2 - ax) + _2q2 * (q0q1 * 2 + _2q2q3 - ay) + (-_4bx * q3 + _2bz * q1) * ((0.5f - q2q2 - q3q3) * _2bx + (q1q3 - q0q2) * _2bz - mx) + (-_2bx * q0 + _2bz * q2) * ((q1q2 - q0q3) * _2bx + (q0q1 + q2q3) * _2bz - my) + _2bx * q1 * ((q0q2 + q1q3) * _2bx + (0.5f - q1q1 - q2q2) * _2bz - mz);
            // A gradient of exactly zero stays zero, because invSqrt(0) returns a finite value, so
            // no correction is applied.
            recipNorm = invSqrt(s0 * s0 + s1 * s1 + s2 * s2 + s3 * s3); // normalise step magnitude
            s0 *= recipNorm;
            s1 *= recipNorm;
            s2 *= recipNorm;
            s3 *= recipNorm;

            // Apply feedback step
            qDot1 -= beta * s0;
            qDot2 -= beta * s1;
            qDot3 -= beta * s2;
            qDot4 -= beta * s3;
        }

        // Integrate rate of change of quaternion to yield quaternion
        q0 += (qDot1 * (1.0f / sampleFreq));
        q1 += (qDot2 * (1.0f / sampleFreq));
        q2 += (qDot3 * (1.0f / sampleFreq));
        q3 += (qDot4 * (1.0f / sampleFreq));

        // Normalise quaternion
        recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        q0 *= recipNorm;
        q1 *= recipNorm;
        q2 *= recipNorm;
        q3 *= recipNorm;
    }

    // ---------------------------------------------------------------------------------------------------
    // IMU algorithm update

    void MadgwickAHRSupdateIMU(float gx, float gy, float gz, float ax, float ay, float az) {
        float recipNorm;
        float s0, s1, s2, s3;
        float _2q0, _2q1, _2q2, _2q3, _4q0, _4q1, _4q2 ,_8q1, _8q2, q0q0, q1q1, q2q2, q3q3;

        // Rate of change of quaternion from gyroscope
        float qDot1 = 0.5f * (-q1 * gx - q2 * gy - q3 * gz);
        float qDot2 = 0.5f * (q0 * gx + q2 * gz - q3 * gy);
        float qDot3 = 0.5f * (q0 * gy - q1 * gz + q3 * gx);
        float qDot4 = 0.5f * (q0 * gz + q1 * gy - q2 * gx);

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if (!(ax == 0.0f && ay == 0.0f && az == 0.0f)) {

            // Normalise accelerometer measurement
            recipNorm = invSqrt(ax * ax + ay * ay + az * az);
            ax *= recipNorm;
            ay *= recipNorm;
            az *= recipNorm;

            // Auxiliary variables to avoid repeated arithmetic
            _2q0 = 2.0f * q0;
            _2q1 = 2.0f * q1;
            _2q2 = 2.0f * q2;
            _2q3 = 2.0f * q3;
            _4q0 = 4.0f * q0;
            _4q1 = 4.0f * q1;
            _4q2 = 4.0f * q2;
            _8q1 = 8.0f * q1;
            _8q2 = 8.0f * q2;
            q0q0 = q0 * q0;
            q1q1 = q1 * q1;
            q2q2 = q2 * q2;
            q3q3 = q3 * q3;

            // Gradient decent algorithm corrective step
            s0 = _4q0 * q2q2 + _2q2 * ax + _4q0 * q1q1 - _2q1 * ay;
            s1 = _4q1 * q3q3 - _2q3 * ax + 4.0f * q0q0 * q1 - _2q0 * ay - _4q1 + _8q1 * q1q1 + _8q1 * q2q2 + _4q1 * az;
            s2 = 4.0f * q0q0 * q2 + _2q0 * ax + _4q2 * q3q3 - _2q3 * ay - _4q2 + _8q2 * q1q1 + _8q2 * q2q2 + _4q2 * az;
            s3 = 4.0f * q1q1 * q3 - _2q1 * ax + 4.0f * q2q2 * q3 - _2q2 * ay;
            recipNorm = invSqrt(s0 * s0 + s1 * s1 + s2 * s2 + s3 * s3); // normalise step magnitude
            s0 *= recipNorm;
            s1 *= recipNorm;
            s2 *= recipNorm;
            s3 *= recipNorm;

            // Apply feedback step
            qDot1 -= beta * s0;
            qDot2 -= beta * s1;
            qDot3 -= beta * s2;
            qDot4 -= beta * s3;
        }

        // Integrate rate of change of quaternion to yield quaternion
        q0 += (qDot1 * (1.0f / sampleFreq));
        q1 += (qDot2 * (1.0f / sampleFreq));
        q2 += (qDot3 * (1.0f / sampleFreq));
        q3 += (qDot4 * (1.0f / sampleFreq));

        // Normalise quaternion
        recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        q0 *= recipNorm;
        q1 *= recipNorm;
        q2 *= recipNorm;
        q3 *= recipNorm;
    }

    // ---------------------------------------------------------------------------------------------------
    // Fast inverse square-root

    float invSqrt(float x) {
        // Approximate 1/sqrt(x): a bit-level initial estimate followed by one Newton-Raphson step,
        // so the result carries a small relative error.
        float halfx = 0.5f * x;
        float y = x;
        int i = Float.floatToIntBits(y);
        i = 0x5f3759df - (i >>> 1);
        y = Float.intBitsToFloat(i);
        // Newton-Raphson refinement y·(1.5 − 0.5·x·y²), which moves y toward 1/sqrt(x).
        y = y * (1.5f - (halfx * y * y));
        return y;
    }
}
