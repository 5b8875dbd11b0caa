/*
 * Drives SyncManager against the stub server from AppTestBase and compares the phone's rows with
 * what the server then lists. Each test logs in, seeds rows with insertPending, starts syncAll or
 * syncOne with a Result as callback and polls until Result holds a success or an error message.
 * The server side is read back through serverSubmissions and fetch, so assertions cover both ends:
 * status and server id on the phone, and data, photos and completion status on the server. The
 * stub's returnSubmission sets up returned drafts before a sync pulls them.
 */
package com.pelteria.datacollector.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.database.LocalFormEntity;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.database.SubmissionDao;
import com.pelteria.datacollector.utils.ImageUtils;
import com.pelteria.datacollector.utils.PendingDeletes;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.Request;
import okhttp3.Response;

public class SyncManagerTest extends AppTestBase {

    @Test
    public void syncAllPushesUploadsPullsAndRestores() throws Exception {
        login("collector2", "collect2");
        // seed-0002 is marked returned before the sync so the pull step has a returned draft to
        // receive.
        assertTrue(stub.returnSubmission("seed-0002", "Add the business licence"));
        File jpeg = jpegInPhotosDir("front.jpg");
        insertPending("draft-1", "draft", "{\"owner_name\":\"Ruth Banda\"}", "[]");
        // done-1 refers to the JPEG by its absolute path in both dataJson and photosJson, as a row
        // does before its photo is uploaded.
        insertPending("done-1", "completed", withPhoto("{\"owner_name\":\"John Tembo\"}", jpeg), photosJson(jpeg));

        Result r = syncAll();

        // The message counts the two pushed rows, seed-0002 as returned, and seed-0001, which the
        // server has but the phone did not, as restored.
        assertEquals("Sync complete. Uploaded 2 submission(s). Received 1 returned draft(s) for correction."
                + " Restored 1 missing submission(s) from server.", r.success);
        Map<String, JsonObject> server = serverSubmissions(session.getToken());
        for (String id : new String[] {"draft-1", "done-1"}) {
            LocalSubmissionEntity row = dao().getByLocalId(id);
            assertEquals("synced", row.status);
            assertEquals(server.get(id).get("id").getAsInt(), (int) row.serverId);
        }
        assertEquals("draft", server.get("draft-1").get("completion_status").getAsString());
        assertEquals("completed", server.get("done-1").get("completion_status").getAsString());

        LocalSubmissionEntity done = dao().getByLocalId("done-1");
        // After upload the photo's url is a server path while local_path still names the file, and
        // the same url replaces the path in data.front_photo on the phone and on the server.
        JsonObject photo = JsonParser.parseString(done.photosJson).getAsJsonArray().get(0).getAsJsonObject();
        String url = photo.get("url").getAsString();
        assertTrue(url, url.startsWith("/uploads/"));
        assertEquals(jpeg.getAbsolutePath(), photo.get("local_path").getAsString());
        assertEquals(url, JsonParser.parseString(done.dataJson).getAsJsonObject().get("front_photo").getAsString());
        assertEquals(url, server.get("done-1").getAsJsonObject("data").get("front_photo").getAsString());
        assertEquals(url, server.get("done-1").getAsJsonArray("photos").get(0).getAsJsonObject().get("url").getAsString());
        // The bytes served at that url must equal the file written, so the upload carried the
        // image and not only its path.
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), fetch(url));

        List<String> forms = new ArrayList<>();
        for (LocalFormEntity f : app.getDatabase().formDao().getAllActive()) forms.add(f.name);
        // Forms are pulled in the same sync; the stub is expected to offer these two active ones
        // in this order.
        assertEquals(List.of("Market Stall Survey", "Property Inspection"), forms);

        LocalSubmissionEntity returned = dao().getByLocalId("seed-0002");
        assertEquals("draft", returned.completionStatus);
        // A returned draft carries the admin's note inside its data under _admin_review_note.
        assertEquals("Add the business licence", data(returned).get("_admin_review_note").getAsString());
        LocalSubmissionEntity restored = dao().getByLocalId("seed-0001");
        assertEquals("completed", restored.completionStatus);
        assertEquals("synced", restored.status);
        assertEquals(server.get("seed-0001").get("id").getAsInt(), (int) restored.serverId);
        // The restored row is given to the logged-in collector and marked synced with the server's
        // id, so it is not pushed again.
        assertEquals(session.getUserId(), restored.collectorId);
        assertEquals("Grace Mwale", data(restored).get("owner_name").getAsString());
    }

    @Test
    public void syncOneSyncsOnlyThatRow() throws Exception {
        login("collector1", "collect1");
        File jpeg = jpegInPhotosDir("one.jpg");
        insertPending("one", "completed", withPhoto("{\"owner_name\":\"Mary Phiri\"}", jpeg), photosJson(jpeg));
        insertPending("other", "completed", "{\"owner_name\":\"Joe Mbewe\"}", "[]");

        Result r = new Result();
        // syncOne takes a local id and reports through the same callback, with "Successfully
        // synced" as its success message.
        new SyncManager(app).syncOne("one", r);
        waitUntil(r::done, "syncOne ends");

        assertEquals("Successfully synced", r.success);
        Map<String, JsonObject> server = serverSubmissions(session.getToken());
        LocalSubmissionEntity one = dao().getByLocalId("one");
        assertEquals("synced", one.status);
        assertEquals(server.get("one").get("id").getAsInt(), (int) one.serverId);
        String url = data(one).get("front_photo").getAsString();
        assertTrue(url, url.startsWith("/uploads/"));
        assertEquals(url, server.get("one").getAsJsonObject("data").get("front_photo").getAsString());
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), fetch(url));
        // other stays pending and never reaches the server, since syncOne handles only the named
        // row.
        assertEquals("pending", dao().getByLocalId("other").status);
        assertFalse(server.containsKey("other"));

        Result missing = new Result();
        // An id with no local row ends in an error rather than a success.
        new SyncManager(app).syncOne("nowhere", missing);
        waitUntil(missing::done, "syncOne of a missing row ends");
        assertEquals("Submission not found on this phone", missing.error);
    }

    @Test
    public void queuedDeleteIsRemovedOnServerByNextSync() {
        login("collector1", "collect1");
        insertPending("gone", "draft", "{\"owner_name\":\"Ann Zulu\"}", "[]");
        // The first sync gives "gone" a server id, which is queued with it below.
        assertNotNull(syncAll().success);
        LocalSubmissionEntity row = dao().getByLocalId("gone");
        dao().softDelete("gone", System.currentTimeMillis());
        PendingDeletes.enqueue(app, "gone", row.serverId);
        // seed-0001 is queued without a server id; the test expects it to stay in the queue while
        // "gone" is removed.
        PendingDeletes.enqueue(app, "seed-0001");

        Result r = syncAll();

        // Nothing is uploaded because "gone" is soft deleted locally, and exactly one server
        // removal is counted.
        assertEquals("Sync complete. Uploaded 0 submission(s). Removed 1 draft(s) on server.", r.success);
        assertFalse(serverSubmissions(session.getToken()).containsKey("gone"));
        assertEquals(List.of("seed-0001"), PendingDeletes.snapshot(app));
    }

    @Test
    public void returnedSubmissionComesBackAsDraftWithNote() {
        login("collector1", "collect1");
        insertPending("sent", "completed", "{\"owner_name\":\"Paul Banda\"}", "[]");
        insertPending("edited", "completed", "{\"owner_name\":\"Eve Soko\"}", "[]");
        assertNotNull(syncAll().success);

        // "sent" is already synced, so the next syncAll only pulls the return: completion drops to
        // draft, status stays synced and the original fields remain beside the note.
        assertTrue(stub.returnSubmission("sent", "Wrong plot number"));
        Result all = syncAll();
        assertTrue(all.success, all.success.endsWith(" Received 1 returned draft(s) for correction."));
        LocalSubmissionEntity sent = dao().getByLocalId("sent");
        assertEquals("draft", sent.completionStatus);
        assertEquals("synced", sent.status);
        assertEquals("Wrong plot number", data(sent).get("_admin_review_note").getAsString());
        assertEquals("Paul Banda", data(sent).get("owner_name").getAsString());

        // "edited" is returned on the server and also edited and marked pending on the phone;
        // after syncOne the test expects a draft with the admin's note, so pushing the local edit
        // does not lose the return.
        assertTrue(stub.returnSubmission("edited", "Photo missing"));
        LocalSubmissionEntity edited = dao().getByLocalId("edited");
        edited.dataJson = "{\"owner_name\":\"Eve Soko Banda\"}";
        edited.status = "pending";
        dao().update(edited);
        Result one = new Result();
        new SyncManager(app).syncOne("edited", one);
        waitUntil(one::done, "syncOne ends");
        assertEquals("Successfully synced", one.success);
        edited = dao().getByLocalId("edited");
        assertEquals("draft", edited.completionStatus);
        assertEquals("synced", edited.status);
        assertEquals("Photo missing", data(edited).get("_admin_review_note").getAsString());
    }

    @Test
    public void rowWithCorruptDataDoesNotStopTheSync() {
        login("collector1", "collect1");
        // This dataJson is cut off and is not valid JSON.
        insertPending("corrupt", "completed", "{\"owner_name\":", "[]");
        insertPending("fine", "completed", "{\"owner_name\":\"Lucy Daka\"}", "[]");

        Result r = syncAll();

        // syncAll reports an error, with any success text as the assertion message, yet "fine" is
        // still synced, so one bad row does not abort the batch.
        assertNotNull(r.error, r.success);
        assertEquals("synced", dao().getByLocalId("fine").status);
        Result one = new Result();
        // A syncOne of that same corrupt row is expected to succeed.
        new SyncManager(app).syncOne("corrupt", one);
        waitUntil(one::done, "syncOne ends");
        assertEquals("Successfully synced", one.success);
    }

    @Test
    public void failedSyncReportsAndQueuesRetry() throws Exception {
        login("collector1", "collect1");
        insertPending("queued", "completed", "{\"owner_name\":\"Tom Phiri\"}", "[]");
        WorkManager wm = WorkManager.getInstance(app);

        // An unknown token makes the batch call fail, which must end in an error and a queued
        // SyncWorker retry.
        session.updateToken("tok_unknown");
        Result badToken = syncAll();
        assertTrue(badToken.error, badToken.error.startsWith("Sync failed: Batch sync failed")
                && badToken.error.endsWith(". Will retry."));
        assertEquals(WorkInfo.State.ENQUEUED, retryWork(wm).getState());

        // Cancelling first and waiting on its result means the ENQUEUED state checked next comes
        // from the offline call, not from the earlier retry.
        wm.cancelUniqueWork(SyncWorker.WORK_NAME).getResult().get();
        setOnline(false);
        Result offline = syncAll();
        assertEquals("No internet. Sync scheduled for when online.", offline.error);
        assertEquals(WorkInfo.State.ENQUEUED, retryWork(wm).getState());
        // Neither failure changes the row; it stays pending for the retry.
        assertEquals("pending", dao().getByLocalId("queued").status);
    }

    /**
     * Records the outcome of one sync; the fields are volatile because callbacks arrive on another
     * thread while the test thread polls done, and progress messages are ignored.
     */
    static class Result implements SyncManager.SyncCallback {
        volatile String success;
        volatile String error;

        @Override public void onSuccess(String message) { success = message; }
        @Override public void onProgress(String message) {}
        @Override public void onError(String error) { this.error = error; }

        boolean done() { return success != null || error != null; }
    }

    /**
     * Runs a full sync and blocks until the callback reports, returning the Result with whichever
     * message was set.
     */
    private Result syncAll() {
        Result r = new Result();
        new SyncManager(app).syncAll(r);
        waitUntil(r::done, "syncAll ends");
        return r;
    }

    private SubmissionDao dao() {
        return app.getDatabase().submissionDao();
    }

    private static JsonObject data(LocalSubmissionEntity row) {
        return JsonParser.parseString(row.dataJson).getAsJsonObject();
    }

    /**
     * Expects exactly one WorkInfo under the unique SyncWorker name, so repeated enqueues share
     * that name rather than add work.
     */
    private static WorkInfo retryWork(WorkManager wm) throws Exception {
        List<WorkInfo> infos = wm.getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    /** A row as the form screen saves it for the logged-in collector. */
    private void insertPending(String localId, String completion, String dataJson, String photosJson) {
        LocalSubmissionEntity e = new LocalSubmissionEntity();
        long now = System.currentTimeMillis();
        e.localId = localId;
        e.formTemplateId = 1;
        e.formName = "Property Inspection";
        e.propertyType = "Residential";
        e.dataJson = dataJson;
        e.photosJson = photosJson;
        e.latitude = -15.3875;
        e.longitude = 35.3301;
        e.status = "pending";
        e.completionStatus = completion;
        e.createdAt = now;
        e.updatedAt = now;
        // Collector and tenant come from the session, so the sync treats the row as belonging to
        // the logged-in collector.
        e.collectorId = session.getUserId();
        e.tenantId = session.getTenantId();
        dao().insert(e);
    }

    /**
     * Writes an 8x8 RGB JPEG with one coloured pixel into the app's photos directory; the
     * assertion fails if ImageIO finds no JPEG writer.
     */
    private File jpegInPhotosDir(String name) throws Exception {
        File f = new File(ImageUtils.getPhotosDir(app), name);
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xff8800);
        assertTrue(ImageIO.write(img, "jpg", f));
        return f;
    }

    /**
     * Adds front_photo holding the file's absolute path to the given data, the form a photo field
     * has before upload.
     */
    private static String withPhoto(String dataJson, File jpeg) {
        JsonObject o = JsonParser.parseString(dataJson).getAsJsonObject();
        o.addProperty("front_photo", jpeg.getAbsolutePath());
        return o.toString();
    }

    /**
     * Builds a one-entry photos array whose url, path and local_path all hold the local file path;
     * the sync is expected to replace url with a server path.
     */
    private static String photosJson(File jpeg) {
        JsonObject o = new JsonObject();
        o.addProperty("field_key", "front_photo");
        o.addProperty("local_path", jpeg.getAbsolutePath());
        o.addProperty("url", jpeg.getAbsolutePath());
        o.addProperty("path", jpeg.getAbsolutePath());
        return "[" + o + "]";
    }

    /** The caller's submissions as the stub lists them, by local id. */
    private static Map<String, JsonObject> serverSubmissions(String token) {
        try {
            // Any exception, including a null body from a failed call, becomes an AssertionError
            // so the test stops with its cause.
            JsonObject body = ApiClient.getService().listMySubmissions("Bearer " + token, 1, 200).execute().body();
            Map<String, JsonObject> out = new HashMap<>();
            for (JsonElement e : body.getAsJsonArray("items")) {
                out.put(e.getAsJsonObject().get("local_id").getAsString(), e.getAsJsonObject());
            }
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Downloads a server-relative path from the stub's base url with the app's own OkHttp client;
     * try-with-resources closes the response.
     */
    private byte[] fetch(String path) throws Exception {
        try (Response resp = ApiClient.getOkHttpClient()
                .newCall(new Request.Builder().url(stub.baseUrl() + path).build()).execute()) {
            assertEquals(200, resp.code());
            return resp.body().bytes();
        }
    }
}
