/*
 * Runs the field map screen on osmdroid. Local map caches load on a worker thread, and are
 * refreshed from the server when online. The worker then posts reference layers, road batches, an
 * optional grid and property dots to the main thread while a progress overlay advances. Location
 * from the platform LocationManager and the fused provider both feed updateUserLocation. It moves
 * the user marker and, unless a long-press pin is active, updates lastLat and lastLng, which
 * openCmcForm hands to FormFillActivity. Sessions allowed to monitor the field run a main-thread
 * polling loop that keeps one avatar marker per collector key, and onPause stops location and
 * polling while onResume restarts them.
 */
package com.pelteria.datacollector.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalFormEntity;
import com.pelteria.datacollector.utils.DataSaverPrefs;
import com.pelteria.datacollector.utils.KmlLayerLoader;
import com.pelteria.datacollector.utils.LocationHelper;
import com.pelteria.datacollector.utils.MapGridStore;
import com.pelteria.datacollector.utils.MapTileHelper;
import com.pelteria.datacollector.utils.NetworkUtils;
import com.pelteria.datacollector.utils.PlotRegistry;
import com.pelteria.datacollector.utils.PropertiesMapStore;
import com.pelteria.datacollector.utils.TakenPlotsSync;
import com.pelteria.datacollector.utils.TenantMapConfig;
import com.pelteria.datacollector.utils.TownshipGroupHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

/**
 * Main map screen: street map, KML plots + roads + area labels,
 * property markers (completed / draft), GPS pin, orientation, satellite tiles.
 */
public class MapInspectActivity extends AppCompatActivity {

    /**
     * Request code shared by ensureLocationPermission and onRequestPermissionsResult; a permission
     * result carrying any other code is ignored.
     */
    private static final int REQ_LOC = 4401;

    private MapView map;
    private TextView tvCoords, tvCountAvailable, tvCountSurveyed, tvPinStatus;
    private View topBar;
    private View btnShowTopBar;

    /**
     * The user marker is created on the first location update and then only moved. The pin marker
     * exists only between placePin and clearPin, and is null otherwise.
     */
    private Marker userMarker;
    private Marker pinMarker;

    /**
     * Both location sources feed updateUserLocation. The fused callback and gpsListener are held
     * in fields so onPause can remove exactly the instances that were registered.
     */
    private FusedLocationProviderClient fused;
    private LocationCallback locationCallback;
    private android.location.LocationListener gpsListener;

    /**
     * NaN in either coordinate means no usable position yet; the center button and openCmcForm
     * both check for it. placePin also writes these fields, so they can hold pin coordinates
     * rather than a GPS fix.
     */
    private double lastLat = Double.NaN;
    private double lastLng = Double.NaN;
    /**
     * Null until a local form is found. resolveCmcFormId writes it from a background executor, and
     * openCmcForm overwrites it only when its own lookup finds a form.
     */
    private Integer cmcFormId = null;

    /**
     * Overlays this activity added for plots and area labels, tracked so drawPlotsOnly can remove
     * exactly these before redrawing and avoid stacking duplicates.
     */
    private final List<Polygon> plotOverlays = new ArrayList<>();
    private final List<Marker> areaLabelOverlays = new ArrayList<>();
    /** Point markers for completed/draft surveys (map dots). */
    private final List<Marker> propertyMarkers = new ArrayList<>();
    /**
     * Progress overlay views updated through showMapLoading and hidden by hideMapLoading; every
     * access checks for null.
     */
    private View mapLoadingOverlay;
    private ProgressBar mapLoadingBar;
    private TextView mapLoadingStatus, mapLoadingPercent;

    /**
     * While pinActive is true, pinLat and pinLng override GPS for openCmcForm and location updates
     * stop changing lastLat, lastLng and the coordinate text.
     */
    private boolean pinActive = false;
    private double pinLat = Double.NaN, pinLng = Double.NaN;
    /**
     * Current rotation in degrees, kept in the range 0 to under 360 by rotateMap and set to 0 by
     * the reset button.
     */
    private float mapOrientation = 0f;
    /**
     * Last reported accuracy radius in metres; it is only replaced by a value that is not NaN.
     */
    private float lastAccuracyM = Float.NaN;
    private Button btnSatellite;
    /**
     * False means street tiles. toggleSatellite flips it, and applyTileSource sets it back to
     * false when switching tiles fails.
     */
    private boolean satelliteMode = false;

    /**
     * Bound to the main looper, so the polling runnable and everything it schedules run on the UI
     * thread alongside map overlay changes.
     */
    private final android.os.Handler livePollHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Both collections hold the same live collector markers: the map finds a marker by key to move
     * it, and the list lets clearLiveCollectorMarkers remove them all.
     */
    private final List<Marker> liveCollectorMarkers = new ArrayList<>();
    private final java.util.Map<String, Marker> liveCollectorByKey = new java.util.HashMap<>();
    /**
     * Gate for the polling loop. beginLivePollingLoop sets it, stopLiveCollectorPolling clears it,
     * and the runnable and response callback both check it before doing work.
     */
    private boolean livePollingActive = false;
    private Runnable livePollRunnable;
    private static final long LIVE_COLLECTOR_POLL_MS = 15000L;

