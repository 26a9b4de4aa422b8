/*
 * Connects to a paired headset chosen by its Bluetooth name, streams its readings through a
 * TgStreamReader and passes them to registered sinks. The reader's callbacks turn each event into
 * a Message for one Handler. On the handler's thread, the static attention, meditation, signal,
 * band-power and quality fields are updated, blinks are detected in the raw samples, and the sinks
 * are called under the mSinks lock. Failures and timeouts close the reader and run canStart again
 * after a delay, which is shorter while the app is marked active. Once the stream is working, a
 * timed chain of handler messages reads the headset's mains filter setting and switches it.
 */
package com.quarazo.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obrozo.connection.DataType.MindDataType;
import com.obrozo.connection.EEGPower;
import com.obrozo.connection.TgStreamHandler;
import com.obrozo.connection.TgStreamReader;

import java.util.ArrayList;
import java.util.List;

public class Eeg
{
    /**
     * Every callback runs on the handler's thread while the sink list lock is held.
     */
    public interface EegSink
    {
        void onEegData(int attention, int meditation, int signal, int delta, int theta, int lowAlpha,
                       int highAlpha, int lowBeta, int highBeta, int lowGamma, int middleGamma);
        void onEegRawData(int value);
        void onEegQuality(int quality);
        void onBlink(int strength);
    }
    public static final int MSG_UPDATE_BAD_PACKET = 1001;
    public static final int MSG_UPDATE_STATE = 1002;
    private static final String TAG_EEG = "Eeg";
    /**
     * With a sensitivity of 0.6, a raw sample counts toward a blink when its absolute value
     * exceeds 1024 * 0.4 = 409.6, so from 410 up.
     */
    private static final float mBlinkSensitivity = 0.6F;
    /**
     * Every add, remove and iteration synchronizes on this list itself.
     */
    private final static List<EegSink>  mSinks = new ArrayList<EegSink>();
    private static TgStreamReader mTgStreamReader;
    /** All zero until the headset's first band-power message. */
    public static EEGPower mPower = new EEGPower(new byte[0], 0, 0);
    public static int mAttention;
    public static int mMeditation;
    public static int mSignalLevel;
    private static boolean mInBlink;
    /**
     * The connection quality that sinks see. 0 means stopped, disconnected, failed or no
     * Bluetooth. 1 means connected or streaming. 2 means the latest attention or meditation value
     * was 0, and 3 means it was positive. Blinks are detected only at 3.
     */
    private static int mQuality;
    /**
     * Running sum of the above-threshold samples in the current blink; mBlinkCounter counts them.
     */
    private static int mBlinkAccumulator;
    private static int mBlinkCounter;
    /**
     * Set through setAppIsActive. It selects the shorter retry delays and allows toasts.
     */
    private static boolean mAppIsActive;

    public static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;
    public static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothDevice mBluetoothDevice;

    /**
     * Indexed by state code: codes 0 to 9 map directly, and codes 100 and 101 land on the last two
     * entries.
     */
    private static final String[] connectionStateNames =
    {
        "STATE_INIT",
        "STATE_CONNECTING",
        "STATE_CONNECTED",
        "STATE_WORKING",
        "STATE_STOPPED",
        "STATE_DISCONNECTED",
        "STATE_COMPLETE",
        "STATE_RECORDING_START",
        "STATE_RECORDING_END",
        "STATE_GET_DATA_TIME_OUT",
        "STATE_FAILED",
        "STATE_ERROR",
    };

    public static String connectionStateToString(int connectionState)
    {
        // Example: 9 gives STATE_GET_DATA_TIME_OUT, and 101 gives index 11, STATE_ERROR. Codes
        // from 10 to 89 or above 101 fall outside the array and throw.
        return connectionStateNames[connectionState<10 ? connectionState : connectionState-90];
    }

