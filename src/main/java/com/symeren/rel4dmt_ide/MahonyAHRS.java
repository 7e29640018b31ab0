package com.symeren.rel4dmt_ide;

// Orientation filter
class MahonyAHRS {

	/**
	 * The constructor always overwrites this default.
	 */
	public float sampleFreq = 512; // sample frequency in Hz
	public float twoKp; // 2 * proportional gain (Kp)
	public float twoKi; // 2 * integral gain (Ki)
	public float q0 = 1;
	public float q1 = 0;
	public float q2 = 0;
	public float q3 = 0;
	// quaternion of sensor frame relative to auxiliary frame
	float integralFBx = 0, integralFBy = 0, integralFBz = 0;

	// integral error terms scaled by Ki

	MahonyAHRS(float _sampleFreq, float _Kp, float _Ki) {
		sampleFreq = _sampleFreq;
		// The gains are stored doubled because the error terms below are halves, so twoKp * halfex
		// equals Kp times the full error.
		twoKp = (2 * _Kp);
		twoKi = (2 * _Ki);
	}

	/**
	 * Each Euler variant writes three angles in radians, so YPR needs length 3 or more.
	 */
	void EulerAnglesOld1(float[] YPR) {
		// Yaw - rotation around Z-axis
		final float Y = (float) Math.atan2(2.0f * (q1 * q2 + q0 * q3), q0 * q0 + q1 * q1 - q2 * q2 - q3 * q3);
		// Roll - rotation around X-axis
		final float R = -(float) Math.asin(2.0f * (q1 * q3 - q0 * q2));
		// Pitch - rotation around Y-axis
		final float P = (float) Math.atan2(2.0f * (q0 * q1 + q2 * q3), q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3);
		YPR[0] = -Y;
		YPR[1] = -P;
		YPR[2] = R;
	}

	void EulerAnglesOld2(float[] YPR) {
		// q1 and q2 are swapped locally, so the formulas below act on exchanged axes.
		final float q0 = this.q0, q1 = this.q2, q2 = this.q1, q3 = this.q3;
		// Pitch - rotation around Z-axis
		final float P = (float) Math.atan2(2.0f * (q0 * q1 + q2 * q3), 1.0f - 2.0f * (q1 * q1 + q2 * q2));
		// Roll - rotation around X-axis
		final float R = (float) Math.asin(2.0f * (q0 * q2 - q1 * q3));
		// Yaw - rotation around Y-axis
		final float Y = (float) Math.atan2(2.0f * (q0 * q3 + q1 * q2), 1.0f - 2.0f * (q2 * q2 + q3 * q3));
		YPR[0] = -Y;
		YPR[1] = -R;
		YPR[2] = P;
	}

	void EulerAnglesOld3(float[] YPR) {
		final float q0 = this.q0, q1 = this.q2, q2 = this.q1, q3 = this.q3;
		// Yaw - rotation around Z-axis
		final float Y = (float) Math.atan2(2.0f * (q1 * q2 + q0 * q3), q0 * q0 + q1 * q1 - q2 * q2 - q3 * q3);
		// Roll - rotation around X-axis
		final float R = -(float) Math.asin(2.0f * (q1 * q3 - q0 * q2));
		// Pitch - rotation around Y-axis
		final float P = (float) Math.atan2(2.0f * (q0 * q1 + q2 * q3), q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3);
		YPR[0] = Y;
		YPR[1] = R;
		YPR[2] = P;
	}

	void EulerAngles(float[] YPR) {
		final boolean UseSimple = true;
		float Y, P, R;
		if (UseSimple) {
			// rotation matrix from the quaternion, scaled by its squared norm
			final float n = q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3;
			// With s = 2 / n a non-unit quaternion still gives a pure rotation. A zero quaternion
			// gives s = 0, the identity matrix, and all three angles 0.
			final float s = n != 0f ? 2f / n : 0f;
			final float wx = q0 * s * q1, wy = q0 * s * q2, wz = q0 * s * q3;
			final float xx = q1 * s * q1, xy = q1 * s * q2, xz = q1 * s * q3;
			final float yy = q2 * s * q2, yz = q2 * s * q3, zz = q3 * s * q3;
			final float m00 = 1f - (yy + zz), m01 = xy - wz, m02 = xz + wy;
			final float m10 = xy + wz, m11 = 1f - (xx + zz), m12 = yz - wx;
			final float m20 = xz - wy, m21 = yz + wx, m22 = 1f - (xx + yy);
			// Yaw uses m01 and m11, pitch uses m21, and roll uses m20 and m22. The else branch
			// reads the transposed entries.
			Y = (float) Math.atan2(m01, m11);
			// Math.asin returns NaN if rounding pushes -m21 past plus or minus 1.
			P = (float) Math.asin(-m21);
			R = (float) Math.atan2(-m20, m22);
		} else {
			final float q0q0 = q0 * q0;
			final float q1q1 = q1 * q1;
			final float q2q2 = q2 * q2;
			final float q3q3 = q3 * q3;
			final float q0q1 = q0 * q1;
			final float q0q2 = q0 * q2;
			final float q0q3 = q0 * q3;
			final float q1q2 = q1 * q2;
			final float q1q3 = q1 * q3;
			final float q2q3 = q2 * q3;
			final float m00 = 1f - 2f * (q2q2 + q3q3), m01 = 2f * (q1q2 - q0q3), m02 = 2f * (q1q3 + q0q2);
			final float m10 = 2f * (q1q2 + q0q3), m11 = 1f - 2f * (q1q1 + q3q3), m12 = 2f * (q2q3 - q0q1);
			final float m20 = 2f * (q1q3 - q0q2), m21 = 2f * (q2q3 + q0q1), m22 = 1f - 2f * (q1q1 + q2q2);
			Y = (float) Math.atan2(m10, m11);
			P = (float) Math.asin(-m12);
			R = (float) Math.atan2(-m02, m22);
		}
		YPR[0] = Y;
		YPR[1] = P;
		YPR[2] = R;
	}