    /**
     * Builds the screen in a set order: osmdroid configuration, layout inflation, map setup, layer
     * loading, presence, form lookup, taken-plot sync, button wiring, and finally the permission
     * check that can start location updates.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // osmdroid reads its configuration, including cache settings and the user agent, when
            // the MapView is created, so this load must come before setContentView inflates the
            // map.
            org.osmdroid.config.Configuration.getInstance().load(
                    getApplicationContext(),
                    getSharedPreferences("osmdroid", MODE_PRIVATE));
            org.osmdroid.config.Configuration.getInstance().setUserAgentValue(getPackageName());
        } catch (Exception ignored) {}

        setContentView(R.layout.activity_map_inspect);

        mapLoadingOverlay = findViewById(R.id.mapLoadingOverlay);
        mapLoadingBar = findViewById(R.id.mapLoadingBar);
        mapLoadingStatus = findViewById(R.id.mapLoadingStatus);
        mapLoadingPercent = findViewById(R.id.mapLoadingPercent);
        // The overlay is shown before any map work so the user sees progress while loadKmlPlots
        // runs on its worker thread.
        showMapLoading("Preparing layers…", 5);

        map = findViewById(R.id.mapView);
        tvCoords = findViewById(R.id.tvCoords);
        tvCountAvailable = findViewById(R.id.tvCountAvailable);
        tvCountSurveyed = findViewById(R.id.tvCountSurveyed);
        tvPinStatus = findViewById(R.id.tvPinStatus);

        topBar = findViewById(R.id.topBar);
        btnShowTopBar = findViewById(R.id.btnShowTopBar);
        Button btnHideTopBar = findViewById(R.id.btnHideTopBar);

        Button btnCmc = findViewById(R.id.btnOpenCmc);
        ImageButton btnCenter = findViewById(R.id.btnCenterMe);
        Button btnBack = findViewById(R.id.btnBack);
        Button btnTiles = findViewById(R.id.btnDownloadTiles);
        Button btnRotateLeft = findViewById(R.id.btnRotateLeft);
        Button btnRotateRight = findViewById(R.id.btnRotateRight);
        Button btnResetRotation = findViewById(R.id.btnResetRotation);
        Button btnClearPin = findViewById(R.id.btnClearPin);
        btnSatellite = findViewById(R.id.btnSatellite);

        try {
            // MAPNIK is set first as a baseline; applyBestTileSource below may replace it, and if
            // that throws the baseline stays.
            map.setTileSource(TileSourceFactory.MAPNIK);
            map.setMultiTouchControls(true);
            // Devices on API 24 or lower are treated as limited: zoom is capped lower, the start
            // zoom is wider, and loadKmlPlots draws less detail.
            boolean weakDevice = Build.VERSION.SDK_INT <= 24;
            boolean dataSaver = DataSaverPrefs.isEnabled(this);
            map.setTilesScaledToDpi(false);
            // Hide built-in +/- zoom; collectors use pinch-zoom only.
            map.setBuiltInZoomControls(false);
            map.setUseDataConnection(true);
            try { MapTileHelper.applyBestTileSource(this, map); } catch (Throwable ignored) {}
            try {
                // Data saver lowers the in-memory tile cache from 900 to 400 tiles, trading more
                // tile reloads for less memory use.
                org.osmdroid.config.Configuration.getInstance()
                        .setCacheMapTileCount((short) (dataSaver ? 400 : 900));
                org.osmdroid.config.Configuration.getInstance().setCacheMapTileOvershoot((short) 20);
            } catch (Throwable ignored) {}
            try { map.setMapOrientation(0f); } catch (Exception ignored) {}
            try { map.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null); } catch (Exception ignored) {}
            // Cap zoom further on limited devices
            double maxZ = DataSaverPrefs.mapMaxZoom(this);
            // Example: if the data-saver preference allows zoom 19 on an API 24 device, the cap
            // becomes min(19, 18) = 18.
            if (weakDevice) maxZ = Math.min(maxZ, 18.0);
            try { map.setMaxZoomLevel(maxZ); } catch (Exception ignored) {}
            // Limited devices also get a minimum zoom of 12 and start at 14; other devices start
            // at 15 with no minimum set here.
            if (weakDevice) {
                try { map.setMinZoomLevel(12.0); } catch (Exception ignored) {}
                map.getController().setZoom(14.0);
            } else {
                map.getController().setZoom(15.0);
            }
            // Fixed starting center, used until the first location update creates the user marker
            // and animates the camera there.
            map.getController().setCenter(new GeoPoint(-15.39, 35.36));
        } catch (Exception e) {
            Toast.makeText(this, "Map engine error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // The label is set once here so it matches satelliteMode before the first tap.
        if (btnSatellite != null) {
            btnSatellite.setOnClickListener(v -> toggleSatellite());
            updateSatelliteButtonLabel();
        }

        try {
            // A single tap returns false so other overlays such as markers still get the event; a
            // long press places the pin.
            org.osmdroid.events.MapEventsReceiver receiver = new org.osmdroid.events.MapEventsReceiver() {
                @Override public boolean singleTapConfirmedHelper(GeoPoint p) { return false; }
                // Returns true even when the point is null, so the long press is consumed either
                // way.
                @Override public boolean longPressHelper(GeoPoint p) {
                    if (p != null) placePin(p.getLatitude(), p.getLongitude());
                    return true;
                }
            };
            // Inserted at index 0, so overlays added later are drawn over it.
            map.getOverlays().add(0, new org.osmdroid.views.overlay.MapEventsOverlay(receiver));
        } catch (Exception ignored) {}

        // Remove stale KML geometry caches.
        try {
            // These files are deleted on every launch when present; a missing cache directory or a
            // failed delete is ignored.
            File dir = getCacheDir();
            if (dir != null) {
                for (String n : new String[]{
                        "kml_geom_cache_v1.txt",
                        "kml_geom_cache_v2.txt",
                        "kml_geom_cache_v3.txt",
                        "kml_geom_cache_v4.txt"
                }) {
                    File f = new File(dir, n);
                    if (f.exists()) f.delete();
                }
            }
        } catch (Exception ignored) {}

        // Layer loading starts before presence, form lookup and location so the progress overlay
        // updates from the start; the method returns at once and does its work on a worker thread.
        loadKmlPlots();
        try {
            // Presence is tagged with the "map" activity before reporting starts, so the first
            // report carries that tag.
            com.pelteria.datacollector.utils.PresenceReporter.setActivity("map");
            com.pelteria.datacollector.utils.PresenceReporter.start(this);
        } catch (Throwable ignored) {}
        // Live collectors for admins — load server flag first, then poll only when allowed
        try { startLiveCollectorPollingIfAllowed(); } catch (Throwable ignored) {}
        // Resolves a default form in the background so the collect button usually has an id ready.
        // openCmcForm repeats the lookup when it runs.
        resolveCmcFormId();

        // Downloads taken plots and property points in the background, then redraws plots and
        // markers on the UI thread.
        fetchTakenQuiet();

        fused = LocationServices.getFusedLocationProviderClient(this);
        // Uses only the newest location in each delivered batch. Accuracy becomes NaN when the fix
        // has none, which hides the ± text.
        locationCallback = new LocationCallback() {
            @Override public void onLocationResult(LocationResult r) {
                Location loc = r.getLastLocation();
                if (loc != null) {
                    float acc = loc.hasAccuracy() ? loc.getAccuracy() : Float.NaN;
                    updateUserLocation(loc.getLatitude(), loc.getLongitude(), acc);
                }
            }
        };

        if (btnCmc != null) btnCmc.setOnClickListener(v -> openCmcForm());
        // Centers on lastLat and lastLng, which may be the pin rather than GPS, since placePin
        // writes them too.
        if (btnCenter != null) btnCenter.setOnClickListener(v -> {
            if (!Double.isNaN(lastLat)) map.getController().animateTo(new GeoPoint(lastLat, lastLng));
            else Toast.makeText(this, "Waiting for GPS…", Toast.LENGTH_SHORT).show();
        });
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());
        // The download button only explains that tiles cache while browsing; it starts no
        // download.
        if (btnTiles != null) btnTiles.setOnClickListener(v ->
                Toast.makeText(this, "Walk the area online once; tiles cache automatically as you pan/zoom.", Toast.LENGTH_LONG).show());

        // Steps of 15 degrees; 24 presses in one direction return to north.
        if (btnRotateLeft != null) btnRotateLeft.setOnClickListener(v -> rotateMap(-15));
        if (btnRotateRight != null) btnRotateRight.setOnClickListener(v -> rotateMap(15));
        // mapOrientation is reset too, so the next rotate step starts from 0 rather than from the
        // old angle.
        if (btnResetRotation != null) btnResetRotation.setOnClickListener(v -> {
            mapOrientation = 0f;
            try { map.setMapOrientation(0f); map.invalidate(); } catch (Exception ignored) {}
            Toast.makeText(this, "Map facing north", Toast.LENGTH_SHORT).show();
        });
        if (btnClearPin != null) btnClearPin.setOnClickListener(v -> clearPin());

        if (btnHideTopBar != null) btnHideTopBar.setOnClickListener(v -> setTopBarVisible(false));
        if (btnShowTopBar != null) btnShowTopBar.setOnClickListener(v -> setTopBarVisible(true));

        // Runs last so that locationCallback and the rest of the screen exist before
        // startLocationUpdates can deliver the first fix.
        ensureLocationPermission();
    }

    /**
     * Exactly one of the top bar and the show button is visible at a time, so there is always a
     * way to bring the bar back.
     */
    private void setTopBarVisible(boolean visible) {
        if (topBar != null) topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (btnShowTopBar != null) btnShowTopBar.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Java's % keeps the sign, so a negative result is lifted by 360. Example: at 0, rotating by
     * -15 gives -15 % 360 = -15, then 345.
     */
    private void rotateMap(float deltaDeg) {
        try {
            mapOrientation = (mapOrientation + deltaDeg) % 360f;
            if (mapOrientation < 0) mapOrientation += 360f;
            map.setMapOrientation(mapOrientation);
            map.invalidate();
        } catch (Exception e) {
            Toast.makeText(this, "Rotate not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks the pin active, records its coordinates, shows them, and creates or moves the pin
     * marker before animating the camera to it.
     */
    private void placePin(double lat, double lng) {
        pinActive = true;
        pinLat = lat; pinLng = lng;
        // lastLat and lastLng take the pin position too. Because location updates stop writing
        // them while the pin is active, they keep this value until the pin is cleared and a new
        // fix arrives.
        lastLat = lat; lastLng = lng;
        if (tvCoords != null) tvCoords.setText(String.format(Locale.US, "Pin: %.6f, %.6f", lat, lng));
        if (tvPinStatus != null) {
            tvPinStatus.setText("Pinned · tap pin button to clear and use GPS");
            tvPinStatus.setTextColor(0xFFFBBF24);
        }
        try {
            GeoPoint gp = new GeoPoint(lat, lng);
            // Created once and then only moved, so repeated long presses relocate a single pin
            // instead of adding more.
            if (pinMarker == null) {
                pinMarker = new Marker(map);
                pinMarker.setTitle("Pinned location");
                pinMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                try { pinMarker.setInfoWindow(null); } catch (Exception ignored) {}
                map.getOverlays().add(pinMarker);
            }
            pinMarker.setPosition(gp);
            map.getController().animateTo(gp);
            map.invalidate();
            Toast.makeText(this, "Pinned. Collecting will use these coordinates.", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
    }

    /**
     * Deactivates the pin and removes its marker, so later location updates update lastLat,
     * lastLng and the coordinate text again.
     */
    private void clearPin() {
        pinActive = false;
        pinLat = Double.NaN; pinLng = Double.NaN;
        if (pinMarker != null) {
            try { map.getOverlays().remove(pinMarker); } catch (Exception ignored) {}
            pinMarker = null;
        }
        if (tvPinStatus != null) {
            tvPinStatus.setText("Long-press map to pin · pin replaces GPS for collecting");
            tvPinStatus.setTextColor(0xFF64748B);
        }
        // lastLat and lastLng still hold the pin position here; the text says waiting until the
        // next location update replaces them.
        if (tvCoords != null) tvCoords.setText("Waiting for GPS…");
        map.invalidate();
        Toast.makeText(this, "Pin cleared · using GPS again", Toast.LENGTH_SHORT).show();
    }

    /**
     * Background lookup of a default form. It prefers the first predefined form in the list and
     * otherwise falls back to the first form, and it leaves the id null when the query fails or
     * returns nothing.
     */
    private void resolveCmcFormId() {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                AppDatabase db = CamaApp.getInstance().getDatabase();
                int tenantId = 0;
                try { tenantId = CamaApp.getInstance().getSessionManager().getTenantId(); } catch (Exception ignored) {}
                // A tenant id of 0, including when reading it throws, switches to all active forms
                // instead of the tenant-scoped query.
                List<LocalFormEntity> forms = tenantId > 0
                        ? db.formDao().getActiveForTenant(tenantId)
                        : db.formDao().getAllActive();
                Integer found = null;
                if (forms != null) {
                    for (LocalFormEntity f : forms) {
                        if (f != null && f.isPredefined) { found = f.id; break; }
                    }
                    // Example: for forms [A (not predefined), B (predefined)], the loop picks B;
                    // for [A, C] with neither predefined, A is chosen.
                    if (found == null && !forms.isEmpty() && forms.get(0) != null) found = forms.get(0).id;
                }
                cmcFormId = found;
            } catch (Exception ignored) {}
        });
    }

    /**
     * Runs the form lookup on the calling thread, then starts FormFillActivity with the chosen
     * form and coordinates, or shows a toast and returns when either is missing.
     */
    private void openCmcForm() {
        // Tenant-scoped lookup when a tenant is set, otherwise all active forms
        try {
            AppDatabase db = CamaApp.getInstance().getDatabase();
            int tenantId = 0;
            try { tenantId = CamaApp.getInstance().getSessionManager().getTenantId(); } catch (Exception ignored) {}
            List<LocalFormEntity> forms = tenantId > 0
                    ? db.formDao().getActiveForTenant(tenantId)
                    : db.formDao().getAllActive();
            Integer found = null;
            if (forms != null) {
                for (LocalFormEntity f : forms) {
                    // This pass also requires isActive, so a predefined form that is not active is
                    // skipped in favour of the first active form in the fallback loop.
                    if (f != null && f.isActive && f.isPredefined) { found = f.id; break; }
                }
                if (found == null) {
                    for (LocalFormEntity f : forms) {
                        if (f != null && f.isActive) { found = f.id; break; }
                    }
                }
            }
            // Only overwritten on a hit, so a failed or empty lookup keeps whatever
            // resolveCmcFormId found earlier.
            if (found != null) cmcFormId = found;
        } catch (Exception ignored) {}

        if (cmcFormId == null) {
            Toast.makeText(this, "No form for this organisation. Pull/sync forms, then try again.", Toast.LENGTH_LONG).show();
            return;
        }

        // The pin wins when active and set; otherwise the last location value is used, which is
        // NaN until a fix or pin exists.
        double useLat = (pinActive && !Double.isNaN(pinLat)) ? pinLat : lastLat;
        double useLng = (pinActive && !Double.isNaN(pinLng)) ? pinLng : lastLng;
        if (Double.isNaN(useLat) || Double.isNaN(useLng)) {
            Toast.makeText(this,
                    pinActive ? "Pin is set but coordinates are missing. Long-press the map again."
                            : "Wait for GPS fix, then tap Start collecting.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // FormFillActivity receives the form id and the chosen coordinates under the keys form_id,
        // prefill_lat and prefill_lng.
        Intent i = new Intent(this, FormFillActivity.class);
        i.putExtra("form_id", cmcFormId);
        i.putExtra("prefill_lat", useLat);
        i.putExtra("prefill_lng", useLng);
        startActivity(i);
        Toast.makeText(this, pinActive ? "Using pinned coordinates for this form." : "Coordinates taken from your GPS on the map.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only fine location is checked here, but both fine and coarse are requested. When fine is
     * already granted, updates start at once; otherwise they start from
     * onRequestPermissionsResult.
     */
    private void ensureLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                    REQ_LOC);
        } else {
            startLocationUpdates();
        }
    }

    @Override public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Either grant is enough: startLocationUpdates itself checks fine and coarse location.
        if (code == REQ_LOC && res.length > 0) startLocationUpdates();
    }

    /**
     * Registers two independent sources, LocationManager providers and the fused provider, each
     * with its own try block so a failure in one does not stop the other. Both feed
     * updateUserLocation on the main looper.
     */
    private void startLocationUpdates() {
        // Returns without registering anything only when neither fine nor coarse permission is
        // granted, so a denied prompt is a no-op.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        // 1) Raw LocationManager updates (GPS and network providers)
        try {
            android.location.LocationManager lm = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm != null) {
                // One listener is created once and reused, so registering it again from onResume
                // replaces its earlier request instead of adding another.
                if (gpsListener == null) gpsListener = new android.location.LocationListener() {
                    @Override public void onLocationChanged(Location location) {
                        if (location != null) {
                            float acc = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
                            updateUserLocation(location.getLatitude(), location.getLongitude(), acc);
                        }
                    }
                    @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}
                    @Override public void onProviderEnabled(String provider) {}
                    @Override public void onProviderDisabled(String provider) {}
                };
                android.location.LocationListener ll = gpsListener;
                // The minimum update interval is 2 seconds on API 23 and lower and 1 second above.
                // A minimum distance of 0 means updates are not suppressed when the device stands
                // still.
                long minMs = Build.VERSION.SDK_INT <= 23 ? 2000L : 1000L;
                try {
                    if (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
                        lm.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, minMs, 0f, ll, android.os.Looper.getMainLooper());
                } catch (Exception ignored) {}
                try {
                    if (lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER))
                        lm.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, minMs, 0f, ll, android.os.Looper.getMainLooper());
                } catch (Exception ignored) {}
                try {
                    // Seeds the map with a cached fix, preferring GPS over network, so the marker
                    // appears before any new update arrives.
                    Location last = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                    if (last == null) last = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                    if (last != null) {
                        float acc = last.hasAccuracy() ? last.getAccuracy() : Float.NaN;
                        updateUserLocation(last.getLatitude(), last.getLongitude(), acc);
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Toast.makeText(this, "GPS manager: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // 2) Fused location provider
        try {
            if (fused == null) fused = LocationServices.getFusedLocationProviderClient(this);
            // Fused updates are requested at a 1.5 second interval through LocationHelper, which
            // builds the request.
            LocationRequest req = LocationHelper.buildCompatLocationRequest(1500L);
            fused.requestLocationUpdates(req, locationCallback, android.os.Looper.getMainLooper());
            // The cached fused location arrives asynchronously and may come before or after the
            // LocationManager seed above; whichever runs last sets the marker.
            fused.getLastLocation().addOnSuccessListener(loc -> {
                if (loc != null) {
                    float acc = loc.hasAccuracy() ? loc.getAccuracy() : Float.NaN;
                    updateUserLocation(loc.getLatitude(), loc.getLongitude(), acc);
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Convenience form for callers without an accuracy value; NaN accuracy keeps lastAccuracyM
     * unchanged and hides the ± text.
     */
    private void updateUserLocation(double lat, double lng) {
        updateUserLocation(lat, lng, Float.NaN);
    }

    /**
     * Every source ends here. The user marker always moves to the reported point, but the stored
     * position and coordinate text change only while no pin is active. Example: with accuracy 4.7
     * the text ends in "±5 m", and with 0 or NaN no accuracy is shown.
     */
    private void updateUserLocation(double lat, double lng, float accuracyM) {
        if (!pinActive) {
            lastLat = lat; lastLng = lng;
            if (!Float.isNaN(accuracyM)) lastAccuracyM = accuracyM;
            if (tvCoords != null) {
                if (!Float.isNaN(accuracyM) && accuracyM > 0)
                    tvCoords.setText(String.format(Locale.US, "You: %.6f, %.6f  ·  ±%.0f m", lat, lng, accuracyM));
                else
                    tvCoords.setText(String.format(Locale.US, "You: %.6f, %.6f", lat, lng));
            }
        }
        try {
            GeoPoint gp = new GeoPoint(lat, lng);
            if (userMarker == null) {
                userMarker = new Marker(map);
                userMarker.setTitle("You are here");
                userMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                try { userMarker.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_user_location)); } catch (Exception ignored) {}
                try { userMarker.setInfoWindow(null); } catch (Exception ignored) {}
                map.getOverlays().add(userMarker);
                // The camera follows only the first fix, when the marker is created, and not while
                // pinned; later fixes move the marker without panning the map.
                if (!pinActive) map.getController().animateTo(gp);
            }
            try {
                // Presence gets the location fix even while a pin is active, since this call sits
                // outside the pin check.
                com.pelteria.datacollector.utils.PresenceReporter.setLastLocation(
                        lat,
                        lng,
                        null);
            } catch (Throwable ignored) {}
            userMarker.setPosition(gp);
            map.invalidate();
        } catch (Exception ignored) {}
    }

    /**
     * Each call uses a fresh single-thread executor. Both downloads are attempted independently,
     * and the redraw is posted to the UI thread even when either fails.
     */
    private void fetchTakenQuiet() {
        Executors.newSingleThreadExecutor().execute(() -> {
            try { TakenPlotsSync.downloadAndApply(getApplicationContext()); } catch (Exception ignored) {}
            try { PropertiesMapStore.pullFromServer(getApplicationContext()); } catch (Exception ignored) {}
            runOnUiThread(this::drawPlots);
        });
    }

    /**
     * Safe to call from the worker thread because all view changes are posted through
     * runOnUiThread. The bar is forced out of indeterminate mode with a maximum of 100.
     */
    private void showMapLoading(String status, int percent) {
        runOnUiThread(() -> {
            try {
                if (mapLoadingOverlay != null) mapLoadingOverlay.setVisibility(View.VISIBLE);
                if (mapLoadingStatus != null && status != null) mapLoadingStatus.setText(status);
                // Clamps to 0..100, so 120 shows as 100% and -5 as 0%.
                int p = Math.max(0, Math.min(100, percent));
                if (mapLoadingBar != null) { mapLoadingBar.setIndeterminate(false); mapLoadingBar.setMax(100); mapLoadingBar.setProgress(p); }
                if (mapLoadingPercent != null) mapLoadingPercent.setText(p + "%");
            } catch (Exception ignored) {}
        });
    }

    /**
     * Posted like showMapLoading, so a hide queued after a show is applied after it.
     */
    private void hideMapLoading() {
        runOnUiThread(() -> {
            try {
                if (mapLoadingOverlay != null) mapLoadingOverlay.setVisibility(View.GONE);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Runs all loading on one worker thread and hands drawing to the main thread through a
     * Handler. Posts run in the order queued, so reference layers draw first, then road batches,
     * then the grid or its toast, then property markers and hiding the overlay. Each stage also
     * moves the progress overlay.
     */
    private void loadKmlPlots() {
        showMapLoading("Connecting & loading cache…", 8);
        Executors.newSingleThreadExecutor().execute(() -> {
            showMapLoading("Syncing grid & properties…", 12);
            try {
                // Local caches are loaded first so the map can draw offline; the server pulls
                // below run only when online and their failures are swallowed.
                TenantMapConfig.ensureLoaded(getApplicationContext());
                MapGridStore.ensureLoaded(getApplicationContext());
                PropertiesMapStore.ensureLoaded(getApplicationContext());
                if (NetworkUtils.isOnline(getApplicationContext())) {
                    TenantMapConfig.pullIfLoggedIn(getApplicationContext());
                    // Township boundaries are reset after the tenant configuration is pulled and
                    // before the grid pull.
                    com.pelteria.datacollector.utils.TownshipBoundaryHelper.reset();
                    MapGridStore.pullIfLoggedIn(getApplicationContext());
                    PropertiesMapStore.pullFromServer(getApplicationContext());
                }
            } catch (Throwable ignored) {}

            showMapLoading("Reading map files…", 20);
            // KML files are synced from the tenant configuration before loadAll reads them.
            try { com.pelteria.datacollector.utils.TenantKmlStore.syncFromConfig(getApplicationContext()); } catch (Throwable ignored) {}
            KmlLayerLoader.Loaded loaded;
            try {
                loaded = KmlLayerLoader.loadAll(this);
                if (loaded != null) {
                    // Tenant flags are applied by emptying the loaded lists, so later steps,
                    // including the grid helper, see no streets or townships when they are turned
                    // off.
                    if (!com.pelteria.datacollector.utils.TenantMapConfig.isShowStreets(this)
                            && loaded.roads != null) loaded.roads.clear();
                    if (!com.pelteria.datacollector.utils.TenantMapConfig.isShowTownshipBoundaries(this)
                            && loaded.townships != null) loaded.townships.clear();
                }
            } catch (Throwable t) {
                // A failed load hides the overlay, shows the error and ends the worker, so no
                // roads, grid or property markers are drawn in this pass.
                runOnUiThread(() -> { hideMapLoading();
                    Toast.makeText(this, "Map layers failed: " + t.getMessage(), Toast.LENGTH_LONG).show(); });
                return;
            }

            showMapLoading("Drawing townships…", 30);
            final KmlLayerLoader.Loaded finalLoaded = loaded;
            // Survey plots are not drawn from KML; the registry is left empty.
            try {
                PlotRegistry.setPlots(new ArrayList<>());
            } catch (Throwable ignored) {}
            boolean weak = Build.VERSION.SDK_INT <= 24;
            // A single main-looper Handler is used for all drawing posts; their first-in,
            // first-out order fixes the layer order on the map.
            android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
            showMapLoading("Drawing uncovered & townships…", 32);
            ui.post(() -> {
                try {
                    // A fresh Loaded holds only the uncovered areas, when the tenant shows them,
                    // and townships, so roads are not drawn in this call.
                    KmlLayerLoader.Loaded light = new KmlLayerLoader.Loaded();
                    if (finalLoaded.uncovered != null
                            && com.pelteria.datacollector.utils.TenantMapConfig.isShowUncovered(this)) {
                        light.uncovered.addAll(finalLoaded.uncovered);
                    }
                    // Cap township boundaries on weak devices.
                    if (finalLoaded.townships != null) {
                        // Example: with 40 townships, a limited device draws the first 25 and any
                        // other device draws all 40.
                        int maxT = weak ? Math.min(finalLoaded.townships.size(), 25) : finalLoaded.townships.size();
                        for (int i = 0; i < maxT; i++) light.townships.add(finalLoaded.townships.get(i));
                    }
                    KmlLayerLoader.addReferenceLayers(map, light);
                    map.invalidate();
                } catch (Throwable ignored) {}
            });

            showMapLoading("Skipping survey plots…", 45);
            try { PlotRegistry.setPlots(new ArrayList<>()); } catch (Throwable ignored) {}

            // Roads are posted to the UI thread in batches; the last batch brings the user marker to front.
            showMapLoading("Loading roads…", 55);
            // Copied into a new list so every posted batch indexes the same snapshot, and an
            // absent roads list becomes an empty one.
            final List<KmlLayerLoader.NamedLine> roadList =
                    finalLoaded.roads != null ? new ArrayList<>(finalLoaded.roads) : new ArrayList<KmlLayerLoader.NamedLine>();
            // Example: 47 roads on a normal device with batch size 20 give batches 0–19, 20–39 and
            // 40–46, and only the third has lastRoad set.
            final int roadBatch = weak ? 5 : 20;
            for (int ri = 0; ri < roadList.size(); ri += roadBatch) {
                final int rFrom = ri;
                final int rTo = Math.min(ri + roadBatch, roadList.size());
                final boolean lastRoad = rTo >= roadList.size();
                // The worker pauses before each batch, 70 ms on limited devices and 15 ms
                // otherwise, so the main thread can draw between batches.
                try { Thread.sleep(weak ? 70L : 15L); } catch (InterruptedException ignored) {}
                ui.post(() -> {
                    try {
                        KmlLayerLoader.Loaded chunk = new KmlLayerLoader.Loaded();
                        for (int k = rFrom; k < rTo; k++) {
                            KmlLayerLoader.NamedLine ln = roadList.get(k);
                            if (ln == null) continue;
                            // On limited devices, lines with more than 30 points keep every
                            // step-th point. Example: 100 points give step 100 / 25 = 4 and keep
                            // indices 0, 4 … 96, 25 points; 40 points give step 1, so nothing is
                            // dropped.
                            if (weak && ln.points != null && ln.points.size() > 30) {
                                ArrayList<GeoPoint> simp = new ArrayList<>();
                                int step = Math.max(1, ln.points.size() / 25);
                                for (int s = 0; s < ln.points.size(); s += step) simp.add(ln.points.get(s));
                                if (simp.size() >= 2) {
                                    chunk.roads.add(new KmlLayerLoader.NamedLine(ln.name, ln.roadClass, simp));
                                    continue;
                                }
                            }
                            chunk.roads.add(ln);
                        }
                        KmlLayerLoader.addReferenceLayers(map, chunk);
                        if (lastRoad) {
                            bringUserMarkerToFront();
                            map.invalidate();
                        }
                    } catch (Throwable ignored) {}
                });
            }

            // The grid is drawn only when the tenant enables it; otherwise a toast reports the
            // road count instead.
            if (com.pelteria.datacollector.utils.TenantMapConfig.isShowGrid(this)) {
                showMapLoading("Drawing grid…", 75);
                try { Thread.sleep(weak ? 200L : 80L); } catch (InterruptedException ignored) {}
                ui.post(() -> {
                    try {
                        // Receives the townships and roads after the tenant flags have cleared
                        // them, not the shortened lists used for drawing.
                        TownshipGroupHelper.addGraphPaperGrid(map, finalLoaded.townships, finalLoaded.roads, this);
                        int assigned = 0;
                        // The toast's assigned count is the number of cached grid cells, or 0 if
                        // reading them fails.
                        try { assigned = MapGridStore.getCachedCells(this).size(); } catch (Throwable ignored2) {}
                        Toast.makeText(MapInspectActivity.this,
                                "Roads " + roadList.size() + " · grid · " + assigned + " assigned",
                                Toast.LENGTH_SHORT).show();
                        bringUserMarkerToFront();
                        map.invalidate();
                    } catch (Throwable ex) {
                        try {
                            Toast.makeText(MapInspectActivity.this, "Grid: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (Exception ignored) {}
                    }
                });
            } else {
                ui.post(() -> {
                    try {
                        Toast.makeText(MapInspectActivity.this,
                                "Roads " + roadList.size() + " · grid off (dashboard)",
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {}
                });
            }

            showMapLoading("Skipping buildings…", 88);
            // Buildings are set to an empty list, so updateCounts counts no buildings after this
            // load.
            try { PlotRegistry.setBuildings(new ArrayList<>()); } catch (Throwable ignored) {}

            showMapLoading("Almost ready…", 95);
            try { Thread.sleep(weak ? 150L : 50L); } catch (InterruptedException ignored) {}
            // Last post in the queue, so it runs after every road batch and the grid. Property
            // markers and counts are drawn, and the user marker is moved to the top.
            ui.post(() -> {
                try {
                    drawPropertyMarkers();
                    updateCounts();
                    bringUserMarkerToFront();
                    map.invalidate();
                } catch (Exception ignored) {}
                // Outside the try, so the overlay is hidden even when drawing the markers or
                // counts throws.
                hideMapLoading();
                try { Toast.makeText(this, "Map ready", Toast.LENGTH_SHORT).show(); } catch (Exception ignored2) {}
            });
        });
    }

    /**
     * Removes the plot, label and property overlays from the previous draw, then rebuilds them
     * from PlotRegistry and redraws property markers. With an empty registry, only the clearing
     * and the property markers take effect.
     */
    private void drawPlotsOnly() {
        if (map == null) return;
        try {
            for (Polygon p : plotOverlays) { try { map.getOverlays().remove(p); } catch (Exception ignored) {} }
            plotOverlays.clear();
            for (Marker m : areaLabelOverlays) { try { map.getOverlays().remove(m); } catch (Exception ignored) {} }
            areaLabelOverlays.clear();
            for (Marker m : propertyMarkers) { try { map.getOverlays().remove(m); } catch (Exception ignored) {} }
            propertyMarkers.clear();

            // Each plot's id is looked up in the taken set to choose between the two styles below.
            Set<String> taken = PlotRegistry.getTakenIds(this);
            // At most 400 area labels per redraw; a plot whose area gives no label text does not
            // use up the budget.
            int labelBudget = 400;
            for (PlotRegistry.Plot plot : PlotRegistry.getPlots()) {
                boolean isTaken = taken.contains(plot.id);
                Polygon poly = new Polygon(map);
                poly.setPoints(plot.ring);
                if (isTaken) { poly.setFillColor(0x5AEA580C); poly.setStrokeColor(0xFFC2410C); }
                else { poly.setFillColor(0x370D9488); poly.setStrokeColor(0xDC0F2744); }
                poly.setStrokeWidth(2.2f);
                map.getOverlays().add(poly);
                plotOverlays.add(poly);

                if (labelBudget > 0 && plot.centroid != null) {
                    String areaTxt = KmlLayerLoader.formatAreaLabel(plot.areaM2);
                    if (areaTxt != null) {
                        labelBudget--;
                        try {
                            Marker label = new Marker(map);
                            label.setPosition(plot.centroid);
                            label.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                            try { label.setInfoWindow(null); } catch (Exception ignored) {}
                            // When the label icon cannot be built, the area text becomes the
                            // marker title instead.
                            try { label.setIcon(KmlLayerLoader.makeAreaLabelIcon(map, areaTxt)); }
                            catch (Exception e) { label.setTitle(areaTxt); }
                            map.getOverlays().add(label);
                            areaLabelOverlays.add(label);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // Property markers are redrawn after the plots so they sit above them, and the user
            // marker is then moved above everything.
            drawPropertyMarkers();
            bringUserMarkerToFront();
        } catch (Throwable ignored) {}
    }

    /** Completed surveys = teal dot; drafts = amber dot (tap for title/info). */
    private void drawPropertyMarkers() {
        // Replaces every property marker with a fresh set built from PropertiesMapStore's cache.
        // An empty or missing cache leaves the map with no property markers, because the old ones
        // are removed first.
        if (map == null) return;
        try {
            for (Marker m : propertyMarkers) { try { map.getOverlays().remove(m); } catch (Exception ignored) {} }
            propertyMarkers.clear();
            List<PropertiesMapStore.Point> pts = PropertiesMapStore.getCached(this);
            if (pts == null || pts.isEmpty()) {
                android.util.Log.i("MapInspect", "No property points in cache for markers");
                return;
            }
            Drawable iconCompleted = makePropertyDotIcon(false);
            Drawable iconDraft = makePropertyDotIcon(true);
            // At most 8000 points are drawn; the log line below reports how many of the cached
            // total were added.
            int n = Math.min(pts.size(), 8000);
            int added = 0;
            for (int i = 0; i < n; i++) {
                PropertiesMapStore.Point pt = pts.get(i);
                if (pt == null) continue;
                try {
                    Marker m = new Marker(map);
                    m.setPosition(new GeoPoint(pt.lat, pt.lng));
                    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    String title = pt.displayLabel();
                    // Example: a draft with type "House" and plot "12" gets "Draft · House · plot
                    // 12"; empty fields drop their part.
                    String snippet = (pt.isDraft() ? "Draft" : "Completed")
                            + (pt.propertyType.isEmpty() ? "" : " · " + pt.propertyType)
                            + (pt.plotNumber.isEmpty() ? "" : " · plot " + pt.plotNumber);
                    m.setTitle(title);
                    m.setSnippet(snippet);
                    Drawable icon = pt.isDraft() ? iconDraft : iconCompleted;
                    if (icon != null) {
                        try {
                            // Each marker gets its own mutated copy of the shared icon when the
                            // drawable supports it, so changes to one marker's drawable do not
                            // reach the others.
                            m.setIcon(icon.getConstantState() != null
                                    ? icon.getConstantState().newDrawable().mutate()
                                    : icon);
                        } catch (Exception e) { m.setIcon(icon); }
                    }
                    map.getOverlays().add(m);
                    propertyMarkers.add(m);
                    added++;
                } catch (Throwable pe) {
                    // Skip one bad point — do not abort the whole layer.
                    android.util.Log.w("MapInspect", "marker skip: " + pe.getMessage());
                }
            }
            android.util.Log.i("MapInspect", "Property markers drawn: " + added + " / " + pts.size());
        } catch (Throwable markerErr) {
            android.util.Log.e("MapInspect", "drawPropertyMarkers failed", markerErr);
        }
    }

    /** Density-scaled dot bitmap for property markers. */
    private Drawable makePropertyDotIcon(boolean draft) {
        // Density is clamped: values below 0.8 become 1 and values above 4 become 4, which keeps
        // the dot between a readable and a bounded size.
        float density = 1f;
        try {
            density = getResources().getDisplayMetrics().density;
            if (density < 0.8f) density = 1f;
            if (density > 4f) density = 4f;
        } catch (Exception ignored) {}
        // Example: at density 2 the size is max(20, 28) = 28 px with a stroke of max(2, 2.4) = 2.4
        // px; at density 1 it is 20 px with a 2 px stroke.
        int size = Math.max(20, Math.round(14f * density));
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(Math.max(2f, 1.2f * density));
        if (draft) {
            fill.setColor(0xE6B45309);
            stroke.setColor(0xFF78350F);
        } else {
            fill.setColor(0xE60D9488);
            stroke.setColor(0xFF0F766E);
        }
        // The radius is inset by the stroke width so the stroke stays inside the bitmap. Example:
        // 28 px gives r = 14 − 2.4 = 11.6; if r falls below 4 it becomes half the size minus 1.
        float cx = size / 2f, r = (size / 2f) - stroke.getStrokeWidth();
        if (r < 4f) r = (size / 2f) - 1f;
        c.drawCircle(cx, cx, r, fill);
        c.drawCircle(cx, cx, r, stroke);
        BitmapDrawable d = new BitmapDrawable(getResources(), bmp);
        d.setTargetDensity(getResources().getDisplayMetrics());
        d.setBounds(0, 0, size, size);
        d.setFilterBitmap(true);
        return d;
    }

    /**
     * osmdroid draws overlays in list order, so removing and re-adding the user marker puts it
     * last and draws it above every other layer. Does nothing before the first fix.
     */
    private void bringUserMarkerToFront() {
        if (map == null || userMarker == null) return;
        try {
            map.getOverlays().remove(userMarker);
            map.getOverlays().add(userMarker);
        } catch (Exception ignored) {}
    }

    /**
     * An item counts as surveyed when its id is in the taken set. Example: 10 plots and 5
     * buildings with 4 taken ids give "11 available" and "4 surveyed"; a negative free count is
     * shown as 0.
     */
    private void updateCounts() {
        try {
            Set<String> taken = PlotRegistry.getTakenIds(this);
            int surveyed = 0;
            for (PlotRegistry.Plot p : PlotRegistry.getPlots()) if (taken.contains(p.id)) surveyed++;
            for (PlotRegistry.Plot p : PlotRegistry.getBuildings()) if (taken.contains(p.id)) surveyed++;
            int free = Math.max(0, PlotRegistry.getPlots().size() + PlotRegistry.getBuildings().size() - surveyed);
            if (tvCountAvailable != null) tvCountAvailable.setText(free + " available");
            if (tvCountSurveyed != null) tvCountSurveyed.setText(surveyed + " surveyed");
        } catch (Exception ignored) {}
    }

    /**
     * Used after background syncs and on resume; the call order keeps the counts in step with the
     * freshly drawn plots.
     */
    private void drawPlots() {
        drawPlotsOnly();
        updateCounts();
        map.invalidate();
    }

    /**
     * The data-use warning appears only when switching to satellite with data saver on and a
     * metered network, and the switch still happens.
     */
    private void toggleSatellite() {
        if (!satelliteMode && DataSaverPrefs.isEnabled(this)
                && NetworkUtils.isMetered(this)) {
            Toast.makeText(this,
                    "Satellite uses more mobile data. Prefer Street map, or turn off Data saver in Settings.",
                    Toast.LENGTH_LONG).show();
        }
        satelliteMode = !satelliteMode;
        applyTileSource();
        updateSatelliteButtonLabel();
        Toast.makeText(this, satelliteMode ? "Satellite HD" : "Street map", Toast.LENGTH_SHORT).show();
    }

    /**
     * Swaps the base tile layer and its maximum zoom: 21 for satellite and 19 for street tiles. On
     * failure it falls back to street tiles and resets the flag and button label.
     */
    private void applyTileSource() {
        if (map == null) return;
        try {
            if (satelliteMode) {
                OnlineTileSourceBase sat = new XYTileSource(
                        "GoogleSatelliteHD",
                        1, 21, 256, ".jpg",
                        new String[]{
                                "https://mt0.google.com/vt/lyrs=s&hl=en&",
                                "https://mt1.google.com/vt/lyrs=s&hl=en&",
                                "https://mt2.google.com/vt/lyrs=s&hl=en&",
                                "https://mt3.google.com/vt/lyrs=s&hl=en&"
                        }) {
                    // Builds the tile address from one base URL chosen by osmdroid plus x, y and
                    // zoom query parameters taken from the packed tile index.
                    @Override public String getTileURLString(long pMapTileIndex) {
                        int z = org.osmdroid.util.MapTileIndex.getZoom(pMapTileIndex);
                        int x = org.osmdroid.util.MapTileIndex.getX(pMapTileIndex);
                        int y = org.osmdroid.util.MapTileIndex.getY(pMapTileIndex);
                        return getBaseUrl() + "x=" + x + "&y=" + y + "&z=" + z;
                    }
                };
                map.setTileSource(sat);
                try { map.setMaxZoomLevel(21.0); } catch (Exception ignored) {}
            } else {
                map.setTileSource(TileSourceFactory.MAPNIK);
                try { map.setMaxZoomLevel(19.0); } catch (Exception ignored) {}
            }
            map.setUseDataConnection(true);
            map.invalidate();
        } catch (Exception e) {
            Toast.makeText(this, "Tile layer error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // Only the tile source and flag are reverted here; the maximum zoom keeps whatever
            // value was last set.
            try {
                map.setTileSource(TileSourceFactory.MAPNIK);
                satelliteMode = false;
                updateSatelliteButtonLabel();
            } catch (Exception ignored) {}
        }
    }

    /**
     * The label names the mode a tap switches to, not the current one.
     */
    private void updateSatelliteButtonLabel() {
        if (btnSatellite == null) return;
        btnSatellite.setText(satelliteMode ? "Street" : "Satellite HD");
    }

    /** Polls server only when session says admin / can_monitor_field. */
    private void startLiveCollectorPollingIfAllowed() {
        // Asks the server for the current monitoring permission, stores it in the session, and
        // then starts or stops the polling loop. Without a logged-in session with a token, polling
        // stops at once.
        try {
            com.pelteria.datacollector.utils.SessionManager session =
                    com.pelteria.datacollector.CamaApp.getInstance() != null
                            ? com.pelteria.datacollector.CamaApp.getInstance().getSessionManager()
                            : null;
            if (session == null || !session.isLoggedIn() || session.getToken() == null) {
                stopLiveCollectorPolling();
                return;
            }
            String token = session.getToken();
            retrofit2.Call<com.google.gson.JsonObject> c =
                    com.pelteria.datacollector.network.ApiClient.getService()
                            .presenceMe("Bearer " + token);
            c.enqueue(new retrofit2.Callback<com.google.gson.JsonObject>() {
                @Override public void onResponse(retrofit2.Call<com.google.gson.JsonObject> call,
                                                 retrofit2.Response<com.google.gson.JsonObject> response) {
                    // The session's stored flag is the default, used when the response is
                    // unsuccessful, has no body, or lacks the field.
                    boolean allowed = session.canMonitorField();
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            com.google.gson.JsonObject o = response.body();
                            if (o.has("can_monitor_field") && !o.get("can_monitor_field").isJsonNull()) {
                                allowed = o.get("can_monitor_field").getAsBoolean();
                                session.setCanMonitorField(allowed);
                            }
                            // An is_admin true value overrides can_monitor_field. Example:
                            // can_monitor_field false with is_admin true leaves polling allowed
                            // and stores true.
                            if (o.has("is_admin") && o.get("is_admin").getAsBoolean()) {
                                allowed = true;
                                session.setCanMonitorField(true);
                            }
                        } catch (Throwable ignored) {}
                    }
                    // A refusal also removes any collector markers already drawn, not just future
                    // polls.
                    if (!allowed) {
                        stopLiveCollectorPolling();
                        clearLiveCollectorMarkers();
                        return;
                    }
                    beginLivePollingLoop();
                }
                @Override public void onFailure(retrofit2.Call<com.google.gson.JsonObject> call, Throwable t) {
                    // Request failed — fall back to the flag already stored in the session
                    if (session.canMonitorField()) beginLivePollingLoop();
                    else stopLiveCollectorPolling();
                }
            });
        } catch (Throwable ignored) {
            // Any exception while building or sending the request marks polling inactive without
            // removing a callback that may already be queued.
            livePollingActive = false;
        }
    }

    /**
     * Idempotent while active, so repeated permission checks from onCreate and onResume do not
     * start parallel loops.
     */
    private void beginLivePollingLoop() {
        if (livePollingActive) return;
        livePollingActive = true;
        // The runnable is created once and reused, which lets removeCallbacks and postDelayed
        // refer to the same instance.
        if (livePollRunnable == null) {
            livePollRunnable = new Runnable() {
                @Override public void run() {
                    if (!livePollingActive) return;
                    fetchLiveCollectorsOnce();
                    // Reschedules only while still active, with the interval from DataSaverPrefs,
                    // so stopping ends the loop after the current run.
                    if (livePollingActive)
                        livePollHandler.postDelayed(this,
                                com.pelteria.datacollector.utils.DataSaverPrefs
                                        .liveCollectorIntervalMs(MapInspectActivity.this));
                }
            };
        }
        // Clears any pending run before posting, so only one copy of the runnable is queued.
        livePollHandler.removeCallbacks(livePollRunnable);
        livePollHandler.post(livePollRunnable);
    }

    /**
     * Clearing the flag first stops a run already in progress from rescheduling itself and makes
     * late responses return early.
     */
    private void stopLiveCollectorPolling() {
        livePollingActive = false;
        try { if (livePollRunnable != null) livePollHandler.removeCallbacks(livePollRunnable); } catch (Throwable ignored) {}
    }

    /**
     * Sends one live-presence request. It is skipped when offline or without a session, and
     * polling stops with markers cleared when the session flag no longer allows monitoring.
     */
    private void fetchLiveCollectorsOnce() {
        try {
            if (!NetworkUtils.isOnline(this)) return;
            com.pelteria.datacollector.utils.SessionManager session =
                    com.pelteria.datacollector.CamaApp.getInstance() != null
                            ? com.pelteria.datacollector.CamaApp.getInstance().getSessionManager()
                            : null;
            if (session == null || !session.isLoggedIn() || session.getToken() == null) return;
            if (!session.canMonitorField()) {
                stopLiveCollectorPolling();
                clearLiveCollectorMarkers();
                return;
            }
            // The user id is read when the request is sent and used later to leave the current
            // user out of the response.
            final int myId = session.getUserId();
            retrofit2.Call<com.google.gson.JsonObject> c =
                    com.pelteria.datacollector.network.ApiClient.getService()
                            .presenceLive("Bearer " + session.getToken());
            c.enqueue(new retrofit2.Callback<com.google.gson.JsonObject>() {
                @Override public void onResponse(retrofit2.Call<com.google.gson.JsonObject> call,
                                                 retrofit2.Response<com.google.gson.JsonObject> response) {
                    // Responses arriving after polling stopped or while the activity is finishing
                    // are dropped, so stale data does not redraw markers.
                    if (!livePollingActive || isFinishing()) return;
                    if (!response.isSuccessful() || response.body() == null) return;
                    try { applyLiveCollectors(response.body(), myId); } catch (Throwable ignored) {}
                }
                @Override public void onFailure(retrofit2.Call<com.google.gson.JsonObject> call, Throwable t) {
                    // Silent — optional feature
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Reconciles the collector markers with one server response: each row with coordinates creates
     * or moves the marker for its key, and markers whose keys are absent from this response are
     * removed.
     */
    private void applyLiveCollectors(com.google.gson.JsonObject o, int myUserId) {
        if (map == null || o == null) return;
        // Accept several JSON shapes for the collector list.
        com.google.gson.JsonArray arr = null;
        if (o.has("collectors") && o.get("collectors").isJsonArray())
            arr = o.getAsJsonArray("collectors");
        else if (o.has("items") && o.get("items").isJsonArray())
            arr = o.getAsJsonArray("items");
        else if (o.has("users") && o.get("users").isJsonArray())
            arr = o.getAsJsonArray("users");
        else if (o.has("data") && o.get("data").isJsonArray())
            arr = o.getAsJsonArray("data");
        if (arr == null) return;
        // Holds every key present in this response; the removal pass compares against it.
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        for (com.google.gson.JsonElement el : arr) {
            if (el == null || !el.isJsonObject()) continue;
            com.google.gson.JsonObject row = el.getAsJsonObject();
            // latitude is preferred, with lat as fallback, and the same for longitude and lng. A
            // row missing either coordinate is skipped and does not count as seen.
            double lat = optDouble(row, "latitude", Double.NaN);
            if (Double.isNaN(lat)) lat = optDouble(row, "lat", Double.NaN);
            double lng = optDouble(row, "longitude", Double.NaN);
            if (Double.isNaN(lng)) lng = optDouble(row, "lng", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
            // user_id is preferred, with id as fallback; -1 means neither was present.
            int uid = optInt(row, "user_id", -1);
            if (uid < 0) uid = optInt(row, "id", -1);
            if (myUserId > 0 && uid == myUserId) continue; // hide self — avoids stacking on your GPS dot
            // Example: user 42 gets key "u42" and keeps one marker as it moves. A row without a
            // positive id is keyed by its coordinates, so when it moves, the old marker is removed
            // as stale and a new one is created.
            String key = uid > 0 ? "u" + uid : lat + "," + lng;
            seen.add(key);
            // The display name falls back from full_name to username to name, and to "Collector"
            // when all are missing.
            String fullName = optString(row, "full_name", null);
            if (fullName == null || fullName.isEmpty()) fullName = optString(row, "username", null);
            if (fullName == null || fullName.isEmpty()) fullName = optString(row, "name", "Collector");
            String activity = optString(row, "activity", "");
            String title = fullName;
            if (activity != null && !activity.isEmpty()) title = fullName + " · " + activity;

            String labelName = shortDisplayName(fullName);
            // Existing markers are reused by key; new ones go into the map overlays, the list and
            // the key map together so clearLiveCollectorMarkers can find them.
            Marker m = liveCollectorByKey.get(key);
            if (m == null) {
                m = new Marker(map);
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                try { m.setInfoWindow(null); } catch (Exception ignored) {}
                map.getOverlays().add(m);
                liveCollectorMarkers.add(m);
                liveCollectorByKey.put(key, m);
            }
            m.setPosition(new GeoPoint(lat, lng));
            m.setTitle(title);
            try {
                // The icon is rebuilt on every poll, so name and activity changes show up. A
                // failed icon build keeps the previous icon.
                Drawable icon = makeCollectorPersonIcon(labelName, activity);
                if (icon != null) m.setIcon(icon);
            } catch (Throwable ignored) {}
        }
        // Remove stale markers
        java.util.Iterator<java.util.Map.Entry<String, Marker>> it = liveCollectorByKey.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, Marker> e = it.next();
            // Iterator.remove is used so entries can be dropped from the key map while iterating;
            // the same marker is also removed from the overlays and the list.
            if (!seen.contains(e.getKey())) {
                try { map.getOverlays().remove(e.getValue()); } catch (Exception ignored) {}
                liveCollectorMarkers.remove(e.getValue());
                it.remove();
            }
        }
        try { map.invalidate(); } catch (Exception ignored) {}
    }

    /**
     * Removes every collector marker from the map and empties both collections, so the next
     * response starts from nothing.
     */
    private void clearLiveCollectorMarkers() {
        try {
            for (Marker m : liveCollectorMarkers) {
                try { if (map != null) map.getOverlays().remove(m); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        liveCollectorMarkers.clear();
        liveCollectorByKey.clear();
        try { if (map != null) map.invalidate(); } catch (Exception ignored) {}
    }

    /** Avatar label — first name only so it fits in the pill. */
    private static String shortDisplayName(String full) {
        // Returns the first word when the first space is at index 1 to 12, for example "Field
        // Officer" gives "Field". Otherwise names longer than 14 characters are cut to 13 plus an
        // ellipsis, so a 20-character single word becomes its first 13 characters and "…".
        if (full == null) return "Collector";
        String s = full.trim();
        if (s.isEmpty()) return "Collector";
        int sp = s.indexOf(' ');
        if (sp > 0 && sp <= 12) return s.substring(0, sp);
        if (s.length() > 14) return s.substring(0, 13) + "…";
        return s;
    }

    /**
     * Map pin: name pill + circular head & shoulders avatar.
     * Includes a green “online” dot when {@code activity} is non-empty.
     */
    private Drawable makeCollectorPersonIcon(String name, String activity) {
        // Sizes are in dp times density. Example: at density 2 the avatar is 104 px, padding 10,
        // tip 22, gap 8 and shadow pad 10.
        float d = getResources().getDisplayMetrics().density;
        int avatarSize = Math.round(52f * d);
        int pad = Math.round(5f * d);
        int tipH = Math.round(11f * d);
        int gap = Math.round(4f * d);
        int shadowPad = Math.round(5f * d);

        // String.hashCode is fixed for a given string, and masking the sign bit keeps the seed
        // non-negative, so the same name always gets the same colours and features. A null name
        // uses seed 0.
        int seed = (name != null ? name.hashCode() : 0) & 0x7fffffff;
        // Shirt hue ranges from 175 to 264. Example: seed 37 gives hue 212.
        float shirtHue = 175f + (seed % 90);
        int shirtColor = Color.HSVToColor(new float[]{shirtHue, 0.48f, 0.58f});
        int shirtDark = Color.HSVToColor(new float[]{shirtHue, 0.55f, 0.38f});
        int shirtLight = Color.HSVToColor(new float[]{shirtHue, 0.35f, 0.72f});

        // Skin tones (diverse — based on seed)
        float[][] skins = {
                {30f, 0.38f, 0.92f},  // fair
                {28f, 0.42f, 0.82f},  // light
                {26f, 0.48f, 0.70f},  // medium
                {24f, 0.52f, 0.58f},  // tan
                {22f, 0.55f, 0.48f},  // brown
                {20f, 0.50f, 0.40f}   // deep
        };
        // The skin tone index is seed % 6. Example: seed 37 gives index 1.
        float[] skinHsv = skins[seed % skins.length];
        int skin = Color.HSVToColor(skinHsv);
        int skinMid = Color.HSVToColor(new float[]{skinHsv[0], Math.min(1f, skinHsv[1] + 0.08f), skinHsv[2] * 0.88f});
        int skinDark = Color.HSVToColor(new float[]{skinHsv[0], Math.min(1f, skinHsv[1] + 0.12f), skinHsv[2] * 0.72f});
        int skinLight = Color.HSVToColor(new float[]{skinHsv[0], Math.max(0.15f, skinHsv[1] - 0.12f), Math.min(1f, skinHsv[2] * 1.08f)});

        float[][] hairs = {
                {25f, 0.45f, 0.14f},
                {28f, 0.55f, 0.22f},
                {30f, 0.50f, 0.32f},
                {32f, 0.48f, 0.40f},
                {35f, 0.35f, 0.55f}
        };
        // Dividing before the modulo varies the hair choice from the skin choice. Example: seed 37
        // gives 37 / 5 = 7 and 7 % 5 = 2.
        float[] hairHsv = hairs[(seed / 5) % hairs.length];
        int hair = Color.HSVToColor(hairHsv);
        int hairHi = Color.HSVToColor(new float[]{hairHsv[0], hairHsv[1] * 0.7f, Math.min(1f, hairHsv[2] + 0.12f)});

        float[][] eyes = {
                {30f, 0.55f, 0.32f},
                {210f, 0.40f, 0.42f},
                {200f, 0.35f, 0.48f},
                {100f, 0.35f, 0.38f}
        };
        // Example: seed 37 gives 37 / 7 = 5 and 5 % 4 = 1, the second eye colour.
        int eyeColor = Color.HSVToColor(eyes[(seed / 7) % eyes.length]);

        // Selects one of four hair shapes drawn below. Example: seed 37 gives style 1.
        int hairStyle = seed % 4;

        // Measure label
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFF111827);
        textPaint.setTextSize(12f * d);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textPaint.setFakeBoldText(true);
        String label = name != null ? name : "Collector";
        Rect bounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), bounds);
        int textW = bounds.width();
        int textH = Math.max(bounds.height(), Math.round(12f * d));
        // The pill is at least 52 dp wide, and the bitmap is as wide as the wider of pill and
        // avatar plus padding. Example: at density 2 with text 60 px wide, pillW = max(90, 104) =
        // 104.
        int pillH = pad * 2 + textH;
        int pillW = Math.max(textW + pad * 3, Math.round(52f * d));
        int contentW = Math.max(pillW, avatarSize);
        int width = contentW + shadowPad * 2 + pad;
        // The height stacks the pill, gap, avatar, pin tip and padding, so the bottom anchor set
        // for the marker sits under the tip.
        int height = pillH + gap + avatarSize + tipH + shadowPad + pad;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        float cx = width / 2f;
        // The pill is centered horizontally in the bitmap.
        float pillLeft = (width - pillW) / 2f;
        float pillTop = pad * 0.4f;
        RectF pill = new RectF(pillLeft, pillTop, pillLeft + pillW, pillTop + pillH);
        float pr = pillH / 2f;

        Paint sh = new Paint(Paint.ANTI_ALIAS_FLAG);
        sh.setColor(0x2A000000);
        sh.setMaskFilter(new BlurMaskFilter(2.5f * d, BlurMaskFilter.Blur.NORMAL));
        // The shadow is a blurred copy of the pill, drawn first and offset right and down so the
        // pill covers most of it.
        c.drawRoundRect(new RectF(pill.left + 1 * d, pill.top + 1.5f * d, pill.right + 1 * d, pill.bottom + 1.5f * d), pr, pr, sh);
        Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
        pf.setColor(0xFFF8FAFC);
        c.drawRoundRect(pill, pr, pr, pf);
        Paint pe = new Paint(Paint.ANTI_ALIAS_FLAG);
        pe.setStyle(Paint.Style.STROKE);
        pe.setStrokeWidth(1.8f * d);
        pe.setColor(shirtColor);
        c.drawRoundRect(pill, pr, pr, pe);
        float textX = pillLeft + (pillW - textW) / 2f;
        // Text bounds are measured from the baseline, so subtracting their exact center from the
        // pill center places the text vertically centered.
        float textY = pill.centerY() - bounds.exactCenterY();
        c.drawText(label, textX, textY, textPaint);

        // Green dot on the pill when an activity is reported
        boolean online = activity != null && !activity.isEmpty();
        if (online) {
            float dr = 3.4f * d;
            // The online dot sits near the pill's upper right corner on a slightly larger white
            // disc that separates it from the border.
            float dx = pill.right - pad * 0.75f;
            float dy = pill.top + pad * 0.7f;
            Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setColor(0xFFFFFFFF);
            c.drawCircle(dx, dy, dr + 1.4f * d, white);
            Paint gr = new Paint(Paint.ANTI_ALIAS_FLAG);
            gr.setColor(0xFF16A34A);
            c.drawCircle(dx, dy, dr, gr);
        }

        // The avatar starts below the pill and the gap; ay and aR are the circle's center and
        // outer radius.
        float avatarTop = pillTop + pillH + gap;
        float ax = cx;
        float ay = avatarTop + avatarSize / 2f;
        float aR = avatarSize / 2f;
        // The portrait is clipped to a circle 2.8 dp smaller than the white frame, which leaves
        // the frame visible as a border.
        float innerR = aR - 2.8f * d;

        // Soft ground shadow under avatar
        Paint gsh = new Paint(Paint.ANTI_ALIAS_FLAG);
        gsh.setColor(0x38000000);
        gsh.setMaskFilter(new BlurMaskFilter(3.5f * d, BlurMaskFilter.Blur.NORMAL));
        c.drawOval(new RectF(ax - aR * 0.5f, avatarTop + avatarSize + tipH * 0.45f,
                ax + aR * 0.5f, avatarTop + avatarSize + tipH * 0.9f), gsh);

        Paint fsh = new Paint(Paint.ANTI_ALIAS_FLAG);
        fsh.setColor(0x3A000000);
        fsh.setMaskFilter(new BlurMaskFilter(2.2f * d, BlurMaskFilter.Blur.NORMAL));
        c.drawCircle(ax + 0.6f * d, ay + 1.1f * d, aR, fsh);

        Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        frame.setColor(0xFFFFFFFF);
        c.drawCircle(ax, ay, aR, frame);

        // Portrait clip
        c.save();
        // The circular clip stays in force from here until restore, so the face and shirt are cut
        // to the inner circle.
        Path clip = new Path();
        clip.addCircle(ax, ay, innerR, Path.Direction.CW);
        c.clipPath(clip);

        // Background
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(new android.graphics.LinearGradient(
                ax, ay - innerR, ax, ay + innerR,
                0xFFF1F5F9, 0xFFE2E8F0, Shader.TileMode.CLAMP));
        c.drawCircle(ax, ay, innerR, bg);

        // All face features are scaled from headR, a fraction of innerR, so the portrait keeps its
        // proportions at every density.
        float headR = innerR * 0.36f;
        float headCy = ay - innerR * 0.20f;

        // Neck
        Paint neckP = new Paint(Paint.ANTI_ALIAS_FLAG);
        neckP.setColor(skinMid);
        c.drawRoundRect(new RectF(
                ax - headR * 0.28f, headCy + headR * 0.65f,
                ax + headR * 0.28f, headCy + headR * 1.45f),
                2 * d, 2 * d, neckP);

        // Face — oval head
        RectF headOval = new RectF(ax - headR * 0.92f, headCy - headR * 1.05f,
                ax + headR * 0.92f, headCy + headR * 1.0f);
        Paint faceShade = new Paint(Paint.ANTI_ALIAS_FLAG);
        faceShade.setShader(new android.graphics.RadialGradient(
                ax - headR * 0.25f, headCy - headR * 0.15f, headR * 1.15f,
                new int[]{skinLight, skin, skinDark},
                new float[]{0f, 0.48f, 1f},
                Shader.TileMode.CLAMP));
        c.drawOval(headOval, faceShade);

        // Ears (behind hair)
        Paint earP = new Paint(Paint.ANTI_ALIAS_FLAG);
        earP.setColor(skinMid);
        float earH = headR * 0.32f;
        float earY = headCy + headR * 0.02f;
        c.drawOval(new RectF(ax - headR * 0.98f, earY - earH / 2f,
                ax - headR * 0.78f, earY + earH / 2f), earP);
        c.drawOval(new RectF(ax + headR * 0.78f, earY - earH / 2f,
                ax + headR * 0.98f, earY + earH / 2f), earP);

        // Hair (drawn on top of head)
        Paint hairP = new Paint(Paint.ANTI_ALIAS_FLAG);
        hairP.setColor(hair);
        Path hairPath = new Path();
        // Style 0 and style 3 are arcs closed by a curve across the forehead, style 1 is a
        // side-swept outline, and style 2 is a full oval cap.
        if (hairStyle == 0) {
            hairPath.addArc(new RectF(ax - headR * 1.02f, headCy - headR * 1.25f,
                    ax + headR * 1.02f, headCy + headR * 0.35f), 195f, 150f);
            hairPath.lineTo(ax + headR * 0.88f, headCy - headR * 0.05f);
            hairPath.quadTo(ax, headCy - headR * 0.45f, ax - headR * 0.88f, headCy - headR * 0.05f);
            hairPath.close();
        } else if (hairStyle == 1) {
            hairPath.moveTo(ax - headR * 0.95f, headCy + headR * 0.15f);
            hairPath.quadTo(ax - headR * 1.1f, headCy - headR * 0.6f, ax - headR * 0.2f, headCy - headR * 1.15f);
            hairPath.quadTo(ax + headR * 0.9f, headCy - headR * 1.2f, ax + headR * 1.0f, headCy + headR * 0.05f);
            hairPath.quadTo(ax + headR * 0.5f, headCy - headR * 0.35f, ax - headR * 0.15f, headCy - headR * 0.25f);
            hairPath.quadTo(ax - headR * 0.55f, headCy - headR * 0.15f, ax - headR * 0.95f, headCy + headR * 0.15f);
            hairPath.close();
        } else if (hairStyle == 2) {
            hairPath.addOval(new RectF(ax - headR * 1.05f, headCy - headR * 1.35f,
                    ax + headR * 1.05f, headCy + headR * 0.15f), Path.Direction.CW);
        } else {
            hairPath.addArc(new RectF(ax - headR * 0.98f, headCy - headR * 1.15f,
                    ax + headR * 0.98f, headCy + headR * 0.2f), 200f, 140f);
            hairPath.lineTo(ax + headR * 0.75f, headCy - headR * 0.2f);
            hairPath.quadTo(ax, headCy - headR * 0.55f, ax - headR * 0.75f, headCy - headR * 0.2f);
            hairPath.close();
        }
        c.drawPath(hairPath, hairP);

        // Hair highlight
        Paint hairHiP = new Paint(Paint.ANTI_ALIAS_FLAG);
        hairHiP.setColor(hairHi);
        hairHiP.setAlpha(90);
        c.drawOval(new RectF(ax - headR * 0.55f, headCy - headR * 1.15f,
                ax + headR * 0.15f, headCy - headR * 0.55f), hairHiP);

        // Eyebrows
        Paint brow = new Paint(Paint.ANTI_ALIAS_FLAG);
        brow.setColor(hair);
        brow.setStrokeWidth(1.6f * d);
        brow.setStyle(Paint.Style.STROKE);
        brow.setStrokeCap(Paint.Cap.ROUND);
        float browY = headCy - headR * 0.28f;
        float browOff = headR * 0.34f;
        c.drawLine(ax - browOff - headR * 0.18f, browY + headR * 0.04f,
                ax - browOff + headR * 0.18f, browY - headR * 0.02f, brow);
        c.drawLine(ax + browOff - headR * 0.18f, browY - headR * 0.02f,
                ax + browOff + headR * 0.18f, browY + headR * 0.04f, brow);

        // Eyes
        float eyeY = headCy - headR * 0.06f;
        float eyeOff = headR * 0.30f;
        float eRx = headR * 0.15f, eRy = headR * 0.11f;
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(0xFFF8FAFC);
        c.drawOval(new RectF(ax - eyeOff - eRx, eyeY - eRy, ax - eyeOff + eRx, eyeY + eRy), white);
        c.drawOval(new RectF(ax + eyeOff - eRx, eyeY - eRy, ax + eyeOff + eRx, eyeY + eRy), white);
        Paint iris = new Paint(Paint.ANTI_ALIAS_FLAG);
        iris.setColor(eyeColor);
        float ir = headR * 0.08f;
        c.drawCircle(ax - eyeOff, eyeY, ir, iris);
        c.drawCircle(ax + eyeOff, eyeY, ir, iris);
        Paint pupil = new Paint(Paint.ANTI_ALIAS_FLAG);
        pupil.setColor(0xFF0F172A);
        c.drawCircle(ax - eyeOff, eyeY, ir * 0.45f, pupil);
        c.drawCircle(ax + eyeOff, eyeY, ir * 0.45f, pupil);
        Paint glint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glint.setColor(0xFFFFFFFF);
        c.drawCircle(ax - eyeOff - ir * 0.25f, eyeY - ir * 0.25f, ir * 0.28f, glint);
        c.drawCircle(ax + eyeOff - ir * 0.25f, eyeY - ir * 0.25f, ir * 0.28f, glint);

        // Nose
        Paint nose = new Paint(Paint.ANTI_ALIAS_FLAG);
        nose.setColor(skinDark);
        nose.setAlpha(130);
        nose.setStyle(Paint.Style.STROKE);
        nose.setStrokeWidth(1.2f * d);
        nose.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(ax, eyeY + headR * 0.12f, ax - headR * 0.04f, headCy + headR * 0.22f, nose);
        c.drawLine(ax - headR * 0.04f, headCy + headR * 0.22f, ax + headR * 0.08f, headCy + headR * 0.24f, nose);

        // Smile
        Paint lips = new Paint(Paint.ANTI_ALIAS_FLAG);
        lips.setColor(Color.HSVToColor(new float[]{skinHsv[0], Math.min(1f, skinHsv[1] + 0.15f), skinHsv[2] * 0.75f}));
        lips.setStyle(Paint.Style.STROKE);
        lips.setStrokeWidth(1.7f * d);
        lips.setStrokeCap(Paint.Cap.ROUND);
        c.drawArc(new RectF(ax - headR * 0.26f, headCy + headR * 0.22f,
                ax + headR * 0.26f, headCy + headR * 0.58f), 25f, 130f, false, lips);

        // Shoulders & shirt
        float shoulderY = headCy + headR * 1.20f;
        float shoulderW = innerR * 0.95f;
        Paint shirt = new Paint(Paint.ANTI_ALIAS_FLAG);
        shirt.setShader(new android.graphics.LinearGradient(
                ax, shoulderY, ax, ay + innerR,
                shirtLight, shirtColor, Shader.TileMode.CLAMP));
        Path torso = new Path();
        // The torso runs 4 px past the bottom of the inner circle, so the clip, not the path,
        // forms its lower edge.
        torso.moveTo(ax - shoulderW, ay + innerR + 4);
        torso.lineTo(ax - shoulderW, shoulderY + headR * 0.25f);
        torso.cubicTo(ax - shoulderW * 0.7f, shoulderY - headR * 0.05f,
                ax - headR * 0.5f, shoulderY - headR * 0.15f, ax, shoulderY - headR * 0.08f);
        torso.cubicTo(ax + headR * 0.5f, shoulderY - headR * 0.15f,
                ax + shoulderW * 0.7f, shoulderY - headR * 0.05f, ax + shoulderW, shoulderY + headR * 0.25f);
        torso.lineTo(ax + shoulderW, ay + innerR + 4);
        torso.close();
        c.drawPath(torso, shirt);

        // Collar
        Paint collar = new Paint(Paint.ANTI_ALIAS_FLAG);
        collar.setColor(shirtDark);
        Path col = new Path();
        col.moveTo(ax - headR * 0.55f, shoulderY + headR * 0.05f);
        col.lineTo(ax, shoulderY + headR * 0.55f);
        col.lineTo(ax + headR * 0.55f, shoulderY + headR * 0.05f);
        col.lineTo(ax + headR * 0.32f, shoulderY - headR * 0.02f);
        col.lineTo(ax, shoulderY + headR * 0.32f);
        col.lineTo(ax - headR * 0.32f, shoulderY - headR * 0.02f);
        col.close();
        c.drawPath(col, collar);

        // Ends the portrait clip, so the ring and pin tip below can draw outside the inner circle.
        c.restore();

        // Ring
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2.6f * d);
        // The ring turns green when an activity is reported and otherwise matches the shirt
        // colour.
        ring.setColor(online ? 0xFF16A34A : shirtColor);
        c.drawCircle(ax, ay, aR - 1.3f * d, ring);

        // Pin tip
        float tipTop = avatarTop + avatarSize - 1.2f * d;
        // The tip starts 1.2 dp above the avatar's bottom so it overlaps the circle without a gap,
        // and its point lies tipH below.
        Path tip = new Path();
        tip.moveTo(cx - 7.5f * d, tipTop);
        tip.lineTo(cx + 7.5f * d, tipTop);
        tip.lineTo(cx, tipTop + tipH);
        tip.close();
        Paint tipP = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipP.setColor(shirtDark);
        c.drawPath(tip, tipP);
        Paint tipE = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipE.setStyle(Paint.Style.STROKE);
        tipE.setStrokeWidth(1.2f * d);
        tipE.setColor(0xFFFFFFFF);
        c.drawPath(tip, tipE);

        return new BitmapDrawable(getResources(), bmp);
    }

    /**
     * Returns the default when the object is null, the key is missing or JSON null, or the value
     * cannot be read as a number. Example: "latitude": "abc" gives the default.
     */
    private static double optDouble(com.google.gson.JsonObject o, String k, double def) {
        try {
            if (o != null && o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsDouble();
        } catch (Throwable ignored) {}
        return def;
    }

    /**
     * Same fallback rules as optDouble for integer fields such as user_id and id.
     */
    private static int optInt(com.google.gson.JsonObject o, String k, int def) {
        try {
            if (o != null && o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsInt();
        } catch (Throwable ignored) {}
        return def;
    }

    /**
     * Same fallback rules, and a null string result also becomes the default.
     */
    private static String optString(com.google.gson.JsonObject o, String k, String def) {
        try {
            if (o != null && o.has(k) && !o.get(k).isJsonNull()) {
                String s = o.get(k).getAsString();
                return s != null ? s : def;
            }
        } catch (Throwable ignored) {}
        return def;
    }

    /**
     * Reverses onPause: resumes the map view, redraws plots only if PlotRegistry reports them
     * loaded, restarts location, and checks again whether live polling is allowed.
     */
    @Override protected void onResume() {
        super.onResume();
        try { if (map != null) map.onResume(); } catch (Exception ignored) {}
        if (PlotRegistry.isLoaded()) drawPlots();
        // Location restarts on resume with fine or coarse permission, which startLocationUpdates
        // checks. This matches the pause, which stops the fused and location-manager updates.
        startLocationUpdates();
        // The permission is checked again on every resume, so a change in the session's monitoring
        // flag takes effect without restarting the screen.
        try { startLiveCollectorPollingIfAllowed(); } catch (Throwable ignored) {}
    }

    /**
     * Stops everything that would run while the screen is hidden: map rendering, both location
     * sources, and the collector polling loop.
     */
    @Override protected void onPause() {
        super.onPause();
        try { if (map != null) map.onPause(); } catch (Exception ignored) {}
        // The fused and location-manager updates are removed on pause; onResume starts both again.
        try { if (fused != null && locationCallback != null) fused.removeLocationUpdates(locationCallback); } catch (Exception ignored) {}
        try { if (gpsListener != null) ((android.location.LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(gpsListener); } catch (Exception ignored) {}
        // Only the loop is stopped; collector markers stay on the map until the next response
        // updates them or polling is refused.
        try { stopLiveCollectorPolling(); } catch (Throwable ignored) {}
    }
}