    /**
     * The first start creates the reader and starts its log. Later starts reuse the reader with
     * the new device and the same callback. In both cases connectAndStart runs, and state changes
     * come back through mCallback.
     */
    public static void start(BluetoothDevice bluetoothDevice)
    {
        if(mTgStreamReader == null) {
            mTgStreamReader = new TgStreamReader(bluetoothDevice, mCallback);
            mTgStreamReader.startLog();
        }else{
            mTgStreamReader.changeBluetoothDevice(bluetoothDevice);
            mTgStreamReader.setTgStreamHandler(mCallback);
        }
        mTgStreamReader.connectAndStart();
    }

    public static void stop()
    {
        // Clearing the reader makes the next start build a new one. The handler messages below
        // check for null before using it.
        if (mTgStreamReader != null)
        {
            mTgStreamReader.close();
            mTgStreamReader = null;
        }
    }

    public static void register(EegSink sink)
    {
        synchronized (mSinks) {
            mSinks.add(sink);
        }
    }

    public static void unregister(EegSink sink)
    {
        synchronized (mSinks) {
            mSinks.remove(sink);
        }
    }

    /**
     * A single shared object, so canStart can post the same retry more than once.
     */
    private static Runnable mRetryStart = new Runnable()
    {
        @Override
        public void run()
        {
            canStart();
        }
    };

