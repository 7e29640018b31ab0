package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class MonTest extends ADocx {
    final static int CalMode_Rst = 0;   //clear calibrations and enable auto calibration

    final static int CalMode_Cal = 1;   //save posture zero point

    final static int CalMode_Usr = 2;  //save current angle as starting angle

    final static int CalMode_Num = 3; //count of calibration options

    int AxisSel; //user-selected axis

    int CalMode; //calibration mode

    int CrawlRaw; //crawl raw position

    int CrawlInc; //crawl inc position

    int RangeViewMode;



    static class MonRangeValues {
        static final int StatType_Mean = 0;

        static final int StatType_Max = 1;

        static final int StatType_Min = 2;

        static final int StatType_One = 3;

        boolean Invalid; //invalid data

        final float[] Mean = new float[4]; //mean across each axis

        final float[] Max = new float[4]; //maxima across each axis

        final float[] Min = new float[4]; //minima across each axis

        final float[] One = new float[4]; //last values across each axis

        /**
         * Rows follow the StatType constants, so All[StatType_Max] is Max. UiValidate reads Stat
         * and uStat with the same index.
         */
        final float[][] All = { //immutable

                Mean, Max, Min, One

        };



        final float[] MaxSec = new float[4];

        final float[] MinSec = new float[4];

        final AUiValue[] uMean = {

                new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()

        };

        final AUiValue[] uMax = {

                new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()

        };

        final AUiValue[] uMin = {

                new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()

        };

        final AUiValue[] uOne = {

                new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()

        };

        /**
         * Each row has five entries: the four axes plus the joined text at index 4.
         */
        final AUiValue[][] uAll = { //immutable, [4] contains combined values

                uMean, uMax, uMin, uOne

        };



        final AUiValue uRangeX = new AUiValue();

        final AUiValue uRangeY = new AUiValue();



        long Num; //data samples count used for the mean values

        float OneSec; //seconds position for One set

        final double[] Sum = new double[4]; //running sums for Mean



        MonRangeValues() {

            Reset();

        }



        int UiConvertRangeStatType(int StatType) {

            // Outside range mode only the last-value set is shown: uAll.length - 1 is 3,
            // StatType_One.
            return AIdex.mRangeMode ? StatType : uAll.length - 1;

        }



        /**
         * Texts are refreshed before the row is returned, so callers get current values.
         */
        AUiValue[] UiValidateAndGetValues(int StatType, TS RefTs, float TotalSeconds) {

            UiValidate(StatType, RefTs, TotalSeconds);



            return uAll[StatType];

        }



        void UiValidate(int StatType, TS RefTs, float TotalSeconds) {

            //instances

            final float[] Stat = All[StatType];

            final AUiValue[] uStat = uAll[StatType];



            //text the modified values

            boolean UpdatedAny = false;

            for (int A = 0; A < uStat.length; A++) {

                // Index 4 has no entry in Stat, so it must be handled before Stat[A] is read. It
                // joins the four texts and is rebuilt only when one of them changed in this call.
                if (A == 4) {

                    if (UpdatedAny) {//skip if none has been updated

                        //combine and text

                        uStat[A].Text(

                                uStat[0].Text() + " " +

                                        uStat[1].Text() + " " +

                                        uStat[2].Text() + " " +

                                        uStat[3].Text()

                        );

                    }

                } else if (!uStat[A].Check(Stat[A])) {

                    //radians to degrees
                    uStat[A].Text(String.format("%.1f ˚", Stat[A] * 57.29578F));



                    UpdatedAny = true;

                }

            }



            //text range properties

            if (AIdex.mRangeMode) {

                float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);

                float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);



                if (!uRangeX.Check(RangeX)) {

                    uRangeX.Text(String.format("%.1f s", RangeX));

                }

                if (!uRangeY.Check(RangeY)) {

                    uRangeY.Text(String.format("%.1f s", RangeY));

                }



            } else {

                float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);



                if (!uRangeX.Check(RangeX)) {

                    uRangeX.Text(String.format("%.1f s", RangeX));

                }

                // -1 stands for no second range bound. It is texted as "- s" only when Check
                // returns false for it.
                if (!uRangeY.Check(-1f)) {

                    uRangeY.Text("- s");

                }

            }

        }



        void Reset() {

            Arrays.fill(Mean, 0f);

            Arrays.fill(Max, 0f);

            Arrays.fill(Min, 0f);

            Arrays.fill(One, 0f);



            Arrays.fill(MaxSec, 0f);

            Arrays.fill(MinSec, 0f);

            OneSec = 0f;



            Num = 0;

            Arrays.fill(Sum, 0d);



            // Reset leaves the set invalid. CalcAnalysisRangeStats clears the flag after a full
            // pass.
            Invalid = true;

        }

    }

    MonRangeValues mTestValues = new MonRangeValues(); //Rec updated values

    MonRangeValues mAnalValues = new MonRangeValues(); //analyzed range values



    static final int StdDps = 25; //standard sampling rate

    /**
     * 1 / 25 = 0.04 per sample.
     */
    static final float StdCps = 1f / StdDps; //derived - standard change per sample

    int SesDps = StdDps; //session-depended sampling rate



    int Cfg_Scl = 180;



    MonTest(AConfData Conf, int Key) {

        super(0, Conf, Key);

        Reset(true);

    }



    void SaveMeta(String Name) {

        File OutFile = GetUserFile(Name);

        FileOutputStream os = null;



        try {

            JSONObject J = new JSONObject();

            DocTs.Save(J);



            os = new FileOutputStream(OutFile, false);

            // toString(1) writes indented JSON. The stream was opened with append false, so an
            // older file is replaced.
            os.write(J.toString(1).getBytes());

            os.flush();

        } catch (Exception e) {

            TLog.logException(e);

        } finally {

            // This runs on both the success and the failure path, so a failed write still closes
            // the stream.
            Utils.ForceClose(os);

        }

    }



    void LoadMeta(MonRecx Rec, String Name) {

        File OutFile = GetUserFile(Name);



        try {

            // A missing file is skipped, and any read or parse error is ignored, leaving DocTs as
            // it was.
            if (OutFile.exists()) {

                //read

                String JStr;



                JStr = Utils.ReadString(OutFile);



                //build json object and read values

                JSONObject J = new JSONObject(JStr);

                DocTs.Load(J);

            }

        } catch (Exception e) {

            //ignored

        }

    }



    @Override

    void LoadData(ARecx _Rec, String Name) {

        super.LoadData(_Rec, Name);



        MonRecx Rec = (MonRecx) _Rec;



        Rec.Load(Name);



        AxisSel = Rec.GetXpInt("TestMonAxis", AxisSel);

        CalMode = Rec.GetXpInt("TestMonCalMode", CalMode_Rst);



        SesDps = Rec.GetEstimatedDps();

        CalMode = CalMode_Rst;



        Rec.LockCalibration = false;





        //reset this

        Reset(false);

        // LoadMeta leaves DocTs untouched when the file is missing or unreadable, so it is reset
        // here first.
        DocTs.Reset(false);

        OnChangeRange();



        int NumSamples = Rec.PoolLen / 3; //all samples are broken down as a three element group



        //update test data by walking

        for (int i = 0; i < NumSamples; i++) {

            Rec.Update(null, true, i);

            Update(Rec, true, i);

        }



        //load meta once finished updating

        LoadMeta(Rec, Name.substring(0, Name.indexOf('.')) + ".met");



        // This runs after the walk, so the analysis covers every loaded sample. It returns early
        // while Running.
        CalcAnalysisRangeStats(Rec, mAnalValues);

    }



    void Reset(boolean Fully) {

        if (Fully)

            AxisSel = 0;



        CrawlInc = CrawlRaw = 0;



        mTestValues.Reset();

        mAnalValues.Reset();



        if (Fully)

            DocTs.Reset(true);

    }



    void Invalidate() {

        // Unlike Reset, this sets the axis to -1 and leaves DocTs alone.
        AxisSel = -1;



        CrawlInc = CrawlRaw = 0;



        mTestValues.Reset();

        mAnalValues.Reset();

    }



    @Override

    void Start(ARecx _Rec) {

        super.Start(_Rec);



        MonRecx Rec = (MonRecx) _Rec;

        Rec.PutXpVal("TestMonAxis", AxisSel);



        //reset...

        Reset(false); //keep axis selection

        AppStartMs = System.currentTimeMillis();

        DocTs.Reset(false);



        // A new session starts at the standard rate. LoadData uses the recording's estimated rate
        // instead.
        SesDps = StdDps;

        OnChangeRange();



        //start if the recording is not already running

        if (!Rec.IsRunning())

            Rec.Start();

    }



    @Override

    void Stop(ARecx _Rec) {

        super.Stop(_Rec);



        MonRecx Rec = (MonRecx) _Rec;

        // The recorder is stopped before the Logging check, so it stops even when nothing gets
        // saved.
        if (Rec.IsRunning())

            Rec.Stop();



        //quit if we have not started

        if (!Logging)

            return;



        //save all now that we have stopped

        Rec.PutXpVal("TestMonCalMode", CalMode);

        String NamePrefix = Rec.Save(0, AppKey, AppStartMs);

        SaveMeta(NamePrefix + ".met");

    }



    @Override

    void OnChangeRange() {

        mTestValues.Invalid = true;

        mAnalValues.Invalid = true;

    }





    void CalcAnalysisRangeStats(MonRecx Rec, MonRangeValues Values) {

        // Nothing is recalculated while recording or while the values are still valid.
        // OnChangeRange sets Invalid to force a new pass.
        if (!Values.Invalid || Running)

            return;



        final TS RefTs = RefTs();



        int AbstractPos;

        int AbstractEnd; //[abstract start, abstract end)



        //calculate range

        if (!AIdex.mRangeMode) {

            AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));

            // A single selection covers exactly one sample, [Pos, Pos + 1).
            AbstractEnd = AbstractPos + 1;

        } else {

            AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds())));

            // The +1 makes the RangeY sample part of the range.
            AbstractEnd = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()))) + 1;

        }

        // Clamp so that a negative start reads from 0 and an end before the start gives an empty
        // walk. The values then keep their reset zeros but are still marked valid.
        AbstractPos = Math.max(0, AbstractPos);

        AbstractEnd = Math.max(AbstractPos, AbstractEnd);





        Values.Reset();



        boolean[] HasMax = new boolean[4]; //max value

        boolean[] HasMin = new boolean[4]; //min value



        float[] Raw = new float[4]; //raw euler angles for current samples

        float NowSec; //time in seconds for current samples



        for (int Phase = 0; Phase < 2; Phase++) { //raw, incremental



            //walk within range

            int CrawlPos, CrawlEnd;

            int APos, AEnd;



            if (Phase == 0) {

                CrawlPos = AbstractPos; //[,PoolLen)

                // PoolPra holds three floats per sample, so PoolLen / 3 is the sample count and
                // sample i starts at i * 3.
                CrawlEnd = Math.min(Rec.PoolLen / 3, AbstractEnd);

            } else {

                CrawlPos = AbstractPos; //[,PoolIncSync)

                // Incremental samples are counted only up to PoolIncSync, and not at all while
                // PoolIncValid is false.
                CrawlEnd = Math.min(Rec.PoolIncValid() ? Rec.PoolIncSync : 0, AbstractEnd);

            }

            for (; CrawlPos < CrawlEnd; CrawlPos++) {

                //set angle

                if (Phase == 0) {

                    APos = 0;

                    AEnd = 3;



                    System.arraycopy(Rec.PoolPra, CrawlPos * 3, Raw, 0, 3);

                } else {

                    APos = 3;

                    AEnd = 4;



                    Raw[3] = Rec.PoolInc[CrawlPos];

                }



                //set time

                NowSec = Rec.DataToTime(CrawlPos);



                //update values

                Values.Num = CrawlPos - AbstractPos + 1; //samples of this phase so far

                for (int A = APos; A < AEnd; A++) {

                    //translate to good polarity (X corresponding to Roll, Y corresponding to Pitch)

                    int FriendlyA;



                    // Rotate the posture axes by one: A=0 reads Raw[1], A=1 reads Raw[2] and A=2
                    // reads Raw[0]. The incremental axis 3 keeps its index.
                    if (A < 3)

                        FriendlyA = (A + 1) % 3;

                    else

                        FriendlyA = A;



                    //extract



                    float Cur = Raw[FriendlyA];



                    //get max, min and its time

                    if (!HasMax[A] || Cur > Values.Max[A]) {

                        HasMax[A] = true;

                        Values.Max[A] = Cur;

                        Values.MaxSec[A] = NowSec;

                    }

                    if (!HasMin[A] || Cur < Values.Min[A]) {

                        HasMin[A] = true;

                        Values.Min[A] = Cur;

                        Values.MinSec[A] = NowSec;

                    }



                    //get mean

                    Values.Sum[A] += Cur; //to remove stress applied by 'mean' which might lose accuracy



                    Values.Mean[A] = (float) (Values.Sum[A] / Values.Num); //translate

                }



                //update one and its time

                Values.OneSec = NowSec;

            }

        }



        //update one once we are fully done

        Values.One[0] = Raw[1];

        Values.One[1] = Raw[2];

        Values.One[2] = Raw[0];

        Values.One[3] = Raw[3];



        //success

        Values.Invalid = false;

    }



    void CalibrateEx(MonRecx Rec, int NewCalMode, boolean WithToast) {

        CalMode = NewCalMode;



        switch (CalMode) {

            case MonTest.CalMode_Cal:

                Rec.Calibrate(true);



                if(WithToast)

                    AToast.Show("Posture zero point saved");

                break;

            case MonTest.CalMode_Usr:

                Rec.GetPrivateAngles(Rec.UsrPra, false);

                Rec.SetUserPrivateAngles(Rec.UsrPra);



                if(WithToast)

                    AToast.Show("Starting angle saved");

                break;

            case MonTest.CalMode_Rst:

                Rec.Uncalibrate();

                Arrays.fill(Rec.UsrPra, 0f);

                Rec.SetUserPrivateAngles(Rec.UsrPra);



                if(WithToast)

                    AToast.Show("Saved calibrations cleared and auto calibration enabled");

                break;



        }

    }



    private final float[] _Raw = new float[4]; //walker raw corresponding euler angles



    void Update(MonRecx Rec, boolean WalkMode, int WalkIndex) {

        //update in incremental fashion if we have added anything

        synchronized (Rec.DataLock) {

            // Outside walk mode, samples are taken only while running. Walk mode lets LoadData
            // replay a file. The pools are read under Rec.DataLock for the whole pass.
            final float[] Raw = _Raw; //walker angles



            //update only when walking or running

            if (!WalkMode && !IsRunning())

                return;



            boolean AnyDataUpdated = false;



            for (int Phase = 0; Phase < 2; Phase++) { //postures and incremental



                //walk within range

                int CrawlPos, CrawlEnd;

                int APos, AEnd;



                //determine crawl parameter

                if (Phase == 0) {

                    // CrawlRaw and CrawlInc hold the first sample not yet counted, so repeated
                    // calls add each sample once. Reset and Invalidate set them back to 0.
                    CrawlPos = CrawlRaw; //[CrawlRaw,PoolLen)

                    CrawlEnd = Rec.PoolLen / 3;

                } else {

                    CrawlPos = CrawlInc; //[CrawlInc,PoolIncSync)

                    CrawlEnd = Rec.PoolIncValid() ? Rec.PoolIncSync : 0;

                }



                for (; CrawlPos < CrawlEnd; CrawlPos++) {

                    AnyDataUpdated = true;



                    //set angle

                    if (Phase == 0) {

                        APos = 0;

                        AEnd = 3;



                        System.arraycopy(Rec.PoolPra, CrawlPos * 3, Raw, 0, 3);

                    } else {

                        APos = 3;

                        AEnd = 4;



                        Raw[3] = Rec.PoolInc[CrawlPos];

                    }



                    //set time

                    float NowSec = Rec.DataToTime(CrawlPos);



                    //update posture and incremental values

                    for (int A = APos; A < AEnd; A++) {

                        //translate to good polarity (X corresponding to Roll, Y corresponding to Pitch and keep the same originally for incremental data)

                        int FriendlyA;



                        if (A < 3)

                            FriendlyA = (A + 1) % 3;

                        else

                            FriendlyA = A;



                        final float Cur = Raw[FriendlyA];



                        //set maximum

                        if (CrawlPos == 0 || Cur > mTestValues.Max[A]) {

                            mTestValues.Max[A] = Cur;

                            mTestValues.MaxSec[A] = NowSec;

                        }



                        //set minimum

                        if (CrawlPos == 0 || Cur < mTestValues.Min[A]) {

                            mTestValues.Min[A] = Cur;

                            mTestValues.MinSec[A] = NowSec;

                        }





                        //set value

                        mTestValues.Sum[A] += Cur; //to remove stress applied by 'mean' which might lose accuracy

                        mTestValues.Num = CrawlPos + 1; //samples of this phase so far



                        mTestValues.Mean[A] = (float) (mTestValues.Sum[A] / mTestValues.Num); //translate

                    }



                    //update one time

                    mTestValues.OneSec = NowSec;



                }



                //update crawl to latest position as well as incremental

                if (Phase == 0)

                    CrawlRaw = CrawlPos;

                else

                    CrawlInc = CrawlPos;

            }



            //update one property

            if (AnyDataUpdated) {

                // This uses the same rotation as FriendlyA. Raw is the persistent _Raw, so when
                // only incremental samples arrived in this call, the posture entries repeat the
                // last posture sample of an earlier call.
                mTestValues.One[0] = Raw[1];

                mTestValues.One[1] = Raw[2];

                mTestValues.One[2] = Raw[0];



                mTestValues.One[3] = Raw[3];

            }

        }

    }





}
