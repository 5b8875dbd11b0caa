/*
 * Lets a user define a form template on the device and send it to the server. Each tap of the add
 * button appends a block of four inputs to fieldsContainer and records the same views in
 * fieldRows, so the layout and the list stay in step; one block is added at startup. Saving walks
 * fieldRows in order, builds a JSON body of name, description and fields, and posts it with the
 * session token. A successful reply closes the screen; nothing is stored locally here.
 */
package com.pelteria.datacollector.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.models.FormTemplate;
import com.pelteria.datacollector.network.ApiClient;
import com.pelteria.datacollector.utils.NetworkUtils;
import com.pelteria.datacollector.utils.SessionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormBuilderActivity extends AppCompatActivity {

    private SessionManager session;
    private EditText etFormName;
    private EditText etDescription;
    private LinearLayout fieldsContainer;
    /**
     * Holds the input views of every field block in the order they were added. saveForm reads this
     * list, not the layout, so each new block must be added here as well as to fieldsContainer.
     */
    private final List<FieldRow> fieldRows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_builder);

        session = CamaApp.getInstance().getSessionManager();
        etFormName = findViewById(R.id.etFormName);
        etDescription = findViewById(R.id.etDescription);
        fieldsContainer = findViewById(R.id.fieldsContainer);
        Button btnAddField = findViewById(R.id.btnAddField);
        Button btnSave = findViewById(R.id.btnSaveForm);

        btnAddField.setOnClickListener(v -> addFieldRow());
        btnSave.setOnClickListener(v -> saveForm());
        // Starts the screen with one empty field block so there is something to fill in before
        // tapping add.
        addFieldRow();
    }

    /**
     * Builds one field block from views created in code and registers it in both the layout and
     * fieldRows. Blocks are only ever added here; nothing in this class removes them.
     */
    private void addFieldRow() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, 16, 0, 16);
        row.setBackgroundColor(0xFFE8EEF4);
        // Converts 12 dp to pixels using screen density, so a density of 2.0 gives 24 px on each
        // side.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);

        EditText keyEt = new EditText(this);
        keyEt.setHint("Field key (e.g. owner_name)");
        keyEt.setBackgroundResource(android.R.drawable.edit_text);
        EditText labelEt = new EditText(this);
        labelEt.setHint("Label");
        labelEt.setBackgroundResource(android.R.drawable.edit_text);
        Spinner typeSpinner = new Spinner(this);
        // The selected string is sent unchanged as field_type, and the first entry, text, is what
        // a new spinner shows.
        String[] types = {"text", "number", "date", "textarea", "select", "multi_select", "checkbox", "photo"};
        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, types));
        EditText optionsEt = new EditText(this);
        optionsEt.setHint("Options (comma-separated, for select/multi)");
        optionsEt.setBackgroundResource(android.R.drawable.edit_text);

        row.addView(keyEt);
        row.addView(labelEt);
        row.addView(typeSpinner);
        row.addView(optionsEt);
        fieldsContainer.addView(row);

        FieldRow fr = new FieldRow();
        fr.keyEt = keyEt;
        fr.labelEt = labelEt;
        fr.typeSpinner = typeSpinner;
        fr.optionsEt = optionsEt;
        fieldRows.add(fr);
    }

    private void saveForm() {
        // Connectivity is checked first because the form is only created on the server; nothing is
        // queued for later when offline.
        if (!NetworkUtils.isOnline(this)) {
            Toast.makeText(this, "Internet required to create form on server", Toast.LENGTH_LONG).show();
            return;
        }
        String name = etFormName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "Form name required", Toast.LENGTH_SHORT).show();
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("description", etDescription.getText().toString().trim());
        JsonArray fields = new JsonArray();
        int order = 0;
        // A block whose key or label is blank after trimming is skipped entirely, so a leftover
        // empty block adds no field.
        for (FieldRow fr : fieldRows) {
            String key = fr.keyEt.getText().toString().trim();
            String label = fr.labelEt.getText().toString().trim();
            if (key.isEmpty() || label.isEmpty()) continue;
            JsonObject f = new JsonObject();
            f.addProperty("field_key", key);
            f.addProperty("label", label);
            f.addProperty("field_type", fr.typeSpinner.getSelectedItem().toString());
            // order counts only accepted fields, so indexes stay contiguous: if the second of
            // three blocks is blank, the other two get 0 and 1.
            f.addProperty("order_index", order++);
            String opts = fr.optionsEt.getText().toString().trim();
            if (!opts.isEmpty()) {
                JsonArray optArr = new JsonArray();
                // Splits on commas and trims each piece, so "a, b,,c" yields a, b, an empty string
                // and c. Options are attached whenever the text is non-empty, whatever type is
                // selected.
                for (String o : opts.split(",")) optArr.add(o.trim());
                f.add("options", optArr);
            }
            fields.add(f);
        }
        body.add("fields", fields);

        // The stored session token is prefixed with Bearer and passed as the first argument of
        // createForm.
        String token = "Bearer " + session.getToken();
        ApiClient.getService().createForm(token, body).enqueue(new Callback<FormTemplate>() {
            @Override
            public void onResponse(Call<FormTemplate> call, Response<FormTemplate> response) {
                // Any 2xx status counts as success. The returned template is not read, which is
                // why the toast tells the user to sync to get the form.
                if (response.isSuccessful()) {
                    Toast.makeText(FormBuilderActivity.this, "Form created! Sync to download it.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(FormBuilderActivity.this, "Failed: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<FormTemplate> call, Throwable t) {
                Toast.makeText(FormBuilderActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Groups the four views of one field block so saveForm can read their values at save time.
     */
    private static class FieldRow {
        EditText keyEt;
        EditText labelEt;
        Spinner typeSpinner;
        EditText optionsEt;
    }
}
