/*
 * Builds a data-entry screen at runtime from a stored form template, fills it from a saved
 * submission row when one is given, and writes the result back as a local submission row. onCreate
 * reads the intent extras, then loads the form and the optional row on the single background
 * executor; onLoaded builds one Input per field and applies show_for visibility. Photos, sketches,
 * the chosen location and boundary points collect in fields (fileValues, photoEntries,
 * latitude/longitude, boundary) that saveSubmission merges with the input values into the row's
 * JSON. The write runs on the same executor, and writeSubmission reports on the UI thread, can
 * start a sync for the row, and finishes the activity.
 */
package com.pelteria.datacollector.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalFormEntity;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.models.FormTemplate;
import com.pelteria.datacollector.network.SyncManager;
import com.pelteria.datacollector.utils.DataSaverPrefs;
import com.pelteria.datacollector.utils.DeviceHealth;
import com.pelteria.datacollector.utils.GeoUtils;
import com.pelteria.datacollector.utils.GroupLinkHelper;
import com.pelteria.datacollector.utils.ImageUtils;
import com.pelteria.datacollector.utils.LocationHelper;
import com.pelteria.datacollector.utils.LocationMapDialog;
import com.pelteria.datacollector.utils.PlotPreviewDialog;
import com.pelteria.datacollector.utils.PlotRegistry;
import com.pelteria.datacollector.utils.ReturnedDraftsWatcher;
import com.pelteria.datacollector.utils.SessionManager;
import com.pelteria.datacollector.utils.TownshipBoundaryHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fills one form: a new record from the form list or the map (with the map's point), or a
 * saved draft (edit_local_id). The inputs are built in code from the stored template.
 */
public class FormFillActivity extends AppCompatActivity {

    /**
     * Request codes told apart in onActivityResult; REQ_CAMERA goes to requestPermissions and is
     * accepted alongside LocationHelper.REQUEST_LOCATION in onRequestPermissionsResult, which
     * handles both the same way.
     */
    private static final int REQ_PHOTO = 3101;
    private static final int REQ_SKETCH = 3102;
    private static final int REQ_CAMERA = 3103;
    /**
     * Passed to FileProvider.getUriForFile; it has to match the authority the app's FileProvider
     * is registered under, otherwise getUriForFile throws and takePhoto shows "Camera
     * unavailable".
     */
    private static final String FILE_AUTHORITY = "com.pelteria.datacollector.fileprovider";
    /**
     * Data keys that the activity writes itself rather than through an input; saveSubmission
     * removes the boundary and area keys and rewrites them from the boundary list on every save.
     */
    private static final String KEY_BOUNDARY = "boundary_points";
    private static final String KEY_AREA = "area_m2";
    private static final String KEY_LINK = "link_code";
    /**
     * Index-aligned with the part spinner items "Whole", "Part 1", "Part 2"; index 0 (null) means
     * the whole group, and the same index is used to match a saved link code and to build a new
     * one.
     */
    private static final String[] PARTS = {null, "1", "2"};

    /** One input built for a field; row is what show_for hides. */
    private static class Input {
        /**
         * Read again after building for show_for, is_required and the label shown in the
         * required-field toast.
         */
        FormTemplate.FormField field;
        /**
         * field_key, or the label when field_key is blank; it is the key in the data JSON, in
         * fileValues and in photoEntries.
         */
        String key;
        String type;
        View row;
        /**
         * A Spinner, a single CheckBox, the LinearLayout holding boxes, a Button for photo/sketch,
         * or an EditText; valueOf picks how to read the value from this class.
         */
        View view;
        /**
         * Set only for multi_select and for checkbox fields with options; valueOf checks it before
         * the view's class because the view is then a plain LinearLayout.
         */
        List<CheckBox> boxes;
        TextView fileLabel;
    }

    /**
     * Used only to turn the form's fieldsJson into FormField objects.
     */
    private final Gson gson = new Gson();
    /**
     * Runs the timer on the main thread, where tvFormTimer may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // One thread, so saves run in the order they were asked for.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept in build order, so the required check reports the first blank field in form order and
     * propertyTypes reads the first property-type input.
     */
    private final List<Input> inputs = new ArrayList<>();
    /**
     * Field key to file path for photo and sketch fields, filled from a draft's string value or by
     * setFile; a photo/sketch key missing here makes valueOf return null, so the save leaves that
     * key's old data as it is.
     */
    private final Map<String, String> fileValues = new HashMap<>();
    /**
     * LinkedHashMap keeps the draft's photo order; putting an existing key again replaces that
     * entry without moving it, so a retake takes the old photo's place in the saved list.
     */
    private final Map<String, JsonElement> photoEntries = new LinkedHashMap<>();
    /**
     * Each element is {latitude, longitude}, in the order the points were taken or read back.
     */
    private final List<double[]> boundary = new ArrayList<>();

    private AppDatabase db;
    private SessionManager session;
    private LinearLayout formContainer, panelBoundary;
    private ScrollView formScrollView;
    private TextView tvFormTitle, tvFormTimer, tvGpsQuickStatus, tvPolygonStatus;

    private int formId;
    private String formName;
    private LocalFormEntity form;
    /**
     * Null for a new record until the first save, which sets it to the saved entity so any later
     * tap updates that row.
     */
    private LocalSubmissionEntity existing;
    /**
     * Starts empty and stays empty for a new record; for a draft it holds the parsed data and is
     * the base every save merges into.
     */
    private JsonObject existingData = new JsonObject();
    /**
     * Null until set by the map extras, the draft, or a point chosen in the pin map; saved to the
     * row as they are, null included.
     */
    private Double latitude, longitude;
    /**
     * True when the point came from the map extras or was chosen without an accuracy value;
     * openPinMap then keeps the pin where it is.
     */
    private boolean pinLocked;
    /**
     * The last GPS position handed to the pin map, used by checkLocation to measure how far the
     * chosen pin is from it.
     */
    private Double gpsLat, gpsLng;
    /**
     * Element 0 is the name shown (element 1 when 0 is empty) and element 1 is what goes into the
     * link code.
     */
    private List<String[]> groups;
    private Spinner groupSpinner, partSpinner;
    private String pendingPhotoKey;
    private File pendingPhotoFile;
    /**
     * One slot shared by the camera and location requests, so only the latest request's action
     * runs once permission is granted.
     */
    private Runnable afterPermission;
    /**
     * Shared by captureGps and addBoundaryPoint so only one location request runs at a time; each
     * path clears it when its callback ends.
     */
    private boolean gpsBusy;
    private long openedAt;

    /**
     * Shows the time since opening as minutes and seconds and reposts itself every second until
     * onDestroy removes it; after 125 seconds, s is 125 and the text is "02:05".
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long s = (System.currentTimeMillis() - openedAt) / 1000;
            tvFormTimer.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Wires the views and buttons, reads the extras and starts the timer on the UI thread, then
     * loads the form and any draft on the executor, so nothing can be saved until onLoaded sets
     * form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_fill);

        db = CamaApp.getInstance().getDatabase();
        session = CamaApp.getInstance().getSessionManager();

        formContainer = findViewById(R.id.formContainer);
        panelBoundary = findViewById(R.id.panelBoundary);
        formScrollView = findViewById(R.id.formScrollView);
        tvFormTitle = findViewById(R.id.tvFormTitle);
        tvFormTimer = findViewById(R.id.tvFormTimer);
        tvGpsQuickStatus = findViewById(R.id.tvGpsQuickStatus);
        tvPolygonStatus = findViewById(R.id.tvPolygonStatus);

        Intent in = getIntent();
        // -1 when the extra is missing; onLoaded then handles the not-found case if the lookup
        // returns null.
        formId = in.getIntExtra("form_id", -1);
        formName = in.getStringExtra("form_name");
        String editLocalId = in.getStringExtra("edit_local_id");
        // Only the map sends a point; it is the record's location and stays pinned.
        if (in.hasExtra("prefill_lat") && in.hasExtra("prefill_lng")) {
            latitude = in.getDoubleExtra("prefill_lat", 0);
            longitude = in.getDoubleExtra("prefill_lng", 0);
            pinLocked = true;
        }
        tvFormTitle.setText(formName != null ? formName : "");
        // Shows the map's point at once; it does nothing when there is no point yet.
        showLocationStatus(null);

        openedAt = System.currentTimeMillis();
        handler.post(tick);

        findViewById(R.id.btnCaptureGps).setOnClickListener(v -> withLocationPermission(this::captureGps));
        findViewById(R.id.btnToggleBoundary).setOnClickListener(v -> panelBoundary.setVisibility(
                panelBoundary.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        findViewById(R.id.btnAddBoundaryPoint).setOnClickListener(v -> withLocationPermission(this::addBoundaryPoint));
        findViewById(R.id.btnCalculateArea).setOnClickListener(v -> calculateArea());
        findViewById(R.id.btnClearBoundary).setOnClickListener(v -> {
            boundary.clear();
            tvPolygonStatus.setText("No boundary points yet");
        });
        // Only "completed" saves run the required-field check; the third button also starts a sync
        // after the write.
        findViewById(R.id.btnSaveDraft).setOnClickListener(v -> saveSubmission("draft", false));
        findViewById(R.id.btnSave).setOnClickListener(v -> saveSubmission("completed", false));
        findViewById(R.id.btnSaveSync).setOnClickListener(v -> saveSubmission("completed", true));

        // Queued on the same single thread as the saves, so the load always runs before any save
        // task.
        io.execute(() -> {
            // getById ignores is_active, so a draft of a form that was since replaced still opens.
            LocalFormEntity f = db.formDao().getById(formId);
            LocalSubmissionEntity sub = editLocalId != null ? db.submissionDao().getByLocalId(editLocalId) : null;
            runOnUiThread(() -> onLoaded(f, sub));
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping the repost keeps tick from touching views after destroy; shutdown lets tasks
        // already queued, such as a pending write, run to the end.
        handler.removeCallbacks(tick);
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Builds the screen once the form and the optional row are loaded; existing and existingData
     * are set before any input is built because buildInput reads them for start values, and the
     * banner and group picker are added first so they sit above the fields.
     */
    private void onLoaded(LocalFormEntity f, LocalSubmissionEntity sub) {
        if (f == null) {
            Toast.makeText(this, "Form not found on this phone. Sync forms, then try again.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        form = f;
        if (formName == null || formName.isEmpty()) formName = f.name;
        tvFormTitle.setText(formName);

        existing = sub;
        if (sub != null) {
            // A parse failure leaves existingData empty, so every field of that draft starts
            // blank; default values are not used for drafts even for keys the data lacks.
            try { existingData = JsonParser.parseString(sub.dataJson).getAsJsonObject(); } catch (Exception ignored) {}
            try {
                // Entries with a field_key are keyed by it, others by their position, so a second
                // entry without one becomes "photo_1"; setFile later replaces an entry with the
                // same key.
                JsonArray arr = JsonParser.parseString(sub.photosJson).getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonElement el = arr.get(i);
                    String fk = "photo_" + i;
                    if (el.isJsonObject() && el.getAsJsonObject().has("field_key")) {
                        fk = el.getAsJsonObject().get("field_key").getAsString();
                    }
                    photoEntries.put(fk, el);
                }
            } catch (Exception ignored) {}
            if (sub.latitude != null && sub.longitude != null) {
                latitude = sub.latitude;
                longitude = sub.longitude;
            }
            // Needs existingData, so it runs after the data is parsed.
            loadBoundary(dataString(KEY_BOUNDARY));
            if (ReturnedDraftsWatcher.isAdminReturned(sub)) {
                String note = ReturnedDraftsWatcher.extractAdminNote(sub);
                TextView tv = text("Returned by admin: " + (note != null && !note.trim().isEmpty()
                        ? note.trim() : "please correct and save again."), 14, 0xFF92400E);
                tv.setBackgroundColor(0xFFFEF3C7);
                tv.setPadding(dp(10), dp(10), dp(10), dp(10));
                formContainer.addView(tv);
            }
        }
        showLocationStatus(null);

        if (GroupLinkHelper.shouldShowGroupAssignment(this)) buildGroupPicker();

        List<FormTemplate.FormField> fields = null;
        try {
            fields = gson.fromJson(f.fieldsJson, new TypeToken<List<FormTemplate.FormField>>() {}.getType());
        } catch (Exception ignored) {}
        if (fields == null) fields = new ArrayList<>();
        // Null fields sort as order_index 0 and are skipped in the loop; the sort is stable, so
        // fields with equal order_index keep their template order.
        Collections.sort(fields, (a, b) -> Integer.compare(a == null ? 0 : a.order_index, b == null ? 0 : b.order_index));

        String section = null;
        for (FormTemplate.FormField field : fields) {
            if (field == null) continue;
            // A header is added only when a non-blank section differs from the last one shown;
            // sections A, A, blank, A give a single header, because a blank section does not reset
            // the current one.
            if (field.section != null && !field.section.trim().isEmpty() && !field.section.equals(section)) {
                section = field.section;
                TextView h = text(section, 17, 0xFF0F2744);
                h.setTypeface(null, Typeface.BOLD);
                h.setPadding(0, dp(16), 0, dp(4));
                formContainer.addView(h);
            }
            formContainer.addView(buildInput(field));
        }
        // Runs after every input exists, since the chosen property type is read from the inputs.
        applyShowFor();
    }

    // ---------------------------------------------------------------- inputs

    private View buildInput(FormTemplate.FormField f) {
        // Builds the labelled row for one field, registers an Input for it in inputs and returns
        // the row for onLoaded to add.
        Input in = new Input();
        in.field = f;
        in.key = f.field_key != null && !f.field_key.trim().isEmpty() ? f.field_key : f.label;
        in.type = f.field_type != null ? f.field_type : "text";
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(8), 0, dp(4));
        // Required fields get " *" after the label; the label falls back to the key.
        row.addView(text((f.label != null ? f.label : in.key) + (f.is_required ? " *" : ""), 14, 0xFF334155));
        in.row = row;

        // A draft refills from its data; a new record starts from the default value.
        JsonElement start = existing != null ? existingData.get(in.key)
                : (f.default_value != null ? new JsonPrimitive(f.default_value) : null);
        // Arrays and objects give "", so a multi-select draft value is taken from start below
        // instead.
        String startText = start != null && start.isJsonPrimitive() ? start.getAsString() : "";
        List<String> opts = f.options != null ? f.options : new ArrayList<>();
        boolean drivesShowFor = isPropertyType(f);

        switch (in.type) {
            case "select": {
                List<String> items = new ArrayList<>();
                items.add(f.placeholder != null && !f.placeholder.isEmpty() ? f.placeholder : "Select…");
                items.addAll(opts);
                Spinner sp = spinner(items);
                // indexOf gives -1 for a value not in the options, which selects the placeholder
                // at 0; with options House and Shop and start "Shop", the selection is 1 + 1 = 2.
                sp.setSelection(opts.indexOf(startText) + 1);
                if (drivesShowFor) {
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { applyShowFor(); }
                        @Override public void onNothingSelected(AdapterView<?> p) {}
                    });
                }
                in.view = sp;
                break;
            }
            case "multi_select":
            case "checkbox": {
                // A checkbox without options is a single yes/no box; with options it is built like
                // multi_select.
                if ("checkbox".equals(in.type) && opts.isEmpty()) {
                    CheckBox cb = new CheckBox(this);
                    cb.setText(f.placeholder != null && !f.placeholder.isEmpty() ? f.placeholder : "Yes");
                    // Ticked for "true" or "yes" in any case, or exactly "1"; any other start
                    // value leaves it unticked.
                    cb.setChecked("true".equalsIgnoreCase(startText) || "yes".equalsIgnoreCase(startText) || "1".equals(startText));
                    in.view = cb;
                    break;
                }
                List<String> chosen = new ArrayList<>();
                // Takes a JSON array as it is, or splits a string on commas: "A, B" gives A and B,
                // while "" gives one empty entry that matches no option.
                if (start != null && start.isJsonArray()) {
                    for (JsonElement e : start.getAsJsonArray()) chosen.add(e.getAsString());
                } else {
                    for (String s : startText.split(",")) chosen.add(s.trim());
                }
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                in.boxes = new ArrayList<>();
                for (String o : opts) {
                    CheckBox cb = new CheckBox(this);
                    cb.setText(o);
                    cb.setChecked(chosen.contains(o));
                    if (drivesShowFor) cb.setOnCheckedChangeListener((b, c) -> applyShowFor());
                    box.addView(cb);
                    in.boxes.add(cb);
                }
                in.view = box;
                break;
            }
            case "photo":
            case "sketch": {
                Button b = new Button(this);
                b.setAllCaps(false);
                b.setText("photo".equals(in.type) ? "Take photo" : "Draw sketch");
                b.setOnClickListener(v -> {
                    if ("photo".equals(in.type)) takePhoto(in.key);
                    else startActivityForResult(new Intent(this, SketchActivity.class)
                            .putExtra(SketchActivity.EXTRA_FIELD_KEY, in.key), REQ_SKETCH);
                });
                in.fileLabel = text("", 12, 0xFF64748B);
                // A draft's path string goes into fileValues so the save keeps it; an array value
                // only shows its count and is not put in fileValues, so the save leaves the array
                // in data untouched.
                if (existing != null && !startText.isEmpty()) {
                    fileValues.put(in.key, startText);
                    in.fileLabel.setText("Attached: " + new File(startText).getName());
                } else if (start != null && start.isJsonArray()) {
                    in.fileLabel.setText(start.getAsJsonArray().size() + " attached");
                }
                in.view = b;
                break;
            }
            default: {
                EditText et = new EditText(this);
                if (f.placeholder != null) et.setHint(f.placeholder);
                et.setText(startText);
                if ("number".equals(in.type)) {
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                } else if ("textarea".equals(in.type)) {
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    et.setMinLines(3);
                } else if ("date".equals(in.type)) {
                    // Not focusable so no keyboard opens; a tap opens the date picker, which
                    // writes the text.
                    et.setFocusable(false);
                    et.setOnClickListener(v -> pickDate(et));
                }
                // Only the property-type input re-runs applyShowFor on change; other fields do not
                // affect visibility.
                if (drivesShowFor) {
                    et.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                        @Override public void afterTextChanged(Editable s) { applyShowFor(); }
                    });
                }
                in.view = et;
            }
        }
        row.addView(in.view);
        if (in.fileLabel != null) row.addView(in.fileLabel);
        inputs.add(in);
        return row;
    }

    /** The field's current value, or null for a photo/sketch field with nothing new to write. */
    private JsonElement valueOf(Input in) {
        // A spinner at the placeholder gives "", boxes give a JSON array of the ticked option
        // texts, a single checkbox gives a boolean, a text box gives its trimmed text, and a
        // photo/sketch field gives its path or null.
        if (in.view instanceof Spinner) {
            Spinner sp = (Spinner) in.view;
            return new JsonPrimitive(sp.getSelectedItemPosition() > 0 ? String.valueOf(sp.getSelectedItem()) : "");
        }
        if (in.boxes != null) {
            JsonArray arr = new JsonArray();
            for (CheckBox cb : in.boxes) if (cb.isChecked()) arr.add(cb.getText().toString());
            return arr;
        }
        if (in.view instanceof CheckBox) return new JsonPrimitive(((CheckBox) in.view).isChecked());
        if (in.view instanceof EditText) return new JsonPrimitive(((EditText) in.view).getText().toString().trim());
        String path = fileValues.get(in.key);
        return path != null ? new JsonPrimitive(path) : null;
    }

    /**
     * A false boolean counts as blank, so an unticked required single checkbox fails the required
     * check; an array is blank when empty and a string when only whitespace.
     */
    private static boolean isBlank(JsonElement v) {
        if (v == null || v.isJsonNull()) return true;
        if (v.isJsonArray()) return v.getAsJsonArray().size() == 0;
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) return !v.getAsBoolean();
        return v.isJsonPrimitive() && v.getAsString().trim().isEmpty();
    }

    /**
     * Matches key "property_type" or "property_types" exactly, or "Type of property" as key or
     * label in any case.
     */
    private static boolean isPropertyType(FormTemplate.FormField f) {
        return "property_type".equals(f.field_key) || "property_types".equals(f.field_key)
                || "Type of property".equalsIgnoreCase(f.field_key) || "Type of property".equalsIgnoreCase(f.label);
    }

    /** The chosen property type(s): from the property-type field, else what the draft already had. */
    private List<String> propertyTypes() {
        // The first property-type input decides, even when its value is empty; only with no such
        // input does it fall back to the row's stored propertyType, where "House , Shop" splits
        // into House and Shop.
        List<String> out = new ArrayList<>();
        for (Input in : inputs) {
            if (!isPropertyType(in.field)) continue;
            JsonElement v = valueOf(in);
            if (v != null && v.isJsonArray()) {
                for (JsonElement e : v.getAsJsonArray()) out.add(e.getAsString());
            } else if (!isBlank(v) && v.isJsonPrimitive() && !v.getAsJsonPrimitive().isBoolean()) {
                out.add(v.getAsString());
            }
            return out;
        }
        if (existing != null && existing.propertyType != null && !existing.propertyType.trim().isEmpty()) {
            out.addAll(Arrays.asList(existing.propertyType.trim().split("\\s*,\\s*")));
        }
        return out;
    }

    /** A field with show_for shows only while the property type is one of its values. */
    private void applyShowFor() {
        // Matching is trimmed and case-insensitive; a field with a non-empty show_for is hidden
        // while no property type is chosen, and a hidden field's value is still saved but skips
        // the required check.
        List<String> types = propertyTypes();
        for (Input in : inputs) {
            boolean show = in.field.show_for == null || in.field.show_for.isEmpty();
            if (!show) {
                for (String s : in.field.show_for) {
                    for (String t : types) if (s != null && s.trim().equalsIgnoreCase(t.trim())) show = true;
                }
            }
            in.row.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With no groups the spinners stay null, so the save adds no link code and keeps any link code
     * already in the draft's data.
     */
    private void buildGroupPicker() {
        groups = GroupLinkHelper.getGroups(this);
        formContainer.addView(text("Group", 14, 0xFF334155));
        if (groups.isEmpty()) {
            formContainer.addView(text("No groups on this phone yet. Sync to load them.", 12, 0xFF64748B));
            return;
        }
        List<String> names = new ArrayList<>();
        for (String[] g : groups) names.add(g[0].isEmpty() ? g[1] : g[0]);
        groupSpinner = spinner(names);
        partSpinner = spinner(Arrays.asList("Whole", "Part 1", "Part 2"));
        // "" for a new record, which matches no code; every group and part pair is tried and the
        // last match sets both spinners.
        String link = dataString(KEY_LINK);
        for (int i = 0; i < groups.size(); i++) {
            for (int p = 0; p < PARTS.length; p++) {
                if (link.equals(GroupLinkHelper.buildLinkCode(groups.get(i)[1], PARTS[p]))) {
                    groupSpinner.setSelection(i);
                    partSpinner.setSelection(p);
                }
            }
        }
        LinearLayout line = new LinearLayout(this);
        // The group spinner takes two thirds of the width and the part spinner one third.
        line.addView(groupSpinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
        line.addView(partSpinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        formContainer.addView(line);
    }

    /**
     * Opens on the date already in the box, or today when the text does not parse as yyyy-MM-dd.
     */
    private void pickDate(EditText et) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(et.getText().toString()));
        } catch (Exception ignored) {}
        // Calendar months count from 0, hence m + 1: month index 2 and day 5 write yyyy-03-05.
        new DatePickerDialog(this, (v, y, m, d) -> et.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    // ---------------------------------------------------------------- photos and sketches

    private void takePhoto(String key) {
        // Without camera permission, asks for it and stores a retry that calls takePhoto again
        // once granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            afterPermission = () -> takePhoto(key);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            return;
        }
        String warn = DeviceHealth.storageWarning(this);
        if (warn != null) Toast.makeText(this, warn, Toast.LENGTH_LONG).show();
        try {
            // Characters other than letters, digits and underscore become "_", so key "Front view"
            // gives photo_Front_view_ plus the first 8 characters of a random UUID and ".jpg".
            File f = new File(ImageUtils.getPhotosDir(this), "photo_" + key.replaceAll("[^A-Za-z0-9_]", "_")
                    + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg");
            Uri uri = FileProvider.getUriForFile(this, FILE_AUTHORITY, f);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set only after the content URI was built, so a failure here leaves no pending
            // capture.
            pendingPhotoKey = key;
            pendingPhotoFile = f;
            startActivityForResult(i, REQ_PHOTO);
        } catch (Exception e) {
            Toast.makeText(this, "Camera unavailable: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PHOTO) {
            File f = pendingPhotoFile;
            String key = pendingPhotoKey;
            // Cleared first so a repeated result finds no file and returns at once.
            pendingPhotoFile = null;
            if (f == null) return;
            // A cancelled or empty capture deletes the file so no stray file is kept.
            if (resultCode != RESULT_OK || !f.isFile() || f.length() == 0) {
                f.delete();
                return;
            }
            io.execute(() -> {
                scalePhoto(f);
                runOnUiThread(() -> setFile(key, f.getAbsolutePath()));
            });
        } else if (requestCode == REQ_SKETCH && resultCode == RESULT_OK && data != null) {
            // The sketch result carries its own field key, so no pending state is needed for
            // sketches.
            String key = data.getStringExtra(SketchActivity.EXTRA_FIELD_KEY);
            String path = data.getStringExtra(SketchActivity.EXTRA_RESULT_PATH);
            if (key != null && path != null) setFile(key, path);
        }
    }

    /** Shrinks the camera file to the data-saver edge and JPEG quality, in place. */
    private void scalePhoto(File f) {
        // Reads only the size first, then doubles the sample while half the longest side is still
        // at least max; with a 4000 px side and max 1600, 2000 >= 1600 gives sample 2 and 1000 <
        // 1600 stops, the 2000 px decode is then scaled by 0.8 to 1600 px, and any failure leaves
        // the camera file as it was.
        try {
            int max = DataSaverPrefs.photoMaxDim(this);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= max) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            if (b == null) return;
            int longest = Math.max(b.getWidth(), b.getHeight());
            if (longest > max) {
                float s = max / (float) longest;
                Bitmap scaled = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s), Math.round(b.getHeight() * s), true);
                b.recycle();
                b = scaled;
            }
            // Writes over the same file, so the stored path stays valid.
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, DataSaverPrefs.photoJpegQuality(this), out);
            }
            b.recycle();
        } catch (Exception ignored) {}
    }

    /** Stores a photo or sketch path under its field key, in the data and in the photos list. */
    private void setFile(String key, String path) {
        // The same local path goes into local_path, url and path, and replaces any earlier entry
        // for this key; the label of every input with this key is updated.
        fileValues.put(key, path);
        JsonObject o = new JsonObject();
        o.addProperty("field_key", key);
        o.addProperty("local_path", path);
        o.addProperty("url", path);
        o.addProperty("path", path);
        photoEntries.put(key, o);
        for (Input in : inputs) {
            if (key.equals(in.key) && in.fileLabel != null) in.fileLabel.setText("Attached: " + new File(path).getName());
        }
    }

    // ---------------------------------------------------------------- location

    private void withLocationPermission(Runnable action) {
        // Runs the action at once when permission is held, otherwise stores it in afterPermission
        // and asks.
        if (LocationHelper.hasPermission(this)) {
            action.run();
            return;
        }
        afterPermission = action;
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                LocationHelper.REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's location and camera requests are handled here.
        if (requestCode != LocationHelper.REQUEST_LOCATION && requestCode != REQ_CAMERA) return;
        boolean granted = false;
        // One granted permission is enough, so coarse location alone still runs the stored action.
        for (int r : grantResults) if (r == PackageManager.PERMISSION_GRANTED) granted = true;
        Runnable next = afterPermission;
        // Cleared before running, so an action that asks again can store its own retry without it
        // being wiped.
        afterPermission = null;
        if (granted && next != null) next.run();
        else if (!granted) Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
    }

    /** Gets a stable fix (progress in tvGpsQuickStatus), then opens the pin map to review it. */
    private void captureGps() {
        // Returns while a location request is running; gpsBusy is released in openPinMap or in the
        // error path with no point.
        if (gpsBusy) return;
        gpsBusy = true;
        tvGpsQuickStatus.setText("Acquiring GPS…");
        // Progress text goes to tvGpsQuickStatus; both onLocation forms open the pin map, with or
        // without an accuracy value.
        LocationHelper.getStableLocation(this, tvGpsQuickStatus::setText, new LocationHelper.LocationCallback2() {
            @Override public void onLocation(double lat, double lng) { openPinMap(lat, lng, null); }
            @Override public void onLocation(double lat, double lng, float acc) { openPinMap(lat, lng, acc); }
            @Override public void onError(String message) {
                tvGpsQuickStatus.setText(message);
                // Without a fix the current point can still be reviewed and moved.
                if (latitude != null && longitude != null) openPinMap(Double.NaN, Double.NaN, null);
                else gpsBusy = false;
            }
        });
    }

    /**
     * NaN coordinates mean there is no new position; the dialog then only shows the point already
     * set.
     */
    private void openPinMap(double lat, double lng, Float acc) {
        gpsBusy = false;
        // The activity may be closing by the time a location arrives, and showing a dialog then is
        // skipped.
        if (isFinishing()) return;
        LocationMapDialog dlg = new LocationMapDialog(this, new LocationMapDialog.Callback() {
            @Override public void onLocationChosen(double la, double ln) { checkLocation(la, ln, null); }
            @Override public void onLocationChosen(double la, double ln, Float a) { checkLocation(la, ln, a); }
            @Override public void onCancelled() { showLocationStatus(null); }
        });
        // A pinned point (from the map, or set by hand) stays put; the fix only updates the labels.
        if (latitude != null && longitude != null && (pinLocked || Double.isNaN(lat))) {
            dlg.setPinnedLocation(latitude, longitude, pinLocked);
        }
        // Without a new position gpsLat/gpsLng keep the previous values, so checkLocation compares
        // against the last position seen.
        if (!Double.isNaN(lat)) {
            gpsLat = lat;
            gpsLng = lng;
            dlg.setLocation(lat, lng, acc);
        }
        dlg.show();
    }

    /** Warns about poor accuracy, a pin far from GPS or a point outside the allowed area. */
    private void checkLocation(double lat, double lng, Float acc) {
        // Collects every warning that applies; with none the point is used at once, otherwise one
        // dialog lists them all, such as "The pin is 250 m from your GPS position." when the pin
        // is farther than the limit.
        List<String> warn = new ArrayList<>();
        if (acc != null && acc > GeoUtils.PIN_ACCURACY_WARN_M) {
            warn.add(String.format(Locale.US, "GPS accuracy is only ±%.0f m.", acc));
        }
        if (gpsLat != null) {
            double d = GeoUtils.distanceMeters(lat, lng, gpsLat, gpsLng);
            if (d > GeoUtils.PIN_GPS_MISMATCH_WARN_M) {
                warn.add(String.format(Locale.US, "The pin is %.0f m from your GPS position.", d));
            }
        }
        if (!TownshipBoundaryHelper.isInsideAllowedArea(this, lat, lng)) {
            warn.add("This point is outside " + TownshipBoundaryHelper.allowedAreaLabel(this) + ".");
        }
        if (warn.isEmpty()) {
            useLocation(lat, lng, acc);
            return;
        }
        // Cancel leaves the location as it was; only "Use anyway" stores the point.
        new AlertDialog.Builder(this)
                .setTitle("Check location")
                .setMessage(TextUtils.join("\n\n", warn))
                .setPositiveButton("Use anyway", (d, w) -> useLocation(lat, lng, acc))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void useLocation(double lat, double lng, Float acc) {
        // A choice without an accuracy value locks the pin; one with accuracy stays free to follow
        // the next position.
        latitude = lat;
        longitude = lng;
        // A GPS-placed point may move with the next fix; a point the user set stays pinned.
        pinLocked = acc == null;
        showLocationStatus(acc);
    }

    private void showLocationStatus(Float acc) {
        // Does nothing without a point, so the status text stays as it is.
        if (latitude == null || longitude == null) return;
        // An accuracy of 12.4 shows " ±12 m"; with no accuracy a locked pin shows " · pinned".
        tvGpsQuickStatus.setText("Location " + GeoUtils.formatCoordinates(latitude, longitude)
                + (acc != null ? String.format(Locale.US, " ±%.0f m", acc) : pinLocked ? " · pinned" : ""));
    }

    // ---------------------------------------------------------------- boundary

    private void addBoundaryPoint() {
        // Uses the same busy flag as captureGps; the point is rejected when
        // GeoUtils.isUsefulVertex says it is too close to the points already taken.
        if (gpsBusy) return;
        gpsBusy = true;
        tvPolygonStatus.setText("Getting GPS point…");
        LocationHelper.getStableLocation(this, tvPolygonStatus::setText, new LocationHelper.LocationCallback2() {
            @Override public void onLocation(double lat, double lng) {
                gpsBusy = false;
                if (!GeoUtils.isUsefulVertex(boundary, lat, lng)) {
                    tvPolygonStatus.setText("Too close to the last point. Move along the boundary.");
                    return;
                }
                boundary.add(new double[]{lat, lng});
                tvPolygonStatus.setText("Point " + boundary.size() + " added: " + GeoUtils.formatCoordinates(lat, lng));
            }
            @Override public void onError(String message) {
                gpsBusy = false;
                tvPolygonStatus.setText(message);
            }
        });
    }

    private void calculateArea() {
        // An area needs at least three points; the status shows the point count, the area summary
        // and the quality summary before the preview opens.
        if (boundary.size() < 3) {
            Toast.makeText(this, "Add at least 3 boundary points", Toast.LENGTH_SHORT).show();
            return;
        }
        GeoUtils.PolygonQuality q = GeoUtils.assessPolygon(boundary);
        String area = GeoUtils.formatAreaSummary(q.areaM2);
        tvPolygonStatus.setText(boundary.size() + " points · " + area + "\n" + q.summary);
        PlotPreviewDialog.show(this, latitude, longitude, boundary, area);
    }

    /** Reads back "lat, lng; lat, lng" as written by GeoUtils.formatPolygonVertices. */
    private void loadBoundary(String s) {
        // "12.5, 98.1; 12.6, 98.2" gives two points; any pair that fails to parse clears the whole
        // list so no partial boundary is kept.
        if (s == null || s.trim().isEmpty()) return;
        try {
            for (String p : s.split(";")) {
                String[] ll = p.split(",");
                boundary.add(new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())});
            }
            tvPolygonStatus.setText(boundary.size() + " boundary points");
        } catch (Exception e) {
            boundary.clear();
        }
    }

    // ---------------------------------------------------------------- saving

    private void saveSubmission(String completionStatus, boolean syncAfter) {
        // Ignored until onLoaded has set form.
        if (form == null) return;
        boolean asDraft = "draft".equals(completionStatus);

        // Edits are merged into the row's data, so keys set elsewhere (admin review) stay.
        JsonObject data = existingData.deepCopy();
        // A null value (a photo or sketch with nothing new) is skipped, so the old data under that
        // key is kept.
        for (Input in : inputs) {
            JsonElement v = valueOf(in);
            if (v != null) data.add(in.key, v);
        }
        if (groupSpinner != null) {
            data.addProperty(KEY_LINK, GroupLinkHelper.buildLinkCode(
                    groups.get(groupSpinner.getSelectedItemPosition())[1], PARTS[partSpinner.getSelectedItemPosition()]));
        }
        // Removed every time so a cleared boundary also drops any old boundary and area; the area
        // is written only when it is above zero.
        data.remove(KEY_BOUNDARY);
        data.remove(KEY_AREA);
        if (!boundary.isEmpty()) {
            data.addProperty(KEY_BOUNDARY, GeoUtils.formatPolygonVertices(boundary));
            double area = GeoUtils.polygonAreaSquareMeters(boundary);
            if (area > 0) data.addProperty(KEY_AREA, area);
        }

        // Only for a completed save: the first visible required field that is blank stops the save
        // before anything is written, shows a toast and scrolls to the field.
        if (!asDraft) {
            for (Input in : inputs) {
                if (!in.field.is_required || in.row.getVisibility() != View.VISIBLE || !isBlank(data.get(in.key))) continue;
                String label = in.field.label != null ? in.field.label : in.key;
                Toast.makeText(this, label + " is required", Toast.LENGTH_LONG).show();
                if (in.view instanceof EditText) ((EditText) in.view).setError("Required");
                // Posted so it runs after layout; the row's top is relative to formContainer, so
                // adding the container's top gives the scroll offset.
                formScrollView.post(() -> formScrollView.smoothScrollTo(0, formContainer.getTop() + in.row.getTop()));
                return;
            }
        }

        boolean editing = existing != null;
        long now = System.currentTimeMillis();
        LocalSubmissionEntity e = editing ? existing : new LocalSubmissionEntity();
        // The local id and creation time are set only on the first save of a new record; later
        // saves keep them.
        if (!editing) {
            e.localId = UUID.randomUUID().toString();
            e.createdAt = now;
        }
        List<String> types = propertyTypes();
        JsonArray photos = new JsonArray();
        for (JsonElement p : photoEntries.values()) photos.add(p);

        e.formTemplateId = form.id;
        e.formName = formName;
        e.propertyType = types.isEmpty() ? null : TextUtils.join(", ", types);
        e.dataJson = data.toString();
        e.photosJson = photos.toString();
        e.latitude = latitude;
        e.longitude = longitude;
        // Every save, edits included, sets status to "pending" and the completion status to the
        // button's choice.
        e.status = "pending";
        e.completionStatus = completionStatus;
        e.updatedAt = now;
        // Negative session ids are stored as 0.
        e.collectorId = Math.max(0, session.getUserId());
        e.tenantId = Math.max(0, session.getTenantId());

        // A second tap now updates the same row instead of adding another one.
        existing = e;
        // Makes the just-saved data the merge base for a later save from this screen.
        existingData = data;
        io.execute(new SaveSubmissionTask(this, editing, asDraft, e.localId, e,
                asDraft ? "Draft saved" : "Saved", syncAfter));
    }

    /** Runs on the save thread: writes the row, then reports and closes on the UI thread. */
    public void writeSubmission(
            boolean editing, boolean asDraft, String localId, LocalSubmissionEntity entity, String message, boolean syncAfter) {
        // Inserts a new row or updates the existing one; on failure it shows the error and keeps
        // the screen open, and only a completed save with a point calls PlotRegistry.markTakenAt.
        try {
            if (editing) db.submissionDao().update(entity);
            else db.submissionDao().insert(entity);
            if (!asDraft && entity.latitude != null && entity.longitude != null) {
                PlotRegistry.markTakenAt(this, entity.latitude, entity.longitude);
            }
        } catch (Exception ex) {
            runOnUiThread(() -> Toast.makeText(this, "Save failed: " + ex.getMessage(), Toast.LENGTH_LONG).show());
            return;
        }
        runOnUiThread(() -> {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            if (syncAfter) {
                // The application context is used because the activity finishes right after
                // starting the sync, and the sync toasts can appear after that.
                Context app = getApplicationContext();
                new SyncManager(app).syncOne(localId, new SyncManager.SyncCallback() {
                    @Override public void onSuccess(String msg) {
                        Toast.makeText(app, msg != null && !msg.isEmpty() ? msg : "Synced", Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onProgress(String msg) {}
                    @Override public void onError(String error) {
                        Toast.makeText(app, error, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Runs after a successful write whether or not a sync was started; the sync result is
            // not waited for.
            finish();
        });
    }

    // ---------------------------------------------------------------- small helpers

    /** A string value of the loaded row's data, or "" when missing or not a string. */
    private String dataString(String key) {
        // Reads from existingData, which is empty for a new record, so the result is "" there.
        JsonElement v = existingData.get(key);
        return v != null && v.isJsonPrimitive() ? v.getAsString() : "";
    }

    /**
     * setTextSize with a plain number uses scaled pixels (sp).
     */
    private TextView text(String s, int sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        return tv;
    }

    private Spinner spinner(List<String> items) {
        Spinner sp = new Spinner(this);
        sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        return sp;
    }

    private int dp(int v) {
        // Converts dp to pixels for this screen's density, rounded; at density 2.0, dp(10) gives
        // 20.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
