/*
 * Gets one latitude/longitude for a caller, either quickly or only after the readings settle. Both
 * paths register listeners on the platform LocationManager (GPS and network providers) and on the
 * Play services fused client, all delivering on the main looper. Every fix goes through a shared
 * decision step. A one-element boolean array, done, is shared by every lambda and listener so that
 * later fixes and the timeout become no-ops once a result is delivered. A Handler-posted timeout
 * delivers the best fix seen so far, or an error if there is none. Listeners are removed either by
 * delayed removals or by a cleanup runnable.
 */
package com.pelteria.datacollector.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * GPS getter combining the fused provider with a LocationManager fallback.
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";
    public static final int REQUEST_LOCATION = 2001;
    /**
     * Deadline for getCurrentLocation. Listener removals there are scheduled 500 ms after this.
     */
    private static final long TIMEOUT_MS = 35000L;
    /**
     * considerFix accepts a fix immediately when its accuracy is at or under this many meters, or
     * when it has no accuracy at all.
     */
    private static final float PREFERRED_ACCURACY_M = 40f;
    private static final float STABLE_ACCEPT_ACCURACY_M = 25f;
    /**
     * Stored as a float but compared against a long millisecond count. After 8 s of waiting,
     * considerFix accepts any fix regardless of accuracy.
     */
    private static final float ACCEPT_ANY_ACCURACY_AFTER_MS = 8000f;
    /** "Stable" = last readings within this spread (meters). */
    public static final float STABLE_RADIUS_M = 2.5f;
    /** How long GPS must stay within STABLE_RADIUS_M before auto-accept. */
    public static final long STABLE_HOLD_MS = 2500L;
    /**
     * Deadline for getStableLocation, after which timeoutRunnable falls back to the best single
     * fix.
     */
    private static final long STABLE_TIMEOUT_MS = 45000L;

    /**
     * The three-argument overload forwards to the two-argument one by default, so implementers who
     * ignore accuracy need only the two-argument form. Callers here use the three-argument form
     * only when the fix reports an accuracy.
     */
    public interface LocationCallback2 {
        void onLocation(double lat, double lng);
        default void onLocation(double lat, double lng, float accuracyM) {
            onLocation(lat, lng);
        }
        void onError(String message);
    }

    /**
     * Receives human-readable status strings during getStableLocation. The progress argument may
     * be null, and every call site checks for that.
     */
    public interface StableProgress {
        void onProgress(String message);
    }

    /**
     * Returns true if either fine or coarse permission is granted, so coarse alone passes this
     * check.
     */
    public static boolean hasPermission(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sends an immediate error without a permission. Otherwise it arms the timeout, starts
     * LocationManager, then starts fused updates and a fused last-known lookup. All of these feed
     * considerFix, which calls the callback at most once.
     */
    public static void getCurrentLocation(Context context, LocationCallback2 callback) {
        if (!hasPermission(context)) {
            callback.onError("Location permission not granted. Enable Location in Settings.");
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // One-element arrays act as mutable holders that lambdas and anonymous classes can
        // capture. Every callback runs on the main looper, so they share this state without
        // locking.
        final boolean[] done = {false};
        final Location[] bestSoFar = {null};
        // Wall-clock start time, which considerFix uses to decide when any accuracy becomes
        // acceptable.
        final long startMs = System.currentTimeMillis();

        // When the timeout fires, it delivers the best fix if there is one, for example a 60 m fix
        // never accepted earlier. Otherwise it sends the error text.
        Runnable timeout = () -> {
            if (done[0]) return;
            if (bestSoFar[0] != null) {
                done[0] = true;
                Location loc = bestSoFar[0];
                float acc = loc.hasAccuracy() ? loc.getAccuracy() : Float.NaN;
                if (!Float.isNaN(acc)) {
                    callback.onLocation(loc.getLatitude(), loc.getLongitude(), acc);
                } else {
                    callback.onLocation(loc.getLatitude(), loc.getLongitude());
                }
                return;
            }
            done[0] = true;
            callback.onError("Could not get GPS. Turn on Location (High accuracy), go outdoors, then try again. "
                    + "Google Maps working means permission is OK — leave Location ON.");
        };
        // The timeout is posted before any provider starts, so even if both registrations fail,
        // the caller still gets an answer after 35 s.
        handler.postDelayed(timeout, TIMEOUT_MS);

        // LocationManager starts first. It may seed bestSoFar with a last-known fix up to 3 min
        // old, which the timeout can then return.
        startLocationManagerFresh(context, callback, done, handler, timeout, bestSoFar, startMs);

        try {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            // 1000 ms interval gives a fastest interval of max(500, 500) = 500 ms.
            LocationRequest req = buildCompatLocationRequest(1000L);

            LocationCallback fusedCb = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    if (done[0] || result == null) return;
                    Location loc = result.getLastLocation();
                    if (loc == null) return;
                    // Passing the client and this callback lets considerFix unregister fused
                    // updates when it accepts a fix.
                    considerFix(loc, bestSoFar, done, handler, timeout, callback, startMs, client, this);
                }
            };
            client.requestLocationUpdates(req, fusedCb, Looper.getMainLooper());

            // Removes the fused callback unconditionally after the deadline, covering the timeout
            // path where considerFix never unregistered it.
            handler.postDelayed(() -> {
                try { client.removeLocationUpdates(fusedCb); } catch (Exception ignored) {}
            }, TIMEOUT_MS + 500);

            try {
                // Uses the cached fused fix only if it is under 2 min old. A negative age, meaning
                // a fix time ahead of the clock, is rejected. The callback passed is null, so an
                // acceptance here leaves the fused updates registered until the delayed removal.
                client.getLastLocation().addOnSuccessListener(loc -> {
                    if (done[0] || loc == null) return;
                    long age = System.currentTimeMillis() - loc.getTime();
                    if (age >= 0 && age < 120_000L) {
                        considerFix(loc, bestSoFar, done, handler, timeout, callback, startMs, client, null);
                    }
                });
            } catch (Exception ignored) {}
        } catch (Throwable t) {
            // Catches Throwable so that a failure of the fused API, including errors rather than
            // exceptions, leaves the LocationManager path and the timeout running.
            Log.w(TAG, "Fused location unavailable: " + t.getMessage());
        }
    }

    /**
     * Records the fix as best if it qualifies, then accepts it when accurate enough or once 8 s
     * have passed. Example: a 60 m fix at 3 s is stored but not delivered, while a 60 m fix at 9 s
     * is delivered.
     */
    private static void considerFix(Location loc, Location[] bestSoFar, boolean[] done, Handler handler,
                                    Runnable timeout, LocationCallback2 callback, long startMs,
                                    FusedLocationProviderClient client, LocationCallback fusedCb) {
        if (done[0] || loc == null) return;
        // A reading at exactly 0,0 is discarded as invalid and never becomes the best fix.
        if (loc.getLatitude() == 0 && loc.getLongitude() == 0) return;

        // A fix without accuracy replaces the best only when there is no best yet. A fix with
        // accuracy replaces one without accuracy, or one with a larger accuracy radius.
        if (bestSoFar[0] == null
                || (loc.hasAccuracy() && (!bestSoFar[0].hasAccuracy()
                || loc.getAccuracy() < bestSoFar[0].getAccuracy()))) {
            bestSoFar[0] = loc;
        }

        long waited = System.currentTimeMillis() - startMs;
        // A missing accuracy counts as accurate enough, so such a fix is accepted at once.
        boolean accurateEnough = !loc.hasAccuracy() || loc.getAccuracy() <= PREFERRED_ACCURACY_M;
        boolean allowAny = waited >= ACCEPT_ANY_ACCURACY_AFTER_MS;

        if (!accurateEnough && !allowAny) return;

        // Marking done and cancelling the timeout before the callback runs makes any later fixes
        // and the timeout do nothing.
        done[0] = true;
        handler.removeCallbacks(timeout);
        if (client != null && fusedCb != null) {
            try { client.removeLocationUpdates(fusedCb); } catch (Exception ignored) {}
        }
        // NaN marks a missing accuracy and selects the two-argument overload.
        float acc = loc.hasAccuracy() ? loc.getAccuracy() : Float.NaN;
        if (!Float.isNaN(acc)) {
            callback.onLocation(loc.getLatitude(), loc.getLongitude(), acc);
        } else {
            callback.onLocation(loc.getLatitude(), loc.getLongitude());
        }
    }

    /** Fused request using the Builder API, falling back to the deprecated form. */
    public static LocationRequest buildCompatLocationRequest(long intervalMs) {
        // The fastest interval is half the interval but never below 500 ms, for example 800 gives
        // 500 and 2000 gives 1000. Any Throwable from the Builder route, such as a missing class
        // or method, falls through to the older setter-based request with the same values.
        try {
            return new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
                    .setMinUpdateIntervalMillis(Math.max(500, intervalMs / 2))
                    .setWaitForAccurateLocation(false)
                    .build();
        } catch (Throwable ignored) {}
        @SuppressWarnings("deprecation")
        LocationRequest req = LocationRequest.create();
        req.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
        req.setInterval(intervalMs);
        req.setFastestInterval(Math.max(500, intervalMs / 2));
        return req;
    }

    /**
     * Registers one listener on whichever of the GPS and network providers are enabled, seeds
     * bestSoFar from a recent last-known fix, and schedules listener removal after the deadline.
     * Failures are logged, and the fused path and timeout still run.
     */
    private static void startLocationManagerFresh(Context context, LocationCallback2 callback,
                                                  boolean[] done, Handler handler, Runnable timeout,
                                                  Location[] bestSoFar, long startMs) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return;
            boolean gps = false, net = false;
            // A provider whose enabled check throws is treated as disabled and is not requested.
            try { gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
            try { net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}

            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (done[0] || location == null) return;
                    considerFix(location, bestSoFar, done, handler, timeout, callback, startMs, null, null);
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };

            // Android 6 and below use a 1 s minimum time, newer versions 500 ms. A minimum
            // distance of 0 means movement never suppresses an update.
            long minTime = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? 1000L : 500L;
            if (gps) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0f,
                    listener, Looper.getMainLooper());
            if (net) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0f,
                    listener, Looper.getMainLooper());

            try {
                Location last = null;
                // The GPS last-known fix is preferred over the network one. It is stored directly
                // rather than passed to considerFix, so it is never accepted immediately. It is
                // only returned by the timeout unless a later fix replaces it.
                if (gps) last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last == null && net) last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (last != null) {
                    long age = System.currentTimeMillis() - last.getTime();
                    // A last-known fix must be under 3 min old, and negative ages are rejected.
                    // When it qualifies, it overwrites whatever bestSoFar held.
                    if (age >= 0 && age < 180_000L) {
                        bestSoFar[0] = last;
                    }
                }
            } catch (Exception ignored) {}

            // This removal is scheduled even when neither provider was requested. The listener
            // stays registered after an acceptance too, and the done flag makes its later fixes
            // no-ops.
            handler.postDelayed(() -> {
                try { lm.removeUpdates(listener); } catch (Exception ignored) {}
            }, TIMEOUT_MS + 500);
        } catch (Exception e) {
            Log.w(TAG, "LocationManager failed: " + e.getMessage());
        }
    }

    /**
     * Acquire GPS and accept only when the last few readings stay within
     * {@link #STABLE_RADIUS_M} for {@link #STABLE_HOLD_MS} (using a sliding window mean).
     */
    public static void getStableLocation(Context context, StableProgress progress, LocationCallback2 callback) {
        if (!hasPermission(context)) {
            callback.onError("Location permission not granted. Enable Location in Settings.");
            return;
        }
        // On Android 6 and below, this delegates to the quick path after a single progress
        // message. The stability window is not used there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (progress != null) progress.onProgress("Getting GPS (Android 6 mode)…");
            getCurrentLocation(context, callback);
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        final boolean[] done = {false};
        final long startMs = System.currentTimeMillis();
        // Fixes that passed the 50 m accuracy gate, in arrival order, used for the spread and
        // hold-time checks.
        final ArrayList<Location> window = new ArrayList<>();
        final Location[] bestSoFar = {null};
        // Holders that let cleanup unregister whatever registration actually succeeded. A holder
        // stays null if its setup failed.
        final FusedLocationProviderClient[] fusedClient = {null};
        final com.google.android.gms.location.LocationCallback[] fusedCbRef = {null};
        final LocationManager[] lmRef = {null};
        final LocationListener[] lmListenerRef = {null};

        // Each removal has its own try block, so a failure in one does not skip the other.
        Runnable cleanup = () -> {
            try {
                if (fusedClient[0] != null && fusedCbRef[0] != null) {
                    fusedClient[0].removeLocationUpdates(fusedCbRef[0]);
                }
            } catch (Exception ignored) {}
            try {
                if (lmRef[0] != null && lmListenerRef[0] != null) {
                    lmRef[0].removeUpdates(lmListenerRef[0]);
                }
            } catch (Exception ignored) {}
        };

        Runnable timeoutRunnable = timeoutRunnable(handler, done, bestSoFar, callback, cleanup, progress);
        // 45 s after the start, timeoutRunnable stops all updates and falls back to the best
        // single fix.
        handler.postDelayed(timeoutRunnable, STABLE_TIMEOUT_MS);

        if (progress != null) progress.onProgress("Acquiring GPS… hold still");

        // A single consumer shared by the fused and LocationManager listeners, so fixes from both
        // sources mix in one window.
        final Consumer<Location> onFix = loc -> {
            if (done[0] || loc == null) return;
            if (loc.getLatitude() == 0 && loc.getLongitude() == 0) return;
            // Uses the same best-fix replacement rule as considerFix. Fixes rejected below can
            // still become the timeout fallback.
            if (bestSoFar[0] == null
                    || (loc.hasAccuracy() && (!bestSoFar[0].hasAccuracy()
                    || loc.getAccuracy() < bestSoFar[0].getAccuracy()))) {
                bestSoFar[0] = loc;
            }

            // Too inaccurate: show progress but keep waiting
            if (loc.hasAccuracy() && loc.getAccuracy() > 50f) {
                // Fixes worse than 50 m never enter the window. The waiting message appears only
                // after 3 s, so early coarse fixes produce no message.
                long waited = System.currentTimeMillis() - startMs;
                if (progress != null && waited > 3000) {
                    progress.onProgress(String.format(Locale.US,
                            "Waiting for better accuracy (±%.0f m)…", loc.getAccuracy()));
                }
                return;
            }

            window.add(loc);
            // Eviction uses each fix's elapsed-realtime stamp against the same boot clock, which
            // GPS and fused fixes share, so the window holds roughly the last 5 s of readings.
            long cutoff = SystemClock.elapsedRealtime() - 5000L;
            // Nanoseconds are converted to milliseconds and compared with a cutoff 5 s before now.
            // Eviction only removes from the front, so it relies on arrival order roughly matching
            // fix time.
            while (!window.isEmpty() && window.get(0).getElapsedRealtimeNanos() / 1_000_000L < cutoff) {
                window.remove(0);
            }
            // At least two fixes are needed to measure a spread and a time span.
            if (window.size() < 2) {
                if (progress != null) progress.onProgress("Hold still… refining GPS");
                return;
            }

            // A bounding box of the window plus coordinate sums for the mean.
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
            double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
            double sumLat = 0, sumLng = 0;
            for (Location p : window) {
                minLat = Math.min(minLat, p.getLatitude());
                maxLat = Math.max(maxLat, p.getLatitude());
                minLng = Math.min(minLng, p.getLongitude());
                maxLng = Math.max(maxLng, p.getLongitude());
                sumLat += p.getLatitude();
                sumLng += p.getLongitude();
            }
            // Spread is the distance between opposite corners of the bounding box, so it measures
            // the box diagonal rather than each point's distance from the mean.
            double spreadM = GeoUtils.distanceMeters(minLat, minLng, maxLat, maxLng);
            // Span is the time from the oldest to the newest fix in the window, taken from their
            // elapsed-realtime stamps.
            long spanMs = (window.get(window.size() - 1).getElapsedRealtimeNanos()
                    - window.get(0).getElapsedRealtimeNanos()) / 1_000_000L;

            // Example: corners 2 m apart and a 3000 ms span lock the result. A 2 m spread over
            // only 1800 ms keeps waiting.
            if (spreadM <= STABLE_RADIUS_M && spanMs >= STABLE_HOLD_MS) {
                done[0] = true;
                handler.removeCallbacks(timeoutRunnable);
                cleanup.run();
                // The delivered coordinate is the window's mean, not any single fix.
                double meanLat = sumLat / window.size();
                double meanLng = sumLng / window.size();
                if (progress != null) {
                    progress.onProgress(String.format(Locale.US,
                            "Stable (±%.1f m) — locked", spreadM));
                }
                // The reported accuracy is the smallest accuracy in the window. It is NaN, and the
                // two-argument overload is used, when no fix in the window has one.
                float bestAcc = Float.NaN;
                for (Location p : window) {
                    if (p.hasAccuracy() && (Float.isNaN(bestAcc) || p.getAccuracy() < bestAcc)) {
                        bestAcc = p.getAccuracy();
                    }
                }
                if (!Float.isNaN(bestAcc)) {
                    callback.onLocation(meanLat, meanLng, bestAcc);
                } else {
                    callback.onLocation(meanLat, meanLng);
                }
                return;
            }

            if (progress != null) {
                if (spreadM > STABLE_RADIUS_M) {
                    progress.onProgress(String.format(Locale.US,
                            "Hold still… GPS moving ±%.1f m (need ≤ %.1f m)", spreadM, STABLE_RADIUS_M));
                } else {
                    // Example: a 1800 ms span gives (2500 − 1800) / 1000 = 0.7 s remaining,
                    // clamped at zero.
                    double left = Math.max(0, (STABLE_HOLD_MS - spanMs) / 1000.0);
                    progress.onProgress(String.format(Locale.US,
                            "Almost stable… hold %.1f s more", left));
                }
            }
        };

        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Stored even when null; cleanup checks it before removing updates.
            lmRef[0] = lm;
            if (lm != null) {
                boolean gps = false, net = false;
                try { gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
                try { net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        onFix.accept(location);
                    }
                    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                    @Override public void onProviderEnabled(String provider) {}
                    @Override public void onProviderDisabled(String provider) {}
                };
                lmListenerRef[0] = listener;
                // A fixed 500 ms minimum time, since this code is only reached above Android 6.
                long minTime = 500L;
                if (gps) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0f,
                        listener, Looper.getMainLooper());
                if (net) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0f,
                        listener, Looper.getMainLooper());
            }
        } catch (Exception e) {
            Log.w(TAG, "Stable LM failed: " + e.getMessage());
        }

        try {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            fusedClient[0] = client;
            // 800 ms interval gives a fastest interval of max(500, 400) = 500 ms.
            LocationRequest req = buildCompatLocationRequest(800L);
            com.google.android.gms.location.LocationCallback fusedCb =
                    new com.google.android.gms.location.LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    if (done[0] || result == null) return;
                    Location loc = result.getLastLocation();
                    if (loc != null) onFix.accept(loc);
                }
            };
            fusedCbRef[0] = fusedCb;
            client.requestLocationUpdates(req, fusedCb, Looper.getMainLooper());
        } catch (Throwable t) {
            // A fused failure leaves any LocationManager listener and the stability timeout
            // running.
            Log.w(TAG, "Stable Fused unavailable: " + t.getMessage());
        }
    }

    /**
     * Builds the stability deadline. It marks done and runs cleanup before delivering, so no
     * listener can deliver afterwards. It then returns the best single fix with a progress note,
     * or an error if there has never been a usable fix.
     */
    private static Runnable timeoutRunnable(Handler handler, boolean[] done, Location[] bestSoFar,
                                            LocationCallback2 callback, Runnable cleanup,
                                            StableProgress progress) {
        return () -> {
            if (done[0]) return;
            done[0] = true;
            cleanup.run();
            if (bestSoFar[0] != null) {
                if (progress != null) {
                    progress.onProgress("Using best available fix (stability timeout)");
                }
                Location best = bestSoFar[0];
                float acc = best.hasAccuracy() ? best.getAccuracy() : Float.NaN;
                if (!Float.isNaN(acc)) {
                    callback.onLocation(best.getLatitude(), best.getLongitude(), acc);
                } else {
                    callback.onLocation(best.getLatitude(), best.getLongitude());
                }
            } else {
                callback.onError("Could not get a stable GPS fix. Stand still outdoors and try again.");
            }
        };
    }
}
