/*
 * Exercises the settings screen opened from the home screen's settings button. It covers the user
 * and tenant display, saving the server URL and restoring from it, two preference switches,
 * sharing the sync and crash logs, clearing the photo cache, and logout. openSettings builds
 * MainActivity, clicks the button and then builds SettingsActivity from the Intent that click
 * started, so any extras it carries reach the screen. Restore and cache clearing finish in the
 * background, so their results are read from toasts through waitForToast, which polls for a text
 * suffix.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.database.SubmissionDao;
import com.pelteria.datacollector.utils.CrashLogger;
import com.pelteria.datacollector.utils.DataSaverPrefs;
import com.pelteria.datacollector.utils.ImageUtils;
import com.pelteria.datacollector.utils.MapDisplayPrefs;
import com.pelteria.datacollector.utils.SyncLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

public class SettingsActivityTest extends AppTestBase {

    /** Opens Settings from the home screen's settings button. */
    private Activity openSettings() {
        // Settings is built from the captured start Intent rather than a bare one, as the real
        // navigation would start it.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btnSettings);
        return Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The id must belong to a TextView or the cast fails.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Matches on the ending only, so a count at the start of the toast may vary; the null check
     * covers the time before any toast has been shown.
     */
    private static void waitForToast(String suffix) {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().endsWith(suffix), "toast ..." + suffix);
    }

    /** The Intent a share chooser was started with. */
    private static Intent sharedIntent(Activity a) {
        // Pops the next started activity off the shadow's queue, so each call consumes one share;
        // the chooser must wrap an ACTION_SEND Intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void showsLoggedInUserAndTenant() {
        login("collector1", "collect1");
        Activity settings = openSettings();
        assertTrue(text(settings, R.id.tvSettingsUser).contains("Alice Banda (collector1)"));
        assertEquals("Demo Town Council", text(settings, R.id.tvTenantName));
    }

    @Test
    public void savedServerUrlIsUsedByRestoreAndEmptyUrlIsRefused() throws Exception {
        login("collector2", "collect2");
        SubmissionDao dao = AppDatabase.getInstance(app).submissionDao();
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests to wrongUrl cannot connect.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        String wrongUrl = "http://127.0.0.1:" + closedPort;
        Activity settings = openSettings();

        // With the unreachable URL saved, restore still reports 0 restored rather than an error,
        // and seed-0001 is not created.
        type(settings, R.id.etServerUrl, wrongUrl);
        click(settings, R.id.btnSaveSettings);
        click(settings, R.id.btnRestoreFromServer);
        waitForToast("restored from server");
        assertEquals("0 submission(s) restored from server", ShadowToast.getTextOfLatestToast());
        assertNull(dao.getByLocalId("seed-0001"));

        // A URL of only a space is refused with "Enter server URL", and the previously saved
        // wrongUrl stays in the session.
        type(settings, R.id.etServerUrl, " ");
        click(settings, R.id.btnSaveSettings);
        assertEquals("Enter server URL", ShadowToast.getTextOfLatestToast());
        assertEquals(wrongUrl, session.getServerUrl());

        // With the stub server's URL, restore brings down two submissions.
        type(settings, R.id.etServerUrl, stub.baseUrl());
        click(settings, R.id.btnSaveSettings);
        click(settings, R.id.btnRestoreFromServer);
        waitForToast("restored from server");
        assertEquals("2 submission(s) restored from server", ShadowToast.getTextOfLatestToast());
        LocalSubmissionEntity draft = dao.getByLocalId("seed-0002");
        // The restored seed-0002 keeps its draft state and is assigned to the logged-in user's id.
        assertEquals("draft", draft.completionStatus);
        assertEquals(session.getUserId(), draft.collectorId);
        assertNotNull(dao.getByLocalId("seed-0001"));
    }

    @Test
    public void switchesChangeTheirPreferences() {
        login("collector1", "collect1");
        Activity settings = openSettings();
        // Data saver starts enabled and survey plots start disabled; each switch click changes its
        // preference at once, with no save step.
        assertTrue(DataSaverPrefs.isEnabled(app));
        settings.findViewById(R.id.switchDataSaver).performClick();
        assertFalse(DataSaverPrefs.isEnabled(app));
        assertFalse(MapDisplayPrefs.isShowSurveyPlots(app));
        settings.findViewById(R.id.switchShowSurveyPlots).performClick();
        assertTrue(MapDisplayPrefs.isShowSurveyPlots(app));
    }

    @Test
    public void shareButtonsSendTheSyncLogAndTheCrashLog() throws Exception {
        login("collector1", "collect1");
        // The log line is appended before Settings opens, so the shared text must contain it.
        SyncLog.append(app, "upload finished");
        Activity settings = openSettings();

        click(settings, R.id.btnShareSyncLog);
        assertTrue(sharedIntent(settings).getStringExtra(Intent.EXTRA_TEXT).contains("upload finished"));

        click(settings, R.id.btnShareCrashLog);
        // With no crash log yet, the screen only shows a toast and starts no activity, so the
        // started-activity queue is empty.
        assertEquals("No crash log yet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // The exception escapes a new thread uncaught; join waits until the thread has died, and
        // the log file must then contain the message.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
        crashing.start();
        crashing.join();
        assertTrue(new String(Files.readAllBytes(CrashLogger.getCrashLogFile(app).toPath())).contains("boom"));
        click(settings, R.id.btnShareCrashLog);
        // The crash log is shared as a content Uri from the app's FileProvider authority rather
        // than as inline text.
        Uri uri = sharedIntent(settings).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelteria.datacollector.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/crash_log.txt"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clearingPhotoCacheKeepsPhotosOfUnsyncedRows() throws Exception {
        login("collector1", "collect1");
        File dir = ImageUtils.getPhotosDir(app);
        File unsynced = new File(dir, "unsynced.jpg");
        File uploaded = new File(dir, "uploaded.jpg");
        File orphan = new File(dir, "orphan.jpg");
        // Each file gets one byte so that it exists on disk with content.
        for (File f : new File[] {unsynced, uploaded, orphan}) Files.write(f.toPath(), new byte[] {1});
        SubmissionDao dao = AppDatabase.getInstance(app).submissionDao();
        // Row a is pending and references unsynced.jpg only by a local path; row b is synced with
        // a server path; orphan.jpg is referenced by no row.
        dao.insert(row("a", "pending", photo(unsynced.getAbsolutePath(), unsynced.getAbsolutePath())));
        dao.insert(row("b", "synced", photo(uploaded.getAbsolutePath(), "/uploads/b.jpg")));
        Activity settings = openSettings();
        RecyclerView gallery = settings.findViewById(R.id.recyclerPhotoGallery);
        // The gallery lists all three files, including the orphan, before anything is cleared.
        waitUntil(() -> gallery.getAdapter().getItemCount() == 3, "gallery lists the photos");
        assertEquals(3, gallery.getChildCount());

        // Clearing deletes the synced row's photo and the orphan but keeps the pending row's
        // photo, so the toast reports 2 removed.
        click(settings, R.id.btnClearPhotoCache);
        waitForToast("removed");
        assertEquals("2 photo(s) removed", ShadowToast.getTextOfLatestToast());
        assertTrue(unsynced.exists());
        assertFalse(uploaded.exists());
        assertFalse(orphan.exists());
    }

    /**
     * Builds a one-entry photos JSON array by string concatenation, with the url value used for
     * both the url and path keys.
     */
    private static String photo(String localPath, String url) {
        return "[{\"field_key\":\"photo\",\"local_path\":\"" + localPath + "\",\"url\":\"" + url
                + "\",\"path\":\"" + url + "\"}]";
    }

    /** A completed row of collector 1 with the given photos. */
    private static LocalSubmissionEntity row(String localId, String status, String photosJson) {
        // Delegates to the inherited row helper for a completed row and then replaces its
        // photosJson.
        LocalSubmissionEntity e = row(localId, "completed", status, 0);
        e.photosJson = photosJson;
        return e;
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        login("collector1", "collect1");
        Activity settings = openSettings();
        // Logout asks for confirmation first; the positive button is then clicked on the latest
        // dialog.
        click(settings, R.id.btnLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog click before the session is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.isLoggedIn());
        assertNull(session.getToken());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login Intent must carry FLAG_ACTIVITY_CLEAR_TASK, so the earlier screens are removed
        // from the task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
