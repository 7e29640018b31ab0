/*
 * Static helpers for square float matrices stored as flat MSize*MSize arrays in row-major order:
 * transpose and multiply, converting yaw/pitch/roll to a 4x4 rotation matrix and back, building a
 * matrix from three direction vectors, and reading axis vectors or selected angles out of one. The
 * two orientation-to-matrix builders share three static 4x4 scratch arrays, which each call
 * rewrites before multiplying them through MatrixMul. Matrices built from direction vectors keep
 * those vectors as columns 0 to 2, which is where GetRestrictOrientationFromMatrix4 reads them
 * back.
 */
package com.symeren.rel4dmt_ide;

import java.util.Arrays;

// 和矩阵相关的函数
class MonUtils {
    //------------------------------------------------------------------------------------------------------
    // 工具函数
    public static float[] MatrixTranspose(int MSize, float[] M, float[] result){
        // When result is null or is M itself, the transpose goes into a fresh array first so no
        // entry is read after being overwritten; for in-place use that array is then copied back
        // into M, e.g. MSize 2, M {1,2,3,4} becomes {1,3,2,4}.
        float[] result_real = result;
        if (result == null || result == M)
            result = new float[MSize * MSize];
        for (int i = 0; i < MSize; i++)
            for (int j = 0; j < MSize; j++)
                result[MSize * j + i] = M[MSize * i + j];
        if (result_real == null)
            result_real = result;
        else if (result_real != result)
            System.arraycopy(result, 0, result_real, 0, MSize * MSize);
        return result_real;
    }
    // 函数的作用是进行矩阵乘法,结果写入到 result 中
    static float[] MatrixMul(boolean RowMajor, int MSize, float[] A, float[] B,
                             float[] result){
        float[] result_real = result;
        // Same aliasing rule as MatrixTranspose: writing straight into A or B would corrupt
        // entries still needed, so a temporary is used and copied back afterwards.
        if (result == null || result == A || result == B)
            result = new float[MSize * MSize];
        // RowMajor computes A·B with entry (r,c) at MSize*r+c; otherwise the arrays are read and
        // written as column-major, entry (r,c) at MSize*c+r, still giving A·B in that layout.
        if (RowMajor) {
            for (int Row = 0; Row < MSize; Row ++) {
                for (int Col = 0; Col < MSize; Col ++) {
                    // Products are summed in double and narrowed to float once per entry.
                    double Sum = 0;
                    for (int i = 0; i < MSize; i ++) {
                        Sum += A[MSize * Row + i] * B[MSize * i + Col];
                    }
                    result[MSize*Row+Col] = (float)Sum;
                }
            }
        } else {
            for (int Row = 0; Row < MSize; Row ++) {
                for (int Col = 0; Col < MSize; Col ++) {
                    double Sum = 0;
                    for (int i = 0; i < MSize; i ++) {
                        Sum += A[MSize * i + Row] * B[MSize * Col + i];
                    }
                    result[MSize * Col + Row] = (float)Sum;
                }
            }
        }
        //如果 result_real 为空，则直接返回临时结果 result
        if (result_real == null) {
            result_real = result;
        } else if  (result_real != result) {
            System.arraycopy(result, 0, result_real, 0, MSize * MSize);
        }
        return result_real;
    }
    //将旋转矩阵转换为角度
    static void GetOrientationFromRotationMatrix(float[] Mat, int MSize, float[] OutYpr) {
        float Y, P, R;
        // Both branches read the same matrix entries (0,1), (1,1), (2,1), (2,0) and (2,2); only
        // the flat index differs with the row stride, e.g. (2,1) is 7 for MSize 3 and 9 for MSize
        // 4.
        if (MSize == 3) {
            Y = (float) Math.atan2(Mat[1], Mat[4]);
            P = (float) Math.asin(-Mat[7]);
            R = (float) Math.atan2(-Mat[6], Mat[8]);
        } else {
            Y = (float) Math.atan2(Mat[1], Mat[5]);
            P = (float) Math.asin(-Mat[9]);
            R = (float) Math.atan2(-Mat[8], Mat[10]);
        }
        if (Float.isNaN(Y))
            Y = 0;
        if (Float.isNaN(R))
            R = 0;
        // Yaw and pitch are negated and roll is not, matching the signs used by
        // GetRotationMatrixFromOrientation; the identity matrix gives {0, 0, 0}.
        OutYpr[0] = -Y;
        OutYpr[1] = -P;
        OutYpr[2] = R;
    }

