/*
 * Drives the form screen the way a collector would: through the home screen and the lists, against
 * the stub server's seed data. It then checks what lands in the local submissions table and, for
 * one test, on the server. Every test first logs in and syncs once through home(), so the
 * templates are stored locally, then starts FormFillActivity from the intent that the tapped row
 * fired. The helpers find inputs by the label at the head of each field row, fake camera and
 * sketch results by writing a file and delivering a result, and feed GPS fixes through the shadow
 * LocationManager while idling the main looper.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.database.SubmissionDao;
import com.pelteria.datacollector.utils.GeoUtils;
import com.pelteria.datacollector.utils.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// A phone-sized screen, so the home screen's form list has room for its rows.
@Config(qualifiers = "w411dp-h891dp")
public class FormFillActivityTest extends AppTestBase {

    @Test
    public void newFormFromListSavedCompletedWithFieldsPhotoAndGps() throws Exception {
        // Returns only after the field rows have been built, so the lookups below find them.
        FormFillActivity form = openFromList("collector1", "collect1", "Property Inspection");
        assertEquals("Property Inspection", ((TextView) form.findViewById(R.id.tvFormTitle)).getText().toString());

        ((EditText) field(form, "Name of owner")).setText("Grace Banda");
        ((EditText) field(form, "Owner phone")).setText("0991234567");
        ((EditText) field(form, "Date of visit")).setText("2024-05-01");
        // Options are matched by the text the spinner shows, not by a stored key.
        select(form, "Type of property", "Residential");
        // Ticked in this order; the saved array asserted below must keep the same order.
        check(form, "Services available", "Water");
        check(form, "Services available", "Road access");
        ((CheckBox) field(form, "Occupied")).setChecked(true);
        // The returned absolute path is what the saved data must hold for the photo field.
        String photo = takePhoto(form, "Front photo");

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Capture is started before the fixes arrive, so the screen's listener receives both fixes
        // from holdStill.
        click(form, R.id.btnCaptureGps);
        holdStill(lm, -15.3900, 35.3600);
        // The pin map is a dialog, so it is reached through ShadowDialog rather than the
        // activity's views.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(),
                "pin map opens");
        Dialog map = ShadowDialog.getLatestDialog();
        // The Use button is expected to stay disabled until the dialog holds a fix, so the test
        // waits for it before clicking.
        waitUntil(() -> map.findViewById(R.id.btnMapUse).isEnabled(), "pin map has the fix");
        assertTrue(map.findViewById(R.id.btnMapUse).performClick());

        click(form, R.id.btnSave);
        waitUntil(form::isFinishing, "form closes after save");

        // Exactly one row, so a full save writes no extra draft row.
        List<LocalSubmissionEntity> rows = dao().getAll();
        assertEquals(1, rows.size());
        LocalSubmissionEntity row = rows.get(0);
        // "pending" means the row is not yet synced, since a sync turns it to "synced".
        // "completed" comes from the full save, as opposed to a draft.
        assertEquals("pending", row.status);
        assertEquals("completed", row.completionStatus);
        // Property Inspection is template 1, the same id the map-start test passes.
        assertEquals(1, row.formTemplateId);
        assertEquals("Property Inspection", row.formName);
        assertEquals("Residential", row.propertyType);
        // The saved point is the held fix itself, so the tolerance only absorbs double rounding.
        assertEquals(-15.3900, row.latitude, 1e-9);
        assertEquals(35.3600, row.longitude, 1e-9);
        // The data is keyed by field key rather than label; "Date of visit", for example, is
        // stored under survey_date.
        JsonObject data = JsonParser.parseString(row.dataJson).getAsJsonObject();
        assertEquals("Grace Banda", data.get("owner_name").getAsString());
        assertEquals("0991234567", data.get("owner_phone").getAsString());
        assertEquals("2024-05-01", data.get("survey_date").getAsString());
        assertEquals("Residential", data.get("property_type").getAsString());
        // JsonArray.toString() prints compact JSON, so the string also checks the order of the
        // ticked options.
        assertEquals("[\"Water\",\"Road access\"]", data.get("services").toString());
        assertTrue(data.get("occupied").getAsBoolean());
        assertEquals(photo, data.get("front_photo").getAsString());
        // The path must point to the file written by the fake camera.
        assertTrue(new File(photo).isFile());
        // The photo is also listed in photosJson under its field key, so a sync can find it.
        assertTrue(row.photosJson.contains("\"field_key\":\"front_photo\""));
    }

    @Test
    public void requiredFieldRefusesSaveButDraftKeepsIt() {
        FormFillActivity form = openFromList("collector1", "collect1", "Property Inspection");
        ((EditText) field(form, "Date of visit")).setText("2024-05-01");
        select(form, "Type of property", "Commercial");

        click(form, R.id.btnSave);
        // Runs the posted work, so the toast from the refused save is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Name of owner is required", ShadowToast.getTextOfLatestToast());

        ((EditText) field(form, "Name of owner")).setText("Grace Banda");
        click(form, R.id.btnSave);
        shadowOf(Looper.getMainLooper()).idle();
        // Refusals come one at a time: each save names the first required field still empty.
        assertEquals("Business name is required", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // A refused full save writes no row at all.
        assertTrue(dao().getAll().isEmpty());

        // A draft save is expected to pass even with the required business name still empty.
        click(form, R.id.btnSaveDraft);
        waitUntil(form::isFinishing, "form closes after the draft is saved");
        LocalSubmissionEntity row = dao().getAll().get(0);
        assertEquals("draft", row.completionStatus);
        assertEquals("pending", row.status);
        JsonObject data = JsonParser.parseString(row.dataJson).getAsJsonObject();
        assertEquals("Grace Banda", data.get("owner_name").getAsString());
        // An untouched text field is stored as an empty string, not left out.
        assertEquals("", data.get("business_name").getAsString());
    }

    @Test
    public void returnedDraftFromListIsEditedInPlaceKeepingAdminKeys() {
        MainActivity main = home("collector2", "collect2");
        // The stub marks seed submission seed-0002 as returned, with a note, before the app syncs
        // again.
        assertTrue(stub.returnSubmission("seed-0002", "Plot number is wrong"));
        // This second sync is the one that should bring the returned draft down.
        click(main, R.id.btnSync);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Received 1 returned draft"),
                "sync brings the returned draft: " + ShadowToast.getTextOfLatestToast());
        click(main, R.id.btnSubmissions);
        Activity list = Robolectric.buildActivity(SubmissionListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerSubmissions);
        // The list fills its rows after it opens, so the test waits until the row is laid out.
        waitUntil(() -> rowWithText(rows, "Peter Chirwa") != null, "drafts list shows the returned draft");
        assertTrue(rowWithText(rows, "Peter Chirwa").performClick());
        FormFillActivity form = start(shadowOf(list).getNextStartedActivity());
        // The server id is read before editing, so the test can show that the edit keeps it.
        Integer serverId = dao().getByLocalId("seed-0002").serverId;
        assertNotNull(serverId);

        // The admin's note is shown inside the form, so hasText searches the whole container.
        assertTrue(hasText(form.findViewById(R.id.formContainer), "Returned by admin: Plot number is wrong"));
        assertEquals("Peter Chirwa", ((EditText) field(form, "Name of owner")).getText().toString());
        ((EditText) field(form, "Plot number")).setText("102A");
        click(form, R.id.btnSaveDraft);
        waitUntil(form::isFinishing, "form closes after save");

        // Saving the edit adds no row; the edit is made in place on the row with local id
        // seed-0002.
        assertEquals(2, dao().getAll().size());
        LocalSubmissionEntity row = dao().getByLocalId("seed-0002");
        assertEquals(serverId, row.serverId);
        assertEquals("draft", row.completionStatus);
        assertEquals("pending", row.status);
        JsonObject data = JsonParser.parseString(row.dataJson).getAsJsonObject();
        assertEquals("102A", data.get("plot_number").getAsString());
        // A field the collector did not touch keeps its value from the returned draft.
        assertEquals("Chirwa Hardware", data.get("business_name").getAsString());
        // The admin's underscore keys survive the edit, next to the fields the collector changed.
        assertTrue(data.get("_returned_by_admin").getAsBoolean());
        assertEquals("Plot number is wrong", data.get("_admin_review_note").getAsString());
        assertTrue(data.has("_admin_review_at"));
    }

    @Test
    public void mapStartSavesItsPrefilledPointUnderTheStoredFormName() {
        home("collector1", "collect1");
        // Passed as an Integer, so Java overload resolution picks putExtra(String, Serializable)
        // rather than the int overload.
        Integer cmcFormId = 1;
        Intent i = new Intent(app, FormFillActivity.class);
        i.putExtra("form_id", cmcFormId);
        // The prefilled point should be saved as the row's location without any GPS capture.
        i.putExtra("prefill_lat", -15.3850);
        i.putExtra("prefill_lng", 35.3550);
        FormFillActivity form = start(i);
        // The intent carries only the form id, so the title comes from the template stored by the
        // sync in home().
        assertEquals("Property Inspection", ((TextView) form.findViewById(R.id.tvFormTitle)).getText().toString());

        click(form, R.id.btnSaveDraft);
        waitUntil(form::isFinishing, "form closes after save");
        LocalSubmissionEntity row = dao().getAll().get(0);
        assertEquals("Property Inspection", row.formName);
        assertEquals(-15.3850, row.latitude, 1e-9);
        assertEquals(35.3550, row.longitude, 1e-9);
    }

    @Test
    public void saveAndSyncReachesTheServer() throws Exception {
        FormFillActivity form = openFromList("collector1", "collect1", "Market Stall Survey");
        select(form, "Market", "Central Market");
        ((EditText) field(form, "Number of stalls")).setText("12");

        // Save-and-sync closes the form before the upload ends, so the row is polled below until
        // it reads "synced".
        click(form, R.id.btnSaveSync);
        waitUntil(form::isFinishing, "form closes after save");
        waitUntil(() -> "synced".equals(dao().getAll().get(0).status), "the row is synced");
        LocalSubmissionEntity row = dao().getAll().get(0);
        assertNotNull(row.serverId);

        // Uses the token the app stored at login, so the stub lists this collector's own
        // submissions.
        JsonObject mine = stubCall("GET", "/api/submissions/", session.getToken(), null);
        assertEquals(1, mine.get("total").getAsInt());
        JsonObject sub = mine.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(row.localId, sub.get("local_id").getAsString());
        // The server's id must equal the serverId written back into the local row.
        assertEquals(row.serverId.intValue(), sub.get("id").getAsInt());
        assertEquals("completed", sub.get("completion_status").getAsString());
        assertEquals("Central Market", sub.getAsJsonObject("data").get("market_name").getAsString());
        // The number of stalls goes to the server as the text "12", not as a number.
        assertEquals("12", sub.getAsJsonObject("data").get("stall_count").getAsString());
    }

    @Test
    public void sketchResultIsSavedUnderItsFieldKey() throws Exception {
        FormFillActivity form = openFromList("collector1", "collect1", "Property Inspection");
        // Tapping the sketch field starts SketchActivity, with the field key passed as an extra.
        assertTrue(field(form, "Site sketch").performClick());
        Intent sketch = shadowOf(form).getNextStartedActivity();
        assertEquals(SketchActivity.class.getName(), sketch.getComponent().getClassName());
        assertEquals("site_sketch", sketch.getStringExtra(SketchActivity.EXTRA_FIELD_KEY));

        // Written where the sketch screen stores its drawings; only the file's path is checked
        // afterwards, not its contents.
        File drawn = new File(ImageUtils.getPhotosDir(app), "sketch_site_sketch_0a1b2c3d.jpg");
        try (OutputStream os = new FileOutputStream(drawn)) {
            os.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Hands back the same extras the sketch screen returns, so the form attaches the file to
        // site_sketch.
        shadowOf(form).receiveResult(sketch, Activity.RESULT_OK, new Intent()
                .putExtra(SketchActivity.EXTRA_FIELD_KEY, "site_sketch")
                .putExtra(SketchActivity.EXTRA_RESULT_PATH, drawn.getAbsolutePath()));

        click(form, R.id.btnSaveDraft);
        waitUntil(form::isFinishing, "form closes after save");
        LocalSubmissionEntity row = dao().getAll().get(0);
        JsonObject data = JsonParser.parseString(row.dataJson).getAsJsonObject();
        assertEquals(drawn.getAbsolutePath(), data.get("site_sketch").getAsString());
        // The sketch is listed in photosJson like a photo, with its field key and local path.
        JsonObject entry = JsonParser.parseString(row.photosJson).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("site_sketch", entry.get("field_key").getAsString());
        assertEquals(drawn.getAbsolutePath(), entry.get("local_path").getAsString());
    }

    @Test
    public void fourBoundaryPointsGiveTheirArea() {
        FormFillActivity form = openFromList("collector1", "collect1", "Property Inspection");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The boundary panel must be visible before its add and area buttons are used.
        click(form, R.id.btnToggleBoundary);
        assertEquals(View.VISIBLE, form.findViewById(R.id.panelBoundary).getVisibility());

        TextView status = form.findViewById(R.id.tvPolygonStatus);
        // The corners go around a square 0.0003 degrees on a side, about 33 m north-south and 32 m
        // east-west at this latitude.
        List<double[]> corners = Arrays.asList(new double[] {-15.3900, 35.3600}, new double[] {-15.3900, 35.3603},
                new double[] {-15.3903, 35.3603}, new double[] {-15.3903, 35.3600});
        for (int n = 0; n < corners.size(); n++) {
            // Each point needs a tap followed by a stable fix, and the status must confirm it
            // before the next tap.
            click(form, R.id.btnAddBoundaryPoint);
            holdStill(lm, corners.get(n)[0], corners.get(n)[1]);
            String added = "Point " + (n + 1) + " added";
            waitUntil(() -> status.getText().toString().startsWith(added), added + ": " + status.getText());
        }
        click(form, R.id.btnAddBoundaryPoint);
        // 0.00001 degrees of latitude is about 1.1 m from the fourth corner, so the point should
        // be refused.
        holdStill(lm, corners.get(3)[0] + 0.00001, corners.get(3)[1]);
        waitUntil(() -> status.getText().toString().startsWith("Too close"), "a point 1 m from the last is refused");
        click(form, R.id.btnCalculateArea);
        double area = GeoUtils.polygonAreaSquareMeters(corners);
        // The expected text is built with the same GeoUtils calls, so this checks the point count
        // (the refused point is left out) and the format, not the size of the area.
        assertTrue(status.getText().toString(),
                status.getText().toString().startsWith("4 points · " + GeoUtils.formatAreaSummary(area)));
    }

    // ---------------------------------------------------------------- helpers

    private static SubmissionDao dao() {
        // Uses the app's database instance, the same one the activities write to.
        return AppDatabase.getInstance(CamaApp.getInstance()).submissionDao();
    }

    /** Logs in and syncs once from the home screen. */
    private MainActivity home(String user, String password) {
        // The home screen is started from the intent the login screen fired.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(user, password)).setup().get();
        click(main, R.id.btnSync);
        // String.valueOf turns a missing toast into "null", so the check never hits a null.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Sync complete"),
                "sync completes: " + ShadowToast.getTextOfLatestToast());
        return main;
    }

    /** Taps the form in the home screen's list and starts what that tap starts. */
    private FormFillActivity openFromList(String user, String password, String formName) {
        MainActivity main = home(user, password);
        RecyclerView list = main.findViewById(R.id.recyclerForms);
        // The form rows load after home opens, so the test waits for the named row first.
        waitUntil(() -> rowWithText(list, formName) != null, "form list shows " + formName);
        assertTrue(rowWithText(list, formName).performClick());
        return start(shadowOf(main).getNextStartedActivity());
    }

    private static FormFillActivity start(Intent intent) {
        // Fails early if the tap opened some other screen.
        assertEquals(FormFillActivity.class.getName(), intent.getComponent().getClassName());
        FormFillActivity form = Robolectric.buildActivity(FormFillActivity.class, intent).setup().get();
        LinearLayout container = form.findViewById(R.id.formContainer);
        // Field rows are added after the activity is set up, so an empty container means they are
        // not built yet.
        waitUntil(() -> container.getChildCount() > 0, "form fields are built");
        return form;
    }

    private static View rowWithText(RecyclerView list, String text) {
        // Only the rows the RecyclerView has laid out as children are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * A depth-first search that matches substrings, so a row matches on any part of its text.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The input under the field's label ("Label" or "Label *"). */
    private static View field(Activity form, String label) {
        LinearLayout container = form.findViewById(R.id.formContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // A field row is a LinearLayout whose child 0 is the label and child 1 the input.
            // Other children of the container are skipped.
            if (!(v instanceof LinearLayout) || ((LinearLayout) v).getChildCount() < 2) continue;
            View head = ((LinearLayout) v).getChildAt(0);
            if (!(head instanceof TextView)) continue;
            String t = ((TextView) head).getText().toString();
            if (t.equals(label) || t.equals(label + " *")) return ((LinearLayout) v).getChildAt(1);
        }
        // A missing label fails the test and names the label.
        throw new AssertionError("no field " + label);
    }

    private static void select(Activity form, String label, String option) {
        Spinner sp = (Spinner) field(form, label);
        for (int i = 0; i < sp.getCount(); i++) {
            // Uses equals on the adapter item, so this matches only adapters whose items are the
            // option strings.
            if (option.equals(sp.getItemAtPosition(i))) {
                sp.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    private static void check(Activity form, String label, String option) {
        ViewGroup box = (ViewGroup) field(form, label);
        for (int i = 0; i < box.getChildCount(); i++) {
            // Assumes every child of the options box is a CheckBox.
            CheckBox cb = (CheckBox) box.getChildAt(i);
            // contentEquals is used because getText() returns a CharSequence, not a String.
            if (option.contentEquals(cb.getText())) {
                cb.setChecked(true);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** Taps the photo field, writes a picture where the camera was told to, and returns its path. */
    private String takePhoto(FormFillActivity form, String label) throws Exception {
        // Granted before the tap, so the camera intent is started at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(field(form, label).performClick());
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The uri comes from the FileProvider the form used, and the test writes the picture
        // there.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes where the provider's "files" root (file_paths.xml) maps the uri.
        assertEquals("files", out.getPathSegments().get(0));
        // Maps the uri path onto the app's files folder, so "/files/photos/a.jpg" becomes
        // filesDir/photos/a.jpg.
        File shot = new File(app.getFilesDir(), out.getPath().substring("/files/".length()));
        try (OutputStream os = new FileOutputStream(shot)) {
            os.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // A null result, as from a camera that wrote to EXTRA_OUTPUT, means the form must use the
        // uri it sent.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // The status line is child 2 of the field's row, after the label and the button.
        TextView attached = (TextView) ((LinearLayout) field(form, label).getParent()).getChildAt(2);
        waitUntil(() -> attached.getText().toString().equals("Attached: " + shot.getName()), "photo is attached");
        return shot.getAbsolutePath();
    }

    /** Two GPS fixes at the same point three seconds apart, which LocationHelper takes as stable. */
    private static void holdStill(LocationManager lm, double lat, double lng) {
        for (int i = 0; i < 2; i++) {
            // Moves the main looper's clock three seconds ahead before the second fix, giving the
            // two fixes' elapsed-realtime stamps a three-second gap.
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lng);
            // 4 m accuracy.
            l.setAccuracy(4f);
            // The first fix's wall-clock time is set 3000 ms back, so both of the fix's clocks
            // show the same three-second gap.
            l.setTime(System.currentTimeMillis() - (i == 0 ? 3000 : 0));
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            // Delivers the fix to the screen's listener before the next step.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
