/*
 * Checks two parts of the app's wiring against the stub server. The first is the network callback
 * that CamaApp registers, which should queue the unique sync work only while a user is logged in.
 * The second is the presence heartbeat from the home screen, which the stub shows to an admin.
 * Both tests drive Robolectric shadows instead of real radios, firing the app's own callbacks by
 * hand and reading the work queue by SyncWorker.WORK_NAME.
 */
package com.pelteria.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pelteria.datacollector.activities.MainActivity;
import com.pelteria.datacollector.network.SyncWorker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

public class CamaAppTest extends AppTestBase {

    @Test
    public void networkComingBackWhileLoggedInEnqueuesSyncWorker() throws Exception {
        networkAvailable();
        // Firing the callback while logged out must leave the unique work empty.
        assertTrue("logged out: nothing queued", syncWork().isEmpty());

        login("collector1", "collect1");
        // Logging in by itself queues nothing, so the count below can only come from the callback
        // fired next.
        assertTrue(syncWork().isEmpty());
        networkAvailable();
        // One entry, because the work is looked up by its unique name.
        assertEquals(1, syncWork().size());
    }

    @Test
    public void openingHomeStartsPresenceHeartbeat() throws Exception {
        login("collector1", "collect1");
        // Location permission and an enabled GPS provider are set up before home opens, so the
        // screen can listen for fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Robolectric.buildActivity(MainActivity.class).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-15.3881);
        fix.setLongitude(35.3592);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated fix goes to whatever listeners the home screen registered on the shadow
        // LocationManager.
        shadowOf(lm).simulateLocation(fix);

        String admin = stubLogin("admin", "admin123");
        // Polls the stub as an admin until user 1 shows up with activity "main". livePresence is
        // called twice per check because the first call may still return null.
        waitUntil(() -> livePresence(admin, 1) != null
                && "main".equals(livePresence(admin, 1).get("activity").getAsString()),
                "heartbeat from home reaches the server");
    }

    private void networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only callbacks whose class name starts with CamaApp's full name are fired. That covers
        // its anonymous classes and lambdas, for example CamaApp$1, and skips callbacks that other
        // code registered.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (cb.getClass().getName().startsWith(CamaApp.class.getName())) cb.onAvailable(cm.getActiveNetwork());
        }
        // Moves the paused main looper's clock three seconds ahead, so anything the callback posts
        // with a delay up to that has run before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private List<WorkInfo> syncWork() throws Exception {
        // get() blocks on WorkManager's future until the query returns.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get();
    }
}
