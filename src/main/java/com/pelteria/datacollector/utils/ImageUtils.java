package com.pelteria.datacollector.utils;

import android.content.Context;

import java.io.File;

public final class ImageUtils {

    private ImageUtils() {}

    /** The app's photo folder, files/photos, created when missing. */
    public static File getPhotosDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "photos");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}
