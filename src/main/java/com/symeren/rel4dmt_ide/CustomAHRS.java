package com.symeren.rel4dmt_ide;

import java.util.Arrays;

/**
 * Implements a kinematic estimator algorithm based on the rotation vector
 */
public class CustomAHRS
{
	private static final float CustomAHRS_EPSILON = 0.000000001f;
	private static final float CustomAHRS_PI      = (float)(Math.PI);
	private static final float CustomAHRS_PI_M2   = (float)(Math.PI*2);

	/**
	 * result may be the same array as A or B; a temporary then holds the product until it is
	 * copied back. With RowMajor false, every array is read and written column-major.
	 */
	static void
		Mat3_Mul(boolean RowMajor, float[] A, float[] B, float[] result)
	{
		// result = A * B ( each a 3x3 matrix )
		float[] result_real = result;
		if ( result == A || result == B )  result = new float[9];

		if ( RowMajor )
		{
			for (int Row = 0; Row < 3; Row++)
				for (int Col = 0; Col < 3; Col++)
				{
					float Sum = 0;
					for (int i = 0; i < 3; i++)  Sum += A[Row*3+i] * B[i*3+Col];
					result[Row*3+Col] = Sum;
				}
		}
		else
		{
			for (int Row = 0; Row < 3; Row++)
				for (int Col = 0; Col < 3; Col++)
				{
					float Sum = 0;
					for (int i = 0; i < 3; i++)  Sum += A[i*3+Row] * B[Col*3+i];
					result[Col*3+Row] = Sum;
				}
		}

		if ( result_real != result ) Utils.memcpy_num(result_real, result, 9);
	}

	float    FilterCoeff;
	float[]  G_Now    = new float[3];
	float[]  G_Mat    = new float[9];
	float[]  G_Ori    = new float[3]; // Goggles: Ori
	float[]  A_Now    = new float[3];
	float[]  M_Now    = new float[3];
	float[]  A_Ori    = new float[3];
	float[]  F_Ori    = new float[3]; // Fused:   Ori
	float[]  A_Mat    = new float[9];

	/**
	 * Scratch arrays are reused across calls to avoid allocation, so concurrent calls on one
	 * instance would overwrite each other.
	 */
	private final
		float __GetRotationMatrixFromOrientation_xM[] = new float[9],
		__GetRotationMatrixFromOrientation_yM[] = new float[9],
		__GetRotationMatrixFromOrientation_zM[] = new float[9]
		;

	long   G_PrevMs;
	boolean MAG_Valid;

	private final
		float __CustomAHRS_Update_deltaVector[] = new float[4]
		,__CustomAHRS_Update_deltaMatrix[] = new float[9]
		;

	/**
	 * o holds azimuth (z), pitch (x) and roll (y) in radians. The result is zM*(xM*yM).
	 */
	void
		GetRotationMatrixFromOrientation(float[] o, float[] resultMatrix) //orientation
	{
		float zRadian = o[0]; //orientation[0]
		float xRadian = o[1]; //orientation[1]
		float yRadian = o[2]; //orientation[2]

		float sinz = (float) Math.sin( zRadian );
		float cosz = (float) Math.cos( zRadian );
		float sinx = (float) Math.sin( xRadian );
		float cosx = (float) Math.cos( xRadian );
		float siny = (float) Math.sin( yRadian );
		float cosy = (float) Math.cos( yRadian );

		float[] xM = __GetRotationMatrixFromOrientation_xM;
		float[] yM = __GetRotationMatrixFromOrientation_yM;
		float[] zM = __GetRotationMatrixFromOrientation_zM;
		{
		// rotation about x-axis (pitch)
		xM[0] = 1; xM[1] = 0;     xM[2] = 0;
		xM[3] = 0; xM[4] = cosx;  xM[5] = sinx;
		xM[6] = 0; xM[7] = -sinx; xM[8] = cosx;
		// rotation about y-axis (roll)
		yM[0] = cosy; yM[1] = 0; yM[2] = siny;
		yM[3] = 0;    yM[4] = 1; yM[5] = 0;
		yM[6] = -siny; yM[7] = 0; yM[8] = cosy;
		// rotation about z-axis (azimuth)
		zM[0] = cosz;  zM[1] = sinz; zM[2] = 0;
		zM[3] = -sinz; zM[4] = cosz; zM[5] = 0;
		zM[6] = 0; zM[7] = 0; zM[8] = 1;
		}

		// Z-X-Y
		Mat3_Mul(true, xM, yM, resultMatrix);
		// resultMatrix is both input and output; Mat3_Mul's temporary makes this work.
		Mat3_Mul(true, zM, resultMatrix, resultMatrix);
	}

	static
		void                               //R with row-major storage
		SM_GetOrientation(float[] R, float[] values)
	{
		// Inverse of the matrix built above. Azimuth and roll fall in [-PI, PI], pitch in [-PI/2,
		// PI/2].
		values[0] = (float)Math.atan2(R[1], R[4]);
		values[1] = (float)Math.asin(-R[7]);
		values[2] = (float)Math.atan2(-R[6], R[8]);
	}

