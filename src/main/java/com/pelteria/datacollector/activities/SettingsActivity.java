/*
 * Builds the settings screen: it shows account and tenant details, stores the server address and
 * tenant, switches data-saver and map preferences, shares logs and runs maintenance on submissions
 * and photo files. Slow work (restore, re-upload preparation, photo listing and cache clearing)
 * runs on a new single-thread executor per action, and each result is posted back with
 * runOnUiThread before views are touched. refreshPhotos feeds both GalleryAdapter and the stats
 * line. clearPhotoCache gathers every path still named by a submission through collectPhotoPaths
 * and addPath, deletes the other photo files, then calls refreshPhotos again.
 */
package com.pelteria.datacollector.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.network.ApiClient;
import com.pelteria.datacollector.network.SyncManager;
import com.pelteria.datacollector.utils.CrashLogger;
import com.pelteria.datacollector.utils.DataSaverPrefs;
import com.pelteria.datacollector.utils.DeviceHealth;
import com.pelteria.datacollector.utils.ImageUtils;
import com.pelteria.datacollector.utils.MapDisplayPrefs;
import com.pelteria.datacollector.utils.PresenceReporter;
import com.pelteria.datacollector.utils.ReturnedDraftsWatcher;
import com.pelteria.datacollector.utils.SessionManager;
import com.pelteria.datacollector.utils.SupportHelper;
import com.pelteria.datacollector.utils.SyncLog;
import com.pelteria.datacollector.utils.SyncQueueStats;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Account, server, data-saver and map options, logs, photo gallery and maintenance actions.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Authority handed to FileProvider.getUriForFile when sharing the crash log; it has to name a
     * file provider configured for this app, or no content URI can be built.
     */
    private static final String FILE_AUTHORITY = "com.pelteria.datacollector.fileprovider";
    /**
     * Target length in pixels for a thumbnail's shorter side; decodeThumb keeps doubling its
     * sample size while both halved sides stay at or above this value.
     */
    private static final int THUMB_PX = 240;

    private SessionManager session;
    private EditText etServerUrl, etTenantSlug;
    private TextView tvPhotoStats, tvGalleryEmpty;
    private RecyclerView recyclerPhotoGallery;
    /**
     * Filled only from refreshPhotos, and only on the UI thread.
     */
    private GalleryAdapter galleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        session = CamaApp.getInstance().getSessionManager();

        TextView tvSettingsUser = findViewById(R.id.tvSettingsUser);
        TextView tvTenantName = findViewById(R.id.tvTenantName);
        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        etServerUrl = findViewById(R.id.etServerUrl);
        etTenantSlug = findViewById(R.id.etTenantSlug);
        SwitchCompat switchDataSaver = findViewById(R.id.switchDataSaver);
        SwitchCompat switchShowSurveyPlots = findViewById(R.id.switchShowSurveyPlots);
        tvPhotoStats = findViewById(R.id.tvPhotoStats);
        tvGalleryEmpty = findViewById(R.id.tvGalleryEmpty);
        recyclerPhotoGallery = findViewById(R.id.recyclerPhotoGallery);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Shows the user line as full name, username in brackets, a middle dot and the role.
        tvSettingsUser.setText(session.getFullName() + " (" + session.getUsername() + ") · "
                + session.getRole());
        tvTenantName.setText(session.getTenantName());
        tvAppVersion.setText("Version " + appVersion());

        // Prefills both fields from the session, so pressing save without edits writes the same
        // values back.
        etServerUrl.setText(session.getServerUrl());
        etTenantSlug.setText(session.getTenantSlug());
        findViewById(R.id.btnSaveSettings).setOnClickListener(v -> saveSettings());

        switchDataSaver.setChecked(DataSaverPrefs.isEnabled(this));
        // Each toggle writes the preference at once; the save button does not cover these
        // switches.
        switchDataSaver.setOnCheckedChangeListener((b, on) -> DataSaverPrefs.setEnabled(this, on));
        switchShowSurveyPlots.setChecked(MapDisplayPrefs.isShowSurveyPlots(this));
        switchShowSurveyPlots.setOnCheckedChangeListener((b, on) ->
                MapDisplayPrefs.setShowSurveyPlots(this, on));

        findViewById(R.id.btnShareSyncLog).setOnClickListener(v -> shareSyncLog());
        findViewById(R.id.btnShareCrashLog).setOnClickListener(v -> shareCrashLog());
        findViewById(R.id.btnContactSupport).setOnClickListener(v ->
                SupportHelper.openWhatsAppSupport(this));
        findViewById(R.id.btnRecycleBin).setOnClickListener(v ->
                startActivity(new Intent(this, RecycleBinActivity.class)));
        findViewById(R.id.btnRestoreFromServer).setOnClickListener(v -> restoreFromServer());
        findViewById(R.id.btnForceReuploadPhotos).setOnClickListener(v -> forceReuploadPhotos());
        findViewById(R.id.btnClearPhotoCache).setOnClickListener(v -> clearPhotoCache());
        findViewById(R.id.btnLogout).setOnClickListener(v -> logout(this));

        // Gallery is laid out as a three-column grid.
        recyclerPhotoGallery.setLayoutManager(new GridLayoutManager(this, 3));
        galleryAdapter = new GalleryAdapter();
        recyclerPhotoGallery.setAdapter(galleryAdapter);
        // The first load runs in the background, so the grid stays empty until the listing is
        // posted back.
        refreshPhotos();
    }

    /**
     * Asks to confirm, then stops the background reporters, clears the session and opens the
     * login screen on a fresh task. Used by Settings and Main.
     */
    static void logout(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Log out?")
                .setMessage("You will need to sign in again to sync.")
                .setPositiveButton("Log out", (d, w) -> {
                    PresenceReporter.stop();
                    ReturnedDraftsWatcher.stop();
                    CamaApp.getInstance().getSessionManager().logout();
                    Intent i = new Intent(activity, LoginActivity.class);
                    // These flags make the login screen the root of a new task, so Back cannot
                    // return to screens from the ended session.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(i);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup shows the version as "?".
            return "?";
        }
    }

    /** Stores server URL and tenant the way LoginActivity does. */
    private void saveSettings() {
        String serverUrl = etServerUrl.getText().toString().trim();
        // Lowercased after trimming, so " Acme " is stored as "acme".
        String tenantSlug = etTenantSlug.getText().toString().trim().toLowerCase();
        if (serverUrl.isEmpty()) {
            Toast.makeText(this, "Enter server URL", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
            serverUrl = "https://" + serverUrl;
            etServerUrl.setText(serverUrl);
        }
        session.setServerUrl(serverUrl);
        // An empty tenant field leaves the stored tenant unchanged, so clearing the field cannot
        // erase it.
        if (!tenantSlug.isEmpty()) session.setTenantSlug(tenantSlug);
        // Runs only after both values are stored in the session.
        ApiClient.reset();
        Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
    }

    private void shareSyncLog() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "Sync log");
        // The log goes out as inline text, not as an attached file.
        send.putExtra(Intent.EXTRA_TEXT, SyncLog.asText(this));
        startActivity(Intent.createChooser(send, "Share sync log"));
    }

    private void shareCrashLog() {
        File f = CrashLogger.getCrashLogFile(this);
        // A missing or zero-length log ends with a toast, and no share sheet opens.
        if (!f.isFile() || f.length() == 0) {
            Toast.makeText(this, "No crash log yet", Toast.LENGTH_SHORT).show();
            return;
        }
        // A content URI plus the read grant below lets the receiving app open a file that sits in
        // this app's private storage.
        Uri uri = FileProvider.getUriForFile(this, FILE_AUTHORITY, f);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "Crash log");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "Share crash log"));
    }

    private void restoreFromServer() {
        Toast.makeText(this, "Restoring from server…", Toast.LENGTH_SHORT).show();
        // The restore call runs off the main thread; only the toast with the returned count is
        // posted back to the UI.
        Executors.newSingleThreadExecutor().execute(() -> {
            int n = new SyncManager(this).restoreMySubmissionsFromServer();
            runOnUiThread(() -> Toast.makeText(this,
                    n + " submission(s) restored from server", Toast.LENGTH_LONG).show());
        });
    }

    /** Marks rows with local photo files pending again, then runs a full sync. */
    private void forceReuploadPhotos() {
        Toast.makeText(this, "Re-uploading photos…", Toast.LENGTH_SHORT).show();
        // Preparation runs in the background, and syncAll is started from the UI thread only after
        // it returns, so every row marked for re-upload is already pending when the sync begins.
        Executors.newSingleThreadExecutor().execute(() -> {
            SyncManager.prepareAutomaticPhotoReupload(this);
            runOnUiThread(() -> new SyncManager(this).syncAll(new SyncManager.SyncCallback() {
                @Override
                public void onSuccess(String message) {
                    Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();
                    // Refreshed on success and on error alike, so the waiting count and gallery
                    // show whatever did upload.
                    refreshPhotos();
                }
                @Override
                public void onError(String error) {
                    SyncLog.append(SettingsActivity.this, "ERROR: " + error);
                    Toast.makeText(SettingsActivity.this, error, Toast.LENGTH_LONG).show();
                    refreshPhotos();
                }
                @Override
                public void onProgress(String status) {
                    // Progress lines go only to the sync log, not to the screen.
                    SyncLog.append(SettingsActivity.this, status);
                }
            }));
        });
    }

    /** Lists the photo folder and fills the gallery and the stats line. */
    private void refreshPhotos() {
        // File listing, the size sum, queue stats and storage checks all run in the background;
        // views change only inside runOnUiThread below.
        Executors.newSingleThreadExecutor().execute(() -> {
            List<File> photos = listPhotos();
            long bytes = 0;
            // Sums file sizes, e.g. three files of 1,000,000 bytes give 3,000,000 bytes, printed
            // in short form by formatShortFileSize.
            for (File f : photos) bytes += f.length();
            int waiting = SyncQueueStats.compute(this).pendingPhotos;
            long free = DeviceHealth.freeBytes(this);
            String warning = DeviceHealth.storageWarning(this);
            String stats = photos.size() + " photo(s) on this phone, "
                    + Formatter.formatShortFileSize(this, bytes) + "\n"
                    + waiting + " waiting to upload\n"
                    + (free >= 0 ? Formatter.formatShortFileSize(this, free) + " free"
                            : "Free storage unknown")
                    + (warning != null ? "\n" + warning : "");
            runOnUiThread(() -> {
                galleryAdapter.setFiles(photos);
                // An empty list shows the empty label and hides the grid; otherwise the grid shows
                // and the label hides.
                tvGalleryEmpty.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerPhotoGallery.setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
                tvPhotoStats.setText(stats);
            });
        });
    }

    /** Newest first. */
    private List<File> listPhotos() {
        // Only regular files are listed; listFiles returns null when the folder cannot be read,
        // which gives an empty list here.
        File[] files = ImageUtils.getPhotosDir(this).listFiles(File::isFile);
        List<File> out = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<>();
        // Comparing b before a sorts by lastModified in descending order, so the newest file comes
        // first.
        Collections.sort(out, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return out;
    }

    /**
     * Deletes photo files that no submission still needs: an unsynced row keeps every file it
     * names, a synced row only those its url/path/data still point at (not yet uploaded).
     */
    private void clearPhotoCache() {
        Executors.newSingleThreadExecutor().execute(() -> {
            // Holds absolute paths; addPath normalises each entry the same way as getAbsolutePath
            // below so the contains check can match.
            Set<String> needed = new HashSet<>();
            // Soft-deleted rows are included, so photos of submissions in the recycle bin are
            // kept.
            List<LocalSubmissionEntity> all = CamaApp.getInstance().getDatabase()
                    .submissionDao().getAllIncludingDeleted();
            if (all != null) {
                for (LocalSubmissionEntity s : all) {
                    // Any status other than "synced", including null (equalsIgnoreCase(null) is
                    // false), counts as unsynced and also keeps local_path entries.
                    collectPhotoPaths(s, !"synced".equalsIgnoreCase(s.status), needed);
                }
            }
            int deleted = 0;
            for (File f : listPhotos()) {
                // Needed files are skipped; a file whose delete fails is left and not counted.
                if (needed.contains(f.getAbsolutePath())) continue;
                if (f.delete()) deleted++;
            }
            // Copied into a final local so the UI lambda can read the count.
            final int n = deleted;
            runOnUiThread(() -> {
                Toast.makeText(this, n + " photo(s) removed", Toast.LENGTH_SHORT).show();
                // Refreshes so the gallery and stats drop the deleted files.
                refreshPhotos();
            });
        });
    }

    /**
     * Adds the paths named in photosJson (strings, or url/path and, when withLocalPath,
     * local_path of objects) and the string values of dataJson.
     */
    private static void collectPhotoPaths(LocalSubmissionEntity s, boolean withLocalPath,
            Set<String> out) {
        // The photos and data parts sit in separate try blocks, so malformed or non-array
        // photosJson still lets dataJson be scanned; parse errors only skip that part.
        try {
            if (s.photosJson != null && !s.photosJson.isEmpty()) {
                for (JsonElement el : JsonParser.parseString(s.photosJson).getAsJsonArray()) {
                    if (el == null || el.isJsonNull()) continue;
                    if (el.isJsonPrimitive()) {
                        addPath(out, el.getAsString());
                    } else if (el.isJsonObject()) {
                        JsonObject o = el.getAsJsonObject();
                        // local_path is read only for unsynced rows; a synced row keeps a file
                        // only while url or path still names it.
                        for (String k : withLocalPath
                                ? new String[] {"url", "path", "local_path"}
                                : new String[] {"url", "path"}) {
                            // Only primitive values are read; nested objects or arrays under these
                            // keys are skipped.
                            if (o.has(k) && o.get(k).isJsonPrimitive()) {
                                addPath(out, o.get(k).getAsString());
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        try {
            // Every primitive top-level value and every primitive item of a top-level array is
            // offered; addPath drops whatever is not an absolute path.
            if (s.dataJson != null && !s.dataJson.isEmpty()) {
                JsonObject data = JsonParser.parseString(s.dataJson).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                    JsonElement v = e.getValue();
                    if (v == null || v.isJsonNull()) continue;
                    if (v.isJsonPrimitive()) {
                        addPath(out, v.getAsString());
                    } else if (v.isJsonArray()) {
                        for (JsonElement x : v.getAsJsonArray()) {
                            if (x != null && x.isJsonPrimitive()) addPath(out, x.getAsString());
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    private static void addPath(Set<String> out, String p) {
        if (p == null) return;
        p = p.trim();
        if (p.startsWith("file://")) p = p.substring(7);
        if (p.startsWith("/")) out.add(new File(p).getAbsolutePath());
    }

    /** Decodes a thumbnail about THUMB_PX on its shorter side. */
    private static Bitmap decodeThumb(File f) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first decode only reads width and height, without loading pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
        int sample = 1;
        // With a 4000x3000 image: sample goes 1, 2, 4, 8 (4000/16 = 250 but 3000/16 = 187 is below
        // 240), so the image decodes at about 500x375. If the bounds cannot be read the sizes are
        // negative, the loop never runs and sample stays 1.
        while (bounds.outWidth / (sample * 2) >= THUMB_PX
                && bounds.outHeight / (sample * 2) >= THUMB_PX) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        // BitmapFactory returns null for an undecodable file, and the image view then shows
        // nothing.
        return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
    }

    private static class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.VH> {

        /**
         * Starts empty so getItemCount is valid before the first refresh posts a list.
         */
        private List<File> files = new ArrayList<>();

        void setFiles(List<File> files) {
            // The whole list is replaced and every cell rebound; no per-item change tracking.
            this.files = files;
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery_photo, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // Each bind decodes the file again; no thumbnail is cached between binds.
            holder.imgGallery.setImageBitmap(decodeThumb(files.get(position)));
        }

        @Override
        public int getItemCount() { return files.size(); }

        static class VH extends RecyclerView.ViewHolder {
            ImageView imgGallery;

            VH(View v) {
                super(v);
                imgGallery = v.findViewById(R.id.imgGallery);
            }
        }
    }
}
