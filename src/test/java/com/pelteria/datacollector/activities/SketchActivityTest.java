/*
 * Tests the sketch screen, which is opened with a field_key extra. The drawing view is the first
 * child of sketchContainer, and touch events are dispatched to it directly. Drawing and saving
 * must finish with RESULT_OK and return the same field_key with a path to a JPEG file. Saving a
 * blank canvas must keep the screen open, and the door tool on an upright wall must draw its swing
 * arc at a checked pixel.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.utils.SketchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class SketchActivityTest extends AppTestBase {

    @Test
    public void drawingAndSavingReturnsJpegPathForTheField() throws Exception {
        SketchActivity activity = open();
        // The sketch view is added to the container at runtime, so it is taken by position rather
        // than by id.
        View sketch = ((FrameLayout) activity.findViewById(R.id.sketchContainer)).getChildAt(0);
        // Down, move and up events form one stroke through (20,20), (60,80) and (120,90), with
        // event times of 0, 10 and 20 ms.
        sketch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        sketch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
        sketch.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 90, 0));
        click(activity, R.id.btnSketchSave);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The field_key is echoed back so the caller knows which form field the sketch belongs to.
        assertEquals("site_sketch", result.getStringExtra("field_key"));
        File jpeg = new File(result.getStringExtra("sketch_path"));
        assertTrue(jpeg.isFile());
        byte[] head = new byte[3];
        try (InputStream in = new FileInputStream(jpeg)) {
            // Asserting that exactly 3 bytes were read also proves the file is at least that long.
            assertEquals(3, in.read(head));
        }
        // The file must begin with the JPEG signature bytes.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, head);
    }

    @Test
    public void savingEmptyCanvasKeepsScreenOpen() {
        SketchActivity activity = open();
        click(activity, R.id.btnSketchSave);
        assertFalse(activity.isFinishing());
        assertEquals("Draw something first, or cancel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void doorOnUprightWallSwingsFromTheOpening() {
        SketchActivity activity = open();
        click(activity, R.id.toolDoor);
        SketchView sketch = (SketchView) ((FrameLayout) activity.findViewById(R.id.sketchContainer)).getChildAt(0);
        // Dragging at a fixed x of 100 from y 110 to y 190 makes an upright wall whose middle is
        // (100,150).
        sketch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 110, 0));
        sketch.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 190, 0));
        // The quarter arc (radius 68 about (167,150)) leaves the wall at its middle and passes (118,102).
        int px = sketch.toBitmap().getPixel(118, 102);
        // The pixel's red channel must exceed its blue channel by more than 60; on failure the
        // message shows the pixel in hex.
        assertTrue(Integer.toHexString(px), Color.red(px) - Color.blue(px) > 60);
    }

    private static SketchActivity open() {
        // The activity returns this field_key in its result.
        Intent intent = new Intent().putExtra("field_key", "site_sketch");
        return Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
    }
}
