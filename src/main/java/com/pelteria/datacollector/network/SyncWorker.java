/*
 * Retries queued submission sync in the background under WorkManager. enqueue schedules a single
 * unique job that waits for a network. doWork runs a SyncManager sync and blocks its worker thread
 * until the asynchronous callback reports. A success callback finishes the work. An error,
 * timeout, interruption or lack of network returns retry, and WorkManager then reschedules with
 * exponential backoff.
 */
package com.pelteria.datacollector.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelteria.datacollector.utils.NetworkUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Background retry when queued submissions fail to sync. */
public class SyncWorker extends Worker {

    public static final String WORK_NAME = "cama_sync_retry";

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        if (!NetworkUtils.isOnline(getApplicationContext())) {
            return ListenableWorker.Result.retry();
        }
        try {
            // Photo re-upload preparation is best effort; any exception is swallowed so the sync
            // below still runs.
            SyncManager.prepareAutomaticPhotoReupload(getApplicationContext());
        } catch (Exception ignored) {}
        // doWork must return its Result on its own thread, so the latch turns the callback into a
        // blocking wait. The AtomicBoolean carries the outcome across threads.
        CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean(false);
        SyncManager sm = new SyncManager(getApplicationContext());
        sm.syncAll(new SyncManager.SyncCallback() {
            @Override
            public void onProgress(String msg) {}

            @Override
            public void onSuccess(String msg) {
                success.set(true);
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                success.set(false);
                latch.countDown();
            }
        });
        try {
            // await gives up after 120 s even without a callback. success is then still false, so
            // a stalled sync yields retry.
            latch.await(120, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return ListenableWorker.Result.retry();
        }
        return success.get() ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }

    public static void enqueue(Context context) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        // Backoff starts at 30 s and doubles on each retry: 30 s, 60 s, 120 s, and so on.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
        // KEEP drops this request while unfinished work with the same name exists, so repeated
        // calls do not stack jobs.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }
}