    private static TgStreamHandler mCallback = new TgStreamHandler()
    {
        @Override
        public void onStatesChanged(int connectionState) {
            Log.d(TAG_EEG, "connectionStates change to: " + connectionStateToString(connectionState));
            switch (connectionState)
            {
                case 3: // STATE_WORKING
                    onQuality(1);
                    // Five seconds after streaming starts, message 1234 begins reading the
                    // headset's filter type.
                    mLinkDetectedHandler.sendEmptyMessageDelayed(1234,5000);
                    break;
                case 2: // STATE_CONNECTED
                    onQuality(1);
                    break;
                case 4: // STATE_STOPPED
                case 5: // STATE_DISCONNECTED
                    onQuality(0);
                    break;
                case 9: // STATE_GET_DATA_TIME_OUT
                    onQuality(0);
                    // Timeout, failure and error all close the reader and run canStart again after
                    // 1 s when the app is active, 10 s otherwise. Failure and error also ask the
                    // user to switch the headset on.
                    mLinkDetectedHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                            canStart();
                        }
                    }, mAppIsActive ?1000  :10000);
                    break;
                case 100: // STATE_FAILED
                    Log.d(TAG_EEG, "Connect failed, Please try again!");
                    onQuality(0);
                    mLinkDetectedHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                            showToast("Please make sure your headset is on", Toast.LENGTH_LONG);
                            canStart();
                         }
                    }, mAppIsActive ?1000  :10000);
                    break;
                case 101: // STATE_ERROR
                    Log.d(TAG_EEG, "Connect error, Please try again!");
                    onQuality(0);
                    mLinkDetectedHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                            showToast("Please make sure your headset is on", Toast.LENGTH_LONG);
                            canStart();
                        }
                    }, mAppIsActive ?1000  :10000);
                    break;
            }
            // Every state, handled or not, is also sent to the handler with what set to
            // MSG_UPDATE_STATE and the state in arg1.
            Message msg = mLinkDetectedHandler.obtainMessage();
            msg.what = MSG_UPDATE_STATE;
            msg.arg1 = connectionState;
            mLinkDetectedHandler.sendMessage(msg);
        }

        @Override
        public void onRecordFail(int error)
        { Log.e(TAG_EEG, "onRecordFail: " + error); }

        @Override
        public void onChecksumFail(byte[] payload, int length, int checksum)
        {
            Message msg = mLinkDetectedHandler.obtainMessage();
            msg.what = MSG_UPDATE_BAD_PACKET;
            mLinkDetectedHandler.sendMessage(msg);
        }

        // Forwards each reading unchanged: the data type becomes what, the value arg1 and any
        // object obj. All parsing happens on the handler's thread.
        @Override
        public void onDataReceived(int dataType, int data, Object obj) {
            Message msg = mLinkDetectedHandler.obtainMessage();
            msg.what = dataType;
            msg.arg1 = data;
            msg.obj = obj;
            mLinkDetectedHandler.sendMessage(msg);
        }
    };

    private static boolean mIsReadFilter = false;
    /**
     * The no-argument constructor binds the handler to the looper of the thread that first loads
     * this class, so that thread must have a looper. Every sink callback and state update below
     * runs on that thread.
     */
    private static Handler mLinkDetectedHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 128: // raw sample
                    synchronized (mSinks) {
                        for (EegSink sink : mSinks)
                            sink.onEegRawData(msg.arg1);
                    }
                    Eeg.detectBlink(msg.arg1);
                    break;
                case 131: // EEG band powers
                    mPower = (EEGPower) msg.obj;
                    Log.d(TAG_EEG, "eegPower");
                    break;
                case 4: // attention
                    Log.d(TAG_EEG, "CODE_ATTENTION " + msg.arg1);
                    mAttention = msg.arg1;
                    // An attention or meditation value of zero drops quality to 2; any positive
                    // value raises it to 3.
                    onQuality(msg.arg1 > 0 ? 3  : 2);
                    break;
                case 5: // meditation
                    Log.d(TAG_EEG, "HeadDataType.CODE_MEDITATION " + msg.arg1);
                    mMeditation = msg.arg1;
                    onQuality(msg.arg1 > 0 ? 3 : 2);
                    // Sinks get band powers only here: the last ones received, zeros before any.
                    synchronized (mSinks)
                    {
                        for (EegSink sink : mSinks)
                            sink.onEegData(mAttention, mMeditation, mSignalLevel, mPower.delta, mPower.theta, mPower.lowAlpha, mPower.highAlpha, mPower.lowBeta, mPower.highBeta, mPower.lowGamma, mPower.middleGamma);
                    }
                    break;
                case 2: // poor signal
                    Log.d(TAG_EEG, "poorSignal:" + msg.arg1);
                    // Examples: a poor-signal value of 0 gives 100, 50 gives 75 and 200 gives 0.
                    mSignalLevel = 100 - msg.arg1 / 2;
                    break;
                case 134: // filter type
                    Log.d(TAG_EEG, "CODE_FILTER_TYPE: " + msg.arg1 + "  mIsReadFilter: " + mIsReadFilter);
                    // Only the reply requested by message 1234 is acted on. A 50 Hz setting
                    // schedules 1235, which sets 60 Hz; a 60 Hz setting schedules 1236, which sets
                    // 50 Hz. Each then reads the type back a second later through 1237, and that
                    // reply is only logged because the flag is already cleared.
                    if (mIsReadFilter) {
                        mIsReadFilter = false;
                        if (msg.arg1 == MindDataType.FilterType.FILTER_50HZ.getValue()) {
                            mLinkDetectedHandler.sendEmptyMessageDelayed(1235, 1000);
                        } else if (msg.arg1 == MindDataType.FilterType.FILTER_60HZ.getValue()) {
                            mLinkDetectedHandler.sendEmptyMessageDelayed(1236, 1000);
                        } else {
                            Log.e(TAG_EEG, "Error filter type");
                        }
                    }
                    break;
                case 1234: {
                    if (mTgStreamReader != null) {
                        mTgStreamReader.MWM15_getFilterType();
                    }
                    // Set even when there is no reader, so the next filter-type reply that arrives
                    // is taken as the answer.
                    mIsReadFilter = true;
                    Log.d(TAG_EEG, "MWM15_getFilterType ");
                    break;
                }
                case 1235:
                    if (mTgStreamReader != null) {
                        mTgStreamReader.MWM15_setFilterType(MindDataType.FilterType.FILTER_60HZ);
                    }
                    Log.d(TAG_EEG, "MWM15_setFilter  60HZ");
                    mLinkDetectedHandler.sendEmptyMessageDelayed(1237, 1000);
                    break;
                case 1236:
                    if (mTgStreamReader != null) {
                        mTgStreamReader.MWM15_setFilterType(MindDataType.FilterType.FILTER_50HZ);
                    }
                    Log.d(TAG_EEG, "MWM15_SetFilter 50HZ ");
                    mLinkDetectedHandler.sendEmptyMessageDelayed(1237, 1000);
                    break;
                case 1237:
                    if (mTgStreamReader != null) {
                        mTgStreamReader.MWM15_getFilterType();
                    }
                    Log.d(TAG_EEG, "MWM15_getFilterType ");
                    break;
            }
            super.handleMessage(msg);
        }
    };


    public static boolean canStart()
    {
        // The adapter is looked up once and kept. If it is missing or switched off, the user is
        // told, quality drops to 0, and this method runs again after 4 s when the app is active or
        // 30 s otherwise.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter = null;
                showToast("Please turn on Bluetooth", Toast.LENGTH_LONG);
                onQuality(0);
                mLinkDetectedHandler.postDelayed(mRetryStart, mAppIsActive ? 4000 :30000);
                return false;
            }
        }
        // The last paired device whose name matches is used. If none matches now, a device found
        // on an earlier call is used instead.
        for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices())
        {
            if (isMyndband(bt))
            {
                mBluetoothDevice = bt;
            }
        }

        // Returns true once a start has been requested, not once the link is up. Without a
        // matching device it returns false and schedules no retry.
        if (mBluetoothDevice != null) {
            start(mBluetoothDevice);
            return true;
        }
        return false;
    }

    public static boolean isMyndband(BluetoothDevice bt) {
        // Case-insensitive substring match on the device name; a device with no name never
        // matches.
        return bt.getName() != null && (bt.getName().toLowerCase().contains("myndband") || bt.getName().toLowerCase().contains("mindwave"));
    }
    /**
     * Shows nothing while the app is marked inactive, so background retries stay silent.
     */
    public static void showToast(final String msg, final int timeStyle)
    {
        // Toasts have to be shown on the main thread
        if (mAppIsActive)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run() {
                    Toast.makeText(App.getContext(), msg, timeStyle).show();
                }
            });
        }
    }

    private static void detectBlink(int value)
    {
        // A blink is a run of consecutive raw samples above the threshold at quality 3. The first
        // sample below it ends the run and reports the run's mean amplitude divided by 256.
        // Example: samples 600 and 800 followed by 100 give (1400 / 2) / 256 = 2 in integer
        // division.
        int positive = Math.abs(value);
        if (positive > 1024*(1-mBlinkSensitivity) && mQuality==3)
        {
            if (mInBlink)
            {
                mBlinkAccumulator += positive;
                ++mBlinkCounter;
            }
            else
            {
                mInBlink = true;
                mBlinkAccumulator = positive;
                mBlinkCounter = 1;
            }
        }
        else if (mInBlink)
        {
            mInBlink = false;
            // mBlinkCounter is at least 1 here, because a run always starts with one counted
            // sample.
            int average = mBlinkAccumulator/mBlinkCounter/256;
            synchronized (mSinks)
            {
                for (EegSink sink : mSinks)
                    sink.onBlink(average);
            }
        }
        else
            mInBlink = false;
    }

    public static int getQuality()
    {
        return mQuality;
    }

    public static void setAppIsActive(boolean appIsActive)
    {
        mAppIsActive = appIsActive;
    }

    private static void onQuality(final int quality)
    {
        // State changes come on the reader's threads; the quality is handled on the handler's.
        if (Looper.myLooper() != mLinkDetectedHandler.getLooper()) {
            mLinkDetectedHandler.post(new Runnable() {
                @Override
                public void run() {
                    onQuality(quality);
                }
            });
            return;
        }
        // Sinks are told only about changes; repeated reports of the same quality are dropped.
        if (mQuality != quality) {
            mQuality = quality;
            synchronized (mSinks) {
                for (EegSink sink : mSinks)
                    sink.onEegQuality(quality);
            }
        }
    }
}
