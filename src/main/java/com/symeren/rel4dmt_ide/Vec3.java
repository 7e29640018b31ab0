/*
 * Represents 3D vectors as three-float arrays and provides arithmetic, normalization, dot and
 * cross products, matrix transforms, planar rotation, angles and projection. Nearly every
 * operation has a static form that works on raw float[] arrays and an instance form that applies
 * it to the owned xyz array. The instance form changes the vector in place and returns this, so
 * calls can be chained. Static forms with a separate destination write the result there, and forms
 * without one overwrite their first argument. Methods read only indices 0..2, or i..i+2 for the Ex
 * offset forms, so longer packed arrays can be used and their extra elements are left alone.
 */
package com.symeren.rel4dmt_ide;

import java.util.Arrays;

class Vec3 {
    /**
     * Component indices into every xyz array; W is used only by MulMat4, to address the
     * translation column of a 4x4 matrix.
     */
    static final int X = 0;
    static final int Y = 1;
    static final int Z = 2;
    static final int W = 3;
    /**
     * Shared unit axis arrays; AxisX, AxisY and AxisZ are the same array objects as the positive
     * axes, so writing through any reference to one changes it for every user.
     */
    static final float[]
            AxisPosX = {+1.0f, 0.0f, 0.0f},
            AxisPosY = {0.0f, +1.0f, 0.0f},
            AxisPosZ = {0.0f, 0.0f, +1.0f},
            AxisNegX = {-1.0f, 0.0f, 0.0f},
            AxisNegY = {0.0f, -1.0f, 0.0f},
            AxisNegZ = {0.0f, 0.0f, -1.0f},
            AxisX = AxisPosX, AxisY = AxisPosY, AxisZ = AxisPosZ;
    /**
     * Owned component storage; Set and the arithmetic methods change its contents but never
     * replace the array, because it is final, so any reference other code takes stays in sync with
     * this vector.
     */
    final float[] xyz = new float[3];
    /*
    ** 1、基础方法
    */

    // 构造

    Vec3() {
    }

    Vec3(float s) {
        Set(xyz, s);
    }

    Vec3(float x, float y, float z) {
        Set(xyz, x, y, z);
    }

    Vec3(Vec3 v) {
        Copy(v.xyz, xyz);
    }

    /**
     * Copies only the first three elements; a shorter array makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    Vec3(float[] xyz) {
        Copy(xyz, this.xyz);
    }
    // vd = vs

    static void Copy(float[] vs, float[] vd) {
        System.arraycopy(vs, 0, vd, 0, 3);
    }

    static float[] Duplicate(float[] vs) {
        // Arrays.copyOf pads with zeros, so a two-element input {1,2} yields {1,2,0}.
        return Arrays.copyOf(vs, 3);
    }

    // 新实例

    Vec3 Duplicate() {
        return new Vec3(this);
    }

    // set xyz

    static void Set(float[] v, float x, float y, float z) {
        v[X] = x;
        v[Y] = y;
        v[Z] = z;
    }

    static void Set(float[] v, float s) {
        v[X] = s;
        v[Y] = s;
        v[Z] = s;
    }

    Vec3 Set(float x, float y, float z) {
        Set(xyz, x, y, z);
        return this;
    }

    Vec3 Set(float s) {
        Set(xyz, s);
        return this;
    }

    Vec3 Set(float[] xyz) {
        Copy(xyz, this.xyz);
        return this;
    }

    Vec3 Set(Vec3 v) {
        Copy(v.xyz, xyz);
        return this;
    }
    // 取反

    static void Negate(float[] v) {
        v[X] = -v[X];
        v[Y] = -v[Y];
        v[Z] = -v[Z];
    }

    /**
     * Changes this vector rather than returning a new one, so call Duplicate first to keep the
     * original.
     */
    Vec3 Negate() {
        xyz[X] = -xyz[X];
        xyz[Y] = -xyz[Y];
        xyz[Z] = -xyz[Z];
        return this;
    }
    /*
    ** 3、比较方法
    */

