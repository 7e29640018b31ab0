/*
 * Turns a recorded orientation into a body-model posture and a camera view through MainActivity.
 * OnUnityUpdate decodes the record's packed part spec into a joint index, one rotation axis and a
 * body side with Iop_GetJointPropsFromPartSpec. It then converts the record's calibrated
 * orientation into yaw, pitch and roll, points the activity's camera at that joint, and pushes
 * text commands onto the activity's command stack. The two Iop_ModJoint builders write those
 * commands, storing angles as integer thousandths of a degree. The scratch arrays are instance
 * fields that every update reuses.
 */
package com.symeren.rel4dmt_ide;

import java.util.ArrayList;

class MonUnityProc {
    /**
     * Output buffer for the part-spec decoder, holding the joint index, the axis (OriY, OriP, OriR
     * or -1) and the side (-1 for none, 0 or 1), in that order.
     */
    private final int[] mJointPivotSide = new int[3];

    /**
     * Body heights that the update uses as the camera's vertical centre, Cam.Center[1], for the
     * joint being shown.
     */
    static final float HeadH = 1.75f;
    static final float NeckH = 1.6f;
    static final float SpinH = 1.1f;
    static final float ChesH = 1.3f;
    static final float HipsH = 1f;
    static final float FootH = 0.1f;
    static final float LlegH = 0.55f;
    static final float UarmH = 1.5f;
    static final float LarmH = 1.2f;
    static final float HandH = 0.95f;

    /**
     * Decodes a packed spec into joint index, axis and side, and writes them into
     * JointPivotSide[0..2]. The caller's array must hold at least three ints.
     */
    static void Iop_GetJointPropsFromPartSpec(int PartSpec, int[] JointPivotSide) {
        int Part, Pivot, Side;
        // A zero or negative spec falls back to part 2, pivot 0, side 0, which below becomes joint
        // 6 on the pitch axis.
        if (PartSpec <= 0) {
            Part = 2;
            Pivot = 0;
            Side = 0;
        } else {
            // PartSpec packs pivot, part and side as decimal digit groups (PPAASS), each 1-based
            Pivot = (PartSpec / 10000) - 1;
            Part = ((PartSpec % 10000) / 100) - 1;
            Side = (PartSpec % 100) - 1;
        }
        // An unlisted Part keeps J at 4 and OriA at -1, and so does a pivot with no case below. An
        // axis of -1 later makes the update rotate the joint on all three angles and use a front
        // camera view.
        int J = 4, OriA = -1;
        switch (Part) {
            case 0:
                J = 4;
                // Parts 0 and 1 have no side, so Side is forced to -1 whatever the spec's last
                // digits said.
                Side = -1;
                switch (Pivot) {
                    case 0:
                        OriA = 1;
                        break;
                    case 2:
                        OriA = 0;
                        break;
                    case 4:
                        OriA = 2;
                        break;
                }
                break;
            case 1:
                J = 2;
                Side = -1;
                switch (Pivot) {
                    case 0:
                        OriA = 1;
                        break;
                    case 2:
                        OriA = 0;
                        break;
                    case 4:
                        OriA = 2;
                        break;
                    default:
                        // Only part 1 falls back to pitch for an unlisted pivot; every other part
                        // leaves OriA at -1.
                        OriA = 1;
                        break;
                }
                break;
            case 2:
                // A side of zero or less folds to 0, including -1 from a spec ending in 00;
                // anything larger folds to 1. The joint is then one of an adjacent pair, here 6
                // for side 0 or 7 for side 1.
                Side = (Side <= 0) ? 0 : 1;
                J = (Side <= 0) ? 6 : 7;
                switch (Pivot) {
                    case 0:
                        OriA = 1;
                        break;
                    case 1:
                        OriA = 2;
                        break;
                    case 2:
                        OriA = 0;
                        break;
                }
                break;
            case 3:
                Side = (Side <= 0) ? 0 : 1;
                J = (Side <= 0) ? 8 : 9;
                switch (Pivot) {
                    case 0:
                        OriA = 1;
                        break;
                }
                break;
            case 4:
                Side = (Side <= 0) ? 0 : 1;
                J = (Side <= 0) ? 10 : 11;
                switch (Pivot) {
                    case 0:
                        OriA = 1;
                        break;
                    case 1:
                        OriA = 0;
                        break;
                    case 5:
                        OriA = 2;
                        break;
                }
                break;
            case 5:
                Side = (Side <= 0) ? 0 : 1;
                J = (Side <= 0) ? 12 : 13;
                switch (Pivot) {
                    case 0:
                        OriA = 1;
                        break;
                    case 1:
                        OriA = 2;
                        break;
                    case 2:
                        OriA = 0;
                        break;
                }
                break;
            case 6:
                Side = (Side <= 0) ? 0 : 1;
                J = (Side <= 0) ? 14 : 15;
                switch (Pivot) {
                    case 0:
                        OriA = 1;
                        break;
                }
                break;
            case 7:
                Side = (Side <= 0) ? 0 : 1;
                J = (Side <= 0) ? 16 : 17;
                switch (Pivot) {
                    case 0:
                        OriA = 1;
                        break;
                    case 3:
                        OriA = 0;
                        break;
                }
                break;
            default:
                Side = -1;
                break;
        }
        JointPivotSide[0] = J;
        JointPivotSide[1] = OriA;
        JointPivotSide[2] = Side;
    }

