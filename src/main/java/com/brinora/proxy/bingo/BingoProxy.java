/*
 * Application subclass that sets up process-wide services when the process starts.
 * attachBaseContext runs first: it passes the raw context to CP.h and attaches a ContextHooks
 * wrapper as the base. onCreate then calls the CP hooks and records the static instance. It goes
 * on to initialize the flags, the VPN manager with a fixed AppConfig, the lifecycle callbacks,
 * install-referrer tracking, the notification channels, CoreHelper and the node list listener. A
 * process whose name differs from the package name also gets its own WebView data directory
 * suffix, and onConfigurationChanged keeps ContextHooks in step with later configuration changes.
 */
package com.brinora.proxy.bingo;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.ali.security.CP;
import com.brinora.proxy.bingo.base.VPNActivityLifecycleCallbacks;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.vpp.open.core.CoreHelper;

import ads.ContextHooks;

import nodes.NodeListListener;

import app.support.AppConfig;
import app.support.VpnManager;
import app.support.FlagResolver;

import ads.cache.AdjustTracker;

public class BingoProxy extends Application {

    /**
     * Created and initialized with the application context in onCreate; null until onCreate
     * reaches that step.
     */
    public CoreHelper helper;

    /**
     * Static handle to this Application, assigned in onCreate right after super.onCreate. It is
     * still null during attachBaseContext and in any code that runs before onCreate.
     */
    public static Context instance;

    /**
     * Reads the first line of /proc/<pid>/cmdline, whose arguments are NUL-separated. String.trim
     * strips every character up to U+0020, including NUL, so "pkg:remote" followed by NULs comes
     * back as "pkg:remote". Returns null when the file is empty or cannot be read, and "" when the
     * first line is empty.
     */
    public static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid
                    + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * ContextHooks is updated only after the framework has applied the new configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ContextHooks.updateConfig(this);
    }

    @Override
    public void onCreate() {
        // The three CP calls run before super.onCreate and before every other step in onCreate.
        CP.a();CP.b();CP.g();
        super.onCreate();
        instance = this;
        FlagResolver.initFlags();
        ContextHooks.initCallback(this);
        // getResourceName returns the full "package:type/entry" form, for example
        // "pkg:string/app_name", and not the string's text.
        AppConfig config = new AppConfig.Builder()
                .setAppCode("bingoproxy")
                .setResourceName(getResources().getResourceName(R.string.app_name))
                .setVersionCode(113)
                .setVersionName("1.1.3")
                .setChannel("Google")
                .setDebug(false)
                .build();
        VpnManager.getInstance().init(this, config);
        VPNActivityLifecycleCallbacks.register(this);
        AdjustTracker.getInstance().startInstallReferrer();

        // NotificationChannel exists only from API 26, so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        helper = new CoreHelper();
        helper.initialize(getApplicationContext());

        NodeListListener.get(this)
                .register(this);

        // A null name from an unreadable cmdline is handled like the main process, and no suffix
        // is set.
        String processName = getProcessName(Process.myPid());
        if (processName != null && !processName.equals(getPackageName())) {
            // From API 28 several processes of one app cannot share a WebView data directory, so
            // each secondary process sets a suffix named after itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix(getProcessName(Process.myPid()));
            }
        }
    }

    /**
     * Creates channel_ForegroundService at IMPORTANCE_MIN, channel_LowImportance at LOW and
     * channel_HighImportance at HIGH. onCreate runs this on every process start, and re-creating
     * an existing id does not reset an importance the user has changed.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // LowImportance Channel是最不显眼的一个通知渠道
        String name0 = getString(R.string.notif_channel_name_0);
        int importance0 = NotificationManager.IMPORTANCE_MIN;
        // Notifications refer to channels by these id strings. Changing an id creates a new
        // channel and leaves the old one in place.
        NotificationChannel channel0 = new NotificationChannel("channel_ForegroundService", name0, importance0);
        String descriptionText0 = getString(R.string.notif_channel_desc_0);
        channel0.setDescription(descriptionText0);
        channel0.enableLights(false);
        channel0.setLightColor(Color.DKGRAY);
        notificationManager.createNotificationChannel(channel0);

        // LowImportance Channel是一个较不显眼的一个通知渠道
        String name1 = getString(R.string.notif_channel_name_1);
        int importance1 = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel1 = new NotificationChannel("channel_LowImportance", name1, importance1);
        String descriptionText1 = getString(R.string.notif_channel_desc_1);
        channel1.setDescription(descriptionText1);
        channel1.enableLights(true);
        channel1.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(channel1);

        // 普通的HighImportance Channel
        String name2 = getString(R.string.notif_channel_name_2);
        int importance2 = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel2 = new NotificationChannel("channel_HighImportance", name2, importance2);
        String descriptionText2 = getString(R.string.notif_channel_desc_2);
        channel2.setDescription(descriptionText2);
        // Only the high-importance channel turns on vibration; the other two configure lights
        // instead.
        channel2.enableVibration(true);
        channel2.setLightColor(Color.CYAN);
        notificationManager.createNotificationChannel(channel2);
    }

    @Override
    public void attachBaseContext(Context base) {
        // CP.h sees the raw base context. The context wrapped by ContextHooks becomes the attached
        // base.
        CP.h(base);
        super.attachBaseContext(ContextHooks.wrapContext(base));
    }
}