    // 浮点比较

    static boolean EqualsEx(float[] v1, float[] v2, float Epsilon) {
        // Each component must differ by strictly less than Epsilon, so an Epsilon of 0 never
        // matches, even for identical arrays.
        return Math.abs(v1[X] - v2[X]) < Epsilon && Math.abs(v1[Y] - v2[Y]) < Epsilon && Math.abs(v1[Z] - v2[Z]) < Epsilon;
    }

    static boolean Equals(float[] v1, float x, float y, float z) {
        // The fixed tolerance 0.000001 is absolute, not relative; for coordinates near 1000, where
        // neighbouring floats are about 0.00006 apart, only identical values match.
        return Math.abs(v1[X] - x) < 0.000001f && Math.abs(v1[Y] - y) < 0.000001f && Math.abs(v1[Z] - z) < 0.000001f;
    }

    static boolean Equals(float[] v1, float[] v2) {
        return (v1 == v2) || Math.abs(v1[X] - v2[X]) < 0.000001f && Math.abs(v1[Y] - v2[Y]) < 0.000001f && Math.abs(v1[Z] - v2[Z]) < 0.000001f;
    }

    boolean Equals(float x, float y, float z) {
        return Equals(this.xyz, x, y, z);
    }

    boolean Equals(float[] xyz) {
        return Equals(this.xyz, xyz);
    }

    boolean Equals(Vec3 v) {
        return Equals(this.xyz, v.xyz);
    }

    @Override
    public boolean equals(Object o) {
        // Accepts either a Vec3 or a bare float[] of at least three elements, both compared with
        // the fixed tolerance; anything else, including null, is unequal.
        if (o instanceof Vec3) return Equals((Vec3) o);
        if (o instanceof float[]) return Equals((float[]) o);
        return false;
    }

    // 长度
    /*
    ** 4、长度方法
    */

    static double LengthEx(float[] v, int i) {
        // Reads three consecutive elements starting at offset i, so i=3 measures v[3], v[4] and
        // v[5] of a packed array; the squares are computed in float and only the square root in
        // double.
        return Math.sqrt(v[i + X] * v[i + X] + v[i + Y] * v[i + Y] + v[i + Z] * v[i + Z]);
    }

    static double LengthD(float[] v) {
        return Math.sqrt(v[X] * v[X] + v[Y] * v[Y] + v[Z] * v[Z]);
    }

    static float LengthF(float[] v) {
        return (float) Math.sqrt(v[X] * v[X] + v[Y] * v[Y] + v[Z] * v[Z]);
    }

    double LengthD() {
        return Math.sqrt(xyz[X] * xyz[X] + xyz[Y] * xyz[Y] + xyz[Z] * xyz[Z]);
    }

    float LengthF() {
        return (float) Math.sqrt(xyz[X] * xyz[X] + xyz[Y] * xyz[Y] + xyz[Z] * xyz[Z]);
    }
    // 归一化

    static void NormalizeEx(float[] vs, float[] vd) {
        // Copies only when the arrays differ, so passing the same array as vs and vd normalizes in
        // place.
        if (vs != vd) {
            vd[X] = vs[X];
            vd[Y] = vs[Y];
            vd[Z] = vs[Z];
        }
        float len = LengthF(vd);
        // Vectors shorter than 0.000001 are left unchanged instead of divided, so a zero vector
        // stays zero rather than becoming NaN.
        if (len > 0.000001f) {
            vd[X] /= len;
            vd[Y] /= len;
            vd[Z] /= len;
        }
    }

    static void Normalize(float[] v) {
        float len = LengthF(v);
        if (len > 0.000001f) {
            v[X] /= len;
            v[Y] /= len;
            v[Z] /= len;
        }
    }
    /*
    ** 5、操作方法
    */

