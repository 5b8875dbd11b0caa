/*
 * install() reads the current default uncaught-exception handler before replacing it, and the new
 * handler calls that earlier handler after its own write. Because of this, installing twice chains
 * both handlers, and each crash is written once per install. getCrashLogFile() builds the path
 * from the application context, so code that later shows or sends the log finds the same file the
 * handler writes. Entries are only ever appended, so the file keeps every crash in order.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the time and stack trace of an uncaught exception to files/crash_log.txt, then hands
 * the exception on to the handler that was installed before.
 */
public final class CrashLogger {

    private static final String CRASH_FILE = "crash_log.txt";

    private CrashLogger() {}

    /**
     * Always resolves through the application context, so an activity context and the application
     * context give the same path.
     */
    public static File getCrashLogFile(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), CRASH_FILE);
    }

    public static void install(Context ctx) {
        // The handler lives for the rest of the process, so it keeps the application context
        // rather than the caller's, which could be an activity.
        final Context app = ctx.getApplicationContext();
        // Read before the setter below; read afterwards, it would return the new handler, and the
        // hand-off would call itself.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            // Opening in append mode keeps earlier entries. The try-with-resources closes, and so
            // flushes, the writer before the previous handler runs.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(getCrashLogFile(app), true), StandardCharsets.UTF_8))) {
                // Locale.US keeps the digits of the timestamp ASCII whatever the device language.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                pw.println("=== " + time + " thread " + thread.getName() + " ===");
                ex.printStackTrace(pw);
                pw.println();
            } catch (Throwable ignored) {}
            // Reached even when the write failed, because every Throwable from writing is
            // swallowed just above. With no earlier handler, nothing more is done with the
            // exception.
            if (previous != null) previous.uncaughtException(thread, ex);
        });
    }
}