	void EulerFromXXX() {

	}

	void EulerAnglesEx(float[] YPR) {
		// Yaw - rotation around Z-axis
		final float Y = (float) Math.atan2(2.0f * (q0 * q2 - q1 * q3), 1.0f - 2.0f * (q2 * q2 + q3 * q3));
		// Roll - rotation around X-axis
		final float R = (float) Math.asin(2.0f * (q0 * q3 + q1 * q2));
		// Pitch - rotation around Y-axis
		final float P = (float) Math.atan2(2.0f * (q0 * q1 - q2 * q3), 1.0f - 2.0f * (q1 * q1 + q3 * q3));
		YPR[0] = Y;
		YPR[1] = R;
		YPR[2] = P;
	}

	void MahonyAHRSupdate(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz) {
		float recipNorm;
		float q0q0, q0q1, q0q2, q0q3, q1q1, q1q2, q1q3, q2q2, q2q3, q3q3;
		float hx, hy, bx, bz;
		float halfvx, halfvy, halfvz, halfwx, halfwy, halfwz;
		float halfex, halfey, halfez;

		// Use IMU algorithm if magnetometer measurement invalid
		// (avoids NaN in magnetometer normalisation)
		if (mx == 0 && my == 0 && mz == 0) {
			MahonyAHRSupdateIMU(gx, gy, gz, ax, ay, az);
			return;
		}

		// Compute feedback only if accelerometer measurement valid
		// (avoids NaN in accelerometer normalisation)
		if (ax != 0 || ay != 0 || az != 0) {
			// Normalise accelerometer measurement
			recipNorm = invSqrt(ax * ax + ay * ay + az * az);
			ax *= recipNorm;
			ay *= recipNorm;
			az *= recipNorm;

			// Normalise magnetometer measurement
			recipNorm = invSqrt(mx * mx + my * my + mz * mz);
			mx *= recipNorm;
			my *= recipNorm;
			mz *= recipNorm;

			// Auxiliary variables to avoid repeated arithmetic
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
			hx = 2.0f * (mx * (0.5f - q2q2 - q3q3) + my * (q1q2 - q0q3) + mz * (q1q3 + q0q2));
			hy = 2.0f * (mx * (q1q2 + q0q3) + my * (0.5f - q1q1 - q3q3) + mz * (q2q3 - q0q1));
			// Only the horizontal magnitude of the rotated field is kept, so the reference field
			// has no east-west part: just bx north and bz down.
			bx = (float) Math.sqrt(hx * hx + hy * hy);
			bz = 2.0f * (mx * (q1q3 - q0q2) + my * (q2q3 + q0q1) + mz * (0.5f - q1q1 - q2q2));

			// Estimated direction of gravity and magnetic field
			halfvx = q1q3 - q0q2;
			halfvy = q0q1 + q2q3;
			halfvz = q0q0 - 0.5f + q3q3;
			halfwx = bx * (0.5f - q2q2 - q3q3) + bz * (q1q3 - q0q2);
			halfwy = bx * (q1q2 - q0q3) + bz * (q0q1 + q2q3);
			halfwz = bx * (q0q2 + q1q3) + bz * (0.5f - q1q1 - q2q2);

			// Error is sum of cross product between estimated direction and
			// measured direction of field vectors
			halfex = (ay * halfvz - az * halfvy) + (my * halfwz - mz * halfwy);
			halfey = (az * halfvx - ax * halfvz) + (mz * halfwx - mx * halfwz);
			halfez = (ax * halfvy - ay * halfvx) + (mx * halfwy - my * halfwx);

			// Compute and apply integral feedback if enabled
			if (twoKi > 0) {
				// The integral grows once per call by the error divided by sampleFreq, so calls
				// must come at that rate. At 512 Hz each call adds twoKi * error / 512.
				integralFBx += twoKi * halfex * (1.0f / sampleFreq); // integral
																		// error
				integralFBy += twoKi * halfey * (1.0f / sampleFreq);
				integralFBz += twoKi * halfez * (1.0f / sampleFreq);
				gx += integralFBx; // apply integral feedback
				gy += integralFBy;
				gz += integralFBz;
			} else {
				// When Ki is zero or negative, the accumulated integral is cleared on every call.
				integralFBx = 0.0f; // prevent integral windup
				integralFBy = 0.0f;
				integralFBz = 0.0f;
			}

			// Apply proportional feedback
			gx += twoKp * halfex;
			gy += twoKp * halfey;
			gz += twoKp * halfez;
		}

		// Integrate rate of change of quaternion
		gx *= (0.5f * (1.0f / sampleFreq)); // pre-multiply common factors
		gy *= (0.5f * (1.0f / sampleFreq));
		gz *= (0.5f * (1.0f / sampleFreq));
		// Keep the pre-update q0, q1 and q2, because all four lines must read the old quaternion.
		// q3 needs no copy: the first three lines only read it, and it is assigned last.
		final float qa = q0, qb = q1, qc = q2;
		q0 += (-qb * gx - qc * gy - q3 * gz);
		q1 += (qa * gx + qc * gz - q3 * gy);
		q2 += (qa * gy - qb * gz + q3 * gx);
		q3 += (qa * gz + qb * gy - qc * gx);

		// Normalise quaternion
		recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
		q0 *= recipNorm;
		q1 *= recipNorm;
		q2 *= recipNorm;
		q3 *= recipNorm;
	}

