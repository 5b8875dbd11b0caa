/*
 * Reads and writes one on/off flag, whether survey plot cells are shown on the map, in private
 * SharedPreferences opened through the application context.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;

/**
 * User preference for showing survey plot grid cells on the map.
 * Stored in app-private SharedPreferences.
 */
public final class MapDisplayPrefs {

    private static final String PREF = "cama_map_display";
    private static final String KEY_SHOW_SURVEY_PLOTS = "show_survey_plots";

    private MapDisplayPrefs() {}

    public static boolean isShowSurveyPlots(Context ctx) {
        // A null context reads as off, the same as a flag that was never set.
        if (ctx == null) return false;
        return ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean(KEY_SHOW_SURVEY_PLOTS, false);
    }

    public static void setShowSurveyPlots(Context ctx, boolean on) {
        // A null context is ignored. apply() writes the file in the background.
        if (ctx == null) return;
        ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SHOW_SURVEY_PLOTS, on)
                .apply();
    }
}
