/*
 * Base for one device recording: it ties the record to a device type, a slot index and the
 * documents that show it, tracks whether recording runs and for how long, and keeps a JSON map of
 * named parameters. ImportParams fills that map from a comma-separated line, and ExportParams
 * writes it back after refreshing Channel, PartSpec and Seconds from the fields. Stop freezes the
 * app-wide elapsed time into mSeconds and then has ARecxBase recompute the data rates from the
 * subclass's TotalSamples. When a line carries no Seconds, the subclass type decides how the
 * duration is derived from the sample count.
 */
package com.symeren.rel4dmt_ide;

import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

abstract class ARecx extends ARecxBase {
    // ===============================================================
    // constants
    // ===============================================================
    static final int MaxSeconds = 36000;
    /**
     * These keys also serve as the key text in exported lines, so changing one of these strings
     * changes the line format that ImportParams must read back.
     */
    static final String
            XpKey_Channel = "Channel",
            XpKey_PartSpec = "PartSpec",
            XpKey_Seconds = "Seconds",
            XpKey_TestDelay1Ms = "TestDelay1Ms",
            XpKey_TestEmgMode = "EmgTestMode",
            XpKey_DataMonUsrPra = "DataMonUsrPra",
            XpKey_DataMonAzimuth = "DataMonAzimuth",
            XpKey_TestMonCalMode = "TestMonCalMode",
            XpKey_TestMonAxis = "TestMonAxis",
            XpKey_TestMonInclVec1 = "TestMonInclVec1",
            XpKey_TestMonInclVec2 = "TestMonInclVec2",
            XpKey_TestMonInclChnl = "TestMonInclChnl";

    // ===============================================================
    // runtime state
    // ===============================================================
    final MainActivity mActivity;
    // static info
    final int mDevType;
    final int mIndexInArray;
    /**
     * Each document here gets this record as its mMatchingRec in the constructor; the array may be
     * null, in which case no document is linked.
     */
    final ADocx[] mMatchingDocs;
    // dynamic info
    boolean mRunning;
    /**
     * Committed duration in seconds; while both the app-wide recorder and this record run,
     * TotalSeconds ignores it and reads the live app clock instead.
     */
    float mSeconds;
    // params
    JSONObject mXParams;
    final int mChannel;
    /**
     * mChannelOnFile is set only by a keyed import line; the positional format leaves it
     * untouched.
     */
    int mChannelOnFile, mPartSpec;

    // ===============================================================
    // construction
    // ===============================================================
    ARecx(MainActivity _Activity, int _DevType, int _IndexInArray, ADocx[] _MatchingDocs) {
        // Created before anything else, so PutXpVal and the getters work even if ImportParams is
        // never called.
        mXParams = new JSONObject();

        mActivity = _Activity;
        mDevType = _DevType;
        mIndexInArray = _IndexInArray;
        mMatchingDocs = _MatchingDocs;
        if (mMatchingDocs != null) {
            for (ADocx Doc : mMatchingDocs) {
                Doc.mMatchingRec = this;
            }
        }
        // The channel is always the slot index, whatever channel an imported line carries.
        mChannel = mIndexInArray;
    }

    // ===============================================================
    // destruction
    // ===============================================================
    void Destroy() {
    }

    // ===============================================================
    // basic data
    // ===============================================================
    int GetIdd(int IddInvalid) {
        // The slot index is mapped into an ID range by device type: EMG adds IddBaseEmg, monitors
        // use the index unchanged, both pulse types share IddBasePul, and any other type gets the
        // caller's IddInvalid.
        int D = mIndexInArray;
        switch (mDevType) {
            default:
                return IddInvalid;
            case ADocx.DevEmg:
                return D + BlueInfo.IddBaseEmg;
            case ADocx.DevMon:
                return D + 0;
            case ADocx.DevPu1:
            case ADocx.DevPu2:
                return BlueInfo.IddBasePul + D;
        }
    }

    // ===============================================================
    // state handling
    // ===============================================================
    @Override
    boolean IsRunning() {
        return mRunning;
    }

    void Start() {
        mRunning = true;
    }

    void Stop() {
        // Repeated calls do nothing, so a later app clock value cannot overwrite the committed
        // duration.
        if (!mRunning) {
            return;
        }
        // commit current recording session
        mRunning = false;
        mSeconds = AIdex.mAppElapsedS;
        UpdateDpsInner(mSeconds);
    }

    @Override
    float TotalSeconds() {
        return (AIdex.mRunning && mRunning) ? AIdex.mAppElapsedS : mSeconds;
    }

    void OnLayoutLoadComplete() {
    }

    // ===============================================================
    // DMT params handling
    // ===============================================================
    void PutXpVal(String Key, Object Val) {
        // Failures are swallowed here, and the getters below return null or the caller's default
        // in their place.
        try {
            Utils.JsonPut(mXParams, Key, Val);
        } catch (Exception ignored) {}
    }

    String GetXpString(String Key) {
        try {
            return Utils.JsonGetString(mXParams, Key);
        } catch (Exception ignored) {
            return null;
        }
    }

