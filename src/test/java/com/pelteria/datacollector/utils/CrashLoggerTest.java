/*
 * Checks that CrashLogger.install sets a default uncaught-exception handler that writes the
 * throwable with its stack trace to the crash log file and then hands it to the handler in place
 * before. A capturing handler is set first so the hand-on can be seen, and the earlier handler is
 * put back in finally.
 */
package com.pelteria.datacollector.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelteria.datacollector.AppTestBase;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class CrashLoggerTest extends AppTestBase {

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        try {
            CrashLogger.install(app);
            RuntimeException crash = new IllegalStateException("form save failed");
            // Calls the new default handler directly, so nothing is thrown on the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            String log = new String(Files.readAllBytes(CrashLogger.getCrashLogFile(app).toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(log, log.contains("java.lang.IllegalStateException: form save failed"));
            // A stack frame from this test class shows the trace was written, not only the
            // message.
            assertTrue(log, log.contains("at " + CrashLoggerTest.class.getName() + "."));
            assertSame(crash, handedOn.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