    Vec3 Normalize() {
        Normalize(xyz);
        return this;
    }
    // 设置长度

    static void SetLengthEx(float[] v, int i, float len) {
        // Scales by the requested length over the current length: (3,4,0) at i=0 with len 10 gives
        // s=2 and (6,8,0). A zero-length vector divides by zero and its components become NaN, so
        // the vector passed in needs a non-zero length.
        double vlen = LengthEx(v, i);
        final float s = (float) (len / vlen);
        v[i + X] *= s;
        v[i + Y] *= s;
        v[i + Z] *= s;
    }

    static void SetLength(float[] v, float len) {
        // Uses the same scaling as SetLengthEx, fixed at offset 0; a negative len also flips the
        // direction.
        double vlen = LengthD(v);
        final float s = (float) (len / vlen);
        v[X] *= s;
        v[Y] *= s;
        v[Z] *= s;
    }

    Vec3 SetLength(float len) {
        SetLength(xyz, len);
        return this;
    }
    // 加法

    static void Add(float[] v1, float[] v2, float[] vd) {
        vd[X] = v1[X] + v2[X];
        vd[Y] = v1[Y] + v2[Y];
        vd[Z] = v1[Z] + v2[Z];
    }

    static void Add(float[] v1, float[] v2) {
        v1[X] += v2[X];
        v1[Y] += v2[Y];
        v1[Z] += v2[Z];
    }

    static void Add(float[] vs, float x, float y, float z, float[] vd) {
        vd[X] = vs[X] + x;
        vd[Y] = vs[Y] + y;
        vd[Z] = vs[Z] + z;
    }

    static void Add(float[] v, float x, float y, float z) {
        v[X] += x;
        v[Y] += y;
        v[Z] += z;
    }

    static void Add(float[] vs, float s, float[] vd) {
        vd[X] = vs[X] + s;
        vd[Y] = vs[Y] + s;
        vd[Z] = vs[Z] + s;
    }

    static void Add(float[] v, float s) {
        v[X] += s;
        v[Y] += s;
        v[Z] += s;
    }

    Vec3 Add(float[] xyz) {
        Add(this.xyz, xyz, this.xyz);
        return this;
    }

    Vec3 Add(Vec3 v) {
        Add(this.xyz, v.xyz, this.xyz);
        return this;
    }

    Vec3 Add(float s) {
        Add(this.xyz, s, this.xyz);
        return this;
    }
    // 减法

    static void Sub(float[] v1, float[] v2, float[] vd) {
        vd[X] = v1[X] - v2[X];
        vd[Y] = v1[Y] - v2[Y];
        vd[Z] = v1[Z] - v2[Z];
    }

    static void Sub(float[] v1, float[] v2) {
        v1[X] -= v2[X];
        v1[Y] -= v2[Y];
        v1[Z] -= v2[Z];
    }

    static void Sub(float[] vs, float x, float y, float z, float[] vd) {
        vd[X] = vs[X] - x;
        vd[Y] = vs[Y] - y;
        vd[Z] = vs[Z] - z;
    }

    static void Sub(float[] v, float x, float y, float z) {
        v[X] -= x;
        v[Y] -= y;
        v[Z] -= z;
    }

    static void Sub(float[] vs, float s, float[] vd) {
        vd[X] = vs[X] - s;
        vd[Y] = vs[Y] - s;
        vd[Z] = vs[Z] - s;
    }

    static void Sub(float[] v, float s) {
        v[X] -= s;
        v[Y] -= s;
        v[Z] -= s;
    }

    Vec3 Sub(float[] xyz) {
        Sub(this.xyz, xyz, this.xyz);
        return this;
    }

    Vec3 Sub(Vec3 v) {
        Sub(this.xyz, v.xyz, this.xyz);
        return this;
    }

    Vec3 Sub(float s) {
        Sub(this.xyz, s, this.xyz);
        return this;
    }
    // 乘法