	// Mahony scheme uses proportional and integral filtering on
	// the error between estimated reference vectors and measured ones.

	void MahonyAHRSupdateIMU(float gx, float gy, float gz, float ax, float ay, float az) {
		float recipNorm;
		float halfvx, halfvy, halfvz;
		float halfex, halfey, halfez;

		// Compute feedback only if accelerometer measurement valid
		// (avoids NaN in accelerometer normalisation)
		if (ax != 0 || ay != 0 || az != 0) {
			// Normalise accelerometer measurement
			recipNorm = invSqrt(ax * ax + ay * ay + az * az);
			ax *= recipNorm;
			ay *= recipNorm;
			az *= recipNorm;

			// Estimated direction of gravity and vector perpendicular to magnetic
			// flux
			halfvx = q1 * q3 - q0 * q2;
			halfvy = q0 * q1 + q2 * q3;
			halfvz = q0 * q0 - 0.5f + q3 * q3;

			// Error is sum of cross product between estimated and measured
			// direction of gravity
			halfex = (ay * halfvz - az * halfvy);
			halfey = (az * halfvx - ax * halfvz);
			halfez = (ax * halfvy - ay * halfvx);

			// Compute and apply integral feedback if enabled
			if (twoKi > 0) {
				integralFBx += twoKi * halfex * (1.0f / sampleFreq); // integral
																		// error
				integralFBy += twoKi * halfey * (1.0f / sampleFreq);
				integralFBz += twoKi * halfez * (1.0f / sampleFreq);
				gx += integralFBx; // apply integral feedback
				gy += integralFBy;
				gz += integralFBz;
			} else {
				integralFBx = 0.0f; // prevent integral windup
				integralFBy = 0.0f;
				integralFBz = 0.0f;
			}

			// Apply proportional feedback
			gx = gx + twoKp * halfex;
			gy = gy + twoKp * halfey;
			gz = gz + twoKp * halfez;
		}

		// Integrate rate of change of quaternion
		gx *= (0.5f * (1.0f / sampleFreq)); // pre-multiply common factors
		gy *= (0.5f * (1.0f / sampleFreq));
		gz *= (0.5f * (1.0f / sampleFreq));
		final float qa = q0, qb = q1, qc = q2;
		q0 += (-qb * gx - qc * gy - q3 * gz);
		q1 += (qa * gx + qc * gz - q3 * gy);
		q2 += (qa * gy - qb * gz + q3 * gx);
		q3 += (qa * gz + qb * gy - qc * gx);

		// Normalise quaternion
		recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
		q0 *= recipNorm;
		q1 *= recipNorm;
		q2 *= recipNorm;
		q3 *= recipNorm;
	}

	// Fast inverse square-root

	float invSqrt(float x) {
		// This is a bit-level estimate refined by one Newton step. x must be positive; the result
		// is approximate.
		final float halfx = 0.5f * x;
		float y = x;
		int i = Float.floatToIntBits(y);
		i = 0x5f3759df - (i >>> 1);
		y = Float.intBitsToFloat(i);
		y = y * (1.5f - halfx * y * y);
		return y;
	}

}
