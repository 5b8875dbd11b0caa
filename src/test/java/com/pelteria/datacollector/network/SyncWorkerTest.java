/*
 * Runs SyncWorker through WorkManager: first with the stub up, where one queued run uploads the
 * pending row and succeeds, then with the stub stopped, where the run fails and the unique work is
 * queued again for another attempt. The network is marked validated first so the connectivity
 * constraint can be met, and all state is read through the unique work name, which must hold
 * exactly one WorkInfo.
 */
package com.pelteria.datacollector.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;

import org.junit.Test;

import java.util.List;

public class SyncWorkerTest extends AppTestBase {

    @Test
    public void queuedWorkerSyncsOnceRunAndRetriesWhenServerIsDown() throws Exception {
        login("collector1", "collect1");
        networkValidated();
        insertPending("bg-1");

        SyncWorker.enqueue(app);
        // Polls WorkManager until the run finishes; the row checks below confirm the worker did
        // the upload.
        waitUntil(() -> state() == WorkInfo.State.SUCCEEDED, "the worker succeeds");

        LocalSubmissionEntity row = app.getDatabase().submissionDao().getByLocalId("bg-1");
        assertEquals("synced", row.status);
        // The test expects bg-1 as the first item the server lists for this collector.
        JsonObject server = ApiClient.getService().listMySubmissions("Bearer " + session.getToken(), 1, 200)
                .execute().body().getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("bg-1", server.get("local_id").getAsString());
        assertEquals(server.get("id").getAsInt(), (int) row.serverId);

        // With the stub stopped the next run cannot reach the server.
        stub.stop();
        insertPending("bg-2");
        SyncWorker.enqueue(app);
        // A run attempt count of one with the state back at ENQUEUED means the failed run asked
        // for a retry instead of failing outright.
        waitUntil(() -> info().getRunAttemptCount() == 1 && state() == WorkInfo.State.ENQUEUED,
                "the failed run is queued again");
        assertEquals("pending", app.getDatabase().submissionDao().getByLocalId("bg-2").status);
    }

    /**
     * WorkManager's CONNECTED constraint, from API 26, also asks that the network be validated,
     * as a phone's working Wi-Fi is.
     */
    private void networkValidated() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private WorkInfo info() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get();
            assertEquals(1, infos.size());
            return infos.get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private WorkInfo.State state() {
        return info().getState();
    }

    /**
     * Inserts a completed, pending row for the logged-in collector, with fixed data and no photos.
     */
    private void insertPending(String localId) {
        LocalSubmissionEntity e = new LocalSubmissionEntity();
        e.localId = localId;
        e.formTemplateId = 1;
        e.dataJson = "{\"owner_name\":\"Lucy Banda\"}";
        e.photosJson = "[]";
        e.status = "pending";
        e.completionStatus = "completed";
        e.createdAt = System.currentTimeMillis();
        e.updatedAt = e.createdAt;
        e.collectorId = session.getUserId();
        e.tenantId = session.getTenantId();
        app.getDatabase().submissionDao().insert(e);
    }
}