    static void Mul(float[] v1, float[] v2, float[] vd) {
        vd[X] = v1[X] * v2[X];
        vd[Y] = v1[Y] * v2[Y];
        vd[Z] = v1[Z] * v2[Z];
    }

    static void Mul(float[] v1, float[] v2) {
        v1[X] *= v2[X];
        v1[Y] *= v2[Y];
        v1[Z] *= v2[Z];
    }

    static void Mul(float[] vs, float x, float y, float z, float[] vd) {
        vd[X] = vs[X] * x;
        vd[Y] = vs[Y] * y;
        vd[Z] = vs[Z] * z;
    }

    static void Mul(float[] v, float x, float y, float z) {
        v[X] *= x;
        v[Y] *= y;
        v[Z] *= z;
    }

    static void Mul(float[] vs, float s, float[] vd) {
        vd[X] = vs[X] * s;
        vd[Y] = vs[Y] * s;
        vd[Z] = vs[Z] * s;
    }

    static void Mul(float[] v, float s) {
        v[X] *= s;
        v[Y] *= s;
        v[Z] *= s;
    }

    Vec3 Mul(float[] xyz) {
        Mul(this.xyz, xyz, this.xyz);
        return this;
    }

    Vec3 Mul(Vec3 v) {
        Mul(this.xyz, v.xyz, this.xyz);
        return this;
    }

    Vec3 Mul(float s) {
        Mul(this.xyz, s, this.xyz);
        return this;
    }
    // 除法

    static void Div(float[] v1, float[] v2, float[] vd) {
        // Divides component by component; a zero divisor yields infinity or NaN under IEEE float
        // rules rather than throwing an exception.
        vd[X] = v1[X] / v2[X];
        vd[Y] = v1[Y] / v2[Y];
        vd[Z] = v1[Z] / v2[Z];
    }

    static void Div(float[] v1, float[] v2) {
        v1[X] /= v2[X];
        v1[Y] /= v2[Y];
        v1[Z] /= v2[Z];
    }

    static void Div(float[] vs, float x, float y, float z, float[] vd) {
        vd[X] = vs[X] / x;
        vd[Y] = vs[Y] / y;
        vd[Z] = vs[Z] / z;
    }

    static void Div(float[] v, float x, float y, float z) {
        v[X] /= x;
        v[Y] /= y;
        v[Z] /= z;
    }

    static void Div(float[] vs, float s, float[] vd) {
        vd[X] = vs[X] / s;
        vd[Y] = vs[Y] / s;
        vd[Z] = vs[Z] / s;
    }

    static void Div(float[] v, float s) {
        v[X] /= s;
        v[Y] /= s;
        v[Z] /= s;
    }

    Vec3 Div(float[] xyz) {
        Div(this.xyz, xyz, this.xyz);
        return this;
    }

    Vec3 Div(Vec3 v) {
        Div(this.xyz, v.xyz, this.xyz);
        return this;
    }

    Vec3 Div(float s) {
        Div(this.xyz, s, this.xyz);
        return this;
    }
    // 叉乘

    static void Cross(float[] v1, float[] v2, float[] vd) {
        // All three results are computed into locals before any write, so vd may be the same array
        // as v1 or v2. For example, X cross Y gives (0*0-0*1, 0*0-1*0, 1*1-0*0) = (0,0,1).
        float x = v1[Y] * v2[Z] - v1[Z] * v2[Y];
        float y = v1[Z] * v2[X] - v1[X] * v2[Z];
        float z = v1[X] * v2[Y] - v1[Y] * v2[X];
        vd[X] = x;
        vd[Y] = y;
        vd[Z] = z;
    }

    static void Cross(Vec3 v1, Vec3 v2, Vec3 vd) {
        Cross(v1.xyz, v2.xyz, vd.xyz);
    }

