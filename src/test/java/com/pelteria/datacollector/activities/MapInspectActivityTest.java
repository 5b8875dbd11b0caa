/*
 * Runs the map screen against the stub server and Robolectric's location and looper shadows. It
 * covers tenant layers, the server grid and property points loading; long-press pinning that opens
 * a form at the pin; the rotation and tile-source buttons; an offline MBTiles pack; live collector
 * markers for an admin; heartbeats carrying new locations; the GPS listener lifecycle; coarse-only
 * location; and a layer download that must keep a good file when the reply is tiny. Helpers build
 * Location objects, grant permissions, find markers by title and read the stub's stored presence.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.network.SyncManager;
import com.pelteria.datacollector.utils.TenantKmlStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

public class MapInspectActivityTest extends AppTestBase {

    @Test
    public void openingLoadsTenantLayersGridAndPropertyPointsFromServer() {
        login("collector1", "collect1");
        MapInspectActivity activity = Robolectric.buildActivity(MapInspectActivity.class).setup().get();
        View loading = activity.findViewById(R.id.mapLoadingOverlay);
        // The loading overlay going GONE is taken as the sign that the layers have been added.
        waitUntil(() -> loading.getVisibility() == View.GONE, "map layers load");

        List<String> titles = new ArrayList<>();
        List<String> snippets = new ArrayList<>();
        for (Overlay o : ((MapView) activity.findViewById(R.id.mapView)).getOverlays()) {
            // Marker is itself an OverlayWithIW, so markers add both a title here and a snippet on
            // the next line.
            if (o instanceof OverlayWithIW) titles.add(((OverlayWithIW) o).getTitle());
            if (o instanceof Marker) snippets.add(((Marker) o).getSnippet());
        }
        assertTrue("township boundaries from the tenant KML: " + titles,
                titles.containsAll(Arrays.asList("North Ward", "South Ward")));
        assertTrue("group labels of the server grid: " + titles, titles.containsAll(Arrays.asList("G1", "G2", "G3")));
        assertTrue("property points: " + snippets, snippets.containsAll(Arrays.asList(
                "Completed · Residential · plot 101", "Draft · Commercial · plot 102")));
    }

    @Test
    public void longPressPinsPointAndStartCollectingOpensFormThere() {
        login("collector1", "collect1");
        AtomicBoolean synced = new AtomicBoolean();
        // Forms are synced before the map opens, and any sync error fails the test from inside the
        // callback.
        new SyncManager(app).syncAll(new SyncManager.SyncCallback() {
            @Override public void onSuccess(String message) { synced.set(true); }
            @Override public void onProgress(String message) {}
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        waitUntil(synced::get, "forms synced");
        giveGpsFix(-15.3950, 35.3500);

        MapInspectActivity activity = Robolectric.buildActivity(MapInspectActivity.class).setup().get();
        MapView map = activity.findViewById(R.id.mapView);
        // The pin's expected coordinates are read from the projection at the same pixel the long
        // press uses, so the check follows whatever area the map shows.
        float x = map.getWidth() / 3f, y = map.getHeight() / 4f;
        IGeoPoint pin = map.getProjection().fromPixels((int) x, (int) y);
        // Down time and event time of 0 are enough because onLongPress is called directly rather
        // than waiting for a real long-press timeout.
        MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        assertTrue(map.getOverlayManager().onLongPress(press, map));
        click(activity, R.id.btnOpenCmc);

        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormFillActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(1, form.getIntExtra("form_id", -1));
        // The form must receive the pinned point, within 1e-9 degrees, as its prefill coordinates.
        assertEquals(pin.getLatitude(), form.getDoubleExtra("prefill_lat", 0), 1e-9);
        assertEquals(pin.getLongitude(), form.getDoubleExtra("prefill_lng", 0), 1e-9);
    }

    @Test
    public void rotateAndSatelliteButtonsChangeTheMap() {
        login("collector1", "collect1");
        MapInspectActivity activity = Robolectric.buildActivity(MapInspectActivity.class).setup().get();
        MapView map = activity.findViewById(R.id.mapView);

        click(activity, R.id.btnRotateRight);
        // Each rotate button turns the map by 15 degrees and the angle wraps: 15 minus two steps
        // is -15, shown as 345.
        assertEquals(15f, map.getMapOrientation(), 0.01f);
        click(activity, R.id.btnRotateLeft);
        click(activity, R.id.btnRotateLeft);
        assertEquals(345f, map.getMapOrientation(), 0.01f);
        click(activity, R.id.btnResetRotation);
        assertEquals(0f, map.getMapOrientation(), 0.01f);

        click(activity, R.id.btnSatellite);
        assertEquals("GoogleSatelliteHD", map.getTileProvider().getTileSource().name());
        // The button label names the mode it would switch to, so after switching to satellite it
        // reads Street.
        assertEquals("Street", ((Button) activity.findViewById(R.id.btnSatellite)).getText().toString());
        click(activity, R.id.btnSatellite);
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
    }

    @Test
    public void offlineTilePackServesTheMapTiles() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 256 by 256 PNG serves as tile data and is written into an MBTiles file in the
        // app's files directory before the map screen opens.
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
        File packFile = new File(app.getFilesDir(), "map_tiles.mbtiles");
        SQLiteDatabase pack = SQLiteDatabase.openOrCreateDatabase(packFile, null);
        pack.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // MBTiles counts rows from the south, so row 14967 is tile y 17800 at zoom 15.
        pack.execSQL("INSERT INTO tiles VALUES (15, 19602, 14967, ?)", new Object[] {png.toByteArray()});
        pack.close();

        login("collector1", "collect1");
        MapInspectActivity activity = Robolectric.buildActivity(MapInspectActivity.class).setup().get();
        MapView map = activity.findViewById(R.id.mapView);
        // MBTiles stores row = 2^15 - 1 - y, so 32767 - 17800 = 14967 matches the stored row,
        // while MapTileIndex takes the osmdroid y of 17800.
        long tile = MapTileIndex.getTileIndex(15, 19602, 17800);
        // A non-null tile from the provider for that index shows the pack's tile was loaded.
        waitUntil(() -> map.getTileProvider().getMapTile(tile) != null, "the pack's tile loads");
    }

    @Test
    public void adminSeesLiveCollectorOnMap() throws Exception {
        // The collector's heartbeat is sent straight to the stub with the collector's own token,
        // so the admin's map has a live position to show.
        String token = stubLogin("collector2", "collect2");
        stubCall("POST", "/api/presence/heartbeat", token,
                "{\"latitude\":-15.3881,\"longitude\":35.3592,\"activity\":\"field\"}");

        login("admin", "admin123");
        MapInspectActivity activity = Robolectric.buildActivity(MapInspectActivity.class).setup().get();
        MapView map = activity.findViewById(R.id.mapView);
        // The marker is found by its title, which ends with the activity sent in the heartbeat;
        // its position must equal the sent coordinates.
        waitUntil(() -> collectorMarker(map, "Brian Phiri · field") != null, "live collector shown");
        Marker m = collectorMarker(map, "Brian Phiri · field");
        assertEquals(-15.3881, m.getPosition().getLatitude(), 1e-9);
        assertEquals(35.3592, m.getPosition().getLongitude(), 1e-9);
    }

    @Test
    public void presenceHeartbeatFromMapSendsTheNewFix() throws Exception {
        login("collector1", "collect1");
        MapInspectActivity activity = Robolectric.buildActivity(MapInspectActivity.class).setup().get();
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Permissions are granted and GPS is enabled after the screen asked for them, then the
        // grant result is fed back with the request code the screen used.
        shadowOf(app).grantPermissions(perms);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, perms,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        String admin = stubLogin("admin", "admin123");
        // Two locations in turn check that each heartbeat carries the newest position, not only
        // the first one.
        for (double[] f : new double[][] {{-15.3881, 35.3592}, {-15.3912, 35.3631}}) {
            shadowOf(lm).simulateLocation(fix(f[0], f[1]));
            // Advancing the main looper clock by 91 seconds lets delayed work posted on it, such
            // as a scheduled heartbeat, run without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
            // Built by the same double-to-string concatenation as livePosition, so -15.3881 and
            // 35.3592 give the matching text -15.3881,35.3592.
            String sent = f[0] + "," + f[1];
            waitUntil(() -> sent.equals(livePosition(admin, 1)), "a heartbeat carries the fix " + sent);
        }
    }

    @Test
    public void gpsListenerIsRegisteredOnceAndRemovedWhenTheScreenPauses() {
        login("collector1", "collect1");
        giveGpsFix(-15.3950, 35.3500);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityController<MapInspectActivity> screen = Robolectric.buildActivity(MapInspectActivity.class).setup();
        // The screen pauses and resumes before the count; a listener added on resume but not
        // removed on pause would show up here as 2.
        screen.pause().resume();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        screen.pause().stop().destroy();
        // After the full teardown no GPS listener may remain.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void approximateLocationAloneShowsThePositionAlsoAfterResume() {
        login("collector1", "collect1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<MapInspectActivity> screen = Robolectric.buildActivity(MapInspectActivity.class).setup();
        MapInspectActivity activity = screen.get();
        // Fine location is denied and coarse is granted, so positions come through the network
        // provider enabled above.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        TextView coords = activity.findViewById(R.id.tvCoords);

        shadowOf(lm).simulateLocation(networkFix(-15.3881, 35.3592));
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are shown with six decimals, so -15.3881 reads -15.388100.
        assertEquals("You: -15.388100, 35.359200", coords.getText().toString());
        // The second location, sent after pause and resume, must still update the label, so the
        // screen has to be listening again after resume.
        screen.pause().resume();
        shadowOf(lm).simulateLocation(networkFix(-15.3912, 35.3631));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You: -15.391200, 35.363100", coords.getText().toString());
    }

    /**
     * Same as fix but labelled with the network provider, which is the only provider the
     * coarse-location test enables.
     */
    private static Location networkFix(double lat, double lng) {
        Location l = fix(lat, lng);
        l.setProvider(LocationManager.NETWORK_PROVIDER);
        return l;
    }

    @Test
    public void tinyLayerReplyKeepsTheGoodLayerFile() throws Exception {
        TenantKmlStore.Layer layer = TenantKmlStore.Layer.BOUNDARIES;
        // The first call downloads the boundary layer from the stub and stores the file whose
        // bytes become the reference.
        assertTrue(TenantKmlStore.ensureLayer(app, layer, stub.baseUrl() + "/kml/boundaries.kml", 1));
        byte[] good = Files.readAllBytes(TenantKmlStore.layerFile(app, layer).toPath());
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        HttpServer tiny = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tiny.createContext("/", ex -> {
            // A content length of 6 is the byte count of <kml/>, a complete but tiny KML reply.
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("<kml/>".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        tiny.start();
        try {
            String url = "http://127.0.0.1:" + tiny.getAddress().getPort() + "/boundaries.kml";
            // Called again with 2 in place of 1 against the tiny server; the call still returns
            // true, and the file's bytes must stay those of the first download.
            assertTrue(TenantKmlStore.ensureLayer(app, layer, url, 2));
        } finally {
            tiny.stop(0);
        }
        assertArrayEquals(good, Files.readAllBytes(TenantKmlStore.layerFile(app, layer).toPath()));
    }

    /**
     * Grants both location permissions, enables GPS and sets a last known location, so a position
     * is available to the screen before any update arrives.
     */
    private void giveGpsFix(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
    }

    /**
     * Sets both wall-clock time and elapsed realtime to now, so the location carries the current
     * time in both clocks.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Returns the first Marker with exactly this title, or null so callers can poll until it
     * appears.
     */
    private static Marker collectorMarker(MapView map, String title) {
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker && title.equals(((Marker) o).getTitle())) return (Marker) o;
        }
        return null;
    }

    /** The stub's live position of a user as "lat,lng", or null when it has none. */
    private String livePosition(String adminToken, int userId) {
        JsonObject p = livePresence(adminToken, userId);
        return p == null ? null : p.get("latitude").getAsDouble() + "," + p.get("longitude").getAsDouble();
    }
}
