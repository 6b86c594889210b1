/*
 * Runs a home Wi-Fi sync when the system starts this job. Each run gets a cancel flag, stored by
 * job id, which the sync polls and onStopJob sets. The finish is posted to the main thread, which
 * removes the flag and reports the result unless the job was stopped.
 */
package ru.syvofen.qkeeper;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Отложенная задача системы для домашней Wi-Fi синхронизации. */
public final class HomeWifiJob extends JobService {
    private final ConcurrentHashMap<Integer, AtomicBoolean> running = new ConcurrentHashMap<>();

    @Override public boolean onStartJob(JobParameters params) {
        // Returning true below tells the system work goes on after this method, so jobFinished
        // must be called later.
        AtomicBoolean cancelled = new AtomicBoolean(); running.put(params.getJobId(), cancelled);
        SyncEngine.IO.execute(() -> {
            AtomicBoolean failed = new AtomicBoolean();
            try { if (!cancelled.get() && HomeWifiSync.enabled(this))
                    SyncEngine.sync(this, true, cancelled::get); }
            catch (Exception e) { failed.set(true); }
            finally { new Handler(Looper.getMainLooper()).post(() -> {
                // Removes the entry only if it is still this run's flag, so a newer run under the
                // same id keeps its own.
                running.remove(params.getJobId(), cancelled);
                // After a stop, the system has already ended the job; a failed sync is
                // rescheduled with the job's backoff.
                if (!cancelled.get()) jobFinished(params, failed.get());
            }); }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        AtomicBoolean cancelled = running.remove(params.getJobId());
        if (cancelled != null) cancelled.set(true);
        // Asks for a reschedule only while the feature is still enabled.
        return HomeWifiSync.enabled(this);
    }
}
