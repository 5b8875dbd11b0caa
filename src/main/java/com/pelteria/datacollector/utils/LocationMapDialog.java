/*
 * Shows a near-full-width dialog around a local web map page and keeps one chosen point in step
 * between the page and the native controls. Host code feeds it live GPS fixes, saved pins or error
 * text, and the page reports taps and drags back through a JavaScript bridge. Pins sent before the
 * page has loaded wait in the pending fields and are replayed after load. Use location hands the
 * point to the callback, while Cancel, back or an outside touch report a cancel. View updates are
 * posted to the main looper.
 */
package com.pelteria.datacollector.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.pelteria.datacollector.R;

/**
 * Full-width modal with a web pin map.
 * User drags or taps the pin; Use location / auto-close returns it to the form.
 */
public class LocationMapDialog {

    /**
     * Receives the result: Use with a point calls the three-argument onLocationChosen, Cancel or a
     * cancel of the dialog calls onCancelled, and Use with no point yet closes without calling
     * either.
     */
    public interface Callback {
        void onLocationChosen(double lat, double lng);

        /**
         * @param accuracyM GPS accuracy when the pin came from a live fix; {@code null} when the pin was
         *                  manually adjusted.
         */
        default void onLocationChosen(double lat, double lng, Float accuracyM) {
            // The dialog calls only this three-argument form, so implementations that override
            // just the two-argument form lose the accuracy here.
            onLocationChosen(lat, lng);
        }

        void onCancelled();
    }

    private final Dialog dialog;
    private final WebView webMap;
    private final TextView tvStatus;
    private final TextView tvCoords;
    private final Button btnUse;

    /**
     * The bridge and the host setters post their view work here before touching views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * NaN in either coordinate means no point yet. In that state Use sends nothing, and setError
     * disables the button.
     */
    private double lat = Double.NaN;
    private double lng = Double.NaN;
    /**
     * Set by a tap, drag or prefill report from the page, or by setPinnedLocation with lockUser.
     * Once set, live fixes no longer move the pin, and only setPinnedLocation(…, false) clears it.
     */
    private boolean userPinned = false;
    /**
     * Set by onPageFinished and never cleared. Until then pushToMap and pushPin store into the
     * pending fields instead of running script.
     */
    private boolean mapReady = false;
    private boolean autoClose = false;
    /**
     * Accuracy of the latest fix that carried one. It is handed to the callback only while the pin
     * is not user-placed.
     */
    private Float lastAccuracyM = null;

    /** Point to apply once the map page has finished loading. */
    private Double pendingLat = null;
    /**
     * Both are set or both are null. The replay clears them only for a locked pin, so an unlocked
     * pending pin is resent on each delayed replay.
     */
    private Double pendingLng = null;

    /** True when the pending pin is a user-adjusted position. */
    private boolean pendingLockUser = false;
    /** Optional GPS accuracy for the pending live fix (null = manual pin). */
    private Float pendingAccuracy = null;

