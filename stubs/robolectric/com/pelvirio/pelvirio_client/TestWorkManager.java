package com.pelvirio.pelvirio_client;

import android.content.Context;
import android.util.Log;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/**
 * Stands in for WorkManager's initialisation, which Robolectric does not run (the app's start-up
 * provider is not called), and for androidx.work:work-testing's WorkManagerTestInitHelper, which the
 * reachable Maven repository does not serve: synchronous executors and an in-memory database that
 * allows main-thread queries (the last 'true' = useTestDatabase).
 */
public final class TestWorkManager {
    private TestWorkManager() {}

    public static void init(Context context) {
        // Work runs on the calling thread, unlike WorkManager's own background executors.
        Configuration cfg = new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG)
                // Robolectric leaves ApplicationInfo.processName null, so GreedyScheduler would think it runs
                // in a secondary process and never start work: name the default process explicitly.
                .setDefaultProcessName(context.getPackageName())
                .setExecutor(Runnable::run)
                .setTaskExecutor(Runnable::run)
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(
                context.getApplicationContext(), cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
    }
}
