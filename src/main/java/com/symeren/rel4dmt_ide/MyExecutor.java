/*
 * Coordinates the app's sensor devices. It owns the device objects of four classes, maps IDDs to
 * them, and starts, stops, connects and reconnects them across activity lifecycle events. It can
 * also feed the phone's own accelerometer, gyroscope and magnetometer into every monitor device's
 * orientation filter, and each gyroscope event triggers a filter update from the latest stored
 * readings. A string command entry point, A3_Command, lets callers query link status, connect or
 * disconnect, change monitor configuration and report interval, start magnetic calibration, and
 * pull EMG samples as hex text. The constructor resets the devices before preparing resources, so
 * device objects exist before sensors or start calls use them; Config.WifiMod picks between
 * Bluetooth and Wi-Fi behaviour, and connect, disconnect and config-set requests decline in Wi-Fi
 * mode.
 */
package com.symeren.rel4dmt_ide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

class MyExecutor {
    final String ClassName = this.getClass().getSimpleName();

    MainActivity mActivity;
    Handler mHandler;
    /**
     * When true, PrepareResources reconnects every Bluetooth device that has an address history,
     * but only on the first preparation.
     */
    boolean AutoConnectPreviousDevice = false;
    /**
     * Each class's Bluetooth flag is set in the constructor to the opposite of Config.WifiMod;
     * All_TryToReconnect skips classes whose flag is false.
     */
    boolean Mon_UseBluetooth;
    boolean Emg_UseBluetooth;
    boolean Pus_UseBluetooth;
    boolean Pul_UseBluetooth;
    /**
     * Changed only through Mon_EnableMobileSensor, which also rebuilds the filters; the sensor
     * listener ignores all events while this is false.
     */
    boolean Mon_UseMobile = false;

    // 设备类
    Mon_Dev[] Mon_Devs = new Mon_Dev[Mon_NumDevice];
    Emg_Dev[] Emg_Devs = new Emg_Dev[Emg_NumDevice];
    Pus_Dev[] Pus_Devs = new Pus_Dev[Pus_NumDevice];
    Pul_Dev[] Pul_Devs = new Pul_Dev[Pul_NumDevice];
    /**
     * Flat view of all 28 devices in fixed slots: monitors at 0..7, EMG at 8..15, PUS at 16..21
     * and PUL at 22..27, matching 8+8+6+6. All_Start, All_Stop and All_TryToReconnect walk every
     * slot, so all must be filled first, which App_Reset does by initialising every device.
     */
    Base_Dev[] All_Devs = new Base_Dev[28];
    /**
     * Set by OnPause and OnDestroy and cleared by OnResume; while true, All_TryToReconnect starts
     * no new connections.
     */
    boolean IntendedStop = false;
    boolean Destroying = false;

    static final int Mon_NumSensor = 1;
    // 手机传感器数据
    private final float[][][] Mon_MobileAccl = new float[Mon_NumDevice][Mon_NumSensor][3];
    private final float[][][] Mon_MobileGyro = new float[Mon_NumDevice][Mon_NumSensor][3];
    private final float[][][] Mon_MobileMagn = new float[Mon_NumDevice][Mon_NumSensor][3];
    // 传感器类型
    private SensorManager mSensorManager;
    private Sensor mASensor;
    private Sensor mMSensor;
    private Sensor mGSensor;
    private boolean mSensorRegistered;
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        // Counts sensor events of any type while the mobile source is on, and triggers
        // CalculateSensorData on all monitors each time it reaches mMSensorDelay's integer value.
        private int DataCalcDelayed;