    Vec3 Cross(Vec3 v1, Vec3 v2) {
        Cross(v1.xyz, v2.xyz, this.xyz);
        return this;
    }
    // 点乘

    static double DotD(float[] v1, float[] v2) {
        // Widening each factor to double before multiplying keeps more precision than DotF, whose
        // products and sum stay in float.
        return (double) v1[X] * v2[X] + (double) v1[Y] * v2[Y] + (double) v1[Z] * v2[Z];
    }

    static float DotF(float[] v1, float[] v2) {
        return v1[X] * v2[X] + v1[Y] * v2[Y] + v1[Z] * v2[Z];
    }

    static double DotD(Vec3 v1, Vec3 v2) {
        return DotD(v1.xyz, v2.xyz);
    }

    static float DotF(Vec3 v1, Vec3 v2) {
        return DotF(v1.xyz, v2.xyz);
    }
    // 矩阵变换 3x3
    // v = m * v
    // vd 保存计算结果
    // vs -> 3D向量(x,y,z)

    static void MulMat3(boolean RowMajor, float[] m, float[] vs, float[] vd) {
        // Results are held in x, y and z until all three rows are summed, which lets the instance
        // form pass the same array as source and destination.
        float x = 0, y = 0, z = 0;
        for (int Axis = X; Axis <= Z; Axis++) {
            double Sum = 0.0;
            if (RowMajor) {
                // Row-major reads row Axis as m[Axis*3+col] and column-major reads m[col*3+Axis],
                // so the element in row 1, column 2 is index 5 or index 7 respectively.
                for (int MatCol = X; MatCol <= Z; MatCol++)
                    Sum += m[Axis * 3 + MatCol] * vs[MatCol];
            } else {
                for (int MatCol = X; MatCol <= Z; MatCol++)
                    Sum += m[MatCol * 3 + Axis] * vs[MatCol];
            }
            if (Axis == X) x = (float) Sum;
            else if (Axis == Y) y = (float) Sum;
            else z = (float) Sum;
        }
        vd[X] = x;
        vd[Y] = y;
        vd[Z] = z;
    }

    static void MulMat3(boolean RowMajor, float[] m, Vec3 vs, Vec3 vd) {
        MulMat3(RowMajor, m, vs.xyz, vd.xyz);
    }

    Vec3 MulMat3(boolean RowMajor, float[] m) {
        MulMat3(RowMajor, m, this.xyz, this.xyz);
        return this;
    }
    // 矩阵变换 4x4
    // v = m * v
    // vd 保存计算结果
    // vs -> 3D向量(x,y,z,1)

    static void MulMat4(boolean RowMajor, float[] m, float[] vs, float[] vd) {
        float x = 0, y = 0, z = 0;
        for (int Axis = X; Axis <= Z; Axis++) {
            double Sum = 0.0;
            if (RowMajor) {
                for (int MatCol = X; MatCol <= Z; MatCol++)
                    Sum += m[Axis * 4 + MatCol] * vs[MatCol];
                // The point is treated as having w = 1, so the fourth column is added as
                // translation: row-major indices Axis*4+3 (3, 7, 11) or column-major 12+Axis (12,
                // 13, 14). The bottom row is never read, so no perspective divide happens.
                Sum += m[Axis * 4 + W];
            } else {
                for (int MatCol = X; MatCol <= Z; MatCol++)
                    Sum += m[MatCol * 4 + Axis] * vs[MatCol];
                Sum += m[Axis + 12];
            }
            if (Axis == X) x = (float) Sum;
            else if (Axis == Y) y = (float) Sum;
            else z = (float) Sum;
        }
        vd[X] = x;
        vd[Y] = y;
        vd[Z] = z;
    }

    static void MulMat4(boolean RowMajor, float[] m, Vec3 vs, Vec3 vd) {
        MulMat4(RowMajor, m, vs.xyz, vd.xyz);
    }