    // 临时的一些缓存数据
    static float[] GetRotationMatrixFromOrientation_xM = new float[16];
    static float[] GetRotationMatrixFromOrientation_yM = new float[16];
    static float[] GetRotationMatrixFromOrientation_zM = new float[16];
    // 由欧拉角转换为旋转矩阵
    static float[] GetRotationMatrixFromOrientation(float Y, float P, float R, float[] result) {
        //这里面涉及到了一些  顺序的问题: y,x,z的选择要和 之后的矩阵的顺序 相匹配
        int MSize = 4;
        float[] xM = GetRotationMatrixFromOrientation_xM;
        float[] yM = GetRotationMatrixFromOrientation_yM;
        float[] zM = GetRotationMatrixFromOrientation_zM;
        float sinX, cosX, sinY, cosY, sinZ, cosZ;
        //欧拉角 转变为  旋转矩阵  会使用到  三个矩阵,分别是绕的  Y,X,Z 三个矩阵
        sinX = (float)Math.sin(-P);
        cosX = (float)Math.cos(-P);
        sinY = (float)Math.sin(R);
        cosY = (float)Math.cos(R);
        sinZ = (float)Math.sin(-Y);
        cosZ = (float)Math.cos(-Y);
        xM[MSize*0 + 0] = 1; xM[MSize*0 + 1] = 0; xM[MSize*0 + 2] = 0;
        xM[MSize*1 + 0] = 0; xM[MSize*1 + 1] = cosX; xM[MSize*1 + 2] = sinX;
        xM[MSize*2 + 0] = 0; xM[MSize*2 + 1] = -sinX; xM[MSize*2 + 2] = cosX;
        if (MSize == 4)
            xM[MSize*3+3] = 1;
        yM[MSize*0 + 0] = cosY; yM[MSize*0 + 1] = 0; yM[MSize*0 + 2] = sinY;
        yM[MSize*1 + 0] = 0; yM[MSize*1 + 1] = 1; yM[MSize*1 + 2] = 0;
        yM[MSize*2 + 0] = -sinY; yM[MSize*2 + 1] = 0; yM[MSize*2 + 2] = cosY;
        if (MSize == 4)
            yM[MSize*3+3] = 1;
        zM[MSize*0 + 0] = cosZ; zM[MSize*0 + 1] = sinZ; zM[MSize*0 + 2] = 0;
        zM[MSize*1 + 0] = -sinZ; zM[MSize*1 + 1] = cosZ; zM[MSize*1 + 2] = 0;
        zM[MSize*2 + 0] = 0; zM[MSize*2 + 1] = 0; zM[MSize*2 + 2] = 1;
        if (MSize == 4)
            zM[MSize*3+3] = 1;
        // The product is z·(x·y). The second call passes result1 as both B and the output, so
        // MatrixMul works in a temporary and copies back; a null result makes the first call
        // allocate the array. Y=P=R=0 gives the identity.
        float[] result1 = MatrixMul(true, MSize, xM, yM, result);
        return MatrixMul(true, MSize, zM, result1, result1);
    }

    static float[] GetInverseRotationMatrixFromOrientation(float Y, float P, float R, float[] result) {
        int MSize = 4;
        float[] xM = GetRotationMatrixFromOrientation_xM;
        float[] yM = GetRotationMatrixFromOrientation_yM;
        float[] zM = GetRotationMatrixFromOrientation_zM;
        float sinX, cosX, sinY, cosY, sinZ, cosZ;
        // After these negations each factor is the transpose of the matching forward factor, so
        // y·(x·z) equals the transpose, and hence the inverse, of the forward z·x·y product.
        P = -P;
        Y = -Y;
        sinX = (float)Math.sin(-P);
        cosX = (float)Math.cos(-P);
        sinY = (float)Math.sin(-R);
        cosY = (float)Math.cos(-R);
        sinZ = (float)Math.sin(-Y);
        cosZ = (float)Math.cos(-Y);
        xM[MSize*0 + 0] = 1; xM[MSize*0 + 1] = 0; xM[MSize*0 + 2] = 0;
        xM[MSize*1 + 0] = 0; xM[MSize*1 + 1] = cosX; xM[MSize*1 + 2] = sinX;
        xM[MSize*2 + 0] = 0; xM[MSize*2 + 1] = -sinX; xM[MSize*2 + 2] = cosX;
        if (MSize == 4)
            xM[MSize*3+3] = 1;
        yM[MSize*0 + 0] = cosY; yM[MSize*0 + 1] = 0; yM[MSize*0 + 2] = sinY;
        yM[MSize*1 + 0] = 0; yM[MSize*1 + 1] = 1; yM[MSize*1 + 2] = 0;
        yM[MSize*2 + 0] = -sinY; yM[MSize*2 + 1] = 0; yM[MSize*2 + 2] = cosY;
        if (MSize == 4)
            yM[MSize*3+3] = 1;
        zM[MSize*0 + 0] = cosZ; zM[MSize*0 + 1] = sinZ; zM[MSize*0 + 2] = 0;
        zM[MSize*1 + 0] = -sinZ; zM[MSize*1 + 1] = cosZ; zM[MSize*1 + 2] = 0;
        zM[MSize*2 + 0] = 0; zM[MSize*2 + 1] = 0; zM[MSize*2 + 2] = 1;
        if (MSize == 4)
            zM[MSize*3+3] = 1;

        float[] result1 = MatrixMul(true, MSize, xM, zM, result);
        return MatrixMul(true, MSize, yM, result1, result1);

    }