        // 监测手机传感器的变化
        public void onSensorChanged(final SensorEvent event) {
            int SensorType = event.sensor.getType();
            if (Mon_UseMobile) {
                // Magnetometer events only store the reading; they never run a filter update, so
                // the latest magnetic value waits for the next gyroscope event.
                if (SensorType == MobileSensorTypeMagn) {
                    for (int D = 0; D < Mon_NumDevice; D++) {
                        for (int S = 0; S < Mon_NumSensor; S++) {
                            float[] Magn = Mon_MobileMagn[D][S];
                            System.arraycopy(event.values, 0, Magn, 0, 3);
                        }
                    }
                } else {
                    for (int D = 0; D < Mon_NumDevice; D++) {
                        for (int S = 0; S < Mon_NumSensor; S++) {
                            if (SensorType == Sensor.TYPE_ACCELEROMETER) {
                                System.arraycopy(event.values, 0, Mon_MobileAccl[D][S], 0, 3);
                            } else if (SensorType == Sensor.TYPE_GYROSCOPE) {
                                System.arraycopy(event.values, 0, Mon_MobileGyro[D][S], 0, 3);
                            }
                        }
                    }
                    // Gyroscope events drive the filter update, combining the fresh rates with the
                    // last stored accelerometer and magnetometer values. The event timestamp is in
                    // nanoseconds, so dividing by 1000000 gives milliseconds for the custom
                    // filter.
                    if (Mon_UseMobile && (SensorType == Sensor.TYPE_GYROSCOPE)) {
                        for (int D = 0; D < Mon_NumDevice; D++) {
                            for (int S = 0; S < Mon_NumSensor; S++) {
                                float[] Accl = Mon_MobileAccl[D][S]; // m/s^2
                                float[] Gyro = Mon_MobileGyro[D][S]; // rads/sec
                                float[] Magn = Mon_MobileMagn[D][S]; // micro-Tesla(uT)
                                // Mon_AHRS_System is static, so one choice of filter applies to
                                // every monitor device and every executor instance.
                                if (Mon_AHRS_System == Mon_AHRS_Custom) {
                                    Mon_Devs[D].AllAHRS_Custom[S].Update(Gyro, Accl, Magn, event.timestamp / 1000000);
                                } else if (Mon_AHRS_System == Mon_AHRS_Mahony) {
                                    Mon_Devs[D].AllAHRS_Mahony[S].MahonyAHRSupdate(Gyro[X], Gyro[Y], Gyro[Z], Accl[X], Accl[Y], Accl[Z], Magn[X], Magn[Y], Magn[Z]);
                                } else if (Mon_AHRS_System == Mon_AHRS_Madgwick) {
                                    Mon_Devs[D].AllAHRS_Madgwick[S].MadgwickAHRSupdate(Gyro[X], Gyro[Y], Gyro[Z], Accl[X], Accl[Y], Accl[Z], Magn[X], Magn[Y], Magn[Z]);
                                }
                            }
                        }
                    }
                }
                if (++DataCalcDelayed >= mMSensorDelay) {
                    DataCalcDelayed = 0;
                    for (int D = 0; D < Mon_NumDevice; D++) {
                        // Monitor IDDs start at 0, so each device index is also its IDD.
                        int IDD = D + 0;
                        Mon_FromIdd(IDD).CalculateSensorData();
                    }
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public MyExecutor(MainActivity _Activity) {
        mActivity = _Activity;
        // Registers itself on the activity before any work, so activity callbacks made during
        // reset or start can already reach this executor.
        mActivity.mExecutor = this;
        mHandler = mActivity.mHandler;
        Mon_UseBluetooth = !Config.WifiMod;
        Emg_UseBluetooth = !Config.WifiMod;
        Pus_UseBluetooth = !Config.WifiMod;
        Pul_UseBluetooth = !Config.WifiMod;
        TLog.enter(ClassName + ".ctor");
        try {
            // The order matters: App_Reset creates every device object, PrepareResources may
            // rebuild monitor filters on them, and All_Start needs every All_Devs slot filled. Any
            // exception is logged rather than thrown, which can leave a partly built executor.
            App_Reset();
            PrepareResources(true);
            if (Config.WifiMod) All_Start();
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
        } finally {
            TLog.leave();
        }
    }

    // 根据IDD取得设备对象，类别未知时返回null
    Base_Dev Dev_FromIdd(int IDD) {
        // The class number picks the array and the index picks the slot. Class numbers 0..3 are
        // monitor, EMG, PUS and PUL; any other class yields null.
        final int C = BlueInfo.IddClass(IDD), D = BlueInfo.IddIndex(IDD);
        switch (C) {
            case 0:
                return Mon_Devs[D];
            case 1:
                return Emg_Devs[D];
            case 2:
                return Pus_Devs[D];
            case 3:
                return Pul_Devs[D];
        }
        return null;
    }

    // 根据IDD取得对应类型的设备，类型不符时返回null
    Mon_Dev Mon_FromIdd(int IDD) { return BlueInfo.IsMon(IDD) ? Mon_Devs[BlueInfo.IddIndex(IDD)] : null; }
    Emg_Dev Emg_FromIdd(int IDD) { return BlueInfo.IsEmg(IDD) ? Emg_Devs[BlueInfo.IddIndex(IDD)] : null; }
    Pus_Dev Pus_FromIdd(int IDD) { return BlueInfo.IsPus(IDD) ? Pus_Devs[BlueInfo.IddIndex(IDD)] : null; }
    Pul_Dev Pul_FromIdd(int IDD) { return BlueInfo.IsPul(IDD) ? Pul_Devs[BlueInfo.IddIndex(IDD)] : null; }
    Pux_Dev Pux_FromIdd(int IDD) {
        // Goes through the class-based lookup and casts the result to Pux_Dev, after
        // BlueInfo.IsPux accepts the IDD.
        return BlueInfo.IsPux(IDD) ? (Pux_Dev) Dev_FromIdd(IDD) : null;
    }

    // 初始化设备
    void All_InitDataAndVars(int TargetIDD) {
        for (int D = 0; D < Mon_NumDevice; D++) {
            int IDD = D + 0;
            if ((TargetIDD < 0) || (TargetIDD == IDD)) {
                if (Mon_Devs[D] == null) {
                    Mon_Devs[D] = new Mon_Dev(mActivity, D);
                    All_Devs[D + 0] = Mon_Devs[D];
                } else {
                    Mon_Devs[D].ResetData();
                }
            }
        }
        for (int D = 0; D < Emg_NumDevice; D++) {
            // Non-monitor IDDs are the device index plus the class base from BlueInfo. The
            // All_Devs slots use fixed offsets instead (8, 16, 22).
            int IDD = D + BlueInfo.IddBaseEmg;
            if ((TargetIDD < 0) || (TargetIDD == IDD)) {
                if (Emg_Devs[D] == null) {
                    Emg_Devs[D] = new Emg_Dev(mActivity, D);
                    All_Devs[D + 8] = Emg_Devs[D];
                } else {
                    Emg_Devs[D].ResetData();
                }
            }
        }
        for (int D = 0; D < Pus_NumDevice; D++) {
            int IDD = D + BlueInfo.IddBasePus;
            if ((TargetIDD < 0) || (TargetIDD == IDD)) {
                if (Pus_Devs[D] == null) {
                    Pus_Devs[D] = new Pus_Dev(mActivity, D);
                    All_Devs[D + 16] = Pus_Devs[D];
                } else {
                    Pus_Devs[D].ResetData();
                }
            }
        }
        for (int D = 0; D < Pul_NumDevice; D++) {
            int IDD = D + BlueInfo.IddBasePul;
            if ((TargetIDD < 0) || (TargetIDD == IDD)) {
                if (Pul_Devs[D] == null) {
                    Pul_Devs[D] = new Pul_Dev(mActivity, D);
                    All_Devs[D + 22] = Pul_Devs[D];
                } else {
                    Pul_Devs[D].ResetData();
                }
            }
        }
    }

    void App_Reset() {
        try {
            // A short pause before initialisation; an interrupt is ignored and initialisation
            // still runs.
            Thread.sleep(20);
        } catch (Exception e) {
        }
        All_InitDataAndVars(-1);
    }

    void All_Start() {
        for (int i = 0; i < All_Devs.length; i++ ) {
            All_Devs[i].Start();
        }
    }

    void All_Stop() {
        for (int i = 0; i < All_Devs.length; i++ ) {
            All_Devs[i].Stop();
        }
    }

    /**
     * With CheckEverSucceededToConnect true, only devices that have connected before and were not
     * later disconnected on purpose are retried. Dev_Disconnect clears that mark. With false,
     * every idle Bluetooth device with an address history is retried.
     */
    void All_TryToReconnect(boolean CheckEverSucceededToConnect) {
        for (int i = 0; i < All_Devs.length; i++ ) {
            Base_Dev Dev = All_Devs[i];
            int IDD = Dev.IDD;
            int C = BlueInfo.IddClass(IDD);
            boolean UseBluetooth = false;
            switch (C) {
                case 0:
                    UseBluetooth = Mon_UseBluetooth;
                    break;
                case 1:
                    UseBluetooth = Emg_UseBluetooth;
                    break;
                case 2:
                    UseBluetooth = Pus_UseBluetooth;
                    break;
                case 3:
                    UseBluetooth = Pul_UseBluetooth;
                    break;
            }
            if (!UseBluetooth) continue;
            BlueInfo B = mActivity.BT_GetInfo(IDD);
            // Skips links that are up or already connecting, and does nothing during an intended
            // stop, so pause and destroy never trigger reconnects.
            if (!B.Connected && !B.InProgress && !IntendedStop)
                if (!CheckEverSucceededToConnect || B.EverSucceededToConnect)
                    TryToConnectPreviousDevice(IDD, false);
        }
    }

    void OnPause() {
        TLog.enter(ClassName + ".OnPause");
        try {
            // The phone sensors are released while paused, and every device is stopped. Bluetooth
            // links stay open until OnDestroy.
            Destroying = false;
            IntendedStop = true;
            Sensor_Unregister();
            All_Stop();
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
        } finally {
            TLog.leave();
        }
    }

    void OnResume() {
        TLog.enter(ClassName + ".OnResume");
        try {
            Destroying = false;
            IntendedStop = false;
            // first is false here, so resuming registers the phone sensors again but neither
            // re-enables the mobile source nor auto-reconnects.
            PrepareResources(false);
            All_Start();
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
        } finally {
            TLog.leave();
        }
    }

    void OnDestroy() {
        TLog.enter(ClassName + ".OnResume");
        try {
            // Unlike OnPause, this also drops every Bluetooth link through the activity.
            Destroying = true;
            IntendedStop = true;
            Sensor_Unregister();
            All_Stop();
            mActivity.BT_DisconnectAll();
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
        } finally {
            TLog.leave();
        }
    }

    void Sensor_Register() {
        // The manager and sensor handles are fetched once and kept. A sensor the phone lacks stays
        // null and is simply not registered.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
            mASensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mMSensor = mSensorManager.getDefaultSensor(MobileSensorTypeMagn);
            mGSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        if (!mSensorRegistered) {
            // Clear mobile sensor data
            Utils.FloatArrays_Fill(Mon_MobileAccl, 0);
            Utils.FloatArrays_Fill(Mon_MobileGyro, 0);
            Utils.FloatArrays_Fill(Mon_MobileMagn, 0);
            {
                if (mASensor != null)
                    mSensorManager.registerListener(mSensorEventListener, mASensor, mASensorDelay);
                if (mMSensor != null)
                    mSensorManager.registerListener(mSensorEventListener, mMSensor, mMSensorDelay);
                if (mGSensor != null)
                    mSensorManager.registerListener(mSensorEventListener, mGSensor, mGSensorDelay);
            }
            mSensorRegistered = true;
            TLog.i("Sensor_Register()");
        }
    }

    void Sensor_Unregister() {
        // Guarded by the registered flag, so repeated calls from OnPause and OnDestroy do nothing
        // after the first.
        if (mSensorRegistered) {
            if (mASensor != null)
                mSensorManager.unregisterListener(mSensorEventListener, mASensor);
            if (mMSensor != null)
                mSensorManager.unregisterListener(mSensorEventListener, mMSensor);
            if (mGSensor != null)
                mSensorManager.unregisterListener(mSensorEventListener, mGSensor);
            mSensorRegistered = false;
            TLog.i("Sensor_Unregister()");
        }
    }

    // Dev基础功能ConnectListener
    final MainActivity.BT_ConnectListener __BT_OnConnect = new MainActivity.BT_ConnectListener() {
        public void OnConnect(int IDD, boolean success) {
            Base_Dev Dev = Dev_FromIdd(IDD);
            if (Dev == null) {
                // An IDD outside the four device classes has no device object, so it is reported
                // as an error instead of being ignored.
                throw (new RuntimeException("Device instance for " + IDD + " not found!"));
            }
            Dev.OnConnect(success);
        }
    };

    boolean Dev_Connect(int IDD) { return Dev_ConnectEx(IDD, null); }

    // 尝试连接设备
    boolean Dev_ConnectEx(int IDD, String Addr) {
        if (Config.WifiMod) return false;
        BlueInfo B = mActivity.BT_GetInfo(IDD);
        if (B.InProgress || B.Connected) return false;
        mActivity.BT_StartClient(IDD, Addr, __BT_OnConnect);
        return true;
    }

    // 尝试disconnect设备
    boolean Dev_Disconnect(int IDD) {
        if (Config.WifiMod) return false;
        final BlueInfo B = mActivity.BT_GetInfo(IDD);
        if (B.InProgress || !B.Connected) return false;
        final Base_Dev Dev = Dev_FromIdd(IDD);
        // Clearing this mark keeps All_TryToReconnect(true) from bringing back a device the user
        // disconnected.
        B.EverSucceededToConnect = false;
        mHandler.post(new Runnable() { public void run() {
            // The link state is checked again on the handler thread because it may change between
            // posting and running; the device is stopped before the link is dropped.
            if (B.InProgress || !B.Connected) return;
            if (BlueInfo.IsMon(IDD)) TLog.i("Mon_Stop in Dev_Disconnect()");
            Dev.Stop();
            mActivity.BT_Disconnect(IDD);
        }});
        return true;
    }

    // 尝试自动连接最近连接过的设备
    boolean TryToConnectPreviousDevice(int IDD, boolean WithToast) {
        String Addr = mActivity.BT_GetConnAddrHistory(IDD, null);
        // Without a stored address for this IDD there is nothing to reconnect to, so it returns
        // false and no toast is shown.
        if (Addr == null || Addr.length() <= 0) return false;
        if (WithToast) Toaster.Show(mActivity, mHandler, "Auto connecting recent device...", false);
        mActivity.BT_StartClient(IDD, Addr, __BT_OnConnect);
        return true;
    }

    void PrepareResources(boolean first) throws Exception {
        TLog.enter(ClassName + ".PrepareResources(" + first + ")");
        try {
            Sensor_Register();
            // Only on the first preparation: with Config.NoDevice the phone's sensors replace the
            // monitor hardware. Resumes leave the current choice as it is.
            if (Config.NoDevice && first) Mon_EnableMobileSensor(true);
            if (AutoConnectPreviousDevice && first) {
                All_TryToReconnect(false);
            }
        } finally {
            TLog.leave();
        }
    }

    // 启用或停用手机传感器，并为每个设备重建AHRS
    void Mon_EnableMobileSensor(boolean Enable) {
        // Calling with the current state does nothing, so the filters are rebuilt only on a real
        // switch.
        if (Enable != Mon_UseMobile) {
            Mon_UseMobile = Enable;
            if (Mon_UseMobile) {
                Utils.FloatArrays_Fill(Mon_MobileAccl, 0);
                Utils.FloatArrays_Fill(Mon_MobileGyro, 0);
                Utils.FloatArrays_Fill(Mon_MobileMagn, 0);
            }
            for (int D = 0; D < Mon_NumDevice; D++) {
                int IDD = D + 0;
                Mon_Dev Mon = Mon_FromIdd(IDD);
                float sampleFreq;
                // Phone data uses a fixed 50 Hz sample rate. Device data uses the sampling rate
                // chosen by the device's second config value, e.g. Values[1] = 2 picks
                // Mon_Cfg.SamplingFreqs[2].
                if (Mon_UseMobile)
                    sampleFreq = 50;
                else {
                    sampleFreq = Mon_Cfg.SamplingFreqs[Mon.Cfg.Values[1]];
                }
                for (int S = 0; S < Mon_NumSensor; S++) {
                    // New filter objects start from a fresh state, so orientation estimated from
                    // one source never carries over to the other.
                    Mon.AllAHRS_Custom[S] = new CustomAHRS(CustomAHRS_Coeff);
                    Mon.AllAHRS_Mahony[S] = new MahonyAHRS(sampleFreq, MahonyAHRS_Kp, MahonyAHRS_Ki);
                    Mon.AllAHRS_Madgwick[S] = new MadgwickAHRS(sampleFreq, 0.1f);
                }
            }
        }
    }

    void OnBtError(int IDD, Exception e) {
        // Logged whether or not a device exists; only a known device is stopped and disconnected.
        TLog.logException(e);
        Base_Dev Dev = Dev_FromIdd(IDD);
        if (Dev != null) {
            Dev.OnStop();
            mActivity.BT_Disconnect(IDD);
        }
    }

    /********************** Wifi **********************/

    WifiSensorThread Wifi_GetDeviceThread(int IDD) {
        if (!Config.WifiMod) return null;
        int type = BlueInfo.IddClass(IDD);
        int udid = BlueInfo.IddIndex(IDD);
        if (type < 0) return null;
        // The activity's thread map is searched while holding its lock, because other threads may
        // add or remove entries.
        synchronized (mActivity.WifiThreads) {
            for (WifiSensorThread t : mActivity.WifiThreads.values())
                if (t.type == type && t.udid == udid)
                    return t;
        }
        return null;
    }

    /********************** Sensors **********************/

    // Mobile sensor delays
    static final int mASensorDelay = SensorManager.SENSOR_DELAY_GAME;
    static final int mMSensorDelay = SensorManager.SENSOR_DELAY_GAME;
    static final int mGSensorDelay = SensorManager.SENSOR_DELAY_GAME;
    // Mobile sensor types
    static final int MobileSensorTypeAccl = Sensor.TYPE_ACCELEROMETER;
    @SuppressLint("InlinedApi")
    static final int MobileSensorTypeMagn = Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
    static final int MobileSensorTypeGyro = Sensor.TYPE_GYROSCOPE;
    // Sensor info
    static final int All_NumDevice = 28, Mon_NumDevice = 8, Emg_NumDevice = 8;
    // Other devices
    static final int Pus_NumDevice = 6, Pul_NumDevice = 6, Pux_NumDevice = 6, Pux_NumSensor = 2;
    // Direction
    static final int X = 0, Y = 1, Z = 2, W = 3;
    static String[] AxisNames = new String[] { "X", "Y", "Z" };
    // Sensor data mode initial & AHRS algo
    static final int Mon_AHRS_Custom = 0, Mon_AHRS_Mahony = 1, Mon_AHRS_Madgwick = 2;
    static int Mon_AHRS_System = Mon_AHRS_Custom;
    static final int Mon_ReportMsDesiredInitial = 200;
    static final float CustomAHRS_Coeff = 0.95f;
    static final float MahonyAHRS_Kp = 0.5f, MahonyAHRS_Ki = 0.0f;
    // Devices running status
    static final int A3_Dev_Status_Disconnected = 0;
    static final int A3_Dev_Status_Connecting = 1;
    static final int A3_Dev_Status_Connected = 2;
    static final int A3_Dev_Status_Running = 3;
    static final int A3_Dev_Status_Delay = 4;

    int Mon_ReportMsDesired = Mon_ReportMsDesiredInitial;
    /**
     * Arrays.binarySearch expects ReportMsMils sorted ascending and gives a negative insertion
     * point if 200 is not in the table; A3_Mon_SetPrefReportMs later replaces this with a
     * nearest-match index.
     */
    int Mon_ReportMsDesiredIdx = Arrays.binarySearch(Mon_Cfg.ReportMsMils, Mon_ReportMsDesiredInitial);

    private HashMap<String, String> A3Props;

    /**
     * Every result is text: "1" or "0" for most commands, a number or hex string for data queries,
     * and "0" for any unknown command.
     */
    String A3_Command(String Cmd, String Arg) {
        if (Cmd.equals("A3_Quit")) {
            mActivity.ShowCustomDialog(-1);
            return "1";
        }
        if (Cmd.equals("A3_Property")) {
            // Properties are built on first query and cached, so later changes to the mode or the
            // marker file are not seen. An unknown property name answers "0".
            if (A3Props == null) {
                A3Props = new HashMap<>();
                A3Props.put("IsWifi", Config.WifiMod ? "1" : "0");
                if (mActivity.getPackageName().contains(".healnix."))
                    A3Props.put("IsSpecialHeadBuild", "1");
                else
                    A3Props.put("IsSpecialHeadBuild", new File(Environment.getExternalStorageDirectory(), "SpHeadBuild").exists() ? "1" : "0");
            }
            String Prop = A3Props.get(Arg);
            return Prop == null ? "0" : Prop;
        }
        // Args[0] holds the IDD and any later fields hold command values. A non-numeric IDD, or
        // one outside 0..128 that is no EMG or PUS/PUL IDD, falls back to 0.
        String[] Args = Arg.split("_");
        int IDD = 0;
        if (Args.length > 0) {
            try {
                IDD = Integer.parseInt(Args[0]);
            } catch (Exception e) {
            }
            if (IDD < 0 || IDD >= 129 && !BlueInfo.IsEmg(IDD) && !BlueInfo.IsPux(IDD)) IDD = 0;
        }

        // Each typed handle is null unless IDD belongs to that class, so each branch uses the
        // handle for the class its IDD is expected to name.
        Mon_Dev Mon = Mon_FromIdd(IDD);
        Mon_Cfg Cfg = null;
        MCal Cal = null;
        Emg_Dev Emg = Emg_FromIdd(IDD);
        Pus_Dev Pus = Pus_FromIdd(IDD);
        Pul_Dev Pul = Pul_FromIdd(IDD);
        Pux_Dev Pux = Pux_FromIdd(IDD);
        Base_Dev Dev = Dev_FromIdd(IDD);
        int D = BlueInfo.IddIndex(IDD);
        if (Mon != null) {
            Cfg = Mon.Cfg;
            Cal = Mon.Cal;
        }
        // Both channels of a 2EM unit share its link, which goes by the hardware IDD.
        BlueInfo B = Base_Dev.GetBlueInfo(mActivity, IDD);
        WifiSensorThread t = Wifi_GetDeviceThread(IDD);

        if ("A3_Dev_Status".equals(Cmd)) {
            int Status;
            if (Config.WifiMod) {
                // Wi-Fi status: no thread means Disconnected; a thread that is not streaming, or
                // has not delivered data yet, means Connected. Data older than 1500 ms means
                // Delay, e.g. last data 2000 ms ago gives 4, and 500 ms ago gives 3 (Running).
                if (t == null)
                    Status = A3_Dev_Status_Disconnected;
                else if (!t.IsDataRunning || t.RecentDataMs == 0)
                    Status = A3_Dev_Status_Connected;
                else
                    if (System.currentTimeMillis()-t.RecentDataMs >= 1500)
                        Status = A3_Dev_Status_Delay;
                    else Status = A3_Dev_Status_Running;
            } else {
                // Bluetooth status uses the same 1500 ms rule on the device's own running flag and
                // last-data time. A connected link with no device object counts as Connected.
                if (B.Connected) {
                    boolean Running = false;
                    long RecentMs = 0;
                    if (Dev != null) {
                        Running = Dev.mRunning;
                        RecentMs = Dev.RecentDataMs;
                    }
                    if (!Running)
                        Status = A3_Dev_Status_Connected;
                    else if (System.currentTimeMillis()-RecentMs >= 1500)
                        Status = A3_Dev_Status_Delay;
                    else Status = A3_Dev_Status_Running;
                }
                else if (B.InProgress)
                    Status = A3_Dev_Status_Connecting;
                else
                    Status = A3_Dev_Status_Disconnected;
            }
            return String.format("%d", Status);
        } else if ("A3_Dev_Connect".equals(Cmd)) {
            if (Config.WifiMod)
                return "0";
            else {
                if (B.Connected || B.InProgress)
                    return "0";
                else {
                    // Both connect and disconnect act on the hardware IDD, so either channel of a
                    // shared unit drives the one link.
                    Dev_Connect(BlueInfo.GetHardwareIdd(IDD));
                    return "1";
                }
            }
        } else if ("A3_Dev_Disconnect".equals(Cmd)) {
            if (Config.WifiMod)
                return "0";
            if (!B.Connected)
                return "0";
            Dev_Disconnect(BlueInfo.GetHardwareIdd(IDD));
            return "1";
        } else if ("A3_Mon_IsMobile".equals(Cmd)) {
            return Mon_UseMobile ? "1" : "0";
        } else if ("A3_Mon_EnableMobile".equals(Cmd)) {
            // Here the first field is read as the on/off flag rather than as an IDD: nonzero
            // enables the phone sensors.
            boolean Enable = Integer.parseInt(Args[0]) != 0;
            Mon_EnableMobileSensor(Enable);
            return "1";
        } else if ("A3_Mon_GetCfg".equals(Cmd)) {
            int[] Values = Cfg.Values;
            // The four config values are joined by underscores, e.g. {1,2,0,3} gives "1_2_0_3".
            return String.format("%d_%d_%d_%d", Values[0], Values[1], Values[2], Values[3]);
        } else if ("A3_Mon_SetCfg".equals(Cmd)) {
            if (Config.WifiMod) return "0";
            if (B.Connected) {
                Mon_Cfg CfgNew = new Mon_Cfg();
                // parse Cfg
                for (int i = 1; i < Args.length; i++)
                    CfgNew.Values[i - 1] = Integer.parseInt(Args[i]);
                if (Mon.Cfg_Set(CfgNew)) return "1";
                else return "0";
            } else return "0";
        } else if ("A3_Mon_SetPrefReportMs".equals(Cmd)) {
            // Picks the table entry closest to the requested ms. Only a strictly closer entry
            // replaces the current pick, so on a tie the earlier index stays, e.g. 210 against
            // entries 200 and 220 keeps 200.
            Mon_ReportMsDesired = Integer.parseInt(Args[1]);
            int NearestIdx = 0;
            for (int i = 1; i < Mon_Cfg.ReportMsMils.length; i++)
                if (Math.abs(Mon_Cfg.ReportMsMils[i]-Mon_ReportMsDesired) < Math.abs(Mon_Cfg.ReportMsMils[NearestIdx]-Mon_ReportMsDesired))
                    NearestIdx = i;
            Mon_ReportMsDesiredIdx = NearestIdx;
            // Only connected Bluetooth monitors get the new interval pushed. In Wi-Fi mode the
            // request is only logged, though the stored choice still changes.
            for (int D2 = 0; D2 < Mon_NumDevice; D2++) {
                int IDD2 = D2 + 0;
                if (Config.WifiMod)
                    TLog.v("no Mon-ReportMs supported for wifi.");
                else {
                    BlueInfo B2 = mActivity.BT_GetInfo(IDD2);
                    if (B2.Connected) {
                        Mon_Dev Mon2 = Mon_FromIdd(IDD2);
                        Mon2.Cfg_SetNewReportMsDesired();
                    }
                }
            }
            Toaster.Show(mActivity, mHandler, "Changed report interval: " + Mon_Cfg.ReportMsMils[Mon_ReportMsDesiredIdx] + "ms", false);
            return "1";
        } else if ("A3_Mon_StartMagnCal".equals(Cmd)) {
            if (Config.WifiMod) {
                if (t == null || !t.IsDataRunning)
                    return "0";
                // In Wi-Fi mode calibration runs locally on incoming data, so it needs a thread
                // that is streaming. In Bluetooth mode the device itself is sent the calibration
                // command.
                Mon.CheckCalibratorId();
                Cal.Start();
                long NowMs = System.currentTimeMillis();
                // Guidance toasts are limited to one per 3000 ms through CalToastTimeMs, so
                // repeated start requests do not stack messages.
                if (NowMs-CalToastTimeMs >= 3000) {
                    CalToastTimeMs = NowMs;
                    Toaster.Show(mActivity, mHandler, "Move the device in a figure of '8'", false);
                }
                return "1";
            }
            if (!B.Connected)
                return "0";
            if (!Mon.BtCommand(Mon_Dev.Mon_BtCmdMagCal, false)) {
                Toaster.Show(mActivity, mHandler, "M[" + D + "].Cal: failed", false);
                return "0";
            }
            long NowMs = System.currentTimeMillis();
            if (NowMs-CalToastTimeMs >= 3000) {
                CalToastTimeMs = NowMs;
                Toaster.Show(mActivity, mHandler, "Move the device in a figure of '8'", false);
            }
            return "1";
        } else if ("A3_Emg_DataCount".equals(Cmd)) {
            int NumDataAvail;
            synchronized (Emg.SensorDatas) {
                // Read and used counters are compared under the SensorDatas lock, which the data
                // producer is expected to share.
                NumDataAvail = Emg.NumDataRead - Emg.NumDataUsed;
            }
            return String.format("%d", NumDataAvail);
        } else if ("A3_Emg_DataClear".equals(Cmd)) {
            synchronized (Emg.SensorDatas) {
                // Marking every read entry as used drops all pending samples without reading them.
                Emg.NumDataUsed = Emg.NumDataRead;
                return "1";
            }
        } else if ("A3_Emg_DataPump".equals(Cmd)) {
            String NextData = "";
            short[] NextDataRaw = null;
            synchronized (Emg.SensorDatas) {
                // Entries are short arrays over Wi-Fi and Bluetooth alike. In either mode an empty
                // string is returned when no entry is pending.
                if (Emg.NumDataRead - Emg.NumDataUsed > 0)
                    NextDataRaw = (short[]) Emg.SensorDatas[Emg.NumDataUsed++];
            }
            if (NextDataRaw != null) {
                StringBuilder sb = new StringBuilder(NextDataRaw.length * 4);
                for (int Raw : NextDataRaw) {
                    // Masking to 16 bits turns a negative short into its unsigned form before
                    // formatting, so each sample becomes exactly four lowercase hex digits, high
                    // nibble first: 0x1234 gives "1234" and -2 gives "fffe".
                    Raw &= 0xffff;
                    sb.append("0123456789abcdef".charAt((Raw >>> 12) & 0xf));
                    sb.append("0123456789abcdef".charAt((Raw >>> 8) & 0xf));
                    sb.append("0123456789abcdef".charAt((Raw >>> 4) & 0xf));
                    sb.append("0123456789abcdef".charAt((Raw) & 0xf));
                }
                NextData = sb.toString();
            }
            return NextData;
        } else if ("A3_Apr_Value".equals(Cmd)) {
            // The first value is rounded to the nearest whole number and returned as decimal text;
            // the PUS and PUL commands below do the same.
            return String.format("%d", Math.round(Pux.Values[0]));
        } else if ("A3_Pus_Value".equals(Cmd)) {
            return String.format("%d", Math.round(Pus.Values[0]));
        } else if ("A3_Pul_Value".equals(Cmd)) {
            return String.format("%d", Math.round(Pul.Values[0]));
        }
        return "0";
    }

    /**
     * Time of the last calibration toast; starting at 0 lets the first toast show at once.
     */
    private long CalToastTimeMs;

}