    int GetXpInt(String Key, int Def) {
        try {
            return Utils.JsonGetI32(mXParams, Key, Def);
        } catch (Exception ignored) {
            return Def;
        }
    }

    long GetXpLong(String Key, long Def) {
        try {
            return Utils.JsonGetI64(mXParams, Key, Def);
        } catch (Exception ignored) {
            return Def;
        }
    }

    void ImportParams(String ParamsString) {
        try {
            // Fields are split on commas and then on '=', so a string value keeps its form through
            // ExportParams and back only when it holds neither character.
            String[] Params = ParamsString.split(",");
            mXParams = new JSONObject();
            // The first field chooses the format: without '=' the line is positional, so "3, 2"
            // gives PartSpec 2, Channel from the slot index (the 3 is ignored) and Seconds 0.
            if (Params[0].indexOf('=') < 0) {
                // simple format "Channel, PartSpec"
                if (Params.length > 1) {
                    mPartSpec = Integer.parseInt(Params[1].trim());
                } else {
                    mPartSpec = 0;
                }
                Utils.JsonPut(mXParams, XpKey_Channel, mIndexInArray);
                Utils.JsonPut(mXParams, XpKey_PartSpec, mPartSpec);
                mSeconds = 0;
            } else {
                // keyed format "Channel=0, PartSpec=0"
                for (String s : Params) {
                    // key
                    String[] KeyValue = s.split("=");
                    String XKey = KeyValue[0].trim();
                    // value
                    String XValCoded = KeyValue[1].trim();
                    // Quoted values keep the text between the first and last character as is;
                    // anything else goes through JSONTokener, so 12 becomes a number and true a
                    // boolean.
                    if (XValCoded.charAt(0) == '"') {
                        String XVal = XValCoded.substring(1, XValCoded.length() - 1);
                        Utils.JsonPut(mXParams, XKey, XVal);
                    } else {
                        Object XVal = new JSONTokener(XValCoded).nextValue();
                        Utils.JsonPut(mXParams, XKey, XVal);
                    }
                }
                // Missing keys fall back to the slot index, PartSpec 0 and Seconds 0.
                mChannelOnFile = Utils.JsonGetI32(mXParams, XpKey_Channel, mIndexInArray);
                mPartSpec = Utils.JsonGetI32(mXParams, XpKey_PartSpec, 0);
                // Seconds is read back as the float it was written as.
                mSeconds = Utils.JsonGetF32(mXParams, XpKey_Seconds, 0);
            }
            // A zero duration, from a positional line or a keyed line without Seconds, is derived
            // from the sample count at a fixed rate; for example 5000 samples give 5 s for an
            // EmgRecx and 200 s for a MonRecx.
            if (mSeconds == 0) {
                // old file format
                if (this instanceof EmgRecx) {
                    // milli-sec -> sec
                    mSeconds = (float) (TotalSamples() / 1000.0);
                } else if (this instanceof MonRecx) {
                    // 25Hz -> sec
                    mSeconds = (float) (TotalSamples() / 25.0);
                } else if (this instanceof Pu2Recx) {
                    // 4Hz -> sec
                    mSeconds = (float) (TotalSamples() / 4.0);
                } else if (this instanceof Pu1Recx) {
                    // 4Hz -> sec
                    mSeconds = (float) (TotalSamples() / 4.0);
                } else {
                    // unknown format (at 10Hz)
                    mSeconds = TotalSamples() / 10f;
                }
            }
        } catch (Exception ignored) {
        } finally {
            // support old validation scheme
            if (!Config.IdexBuild) {
                // Runs even when parsing threw, which stops parsing at the failing field and skips
                // the duration fallback; outside IdexBuild, PriMod 2 adds Pu2TestMode 0 and PriMod
                // 3 adds 1, and other values add nothing.
                switch (AIdex.PriMod) {
                    case 2:
                        PutXpVal("Pu2TestMode", 0);
                        break;
                    case 3:
                        PutXpVal("Pu2TestMode", 1);
                        break;
                }
            }
        }
    }

    String ExportParams() {
        try {
            // The current field values replace whatever these keys held after import, so the
            // exported line always reflects the fields.
            Utils.JsonPut(mXParams, XpKey_Channel, mIndexInArray);
            Utils.JsonPut(mXParams, XpKey_PartSpec, mPartSpec);
            Utils.JsonPut(mXParams, XpKey_Seconds, mSeconds);
            StringBuilder sb = new StringBuilder();
            Iterator<String> Keys = mXParams.keys();
            while (Keys.hasNext()) {
                String Key = Keys.next();
                Object Val = mXParams.get(Key);
                if (Val == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(Key);
                sb.append("=");
                // Strings are wrapped in quotes so ImportParams takes them back as text; other
                // values use their own text form, as in Seconds=12.5.
                if (Val instanceof CharSequence) {
                    // strings
                    sb.append('"');
                    sb.append(Val);
                    sb.append('"');
                } else {
                    // values
                    sb.append(Val);
                }
            }
            return sb.toString();
        } catch (Exception ignored) {
            // An empty result imports back as a positional line with PartSpec 0 and a duration
            // derived from samples.
            return "";
        }
    }
}
