/*
 * Holds and multiplies square float matrices stored flat, 9 floats for 3x3 or 16 for 4x4, taking
 * the size from array length, where anything shorter than 16 counts as 3x3. Static methods work on
 * raw arrays, and instance methods apply them to the owned _m and return this for chaining.
 */
package com.symeren.rel4dmt_ide;

import java.util.Arrays;

class MatU {
	// uni size 3/9 4/16
	final float[] _m;

	MatU(int ArraySize) {
		_m = new float[ArraySize];
		Identity(_m);
	}

	MatU(int ArraySize, float Scalar) {
		_m = new float[ArraySize];
		Fill(_m, Scalar);
	}

	MatU(float[] m) {
		final int ArraySize = ArraySize(m);
		_m = new float[ArraySize];
		Copy(m, _m);
	}

	MatU(MatU m) {
		final int ArraySize = m.ArraySize();
		_m = new float[ArraySize];
		System.arraycopy(m._m, 0, _m, 0, ArraySize);
	}

	static int ArraySize(float[] m) {
		return m.length < 16 ? 9 : 16;
	}

	int ArraySize() {
		return _m.length < 16 ? 9 : 16;
	}

	static int Size(float[] m) {
		return m.length < 16 ? 3 : 4;
	}

	int Size() {
		return _m.length < 16 ? 3 : 4;
	}

	static void Fill(float[] m, float s) {
		Arrays.fill(m, s);
	}

	static void Identity(float[] m) {
		Arrays.fill(m, 0f);
		final int MatSize = Size(m);
		for (int i = 0; i < MatSize; i++) {
			// The diagonal index is MatSize*i+i, so for 3x3 the ones go at 0, 4 and 8.
			m[MatSize * i + i] = 1.0f;
		}
	}

	MatU Identity() {
		Identity(_m);
		return this;
	}

	static void Copy(float[] ms, float[] md) {
		final int ArraySize = ms.length < 16 ? 9 : 16;
		System.arraycopy(ms, 0, md, 0, ArraySize);
	}

	MatU Set(float[] m) {
		Copy(m, _m);
		return this;
	}

	MatU Set(float s) {
		Fill(_m, s);
		return this;
	}

	MatU Set(MatU m) {
		Copy(m._m, _m);
		return this;
	}

	// md = m1*m2 (row major)
	// md = (m2T*m1T)T (column major)
	static float[] Mul(boolean RowMajor, float[] m1, float[] m2, float[] md) {
		// With no destination, the size follows m1.
		final int ArraySize = (md == null) ? m1.length : md.length;
		final int MatSize = (ArraySize < 16) ? 3 : 4;
		final float[] _md = md;
		// When the output aliases an input, results go to a temporary so the inputs are not
		// overwritten mid-product, then are copied back at the end.
		if (md == null || md == m1 || md == m2) {
			md = new float[MatSize * MatSize];
		}
		if (RowMajor) {
			for (int Row = 0; Row < MatSize; Row++) {
				for (int Col = 0; Col < MatSize; Col++) {
					// Sums in double before rounding to float.
					double Sum = 0.0;
					for (int i = 0; i < MatSize; i++)
						Sum += m1[MatSize * Row + i] * m2[MatSize * i + Col];
					md[MatSize * Row + Col] = (float) Sum;
				}
			}
		} else {
			for (int Row = 0; Row < MatSize; Row++) {
				for (int Col = 0; Col < MatSize; Col++) {
					double Sum = 0.0;
					for (int i = 0; i < MatSize; i++)
						Sum += m1[MatSize * i + Row] * m2[MatSize * Col + i];
					md[MatSize * Col + Row] = (float) Sum;
				}
			}
		}
		if (_md != null && _md != md) {
			System.arraycopy(md, 0, _md, 0, MatSize * MatSize);
		}
		// Returns the array that received the product, which is the temporary when one was made.
		return md;
	}

	MatU Mul(boolean RowMajor, MatU m1, MatU m2) {
		Mul(RowMajor, m1._m, m2._m, _m);
		return this;
	}

	MatU Mul(boolean RowMajor, float[] m1, float[] m2) {
		Mul(RowMajor, m1, m2, _m);
		return this;
	}
}