    public LocationMapDialog(Context context, Callback callback) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = LayoutInflater.from(context).inflate(R.layout.dialog_location_map, null);
        dialog.setContentView(root);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            // 98% of the screen width, truncated: a 1080 px display gives 1058 px. The height
            // follows the content.
            int w = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.98);
            dialog.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        webMap = root.findViewById(R.id.webMap);
        tvStatus = root.findViewById(R.id.tvMapStatus);
        tvCoords = root.findViewById(R.id.tvMapCoords);
        btnUse = root.findViewById(R.id.btnMapUse);
        Button btnCancel = root.findViewById(R.id.btnMapCancel);

        WebSettings s = webMap.getSettings();
        s.setJavaScriptEnabled(true);
        try {
            // On API 23 and older the web view draws in software with high render priority. Any
            // exception from these calls is ignored so setup carries on.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                webMap.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                s.setRenderPriority(WebSettings.RenderPriority.HIGH);
            }
        } catch (Exception ignored) {}
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Exposed to the page as window.AndroidPin, which calls onPinMoved with the new point and
        // a source string. The body is posted to the main looper because bridge calls do not
        // arrive on the UI thread.
        webMap.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onPinMoved(double mlat, double mlng, String source) {
                main.post(() -> {
                    lat = mlat;
                    lng = mlng;
                    // Only these three sources mark the pin as the user's. Any other source leaves
                    // the flag as it was, so this code never turns it back to false.
                    if ("tap".equals(source) || "drag".equals(source) || "prefill".equals(source)) {
                        userPinned = true;
                    }
                    String src = userPinned ? "  ·  pinned by you" : "";
                    tvCoords.setText(String.format("%.6f, %.6f%s", mlat, mlng, src));
                    tvStatus.setText(userPinned
                            ? "Pin set — drag or tap to adjust, then Use location"
                            : "Location ready — review pin, then Use location");
                    btnUse.setEnabled(true);
                });
            }
        }, "AndroidPin");
        webMap.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // The pending pin is applied twice, 120 ms and 450 ms after load. The first pass
                // clears a locked pending pin, so the second pass resends the current lat/lng
                // instead; an unlocked pending pin is resent both times.
                mapReady = true;
                main.postDelayed(LocationMapDialog.this::applyPendingPinToMap, 120);
                main.postDelayed(LocationMapDialog.this::applyPendingPinToMap, 450);
            }
        });
        webMap.loadUrl("file:///android_asset/map_location.html");

        // dismiss() does not fire the cancel listener, so onCancelled is called here directly.
        // Back and outside touch reach it through the cancel listener below.
        btnCancel.setOnClickListener(v -> { dialog.dismiss(); if (callback != null) callback.onCancelled(); });
        btnUse.setOnClickListener(v -> {
            if (!Double.isNaN(lat) && !Double.isNaN(lng) && callback != null) {
                // A moved pin sends null accuracy, telling the callback the point was placed by
                // hand. An untouched GPS pin passes its last known accuracy.
                Float acc = userPinned ? null : lastAccuracyM;
                callback.onLocationChosen(lat, lng, acc);
            }
            // The dialog closes even with no point, and in that case no callback runs.
            dialog.dismiss();
        });

        dialog.setOnCancelListener(d -> { if (callback != null) callback.onCancelled(); });
    }

    public void show() { dialog.show(); }

    public void dismiss() { try { dialog.dismiss(); } catch (Exception ignored) {} }

    public boolean isShowing() { return dialog.isShowing(); }

    public void setStatus(String text) {
        main.post(() -> tvStatus.setText(text != null ? text : ""));
    }

    /** Update pin from a live GPS fix (unless the user already dragged/tapped). */
    public void setLocation(double latitude, double longitude, Float accuracyM) {
        // A user-placed pin wins over GPS: the fix is discarded and only the labels are redrawn
        // from the existing point.
        if (userPinned) {
            main.post(() -> {
                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    tvCoords.setText(String.format("%.6f, %.6f  ·  pinned by you",
                            lat, lng));
                    tvStatus.setText("Your pin is locked — GPS is available but will not move it");
                    btnUse.setEnabled(true);
                }
            });
            return;
        }

        // Stored before the UI post, so getLat/getLng and Use see the fix before the labels
        // change.
        lat = latitude;
        lng = longitude;
        // A fix without accuracy keeps the previous accuracy instead of clearing it.
        if (accuracyM != null) lastAccuracyM = accuracyM;
        main.post(() -> {
            String acc = accuracyM != null ? String.format("  ±%.0f m", accuracyM) : "";
            tvCoords.setText(String.format("%.6f, %.6f%s", latitude, longitude, acc));
            tvStatus.setText("Location captured — tap map to fine-tune pin if needed");
            btnUse.setEnabled(true);
            // If the page has not loaded yet, this queues the fix, with its accuracy, as the
            // pending pin.
            pushToMap(latitude, longitude, accuracyM);
            if (autoClose) {
                // Every fix schedules its own click 1.4 s later. The isShowing and isEnabled
                // checks make the later clicks do nothing once the dialog has closed or setError
                // has disabled Use.
                main.postDelayed(() -> { if (dialog.isShowing() && btnUse.isEnabled()) btnUse.performClick(); }, 1400);
            }
        });
    }

    /** Load a saved pin — no live GPS accuracy. */
    public void setPinnedLocation(double latitude, double longitude, boolean lockUser) {
        // A saved pin carries no accuracy. lockUser alone decides whether later fixes may move it,
        // which can also clear an earlier user pin.
        lat = latitude;
        lng = longitude;
        lastAccuracyM = null;
        userPinned = lockUser;
        main.post(() -> {
            tvCoords.setText(String.format("%.6f, %.6f%s",
                    latitude, longitude, lockUser ? "  ·  pinned by you" : ""));
            tvStatus.setText(lockUser
                    ? "Map pin loaded — drag or tap to adjust, then Use location"
                    : "Location set — review pin, then Use location");
            btnUse.setEnabled(true);
            if (mapReady) {
                pushPin(latitude, longitude, lockUser);
            } else {
                pendingLat = latitude;
                pendingLng = longitude;
                pendingLockUser = lockUser;
                // Accuracy is dropped so that the replay calls only setPin and never showLocation
                // for this pin.
                pendingAccuracy = null;
            }
        });
    }

    public void setError(String message) {
        main.post(() -> {
            tvStatus.setText(message != null ? message : "GPS failed");
            // Use stays enabled if an earlier fix or pin already gave a point. Only with no point
            // at all is it disabled.
            if (Double.isNaN(lat) || Double.isNaN(lng)) btnUse.setEnabled(false);
        });
    }

    /** Return to form after a short delay when GPS capture completes. */
    public void setAutoClose(boolean autoClose) { this.autoClose = autoClose; }

    public boolean isUserPinned() { return userPinned; }

    public double getLat() { return lat; }

    public double getLng() { return lng; }

    private void applyPendingPinToMap() {
        if (!mapReady) return;
        try {
            if (pendingLat != null && pendingLng != null) {
                double pinLat = pendingLat;
                double pinLng = pendingLng;
                boolean lock = pendingLockUser;
                Float acc = pendingAccuracy;
                pushPin(pinLat, pinLng, lock);
                // A pending GPS pin that has accuracy is also sent through showLocation; a locked
                // pin never is.
                if (acc != null && !lock) pushToMap(pinLat, pinLng, acc);
                if (lock) {
                    pendingLat = null;
                    pendingLng = null;
                    pendingAccuracy = null;
                }
            } else if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                if (userPinned) pushPin(lat, lng, true);
                else pushToMap(lat, lng, null);
            }
            if (webMap != null) {
                // Asks the page's map object, when it has invalidateSize, to recompute its size
                // after the dialog layout. Errors inside the page are caught by the script itself.
                webMap.evaluateJavascript(
                        "(function(){try{if(window.map&&window.map.invalidateSize){"
                                + "window.map.invalidateSize(true);}}catch(e){}})();",
                        null);
            }
        } catch (Exception ignored) {}
    }

    private void pushToMap(double latitude, double longitude, Float accuracyM) {
        if (!mapReady) {
            pendingLat = latitude;
            pendingLng = longitude;
            pendingAccuracy = accuracyM;
            pendingLockUser = false;
            return;
        }
        // A missing accuracy becomes a JS null literal. For example (-15.5, 35.2, 8.0f) yields
        // showLocation(-15.5,35.2,8.0).
        String acc = accuracyM != null ? String.valueOf(accuracyM) : "null";
        String js = "(function(){try{if(window.showLocation)showLocation("
                + latitude + "," + longitude + "," + acc + ");}catch(e){}})();";
        webMap.evaluateJavascript(js, null);
    }

    private void pushPin(double latitude, double longitude, boolean lockUser) {
        // Unlike pushToMap, this leaves pendingAccuracy as it was.
        if (!mapReady) {
            pendingLat = latitude;
            pendingLng = longitude;
            pendingLockUser = lockUser;
            return;
        }
        // The script calls setPin only if the page defines it, and catches any error it throws.
        String js = "(function(){try{if(window.setPin)setPin("
                + latitude + "," + longitude + "," + (lockUser ? "true" : "false") + ");}catch(e){}})();";
        webMap.evaluateJavascript(js, null);
    }
}