    Vec3 MulMat4(boolean RowMajor, float[] m) {
        MulMat4(RowMajor, m, this.xyz, this.xyz);
        return this;
    }
    // 绕Z轴旋转 Angle -> 弧度

    static void RotateAroundZ(float[] vs, int AxleX, int AxleY, int AxleZ, float Angle, float[] vd) {
        // Rotates within the plane of components AxleX and AxleY by Angle radians, turning AxleX
        // toward AxleY, and copies AxleZ unchanged; with indices X, Y, Z and Angle PI/2, (1,0,0)
        // becomes about (0,1,0).
        float sin = (float) Math.sin(Angle);
        float cos = (float) Math.cos(Angle);
        // Both rotated values are computed from the original components before either is stored,
        // so vs and vd may be the same array.
        float ax = vs[AxleX] * cos - vs[AxleY] * sin;
        float ay = vs[AxleX] * sin + vs[AxleY] * cos;
        float az = vs[AxleZ];
        vd[AxleX] = ax;
        vd[AxleY] = ay;
        vd[AxleZ] = az;
    }
    /*
    ** 7、计算方法
    */

    static void RotateAroundZ(float[] v, int AxleX, int AxleY, int AxleZ, float Angle) {
        RotateAroundZ(v, AxleX, AxleY, AxleZ, Angle, v);
    }

    Vec3 RotateAroundZ(int AxleX, int AxleY, int AxleZ, float Angle) {
        RotateAroundZ(this.xyz, AxleX, AxleY, AxleZ, Angle, this.xyz);
        return this;
    }
    // 计算夹角 -> 弧度 [0,PI]

    static double AngleBetweenD(float[] v1, float[] v2) {
        // The dot product is used directly as the cosine, so both inputs must already be unit
        // length. Values at or beyond plus or minus 1, such as 1.0000001 from rounding, are
        // clamped to 0 or PI instead of letting acos return NaN.
        double dot = DotD(v1, v2), a;
        if (dot >= 1.0f) a = 0.0f;
        else if (dot <= -1.0f) a = 3.141592653589793;
        else a = Math.acos(dot);
        return a;
    }

    static float AngleBetweenF(float[] v1, float[] v2) {
        float dot = DotF(v1, v2), a;
        if (dot >= 1.0f) a = 0.0f;
        else if (dot <= -1.0f) a = 3.1415926535897932384626433832795f;
        else a = (float) Math.acos(dot);
        return a;
    }

    double AngleBetweenD(float[] xyz) {
        return AngleBetweenD(this.xyz, xyz);
    }

    float AngleBetweenF(float[] xyz) {
        return AngleBetweenF(this.xyz, xyz);
    }

    double AngleBetweenD(Vec3 v) {
        return AngleBetweenD(this.xyz, v.xyz);
    }

    float AngleBetweenF(Vec3 v) {
        return AngleBetweenF(this.xyz, v.xyz);
    }

    // 向量投影到以Pvt为法线的平面, 返回沿Pvt的分量
    // Vec为输入向量, Pvt为参考向量, Prj为投影结果
    static float Project(float[] Vec, float[] Pvt, float[] Prj) {
        // Pvt must be unit length for Dist to be the component along it; Vec (2,3,4) with Pvt
        // (0,0,1) gives Dist 4 and Prj (2,3,0). Dist is computed before the loop, and each Prj[A]
        // reads only Vec[A], so Prj may be the same array as Vec.
        float Dist = DotF(Pvt, Vec);
        for (int A = 0; A < 3; A++) Prj[A] = Vec[A] - Pvt[A] * Dist;
        return Dist;
    }

    static float Project(float[] Vec, float[] Pvt) {
        return Project(Vec, Pvt, Vec);
    }

    float Project(float[] Pvt) {
        return Project(this.xyz, Pvt, this.xyz);
    }

    float Project(Vec3 Pvt) {
        return Project(this.xyz, Pvt.xyz, this.xyz);
    }
}
