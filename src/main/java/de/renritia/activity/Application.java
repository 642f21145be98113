/*
 * Sets up the process-wide Application object. It stores itself in a static field, starts ACRA
 * crash reporting unless the user's preference turns it off, and offers a one-shot session timer
 * that raises needsRefresh after ten minutes in the background.
 */
package de.renritia.activity;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import de.hcsteinheim.app.R;

import java.util.Timer;
import java.util.TimerTask;

import app.calendar.AppBuildConfig;
import app.crash.CrashPluginFilter;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

import data.DeviceId;
import data.Prefs;

@AcraCore(buildConfigClass = AppBuildConfig.class, reportFormat = StringFormat.KEY_VALUE_LIST)
@AcraHttpSender(httpMethod = HttpSender.Method.POST, uri = "https://reports.example/crash.php")
public class Application extends android.app.Application implements Configuration.Provider
{

    /**
     * Set in onCreate; it is null before that point.
     */
    public static Application instance;
    public boolean needsRefresh; // set once the session timer has run out
    private Timer sessionTimer;
    private TimerTask sessionTask;

    public static Application getInstance()
    {
        return instance;
    }

    public static void logException(final Exception e)
    {
        // Does nothing while ACRA is uninitialised, which includes the case where the user turned
        // crash logs off. Otherwise the report is tagged with the device UUID before it is
        // handled.
        if (!ACRA.isInitialised()) return;

        ACRA.getErrorReporter().putCustomData("device_uuid", DeviceId.uuid);

        ACRA.getErrorReporter().handleException(e);
    }

    public void startSessionTimer()
    {
        if (sessionTimer != null) sessionTimer.cancel();
        sessionTimer = new Timer();
        sessionTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own background thread, not on the main thread.
                needsRefresh = true;
            }
        };
        // 600000 ms is 10 minutes, and the task runs once.
        sessionTimer.schedule(sessionTask, 600000);
    }

    public void cancelSessionTimer()
    {
        if (sessionTask != null) sessionTask.cancel();
        if (sessionTimer != null) sessionTimer.cancel();
        // Cancelling also clears the flag, so an expired session counts as fresh again.
        needsRefresh = false;
    }

    /** A screen went to the background: the session runs out unless one resumes. */
    public void onActivityPause()
    {
        cancelSessionTimer();
        startSessionTimer();
    }

    public void onActivityResume()
    {
        cancelSessionTimer();
    }

    /** WorkManager starts on first use, with the default configuration. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration()
    {
        return new Configuration.Builder().build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;

        // With no saved preference, the default of true means crash reporting is on.
        if (Prefs.getBoolean(getString(R.string.pref_key_send_crash_logs), true))
            ACRA.init(this, new CoreConfigurationBuilder(this).setPluginLoader(new CrashPluginFilter()));
    }
}
