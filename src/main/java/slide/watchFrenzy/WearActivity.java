/*
 * Runs a Cocos2d-x game view as a watch face style activity and feeds it time and battery data.
 * onCreate does shared setup, builds the GL surface with an OpenGL ES 2 renderer, creates a
 * partial wake lock, prepares the time broadcast filters and starts battery observation. Battery
 * readings are written as strings into preferences under short tag keys, while minute ticks make
 * the renderer redraw through notifierMethod. onPause and onResume flip a global dimmed flag and
 * the display mode, and onDestroy ends the whole process.
 */
package slide.watchFrenzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class WearActivity extends Cocos2dxActivity {

    static {
        // Runs once when the class is initialised, so the native game library is loaded before
        // onCreate creates the renderer.
        System.loadLibrary("game");
    }

    /**
     * Static so CPlusOnChangeWatchSafe can reach it without an instance; it is only set in
     * onCreate, so that method needs onCreate to have run first.
     */
    private static Cocos2dxGLSurfaceView mGLView;
    private static Cocos2dxRenderer m_renderer;
    private BroadcastReceiver timeUpdateReceiver;
    private IntentFilter timeTickFilter;
    private IntentFilter timeChangedFilter;
    private IntentFilter timeZoneChangedFilter;
    private static PowerManager.WakeLock m_wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SlideUtil.InitApp(this);
        SlideUtil.SetPrefBool("IsMobileApp", false);

        WatchManager.WearableInit(this);

        Cocos2dxHelper.init(this, this);
        setContentView(R.layout.main);

        mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);
        SlideUtil.mGLView = mGLView;
        mGLView.setEGLContextClientVersion(2);

        m_renderer = new Cocos2dxRenderer();
        mGLView.setCocos2dxRenderer(m_renderer);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is only taken briefly
        // on each minute tick.
        m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Clock");

        initReceivers();
        ObserveBattery();
    }


    public void ObserveBattery()
    {
        ArrayList<String> tagsBattery = new ArrayList<String>();
        tagsBattery.add("tag_bl");
        tagsBattery.add("tag_blp");
        tagsBattery.add("tag_btc");
        tagsBattery.add("tag_btf");
        tagsBattery.add("tag_btcd");
        tagsBattery.add("tag_btfd");
        tagsBattery.add("tag_bc");

        // Each battery tag is reset to an empty string before the receiver is registered, so
        // readers see blanks until a broadcast has been handled.
        for (String s : tagsBattery)
            SlideUtil.SetPrefString(s, "");

        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // With level 45 and scale 50 this stores 90 and "90%"; if only the scale is
                // missing, the raw level is stored as the percentage.
                if (level != -1 && scale != -1) {
                    int lvlPct = (int) (100.0 * level / scale);
                    SlideUtil.SetPrefString("tag_bl", "" + lvlPct);
                    SlideUtil.SetPrefString("tag_blp", "" + lvlPct + "%");

                } else if (level != -1) {
                    int lvlPct = (int) level;
                    SlideUtil.SetPrefString("tag_bl", "" + lvlPct);
                    SlideUtil.SetPrefString("tag_blp", "" + lvlPct + "%");
                }

                float temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                if (temp != -1) {
                    // The temperature extra is in tenths of a degree Celsius, so 312 gives 31.2°C,
                    // rounded to 31, and 88.16°F, rounded to 88.
                    float tempC = temp / 10;
                    float tempF = tempC * 1.8F + 32;
                    int tempCR = Math.round(tempC);
                    int tempFR = Math.round(tempF);
                    SlideUtil.SetPrefString("tag_btc", "" + tempCR);
                    SlideUtil.SetPrefString("tag_btf", "" + tempFR);
                    SlideUtil.SetPrefString("tag_btcd", "" + tempCR + "°C");
                    SlideUtil.SetPrefString("tag_btfd", "" + tempFR + "°F");
                }

                String strStatus = "";
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A missing status extra (-1) or any value not listed leaves strStatus empty,
                // which clears tag_bc.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        strStatus = "Unknown";
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        strStatus = "Charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        strStatus = "Discharging";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        strStatus = "Not Charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        strStatus = "Full";
                        break;
                }
                SlideUtil.SetPrefString("tag_bc", strStatus);
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest battery
        // state at once.
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The same receiver is registered for all three time actions, so the single unregister in
        // onDestroy removes all of them.
        registerReceiver(timeUpdateReceiver, timeTickFilter);
        registerReceiver(timeUpdateReceiver, timeChangedFilter);
        registerReceiver(timeUpdateReceiver, timeZoneChangedFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set before the display switches to dimmed mode.
        Globals.IsDimmed = true;
        SlideUtil.SetDisplayDimmed();
    }

    @Override
    public void onResume() {
        super.onResume();
        Globals.IsDimmed = false;
        // Forces a redraw on return, since minute ticks may have been missed.
        m_renderer.notifierMethod();
        SlideUtil.SetDisplayBright();
    }

    /**
     * queueEvent runs the callback on the GL renderer thread instead of the caller's thread.
     */
    public static void CPlusOnChangeWatchSafe() {
        mGLView.queueEvent(new Runnable()
        {
            public void run()
            {
                SlideUtil.CPlusOnChangeWatch();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(timeUpdateReceiver);

        // Ends the process after the receiver is removed, which also discards the native game
        // state.
        Process.killProcess(Process.myPid());
    }

    private void initReceivers() {
        timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        timeChangedFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        timeZoneChangedFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);

        timeUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Only the minute tick leads to a redraw; time and timezone change broadcasts
                // reach this receiver but nothing is done for them here.
                if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {

                    if (m_wakeLock != null) {
                        // The timeout form releases the lock by itself after 50 ms, giving the
                        // redraw time to start.
                        m_wakeLock.acquire(50);
                    }

                    m_renderer.notifierMethod();
                }
            }
        };
    }
}