	static
		boolean                                                       //Returns true if the rotation matrix has been successfully calculated.
		SM_GetRotationMatrix(float[] R, float[] I, float[] gravity, float[] geomagnetic)
	{
		float Ax, Ay, Az;  // gravity vector
		float Ex, Ey, Ez;  // geomagnetic vector
		float Hx, Hy, Hz, normH, invH;
		float Mx, My, Mz, invA;

		// gravity vector
		Ax = gravity[0];
		Ay = gravity[1];
		Az = gravity[2];

		// geomagnetic vector
		Ex = geomagnetic[0];
		Ey = geomagnetic[1];
		Ez = geomagnetic[2];

		// H pointing east, (Hx,Hy,Hz) = (Ex,Ey,Ez) cross (Ax,Ay,Az)
		Hx = Ey * Az - Ez * Ay;
		Hy = Ez * Ax - Ex * Az;
		Hz = Ex * Ay - Ey * Ax;

		normH = (float)Math.sqrt(Hx * Hx + Hy * Hy + Hz * Hz);
		// The threshold applies to the unnormalized cross product, so it scales with the units of
		// both inputs.
		if (normH < 0.1f)
		{
			// too small to define a direction
			return false;
		}

		invH = 1.0f / normH;
		Hx *= invH;
		Hy *= invH;
		Hz *= invH;

		invA = 1.0f / (float)Math.sqrt(Ax * Ax + Ay * Ay + Az * Az);
		Ax *= invA;
		Ay *= invA;
		Az *= invA;

		// M pointing north (Mx,My,Mz) = (Ax,Ay,Az) cross (Hx,Hy,Hz)
		Mx = Ay * Hz - Az * Hy;
		My = Az * Hx - Ax * Hz;
		Mz = Ax * Hy - Ay * Hx;

		if (R != null)
		{
			// row vector
			R[0] = Hx;
			R[1] = Hy;
			R[2] = Hz;
			R[3] = Mx;
			R[4] = My;
			R[5] = Mz;
			R[6] = Ax;
			R[7] = Ay;
			R[8] = Az;
		}
		return true;
	}

	static
		boolean                                           //Returns true if the rotationVector has been calculated
		GetRotationVectorFromGyro(float[] gyroValues, float[] deltaVector, float timeFactor)
	{
		// timeFactor is half the time step. Output is a unit quaternion (x, y, z, w). Near-zero
		// rotation returns false and leaves deltaVector unchanged.
		float omegaMagnitude = (float)Math.sqrt(gyroValues[0] * gyroValues[0] +
		                                        gyroValues[1] * gyroValues[1] +
		                                        gyroValues[2] * gyroValues[2]);

		float normValues_0, normValues_1, normValues_2;

		// Normalize the rotation vector if it's big enough to get the axis
		if (omegaMagnitude > CustomAHRS_EPSILON)
		{
			normValues_0 = gyroValues[0] / omegaMagnitude;
			normValues_1 = gyroValues[1] / omegaMagnitude;
			normValues_2 = gyroValues[2] / omegaMagnitude;
		}
		else return false;

		// Integrate around this axis with the angular speed by the time step
		// in order to get a delta rotation from this sample over the time step
		// We will convert this axis-angle representation of the delta rotation
		// into a quaternion before turning it into the rotation matrix.
		float thetaOverTwo = omegaMagnitude * timeFactor;
		float sinThetaOverTwo = (float)Math.sin(thetaOverTwo);
		float cosThetaOverTwo = (float)Math.cos(thetaOverTwo);

		// Example: |w| = PI rad/s and dT = 0.1 s give theta/2 = 0.157, so w = cos(0.157), about
		// 0.988.
		deltaVector[0] = sinThetaOverTwo * normValues_0;
		deltaVector[1] = sinThetaOverTwo * normValues_1;
		deltaVector[2] = sinThetaOverTwo * normValues_2;
		deltaVector[3] = cosThetaOverTwo;

		return true;
	}

	static
		void
		SM_GetRotationMatrixFromVector(float[] R, float[] rotationVector) //R row-majored
	{
		// Index 3 holds the scalar part. The formula assumes a unit quaternion.
		float q0 = rotationVector[3];
		float q1 = rotationVector[0];
		float q2 = rotationVector[1];
		float q3 = rotationVector[2];

		float sq_q1 = q1 * 2.0f * q1;
		float sq_q2 = q2 * 2.0f * q2;
		float sq_q3 = q3 * 2.0f * q3;

		float q1_q2 = q1 * 2.0f * q2;
		float q3_q0 = q3 * 2.0f * q0;
		float q1_q3 = q1 * 2.0f * q3;
		float q2_q0 = q2 * 2.0f * q0;
		float q2_q3 = q2 * 2.0f * q3;
		float q1_q0 = q1 * 2.0f * q0;

		R[0] = 1 - sq_q2 - sq_q3;
		R[1] = q1_q2 - q3_q0;
		R[2] = q1_q3 + q2_q0;

		R[3] = q1_q2 + q3_q0;
		R[4] = 1 - sq_q1 - sq_q3;
		R[5] = q2_q3 - q1_q0;

		R[6] = q1_q3 - q2_q0;
		R[7] = q2_q3 + q1_q0;
		R[8] = 1 - sq_q1 - sq_q2;
	}

