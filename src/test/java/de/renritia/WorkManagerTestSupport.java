package de.renritia;

import android.content.Context;
import android.util.Log;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.util.concurrent.Executor;

/**
 * What androidx.work:work-testing's WorkManagerTestInitHelper does (work-testing is not served
 * here): a fresh WorkManager per test, synchronous executors, in-memory database that allows
 * main-thread access. Needed because Robolectric keeps static state (WorkManagerImpl's
 * singleton) across tests of one SDK.
 */
public final class WorkManagerTestSupport {
    private WorkManagerTestSupport() {}

    public static void install(Context context) {
        Executor sync = Runnable::run;
        Configuration cfg = new Configuration.Builder()
                .setExecutor(sync).setTaskExecutor(sync)
                .setMinimumLoggingLevel(Log.DEBUG).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), cfg,
                new WorkManagerTaskExecutor(cfg.getTaskExecutor()), /* useTestDatabase= */ true));
    }

    public static void reset() {
        WorkManagerImpl.setDelegate(null);
    }
}