    /**
     * Fixed-point scale: angles go into command strings as rounded integers in thousandths, so -5
     * degrees is written as -5000.
     */
    static final int Iop_FScale = 1000;

    /**
     * Builds a joint orientation command from degrees, with X, Y and Z written in that order and
     * scaled by Iop_FScale.
     */
    static String Iop_ModJointUnityDegrees(int J, float UnityX, float UnityY, float UnityZ) {
        int Xi = Math.round(UnityX * Iop_FScale);
        int Yi = Math.round(UnityY * Iop_FScale);
        int Zi = Math.round(UnityZ * Iop_FScale);
        return "Joint_ModOrientationEx#" + J + "#1#PstMod#" + Xi + "#" + Yi + "#" + Zi;
    }

    static String Iop_ModJointEulerRadians(int J, float EulerY, float EulerP, float EulerR) {
        // Each angle is converted from radians to degrees by 57.29578, scaled by 1000, rounded and
        // negated. For example a pitch of 1.5707964 rad gives 90 degrees, 90000, then -90000.
        int Yi = -Math.round(57.29578f * EulerY * Iop_FScale);
        int Pi = -Math.round(57.29578f * EulerP * Iop_FScale);
        int Ri = -Math.round(57.29578f * EulerR * Iop_FScale);
        // Unlike the degrees builder, the fields are written in the order pitch, yaw, roll.
        return "Joint_ModOrientationEx#" + J + "#1#PstMod#" + Pi + "#" + Yi + "#" + Ri;
    }

    /**
     * Scratch buffers kept as fields so each update reuses them instead of allocating. TmpOri
     * holds the copied orientation and TmpPra the derived yaw, pitch and roll, indexed by OriY,
     * OriP and OriR.
     */
    private final float[] TmpMat = new float[16];
    private final float[] TmpOri = new float[3];
    static final int OriY = 0;
    static final int OriP = 1;
    static final int OriR = 2;
    private final float[] TmpPra = new float[3];

