/*
 * Builds a plot preview dialog in code: a title, a hint line, a WebView that loads the bundled
 * plot_preview.html, and a Close button. Once the page has finished loading, pushGeometry turns
 * the pin, the boundary points and the area label into one JavaScript call to the page's showPlot
 * function. That call is made only after the load so the page's script is in place. If the page
 * defines no showPlot, nothing is drawn and no error is shown.
 */
package com.pelteria.datacollector.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * On-device preview of a plot on a map (pin = house, amber dots = boundary),
 * rendered by assets/plot_preview.html.
 */
public final class PlotPreviewDialog {

    private PlotPreviewDialog() {}

    /**
     * Pin coordinates, the boundary list and the label may each be null. They reach the page as
     * JavaScript null, or as an empty array for the boundary.
     */
    public static void show(
            Context context,
            Double pinLat,
            Double pinLng,
            List<double[]> boundaryPoints,
            String areaLabel) {

        if (context == null) return;

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 10);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFFF8FAFC);

        TextView title = new TextView(context);
        title.setText("Plot map");
        title.setTextSize(16);
        title.setTextColor(0xFF0F172A);
        title.setPadding(0, 0, 0, dp(context, 6));
        root.addView(title);

        TextView hint = new TextView(context);
        hint.setText("Pin = house · amber dots = boundary · area uses boundary only");
        hint.setTextSize(12);
        hint.setTextColor(0xFF64748B);
        hint.setPadding(0, 0, 0, dp(context, 8));
        root.addView(hint);

        // The WebView's height is fixed at 320dp while the dialog wraps its content. JavaScript
        // must be enabled or showPlot cannot run.
        WebView web = new WebView(context);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 320));
        web.setLayoutParams(wlp);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Software rendering on older WebViews.
        try {
            // On API 23 and below the WebView is drawn with a software layer. A failure here is
            // ignored so the dialog still opens.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception ignored) {}

        final Double pinLatCopy = pinLat;
        final Double pinLngCopy = pinLng;
        final List<double[]> pointsCopy = boundaryPoints;
        final String areaCopy = areaLabel;

        // The geometry is pushed from onPageFinished, not straight after loadUrl, because before
        // that the page's script may not exist yet.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pushGeometry(view, pinLatCopy, pinLngCopy, pointsCopy, areaCopy);
            }
        });
        web.loadUrl("file:///android_asset/plot_preview.html");
        root.addView(web);

        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(context, 8);
        close.setLayoutParams(blp);
        root.addView(close);

        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            // The dialog is 96% of the screen width, so a 1080px-wide screen gives a 1036px
            // dialog.
            dialog.getWindow().setLayout(
                    (int) (context.getResources().getDisplayMetrics().widthPixels * 0.96),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private static void pushGeometry(
            WebView web,
            Double pinLat,
            Double pinLng,
            List<double[]> boundary,
            String areaLabel) {

        // Writes the boundary as a nested array literal, skipping null entries and entries with
        // fewer than two values. For example, {1.5, 2.0} and {3.0, 4.0} become
        // [[1.5,2.0],[3.0,4.0]], and a null list becomes [].
        StringBuilder arr = new StringBuilder("[");
        if (boundary != null) {
            boolean first = true;
            for (double[] p : boundary) {
                if (p == null || p.length < 2) continue;
                if (!first) arr.append(',');
                first = false;
                arr.append('[').append(p[0]).append(',').append(p[1]).append(']');
            }
        }
        arr.append(']');

        // A null or NaN coordinate is sent as JavaScript null instead of the text NaN.
        String pinLatJs = (pinLat != null && !pinLat.isNaN()) ? String.valueOf(pinLat) : "null";
        String pinLngJs = (pinLng != null && !pinLng.isNaN()) ? String.valueOf(pinLng) : "null";
        String areaJs = "null";
        // Backslashes are escaped first so the escapes added after them are not doubled. For
        // example, O'Neil becomes 'O\'Neil'.
        if (areaLabel != null) {
            // Escape for a single-quoted JS string literal
            areaJs = "'" + areaLabel.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r") + "'";
        }

        // The call is wrapped in try/catch and checks that showPlot exists, so a script error
        // inside the page is swallowed.
        String js = String.format(
                Locale.US,
                "javascript:(function(){try{if(window.showPlot)showPlot(%s,%s,%s,%s);}catch(e){}})();",
                pinLatJs, pinLngJs, arr, areaJs);
        web.evaluateJavascript(js, null);
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 1.5, 10dp gives 15px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
