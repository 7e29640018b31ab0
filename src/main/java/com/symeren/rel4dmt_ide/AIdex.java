/*
 * Holds the app's shared static state: the current assessment mode and its checks, the run, save
 * and log flags, the primary module and module type tables, and EMG body part names. It turns
 * packed part specs into readable labels. When the primary module changes, it copies the matching
 * test-mode flag into each Pu2 record of the current AViewIdex. It also draws the user-info band:
 * name with gender and age, then the current file name split over two lines. Derived strings are
 * cached and rebuilt only when their source values change by reference. Every member is static, so
 * all callers share one copy.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Calendar;

class AIdex {

                              // Index - Assessment Mode

    static final int Mgmt = 0;                  // Management mode
    /**
     * Mode values are compared against mMode by IsMode and IsModeOfAny, so each must stay distinct
     * from the others.
     */
    static final int Test = 1;
    static final int Anal = 2;
    static final int Exer = 3;                              // Exercise mode
    static final int Emgx = 4;                      // EMG expander mode


    /**
     * Three panes when Config.__IdexBuild is set, two otherwise; AIdexBody sizes its gask array
     * from this value.
     */
    static final int NumPanes = Config.__IdexBuild ? 3 : 2;


    static       int   mMode;                              // Current mode
    static       long  mAppStartMs;
    static       float mAppElapsedS;
    static       int   mAppKey;
    static final         TS mAppTs = new TS();
    static       boolean mTimeSyncEnable = true;
    static       boolean mRunning;
    static       boolean mSaving;
    static       boolean mLogging;


    private static String UserString;


    static       int     mTestDelay1Ms;
    static       int     mTestDelay1 = 0;
    static       boolean mTestDelay1Notified;

    static       boolean mRangeMode = true;


                            // Index - Layout Constants
    static final  String  LocGask = "Window";
    static final  String  LocFrag = "Program";


    /**
     * With Config.__IdexBuild set there are three type names, with A2P and PUL sharing one entry;
     * otherwise there are four.
     */
    static final String[] ModTypeNames = Config.__IdexBuild
            ? new String[] { "2EM", "ROM", "A2P/PUL" }
            : new String[] { "2EM", "ROM", "A2P", "PUL" };






                            // Index - Primary Sensor Indicator


    static int PriMod;                                  // Primary module
    static int PriNch = 1;                  // Primary module channel count



                            // Indexed Module Info.

    static final int[] PuxTypes = new int[16];

    /**
     * Outside the IdexBuild config, D is ignored and the result is whether PriMod equals the Exer
     * mode value. Otherwise D indexes PuxTypes, and an out-of-range D gives false instead of
     * throwing. Example: D=3 with PuxTypes[3]==1 gives true, while D=16 gives false.
     */
    static boolean IsPuxTypePul(int D) {
        if (! Config.IdexBuild)
            return PriMod == AIdex.Exer;
        else
            return (D >= 0) && (D < PuxTypes.length) && (PuxTypes[D] == 1);
    }

    static boolean IsMode(int Mode1) { return mMode == Mode1; }

    /**
     * The overloads take one to four modes and return true when mMode equals any of them; the
     * one-argument form behaves like IsMode.
     */
    static boolean IsModeOfAny(int Mode1) { return mMode == Mode1; }
    static boolean IsModeOfAny(int Mode1, int Mode2) { return mMode == Mode1 || mMode == Mode2; }
    static boolean IsModeOfAny(int Mode1, int Mode2, int Mode3) { return mMode == Mode1 || mMode == Mode2 || mMode == Mode3; }
    static boolean IsModeOfAny(int Mode1, int Mode2, int Mode3, int Mode4) { return mMode == Mode1 || mMode == Mode2 || mMode == Mode3 || mMode == Mode4; }

    /**
     * Only outside the IdexBuild config, this writes Pu2TestMode to every non-null record of the
     * current view: 1 when PriMod equals Exer, 0 otherwise. It does nothing when the view or its
     * record array is null.
     */
    static void OnPriModChange() {
        if (! Config.IdexBuild
                && AViewIdex.This    != null
                && AViewIdex.This.mPu2Recs != null)
            for (int iRec = 0; iRec < AViewIdex.This.mPu2Recs.length; iRec ++)
                if (AViewIdex.This.mPu2Recs[iRec] != null)
                    AViewIdex.This.mPu2Recs[iRec].PutXpVal("Pu2TestMode",
                            PriMod == AIdex.Exer ? 1 : 0);
    }

                                            // Program - Sensor and Body Part Reference

    static final String[] EmgPartGroups = new String[] {
            "Neck",
            "Shoulders",
            "Trunk",
            "The upper arm",
            "Forearm",
            "Pelvis",
            "Thigh",
            "The lower leg" };

    /**
     * Rows line up by index with EmgPartGroups, and each row lists front (F) parts before back (B)
     * parts; GetEmgPartDesc indexes it with the 0-based group and part.
     */
    static final String[][] EmgPartNames = new String[][] {

            new String[]{

                    "(F) Stemocleidomastoid",            "(B) Upper trapezius",
            },
            new String[]{

                 "(F) Middle deltoid",
                 "(F) Anterior deltoid",

                 "(B) Middle trapezius",
                 "(B) Lower trapezius",
            },
            new String[]{
                 "(F) Penctoralis major (stemal head)",

                  "(F) Rectus abdorminus",

                  "(B) Teres Major",
            },
            new String[] {
                 "(F) Biceps brachii (long head)",

                 "(B) Triceps brachii (long head)",
            },
            new String[] {

                 "(F) Brachioradialis",
                    "(F) Flexor digitorum superficialis",

                 "(B) Brachioradialis",
            },
            new String[] {

                "(B) Gluteus maximus",
            },
            new String[] {

                "(F) Graciis",
                "(F) Sartorius",
                "(F) Rectus femoris",

                "(B) Biceps femonis",
                "(B) Adductor magnus",
            },
            new String[] {

                "(F) Tibialis anterior",

                "(B) Gastrocnemius (medial head)",
                "(B) Gastrocnemius (lateral head)",
            }
    };


    // PartSpec: group/pivot (x10000), part (x100) and side (x1), each 1-based
    static String GetEmgPartDesc(int PartSpec, String Default) {

        // A spec of zero means no part is chosen, so the caller's default is returned unchanged.
        if (PartSpec == 0)
            return Default;
        else {
            // Example: 20301 gives group 1 (Shoulders), part 2 and side 0, which yields "(B)
            // Middle trapezius (L)".
            int iGroup = PartSpec / 10000 - 1;
            int iPart  = (PartSpec % 10000) / 100 - 1;
            int iSide  = (PartSpec % 100) - 1;

            // The group and part fields must fall inside EmgPartNames, or this array access
            // throws.
            String Desc = EmgPartNames[iGroup][iPart];
            // A side field of 0 adds no suffix; 1 appends (L), and any higher value appends (R).
            if (iSide >= 0)
                Desc += (iSide == 0 ? " (L)" : " (R)");
            return Desc;
        }
    }


    /**
     * Uses the same packed layout as GetEmgPartDesc, but the top field picks a pivot and the label
     * reads joint:pivot. Example: 10201 gives JointNames[1] + ":" + PivotNames[0] + " (L)".
     */
    static String GetMonPartDesc(int PartSpec, String Default) {

        if (PartSpec == 0)
            return Default;

        int iPivot = (PartSpec / 10000) - 1;
        int iPart  = (PartSpec % 10000) / 100 - 1;
        int iSide  = (PartSpec % 100) - 1;

        String Desc = MonRecx.JointNames[iPart] + ":"
                    + MonRecx.PivotNames[iPivot];

        if (iSide >= 0)
            Desc += (iSide == 0 ? " (L)" : " (R)");
        return Desc;
    }


    static boolean is2emSkin = true;


    /**
     * These hold the last values DrawUserInfo saw; they are compared by reference, so the text is
     * rebuilt when ADocx hands back different objects or a new gender code.
     */
    private static int    UserGenderPrv;
    private static String UserNamePrv;
    private static String UserBirthPrv;
    private static String UserPathPrv;

    private static String UserPath1;
    private static String UserPath2;


    /**
     * Draws centred between l and r, with the user line on top and the two halves of
     * ADocx.UserPath below it. Text sizes scale with the rect so that the three lines fit
     * vertically.
     */
    static void DrawUserInfo(Canvas c, Paint p, int l, int r, int t, int b,
            int InfoColor)
    {

                               // Refresh user-info string (only on change)

        if (ADocx.UserInfo == null) {

            // With no user info, the cached line is cleared, so the name line is not drawn.
            UserNamePrv  = null;
            UserBirthPrv = null;
            UserString   = null;
        }
        else {
            // Any exception while reading the JSON or parsing the year is swallowed, leaving
            // whatever UserString was built up to that point.
            try {

                final String UserName = Utils.JsonGetString(ADocx.UserInfo, "Name");
                final String UserBirth = Utils.JsonGetString(ADocx.UserInfo, "Date of Birth");

                // Gender defaults to 0 when absent, which is shown as ?.
                final int UserGender = Utils.JsonGetI32(ADocx.UserInfo, "Gender", 0);


                        // Update condition

                if (UserName != UserNamePrv || UserBirth != UserBirthPrv || UserGender != UserGenderPrv) {

                    // The values are cached before the age is parsed; if the parse throws,
                    // UserString keeps only the name until one of the inputs changes.
                    UserNamePrv  = UserName;
                    UserBirthPrv = UserBirth;
                    UserGenderPrv = UserGender;
                    UserString = UserName;

                            // 1.Add gender

                    String GenStr;
                    // Codes 1, 2 and 3 map to M, F and *; any other value becomes ?.
                    if      (UserGender == 1) GenStr = "M";
                    else if (UserGender == 2) GenStr = "F";
                    else if (UserGender == 3) GenStr = "*";
                    else                      GenStr = "?";      // invalid gender

                            // 2.Add age

                    if (UserBirth == null || UserBirth.length() == 0)
                        UserString += (" (" + GenStr + ")");
                    else {
                        final Calendar cal = Calendar.getInstance();
                        final int NowY = cal.get(Calendar.YEAR);

                        // The text before the first hyphen is parsed as the year. A birth string
                        // without a hyphen makes substring(0, -1) throw, so the catch leaves no
                        // age.
                        final int BirthY = Integer.parseInt(UserBirth.substring(0, UserBirth.indexOf('-')));
                        // Age is the year difference plus one and ignores the birthday; a birth
                        // year 30 years before the current year gives 31.
                        final int AgeKr = (NowY - BirthY) + 1;

                        // The result reads Name (G.Age), or Name (G) when no birth date is given.
                        UserString += (" (" + GenStr + "." + AgeKr + ")");
                    }
                }
            }
            catch (Exception Ex) {
            }
        }


                                // Compute rects


        final int w = r - l;
        final int h = b - t;


        // Name text is the smaller of 1/18 of the width and 40% of the height; for example, w=360
        // and h=100 give min(20, 40) = 20.
        final float Text1S = Math.min(w / 18f, h * 0.40f);    // User Name/Gender/Age
        // Path lines are capped at 27.5% of the height and are never larger than the name text.
        final float Text2S = Math.min(Text1S,  h * 0.275f);                 // Current .bdcz name
        final float TextGap = Math.max(1, h * 0.025f);

        // With Text1S=20, Text2S=20 and a gap of 2.5, the total is 65, so Text1Y = t + (100 - 65)
        // / 2 = t + 17.5, which centres the block.
        final float TextAllH = Text1S + TextGap + Text2S + TextGap + Text2S;
        final float Text1Y = t + (h - TextAllH) * 0.5f;         // Band vCentering
        final float Text2Y = Text1Y + Text1S + TextGap;
        final float x      = (l + r) * 0.5f;

                                // Draw

        if (UserString != null) {

            p.setTextSize(Text1S);
            p.setColor(InfoColor);
            Utils.DrawTextSingle(c, x, Text1Y, 1, UserString, p);
        }


                                // Draw .bdcz name

        if (ADocx.UserPath != null) {

            // This is also a reference comparison: the split is recomputed only when
            // ADocx.UserPath is a different object.
            if (UserPathPrv != ADocx.UserPath) {

                UserPathPrv = ADocx.UserPath;

                // Two line name, split after the first underscore

                final int UnderBar = UserPathPrv.indexOf('_');
                // The cut falls just after the first underscore, so "ab_cd" becomes "ab_" and
                // "cd". With no underscore, indexOf gives -1, leaving the first text line empty
                // and the second holding the whole name.
                UserPath1 = UserPathPrv.substring(0, UnderBar + 1);
                UserPath2 = UserPathPrv.substring(UnderBar + 1);
            }

            p.setTextSize(Text2S);
            p.setColor(InfoColor);

            float YY = (t + h * 0.75f);

            // Both path lines use Text2S; the second sits one line height plus a gap below the
            // first.
            Utils.DrawTextSingle(c, x, Text2Y,                         1, UserPath1, p);
            Utils.DrawTextSingle(c, x, Text2Y + Text2S + TextGap, 1, UserPath2, p);
        }
    }
}