    /**
     * Rt, Fd and Up become columns 0, 1 and 2 of the upper 3x3 block, and entry (3,3) is written,
     * so MSize must be at least 4.
     */
    static float[] GetRotationMatrixFromVanishingPoints(int MSize, float[] Rt, float[] Fd, float[] Up, float[] result) {
        if (result == null)
            result = new float[MSize * MSize];
        // Clearing first keeps stale values out of a reused result array.
        Arrays.fill(result, 0);
        result[MSize * 0 + 0] = Rt[0]; result[MSize * 0 + 1] = Fd[0]; result[MSize * 0 + 2] = Up[0];
        result[MSize * 1 + 0] = Rt[1]; result[MSize * 1 + 1] = Fd[1]; result[MSize * 1 + 2] = Up[1];
        result[MSize * 2 + 0] = Rt[2]; result[MSize * 2 + 1] = Fd[2]; result[MSize * 2 + 2] = Up[2];
        result[MSize * 3 + 3] = 1;
        return result;
    }

    static float FlipRotation(float Rotation) {
        // Reflects the angle about ±π/2 while keeping its side, e.g. 0.5 gives π−0.5 ≈ 2.642 and
        // −0.5 gives −π+0.5 ≈ −2.642; zero gives π.
        return (Rotation < 0) ? (- (float)Math.PI - Rotation) : ((float)Math.PI - Rotation);
    }

    static void GenerateAxisVectors(float[] Mat, int MSize, float[][] AxisVectors, int AxisCount) {
        // Indices 0 to 2 copy matrix columns 0 to 2 (first three rows); indices from 3 on copy the
        // negated column Index%3, so AxisCount 6 yields three columns followed by their opposites.
        for (int Index = 0; Index < AxisCount; Index ++) {
            int Col = Index % 3;
            if (Index < 3) {
                for (int A = 0; A < 3; A ++)
                    AxisVectors[Index][A] = Mat[MSize * A + Col];
            } else {
                for (int A = 0; A < 3; A ++)
                    AxisVectors[Index][A] = -Mat[MSize * A + Col];
            }
        }
    }

    /**
     * Each vector is read at Base, Base+Step and Base+2*Step, so rows or columns of any layout can
     * be passed; bits 1, 2 and 4 of YPR_Flags select yaw, pitch and roll, and unselected angles
     * stay 0.
     */
    static void GetRestrictOrientationFromMatrix4Complex(float[] Rgt, int RgtBase, int RgtStep, float[] Fwd, int FwdBase, int FwdStep,
                                                         float[] Top, int TopBase, int TopStep, float[] YPR, int YPR_Flags) {
        float Yaw = 0.f, Pit = 0.f, Rol = 0.f;
        float Fwd_X = Fwd[FwdBase + FwdStep * 0];
        float Fwd_Y = Fwd[FwdBase + FwdStep * 1];
        float Fwd_Z = Fwd[FwdBase + FwdStep * 2];
        float Rgt_Z = Rgt[RgtBase + RgtStep * 2];
        float Top_Z = Top[TopBase + TopStep * 2];
        if ((YPR_Flags & 1) != 0)
            Yaw = (float)Math.atan2(Fwd_X, Fwd_Y);
        if ((YPR_Flags & 2) != 0)
            Pit = (float)Math.asin(-Fwd_Z);
        if ((YPR_Flags & 4) != 0)
            Rol = (float)Math.atan2(-Rgt_Z, Top_Z);
        // Some exact flag sets replace the general formulas, e.g. flags 2 with Fwd_Z −0.5 and
        // Top_Z 0.866 gives Pit atan2(0.5, 0.866) ≈ 0.524, stored as −0.524.
        if (YPR_Flags == 2) { // Only Pit
            Pit = (float) Math.atan2(-Fwd_Z, Top_Z);
        } else if (YPR_Flags == 6) { // Pit and Roll
            Pit = (float) Math.asin(-Fwd_Z);
            Rol = (float) Math.asin(-Rgt_Z);
        } else if (YPR_Flags == 3) { // Yaw and Pit
            Pit = (float) Math.atan2(-Fwd_Z, Top_Z);
        }
        if (Float.isNaN(Yaw))
            Yaw = 0;
        if (Float.isNaN(Rol))
            Rol = 0;
        YPR[0] = -Yaw;
        YPR[1] = -Pit;
        YPR[2] = Rol;
    }
    //Rgt Fwd Top : 左到右,  后到前, 下到上
    static void GetRestrictOrientationFromMatrix4(float[] Mat, int MSize, float[] YPR, int YPR_Flags) {
        // Base offsets 0, 1, 2 with stride MSize select columns 0, 1 and 2 of Mat, the layout
        // GetRotationMatrixFromVanishingPoints writes.
        GetRestrictOrientationFromMatrix4Complex(Mat, 0, MSize,
                Mat, 1, MSize,
                Mat, 2, MSize, YPR, YPR_Flags);
    }
}