	/**
	 * FilterCoeff weights the gyro orientation; 1 - FilterCoeff weights the accel/mag orientation.
	 */
	CustomAHRS(float FilterCoeff)
	{
		Arrays.fill(G_Now,  (float)0.0);
		Arrays.fill(G_Mat,  (float)0.0);
		Arrays.fill(G_Ori,  (float)0.0);
		Arrays.fill(A_Now,  (float)0.0);
		Arrays.fill(M_Now,  (float)0.0);
		Arrays.fill(A_Ori,  (float)0.0);
		Arrays.fill(F_Ori,  (float)0.0);
		Arrays.fill(A_Mat,  (float)0.0);

		this.FilterCoeff = FilterCoeff;
		G_PrevMs  = 0;
		MAG_Valid = false;
	}

	void
		EulerAngles(float[] YPR)
	{
		Utils.memcpy_num(YPR, F_Ori, 3);
	}

	void
		Update(float[] _gyro, float[] _accl, float[] _magn, long EventMs)
	{
		float[] deltaVector = __CustomAHRS_Update_deltaVector;

		Utils.memcpy_num(M_Now, _magn, 3);
		Utils.memcpy_num(A_Now, _accl, 3);
		Utils.memcpy_num(G_Now, _gyro, 3);

		// Until the first valid accel/mag matrix arrives, returns without integrating or moving
		// G_PrevMs. If a later sample fails, the previous A_Ori is fused again.
		if ( SM_GetRotationMatrix(A_Mat, null, A_Now, M_Now) )
			SM_GetOrientation(A_Mat, A_Ori);
		else if ( !MAG_Valid )return;

		if ( !MAG_Valid )  GetRotationMatrixFromOrientation(A_Ori, G_Mat); //mag initialized, not rotated

		// Capped at 200 ms, which also bounds the first step, when G_PrevMs is still 0.
		int ElapsedMs = (int)Math.min( 200, EventMs - G_PrevMs );

		/* Calculate the rotation vector(quaternion) in time interval t */
		//  rotation vector
		//   x = sin(|w|t/2)w.x/|w|
		//   y = sin(|w|t/2)w.y/|w|
		//   z = sin(|w|t/2)w.z/|w|
		//   w = cos(|w|t/2)
		// rotation matrix:
		//   |cos(wt)+xxv    xyv-zsin(wt)   xzv+ysin(wt)|
		//   |yxv+zsin(wt)   cos(wt)+yyv    yzv-xsin(wt)|
		//   |zxv-ysin(wt)   zyv+xsin(wt)   cos(wt)+zzv |,  v=1-cos(wt),  wt = |w|t

		float dT = (float)ElapsedMs / 1000.0f;
		// The quaternion needs theta/2, so half the step is passed. Example: 40 ms gives dT 0.04
		// and timeFactor 0.02.
		boolean hasDeltaVector = GetRotationVectorFromGyro(G_Now, deltaVector, dT / 2.0f);
		G_PrevMs = EventMs;

		if ( hasDeltaVector ) //If the angular speed is big enough, get rotation Vector, else remain last matrix.
		{
			float[] deltaMatrix = __CustomAHRS_Update_deltaMatrix; // Rotation matrix
			SM_GetRotationMatrixFromVector(deltaMatrix, deltaVector);
			// Multiplying on the right applies the delta in the sensor's own frame.
			Mat3_Mul(true, G_Mat, deltaMatrix, G_Mat);  //Cumulatively Rotation
		}

		SM_GetOrientation(G_Mat, G_Ori);
		// Set only after seeding, so line 774 seeds G_Mat just once.
		MAG_Valid = true;
		CalculateFusedOrientation();
	}

	void CalculateFusedOrientation()
	{
		//Calculate Fused Orientation
		float fa = FilterCoeff;
		float fb = 1 - fa;

		for (int i = 0; i < 3; i++)
		{
			float a = G_Ori[i];
			float b = A_Ori[i];

			// Unwraps across +/-PI before blending. Example: a = 3.1 and b = -3.1 differ by 6.2,
			// so b becomes 3.183. With fa = 0.98 the blend is 3.1017.
			if ( Math.abs(b - a)>CustomAHRS_PI )
			{
				if ( a > b )  b += CustomAHRS_PI_M2;
				else          a += CustomAHRS_PI_M2;
			}

			b = a*fa+b*fb;
			// wrap back into [-PI, PI]
			while (b > CustomAHRS_PI)  b -= CustomAHRS_PI_M2;
			while (b < -CustomAHRS_PI)  b += CustomAHRS_PI_M2;

			F_Ori[i] = b;
		}

		// The fused result replaces the gyro state, so the next step integrates from the fused
		// orientation.
		GetRotationMatrixFromOrientation(F_Ori, G_Mat); //Fused -> Gyro Matrix
		Utils.memcpy_num(G_Ori, F_Ori, 3);
	}
}