    /**
     * Rebuilds the camera and the pose command list for one record. The added azimuth, added pitch
     * and scale factor are applied last, on top of the view chosen for the joint.
     */
    void OnUnityUpdate(MainActivity mActivity, MonRecx mRec, float CamAddAzimuthDeg, float CamAddPitchDeg, float CamMulScale) {
        mActivity.Iop_SetupModel();
        MainActivity.Iop_Camera Cam = mActivity.Iop_Cam;
        Cam.Reset();
        // The decoded joint, axis and side drive both the camera placement and which joint gets
        // the rotation command.
        Iop_GetJointPropsFromPartSpec(mRec.mPartSpec, mJointPivotSide);
        int J = mJointPivotSide[0], OriA = mJointPivotSide[1], Side = mJointPivotSide[2];
        mActivity.Iop_GetTime();
        ArrayList<String> CmdStack = mActivity.Iop_CmdStack;
        boolean DisplayFreeRotations = false;

        float[] Mat = TmpMat;
        float[] TmpOri = this.TmpOri;
        float[] TmpPra = this.TmpPra;
        System.arraycopy(mRec.CalOri, 0, TmpOri, 0, 3);
        MonUtils.GetRotationMatrixFromOrientation(TmpOri[OriY], TmpOri[OriP], TmpOri[OriR], Mat);
        // Matrix entries 0/4/8, 1/5/9 and 2/6/10 are read as the right, forward and up axis
        // vectors, each with X, Y and Z components.
        float Rgt_X = Mat[0], Rgt_Y = Mat[4], Rgt_Z = Mat[8], Fwd_X = Mat[1], Fwd_Y = Mat[5], Fwd_Z = Mat[9], Top_X = Mat[2], Top_Y = Mat[6], Top_Z = Mat[10];
        {
            final boolean UseASinForPitchRoll = false;
            // Yaw comes from the forward vector's horizontal direction. Pitch and roll use atan2
            // against Top_Z, so they span the full circle and follow the sign of the up axis. For
            // example Fwd_Z = 0.5 with Top_Z = 0.866 gives a pitch of atan2(-0.5, 0.866) = -0.5236
            // rad before negation.
            TmpPra[OriY] = (float) Math.atan2(Fwd_X, Fwd_Y);
            if (UseASinForPitchRoll) {
                TmpPra[OriP] = (float) Math.asin(-Fwd_Z);
                TmpPra[OriR] = (float) Math.asin(-Rgt_Z);
                if (Top_Z < 0f) {
                    TmpPra[OriP] = MonUtils.FlipRotation(TmpPra[OriP]);
                    TmpPra[OriR] = MonUtils.FlipRotation(TmpPra[OriR]);
                }
            } else {
                TmpPra[OriP] = (float) Math.atan2(-Fwd_Z, Top_Z);
                TmpPra[OriR] = (float) Math.atan2(-Rgt_Z, Top_Z);
            }
            // Yaw and pitch are sign-flipped and roll is kept; the radians builder negates all
            // three again when it writes the command.
            TmpPra[OriY] = -TmpPra[OriY];
            TmpPra[OriP] = -TmpPra[OriP];
        }
        float[] Ori = (DisplayFreeRotations) ? TmpOri : TmpPra;
        Cam.OrthoSize = 1f;
        // A sided joint gets a closer view (half ortho size), shifted 0.15 left for side 0 or
        // right for side 1.
        if (Side >= 0) {
            Cam.OrthoSize = 0.5f;
            if (Side == 0) {
                Cam.Center[0] = -.15f;
            } else {
                Cam.Center[0] = +.15f;
            }
        }
        // The view is chosen by axis: pitch gets a side view facing the joint's side, roll a front
        // view, and yaw a top-down view from pitch 90 with azimuth 180.
        if (OriA == OriP) {
            Cam.PitchDeg = 0;
            if (Side < 0) {
                Cam.AzimuthDeg = 90;
            } else if (Side == 0) {
                Cam.AzimuthDeg = -90;
            } else {
                Cam.AzimuthDeg = 90;
            }
        } else if (OriA == OriR) {
            Cam.PitchDeg = 0;
            Cam.AzimuthDeg = 0;
        } else if (OriA == OriY) {
            Cam.PitchDeg = 90;
            Cam.AzimuthDeg = 180f;
        } else {
            Cam.PitchDeg = 0;
            Cam.AzimuthDeg = 0;
        }
        // Every update starts from the default posture. It then poses joints 6 and 7 as a mirrored
        // pair, (-5, -90, 90) and (-5, 90, -90), before the selected joint is rotated.
        CmdStack.add("Posture_LoadDefault");
        {
            CmdStack.add(Iop_ModJointUnityDegrees(6, -5f, -90f, 90f));
            CmdStack.add(Iop_ModJointUnityDegrees(7, -5f, 90f, -90f));
            CmdStack.add("Posture_Save");
            // Joints 10 and 11 also get joints 8 and 9 pitched by pi/2, written as -90000.
            if (J == 10 || J == 11) {
                CmdStack.add(Iop_ModJointEulerRadians(8, 0f, 1.5707964f, 0f));
                CmdStack.add(Iop_ModJointEulerRadians(9, 0f, 1.5707964f, 0f));
                CmdStack.add("Posture_Save");
            }
        }

        {
            // Cases 6 to 17 fall through on purpose. ProvidedProps lets only the first matching
            // case set the camera, and the rotation command is then added once, in the final
            // block.
            boolean ProvidedProps = false;
            switch (J) {
                case 2: {
                    Cam.Center[1] = SpinH;
                    // When the axis is known, only that one angle is sent and the other two stay
                    // zero; an axis of -1 sends all three angles.
                    if (OriA == OriP && (!DisplayFreeRotations)) {
                        Cam.OrthoSize = 1f;
                        CmdStack.add(Iop_ModJointEulerRadians(J, 0f, Ori[OriA], 0f));
                    } else if (OriA == OriR && (!DisplayFreeRotations)) {
                        Cam.OrthoSize = 1f;
                        CmdStack.add(Iop_ModJointEulerRadians(J, 0f, 0f, Ori[OriA]));
                    } else if (OriA == OriY && (!DisplayFreeRotations)) {
                        Cam.OrthoSize = 0.5f;
                        CmdStack.add(Iop_ModJointEulerRadians(J, Ori[OriA], 0f, 0f));
                    } else {
                        CmdStack.add(Iop_ModJointEulerRadians(J, Ori[0], Ori[1], Ori[2]));
                    }
                    break;
                }
                case 4: {
                    Cam.Center[1] = NeckH;
                    Cam.OrthoSize = 0.5f;
                    if (OriA == OriP && (!DisplayFreeRotations)) {
                        CmdStack.add(Iop_ModJointEulerRadians(J, 0f, Ori[OriA], 0f));
                    } else if (OriA == OriR && (!DisplayFreeRotations)) {
                        CmdStack.add(Iop_ModJointEulerRadians(J, 0f, 0f, Ori[OriA]));
                    } else if (OriA == OriY && (!DisplayFreeRotations)) {
                        CmdStack.add(Iop_ModJointEulerRadians(J, Ori[OriA], 0f, 0f));
                    } else {
                        CmdStack.add(Iop_ModJointEulerRadians(J, Ori[0], Ori[1], Ori[2]));
                    }
                    break;
                }
                case 6:
                case 7: {
                    if (!ProvidedProps) {
                        ProvidedProps = true;
                        Cam.Center[0] *= 1.33f;
                        Cam.Center[1] = NeckH;
                        Cam.OrthoSize = 0.5f;
                    }
                }
                // For J = 8, the case jumps here, scales Center[0] (for example -0.15 becomes
                // -0.1995) and sets the height to LarmH. The 10 to 15 blocks are then skipped by
                // the flag, and 16/17 adds the command.
                case 8:
                case 9: {
                    if (!ProvidedProps) {
                        ProvidedProps = true;
                        Cam.Center[0] *= 1.33f;
                        Cam.Center[1] = LarmH;
                        Cam.OrthoSize = 0.5f;
                    }
                }
                case 10:
                case 11: {
                    if (!ProvidedProps) {
                        ProvidedProps = true;
                        Cam.Center[0] *= 1.33f;
                        Cam.Center[1] = LarmH;
                        Cam.Center[2] = 0.25f;
                        Cam.OrthoSize = 0.5f;
                    }
                }
                case 12:
                case 13: {
                    if (!ProvidedProps) {
                        ProvidedProps = true;
                        Cam.Center[1] = HipsH;
                        Cam.OrthoSize = 0.5f;
                    }
                }
                case 14:
                case 15: {
                    if (!ProvidedProps) {
                        ProvidedProps = true;
                        Cam.Center[1] = LlegH;
                        Cam.OrthoSize = 0.5f;
                    }
                }
                case 16:
                case 17: {
                    // Joints 16 and 17 reach this block first, so the flag is still false and the
                    // foot view applies.
                    if (!ProvidedProps) {
                        Cam.Center[1] = FootH;
                        Cam.OrthoSize = 0.5f;
                    }
                    if (OriA == OriP && (!DisplayFreeRotations)) {
                        CmdStack.add(Iop_ModJointEulerRadians(J, 0f, Ori[OriA], 0f));
                    } else if (OriA == OriR && (!DisplayFreeRotations)) {
                        CmdStack.add(Iop_ModJointEulerRadians(J, 0f, 0f, Ori[OriA]));
                    } else if (OriA == OriY && (!DisplayFreeRotations)) {
                        CmdStack.add(Iop_ModJointEulerRadians(J, Ori[OriA], 0f, 0f));
                    } else {
                        CmdStack.add(Iop_ModJointEulerRadians(J, Ori[0], Ori[1], Ori[2]));
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Caller adjustments are applied after the per-joint view. Pitch is clamped to the range
        // -90 to 90, so 80 plus an added 25 ends at 90.
        Cam.AzimuthDeg = (float) PhyMath.NormalizeDegs(Cam.AzimuthDeg + CamAddAzimuthDeg);
        Cam.PitchDeg += CamAddPitchDeg;
        if (Cam.PitchDeg > 90f) Cam.PitchDeg = 90f;
        if (Cam.PitchDeg < -90f) Cam.PitchDeg = -90f;
        Cam.OrthoSize *= CamMulScale;
        // Called only once every camera field holds its final value for this update.
        mActivity.Iop_SetupCamera();
    }
}
