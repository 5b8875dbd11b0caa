/*
 * Hosts a full-screen drawing canvas where the user sketches and then saves the result as a JPEG
 * image for the calling screen. The caller's field key comes in through the intent and is sent
 * back with the saved file's absolute path when the user saves, and Cancel returns RESULT_CANCELED
 * with no data. The SketchView is built in code and shared by every click handler. The tool rows
 * switch its drawing mode, the room chips add preset rooms, and Undo and Clear act on it directly.
 * Choosing a tool updates the tool label and the highlight on every tool row together.
 */
package com.pelteria.datacollector.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelteria.datacollector.R;
import com.pelteria.datacollector.utils.ImageUtils;
import com.pelteria.datacollector.utils.SketchView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class SketchActivity extends AppCompatActivity {

    /**
     * These keys are read from the incoming intent and written to the result. EXTRA_FIELD_KEY is
     * echoed back so the caller can match the sketch to the field it asked for.
     */
    public static final String EXTRA_FIELD_KEY = "field_key";
    public static final String EXTRA_RESULT_PATH = "sketch_path";

    private SketchView sketchView;
    private String fieldKey;

    private TextView activeToolLabel;
    private LinearLayout toolPen, toolLine, toolRect, toolCircle, toolDim, toolText;
    private LinearLayout toolRoom, toolDoor, toolWindow;
    /**
     * Holds all nine tool rows so that selectTool can reset every highlight. An entry is null when
     * the layout lacks that view.
     */
    private LinearLayout[] toolViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sketch);

        fieldKey = getIntent().getStringExtra(EXTRA_FIELD_KEY);
        // Falls back to "sketch" so that neither the file name nor the result extra carries a null
        // key.
        if (fieldKey == null) fieldKey = "sketch";

        FrameLayout container = findViewById(R.id.sketchContainer);
        sketchView = new SketchView(this);
        // The canvas is created here rather than in the layout, and it fills the container in both
        // directions.
        container.addView(sketchView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        activeToolLabel = findViewById(R.id.activeToolLabel);

        toolPen = findViewById(R.id.toolPen);
        toolLine = findViewById(R.id.toolLine);
        toolRect = findViewById(R.id.toolRect);
        toolCircle = findViewById(R.id.toolCircle);
        toolDim = findViewById(R.id.toolDim);
        toolText = findViewById(R.id.toolText);
        toolRoom = findViewById(R.id.toolRoom);
        toolDoor = findViewById(R.id.toolDoor);
        toolWindow = findViewById(R.id.toolWindow);

        toolViews = new LinearLayout[]{
                toolPen, toolLine, toolRect, toolCircle, toolDim,
                toolText, toolRoom, toolDoor, toolWindow
        };

        // A tool gets a listener only if the layout has its row. The string passed is the text
        // shown in activeToolLabel, so DIMENSION appears as "Size".
        if (toolPen != null) toolPen.setOnClickListener(v -> selectTool(SketchView.Tool.PEN, toolPen, "Pen"));
        if (toolLine != null) toolLine.setOnClickListener(v -> selectTool(SketchView.Tool.LINE, toolLine, "Line"));
        if (toolRect != null) toolRect.setOnClickListener(v -> selectTool(SketchView.Tool.RECT, toolRect, "Rectangle"));
        if (toolCircle != null) toolCircle.setOnClickListener(v -> selectTool(SketchView.Tool.CIRCLE, toolCircle, "Circle"));
        if (toolDim != null) toolDim.setOnClickListener(v -> selectTool(SketchView.Tool.DIMENSION, toolDim, "Size"));
        if (toolText != null) toolText.setOnClickListener(v -> selectTool(SketchView.Tool.TEXT, toolText, "Text"));

        if (toolRoom != null) toolRoom.setOnClickListener(v -> selectTool(SketchView.Tool.ROOM, toolRoom, "Room"));
        if (toolDoor != null) toolDoor.setOnClickListener(v -> selectTool(SketchView.Tool.DOOR, toolDoor, "Door"));
        if (toolWindow != null) toolWindow.setOnClickListener(v -> selectTool(SketchView.Tool.WINDOW, toolWindow, "Window"));

        View toolUndo = findViewById(R.id.toolUndo);
        if (toolUndo != null) toolUndo.setOnClickListener(v -> sketchView.undo());

        View btnClear = findViewById(R.id.btnSketchClear);
        if (btnClear != null) btnClear.setOnClickListener(v -> sketchView.clear());

        View btnCancel = findViewById(R.id.btnSketchCancel);
        if (btnCancel != null) btnCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        View btnSave = findViewById(R.id.btnSketchSave);
        if (btnSave != null) btnSave.setOnClickListener(v -> saveAndFinish());

        int[] quickIds = {
                R.id.roomBedroom, R.id.roomLounge, R.id.roomKitchen,
                R.id.roomBath, R.id.roomOther
        };
        String[] quickNames = {"Bedroom", "Lounge", "Kitchen", "Bathroom", "Room"};
        // quickIds and quickNames are paired by index and must stay the same length and order. For
        // example, index 3 ties roomBath to "Bathroom".
        for (int i = 0; i < quickIds.length; i++) {
            // Copied into a final local so that each chip's lambda captures its own name.
            final String nm = quickNames[i];
            View chip = findViewById(quickIds[i]);
            if (chip != null) {
                chip.setOnClickListener(v -> {
                    sketchView.addQuickRoom(nm);
                    Toast.makeText(this, nm + " added — or use Room tool to draw custom size",
                            Toast.LENGTH_SHORT).show();
                });
            }
        }

        // Applies the Pen highlight at startup so the screen matches an initial tool. This is
        // skipped if the layout has no Pen row.
        if (toolPen != null) selectTool(SketchView.Tool.PEN, toolPen, "Pen");
    }

    /**
     * Sets the canvas tool, then walks every row. Only the row identical to active gets the
     * selected background, white bold label text and the other styling; all remaining rows are
     * reset to normal.
     */
    private void selectTool(SketchView.Tool tool, LinearLayout active, String name) {
        sketchView.setTool(tool);
        if (activeToolLabel != null) activeToolLabel.setText(name);
        if (toolViews == null) return;
        for (LinearLayout row : toolViews) {
            if (row == null) continue;
            boolean on = (row == active);
            row.setBackgroundResource(on ? R.drawable.bg_sketch_tool_selected : R.drawable.bg_sketch_tool_normal);
            // Only restyles the label when a row's second child is a TextView. Other rows change
            // background only.
            if (row.getChildCount() >= 2 && row.getChildAt(1) instanceof TextView) {
                TextView label = (TextView) row.getChildAt(1);
                label.setTextColor(on ? 0xFFFFFFFF : 0xFFB8D4E8);
                label.setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            }
        }
    }

    private void saveAndFinish() {
        // An empty canvas is not saved and the activity stays open, so the caller gets no result
        // yet.
        if (sketchView.isEmpty()) {
            Toast.makeText(this, "Draw something first, or cancel", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Bitmap bmp = sketchView.toBitmap();
            File dir = ImageUtils.getPhotosDir(this);
            // The name joins the field key with the first 8 characters of a random UUID. For key
            // "floor", that gives a name like sketch_floor_3f2a9c1b.jpg, so repeated saves for one
            // field do not overwrite each other.
            File out = new File(dir, "sketch_" + fieldKey + "_"
                    + UUID.randomUUID().toString().substring(0, 8) + ".jpg");
            FileOutputStream fos = new FileOutputStream(out);
            // Encodes as JPEG at quality 90 into the photos directory returned by ImageUtils.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            // The bitmap is not used after writing, so its memory is released before the activity
            // finishes.
            bmp.recycle();

            Intent data = new Intent();
            data.putExtra(EXTRA_FIELD_KEY, fieldKey);
            data.putExtra(EXTRA_RESULT_PATH, out.getAbsolutePath());
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
