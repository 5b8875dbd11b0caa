/*
 * Logs in as admin, opens the form builder with the intent that home's create-form button starts,
 * and fills the field rows in fieldsContainer by child position. One test checks that a saved
 * template is created on the stub server and then comes back through a full SyncManager.syncAll
 * into the local forms table. The other checks the order of the refusals: a missing name is caught
 * first, and the offline check is met only once a name is set.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalFormEntity;
import com.pelteria.datacollector.network.SyncManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

public class FormBuilderActivityTest extends AppTestBase {

    @Test
    public void newTemplateIsCreatedOnServerAndDownloadedByNextSync() {
        FormBuilderActivity builder = openFromHome();
        type(builder, R.id.etFormName, "Water Point Audit");
        // The assertion at the end expects spinner position 4 to be stored as "select" with its
        // comma-separated options, and position 3 as "textarea".
        fillRow(builder, 0, "pump_state", "Pump state", 4, "Working, Broken");
        // The second row exists only after this click, which is why it is index 1.
        click(builder, R.id.btnAddField);
        fillRow(builder, 1, "notes", "Notes", 3, "");
        click(builder, R.id.btnSaveForm);
        // The message carries the latest toast, so a refused save shows its reason when the wait
        // times out.
        waitUntil(builder::isFinishing, "form created: " + ShadowToast.getTextOfLatestToast());

        AtomicBoolean synced = new AtomicBoolean();
        // Any sync error fails the test by throwing from the callback.
        new SyncManager(app).syncAll(new SyncManager.SyncCallback() {
            @Override public void onSuccess(String message) { synced.set(true); }
            @Override public void onProgress(String message) {}
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        waitUntil(synced::get, "sync");
        LocalFormEntity form = null;
        // The new template's id is not known here, so it is found by name among the active local
        // forms.
        for (LocalFormEntity f : AppDatabase.getInstance(app).formDao().getAllActive()) {
            if ("Water Point Audit".equals(f.name)) form = f;
        }
        assertNotNull("downloaded form", form);
        // Substring checks accept any key order or spacing in the stored JSON.
        assertTrue(form.fieldsJson, form.fieldsJson.contains("\"pump_state\"")
                && form.fieldsJson.contains("\"select\"") && form.fieldsJson.contains("\"Broken\"")
                && form.fieldsJson.contains("\"notes\"") && form.fieldsJson.contains("\"textarea\""));
    }

    @Test
    public void templateWithoutNameOrOfflineIsRefused() {
        FormBuilderActivity builder = openFromHome();
        // No form name is typed, so the name check fires first even though the device is online.
        fillRow(builder, 0, "pump_state", "Pump state", 0, "");
        click(builder, R.id.btnSaveForm);
        assertEquals("Form name required", ShadowToast.getTextOfLatestToast());

        type(builder, R.id.etFormName, "Water Point Audit");
        // Going offline only after the name is set makes the connection check the next refusal.
        setOnline(false);
        click(builder, R.id.btnSaveForm);
        assertEquals("Internet required to create form on server", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the builder open.
        assertFalse(builder.isFinishing());
    }

    private FormBuilderActivity openFromHome() {
        login("admin", "admin123");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.btnCreateForm);
        // The builder is started from the exact intent home fired, extras included.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FormBuilderActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FormBuilderActivity.class, next).setup().get();
    }

    private static void fillRow(FormBuilderActivity builder, int index, String key, String label, int type, String options) {
        // Each field row holds its key, label, type spinner and options as children 0 to 3.
        LinearLayout row = (LinearLayout) ((LinearLayout) builder.findViewById(R.id.fieldsContainer)).getChildAt(index);
        ((EditText) row.getChildAt(0)).setText(key);
        ((EditText) row.getChildAt(1)).setText(label);
        ((Spinner) row.getChildAt(2)).setSelection(type);
        ((EditText) row.getChildAt(3)).setText(options);
    }
}
