/*
 * Calibrates a three-axis magnetometer during a timed session and applies the result to later
 * samples. Init sets the context and device name. Start opens a session, and each OnMagn sample
 * then widens the per-axis minimum and maximum. After ten seconds of accumulated sample time,
 * Finish computes per-axis center values and saves them to a JSON file named after the device.
 * LoadValues restores a saved file instead. Apply subtracts the midpoint of each axis's range, but
 * only once values are loaded and no session is running.
 */
package com.symeren.rel4dmt_ide;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MCal {
    Context mContext;
    String mDevName;
    float mPreFilterCoeff;
    /**
     * Zero means idle; during a session it holds accumulated milliseconds plus one.
     */
    int mElapsed;
    boolean mFirstSample;
    /**
     * mMinMax[0] holds per-axis minimums and mMinMax[1] maximums; mCenVal[k][i] is the raw
     * three-axis sample seen when axis i last set a new minimum (k=0) or maximum (k=1), with axis
     * i's own entry zeroed.
     */
    float[][] mMinMax = new float[2][3], mCenVal[] = new float[2][3][3];
    float[] mCen = new float[3];
    float[] mNow = new float[3]; // pre-filtered current sample
    float[] mLpf = new float[3]; // low-pass filtered
    boolean mLoaded;

    private final float[] _Idle_Offsets = new float[3];
    private final float[] _MRaw = new float[3];

    /**
     * Must run before LoadValues or SaveValues, which build the file path from the context and
     * device name; leaves nothing loaded and no session running.
     */
    void Init(Context _Context, String DevName, float PreFilterCoeff) {
        mContext = _Context;
        mPreFilterCoeff = PreFilterCoeff;
        mDevName = DevName;

        _ResetValues();
        mElapsed = 0;
        mLoaded = false;
    }

    void Start() {
        _ResetValues();

        mFirstSample = true;
        // Starting at 1 keeps mElapsed nonzero as the in-progress marker, so with 20 ms samples
        // the 500th sample reaches 10001 and ends the session.
        mElapsed = 1;
    }

    private void _ResetValues() {
        Utils.FloatArrays_Fill(mMinMax, 0);
        Utils.FloatArrays_Fill(mCenVal, 0);
        Utils.FloatArrays_Fill(mCen, 0);
        Utils.FloatArrays_Fill(mNow, 0);
        Utils.FloatArrays_Fill(mLpf, 0);
    }

    private void _Offset(float[] Offsets) {
        for (int i = 0; i < 3; ++i) {
            float Off = Offsets[i];
            if (Off != 0) {
                mMinMax[0][i] += Off;
                mMinMax[1][i] += Off;
                mCen[i] += Off;
            }
        }
    }

    void Apply(float[] MDst, int Pos) {
        // Leaves the sample untouched when nothing is loaded or a session is running.
        if (!mLoaded || mElapsed != 0/*in progress*/) return;

        final int MagnCalWith = 1; // 0 - ellipsoid; 1 - spheroid
        if (0 == MagnCalWith) {
        for (int a = 0; a < 3; ++a) {
            float MMin = mMinMax[0][a], MMax = mMinMax[1][a], MCen = mCen[a];
            float MVal = MDst[Pos + a] - MCen;
            float MVal1;
            if (MVal < 0)
                MVal1 = -MVal / (MMin - MCen);
            else
                MVal1 = MVal / (MMax - MCen);
            MDst[Pos + a] = (MMax - MMin) * 0.5f * MVal1;
        }
        } else if (1 == MagnCalWith) {
        for (int a = 0; a < 3; ++a) {
            float MMin = mMinMax[0][a], MMax = mMinMax[1][a];

            // Hard-iron offset is the range midpoint: min -30 and max 50 give 10, so a reading of
            // 25 becomes 15.
            float MOff = (MMin + MMax) * 0.5f;
            MDst[Pos + a] -= MOff;
        }
        }
    }

    private void _Idle(float[] MLpf) {
        final boolean DoNotOffsetCalValues = true;
        if (DoNotOffsetCalValues) return;
        // measured value is out of calibration range - shift the range

        float[] Offsets = _Idle_Offsets;
        for (int i = 0; i < 3; ++i) {
            float Min = mMinMax[0][i], Max = mMinMax[1][i], Val = MLpf[i];
            if (Val < Min)
                Offsets[i] = (Val - Min);
            else if (Val > Max)
                Offsets[i] = (Val - Max);
            else
                Offsets[i] = 0;
        }
        _Offset(Offsets);
    }

    private void _CalExam(float[] MRaw) {
        float Coeff1 = mPreFilterCoeff;
        float Coeff2 = 1.f - Coeff1; // TODO: use float vectors
        for (int i = 0; i < 3; ++i) {
            int a1 = (i + 1) % 3;
            int a2 = (i + 2) % 3;

            float MVal;
            if (Coeff1 == 1)
                MVal = MRaw[i];
            else {
                // Exponential pre-filter seeded by the first raw value: with coefficient 0.5,
                // previous 10 and raw 20 it yields 15.
                mNow[i] = mFirstSample ? MRaw[i] : (MRaw[i] * Coeff1) + (mNow[i] * Coeff2);
                MVal = mNow[i];
            }

            // The first sample sets both minimum and maximum, so later comparisons never run
            // against the zeros left by the reset.
            if (mFirstSample || (MVal < mMinMax[0][i])) {
                mCenVal[0][i][i] = 0;
                // Stores the other two axes' raw readings at this extreme; Finish averages them
                // into the center values.
                mCenVal[0][i][a1] = MRaw[a1];
                mCenVal[0][i][a2] = MRaw[a2];
                mMinMax[0][i] = MVal;
            }
            if (mFirstSample || (MVal > mMinMax[1][i])) {
                mCenVal[1][i][i] = 0;
                mCenVal[1][i][a1] = MRaw[a1];
                mCenVal[1][i][a2] = MRaw[a2];
                mMinMax[1][i] = MVal;
            }

            // Replaces the low-pass value that OnMagn just computed from the zeroed reset state
            // with the first measured value.
            if (mFirstSample) mLpf[i] = MVal;
        }
        mFirstSample = false;
    }

    private File _GetSavedFile() {
        return new File(mContext.getExternalFilesDir(null), mDevName + ".json");
    }

    private static float _GetJFloat(JSONObject json, String Name, float Default) {
        try {
            // Floats are stored as their int bit patterns so they round-trip exactly; a missing or
            // non-integer key falls back to the default.
            int Bits = json.getInt(Name);
            return Float.intBitsToFloat(Bits);
        } catch (Exception e) {
            return Default;
        }
    }

    private static boolean _SetJFloat(JSONObject json, String Name, float FValue) {
        try {
            int Bits = Float.floatToIntBits(FValue);
            json.put(Name, Bits);
            return true;
        }catch(Exception e) {
            return false;
        }
    }

    boolean SaveValues() {
        try {
            JSONObject JRoot = new JSONObject();

            for (int a = 0; a < 3; ++a) {
                _SetJFloat(JRoot, "Min" + a, mMinMax[0][a]);
                _SetJFloat(JRoot, "Max" + a, mMinMax[1][a]);
                _SetJFloat(JRoot, "Cen" + a, mCen[a]);
            }
            final int IndentFactor = 1;
            // An indent factor of 1 pretty-prints with one space per nesting level.
            String JString = JRoot.toString(IndentFactor);

            Utils.WriteString(this._GetSavedFile(), JString);
            return true;
        } catch (Exception e) {
            TLog.logException(e);
            return false;
        }
    }

    boolean LoadValues() {
        try {
            File JFile = _GetSavedFile();
            // A missing or empty file is reported through the catch below, returning false and
            // leaving mLoaded as it was.
            if (!JFile.exists() || JFile.length() <= 0)
                throw new RuntimeException("Calibration file not found for " + mDevName);

            String JString = Utils.ReadString(JFile);
            // A top-level value that is not an object fails the cast and is caught like any other
            // error.
            JSONObject JRoot = (JSONObject) new JSONTokener(JString).nextValue();

            for (int a = 0; a < 3; ++a) {
                mMinMax[0][a] = _GetJFloat(JRoot, "Min" + a, 0);
                mMinMax[1][a] = _GetJFloat(JRoot, "Max" + a, 0);
                mCen[a] = _GetJFloat(JRoot, "Cen" + a, 0);
            }

            mLoaded = true;
            return true;
        } catch (Exception e) {
            TLog.logException(e);
            return false;
        }
    }

    void Finish() {
        for (int i = 0; i < 3; ++i) {
            int a1 = (i + 1) % 3;
            int a2 = (i + 2) % 3;
            // For axis i, it takes the four values i had when each of the other two axes reached
            // its minimum and maximum. Values 2, 4, -1 and 3 sum to 8, giving a center of 2.
            float V1 = mCenVal[0][a1][i], V2 = mCenVal[1][a1][i];
            float V3 = mCenVal[0][a2][i], V4 = mCenVal[1][a2][i];
            float Sum = V1 + V2 + V3 + V4; // V1-V4: relative off-center values by 2 remaining axes projecting to center value
            mCen[i] = Sum / 4;
        }
        mElapsed = 0;
        mLoaded = true;

        // Calibration stays active in memory even if saving fails.
        this.SaveValues();
    }

    /** on incoming magnetometer sample
     * @return true - calibration complete! */
    boolean OnMagn(float[] MRawComplex, int Pos, int ElapsedMs) {
        float[] MRaw = _MRaw;
        // Copies the three axes starting at Pos into a reused buffer, so no array is allocated per
        // sample.
        System.arraycopy(MRawComplex, Pos, MRaw, 0, 3);

        final float LpfCoeff = 0.2f; // the lower the more filtering
        // The low-pass filter runs on every sample, idle or not. From 0 with raw 50 it moves to
        // 10.
        for (int i = 0; i < 3; ++i)
            mLpf[i] = (mLpf[i] * (1 - LpfCoeff)) + (MRaw[i] * LpfCoeff);

        if (mElapsed == 0) {
            if (mLoaded)
                _Idle(mLpf);
            return false;
        }
        _CalExam(MRaw);

        final int CalTime = 1000 * 10; // calibration's time, in milliseconds
        mElapsed += ElapsedMs;
        // Returns true only on the one sample that completes the session.
        if (mElapsed >= CalTime) {
            Finish();
            return true;
        }
        return false;
    }
}
