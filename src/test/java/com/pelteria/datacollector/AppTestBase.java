package com.pelteria.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelteria.datacollector.activities.LoginActivity;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.network.ApiClient;
import com.pelteria.datacollector.utils.PresenceReporter;
import com.pelteria.datacollector.utils.ReturnedDraftsWatcher;
import com.pelteria.datacollector.utils.SessionManager;
import com.pelteria.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric from CamaApp against the stub server on 127.0.0.1, whose address
 * is typed into the app's server URL setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        // On a phone Retrofit hands its callbacks to the main thread. It decides that from the VM
        // name when its Platform class loads, so load it here as it would load on the phone.
        String vm = System.getProperty("java.vm.name");
        try {
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform", true, AppTestBase.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    protected StubServer stub;
    protected CamaApp app;
    protected SessionManager session;

    @Before
    public void startStub() throws Exception {
        stub = new StubServer(0).start();
        app = CamaApp.getInstance();
        session = app.getSessionManager();
        session.setServerUrl(stub.baseUrl());
        session.setTenantSlug("demo");
        ApiClient.reset();
        setOnline(true);
        // As on a phone: the app runs in its default process, and WorkManager is initialised as the
        // manifest's startup provider does it.
        app.getApplicationInfo().processName = app.getPackageName();
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    /** The phone on Wi-Fi with internet, or with no active network. */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void stopAll() {
        PresenceReporter.stop();
        ReturnedDraftsWatcher.stop();
        stub.stop();
        ApiClient.reset();
        AppDatabase.closeInstance();
        // WorkManager's instance and FileProvider's roots sit in statics, which outlive this
        // test's application and its data folder.
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    private static void setStatic(Class<?> owner, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in through the login screen and returns the screen it started next. */
    protected Intent login(String username, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etUsername, username);
        type(login, R.id.etPassword, password);
        type(login, R.id.etServerUrl, stub.baseUrl());
        type(login, R.id.etTenantSlug, "demo");
        click(login, R.id.btnLogin);
        waitUntil(login::isFinishing, "login finishes: " + ((TextView) login.findViewById(R.id.tvStatus)).getText());
        return shadowOf(login).getNextStartedActivity();
    }

    /** A submission row as the form screen saves it, for collector 1 of tenant 1. */
    protected static LocalSubmissionEntity row(String id, String completion, String status, long deletedAt) {
        LocalSubmissionEntity e = new LocalSubmissionEntity();
        e.localId = id;
        e.formTemplateId = 1;
        e.formName = "Property Inspection";
        e.dataJson = "{\"owner_name\":\"" + id + "\"}";
        e.photosJson = "[]";
        e.completionStatus = completion;
        e.status = status;
        e.createdAt = 1_000L;
        e.updatedAt = 1_000L;
        e.collectorId = 1;
        e.tenantId = 1;
        e.deletedAt = deletedAt;
        return e;
    }

    /** Calls the stub server directly, as another phone or the admin's browser would. */
    protected String stubLogin(String user, String password) throws Exception {
        return stubCall("POST", "/api/auth/login", null, "{\"username\":\"" + user + "\",\"password\":\""
                + password + "\",\"tenant_slug\":\"demo\"}").get("access_token").getAsString();
    }

    protected JsonObject stubCall(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stub.baseUrl() + path).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The stub's live presence of a user, as an admin sees it, or null. */
    protected JsonObject livePresence(String adminToken, int userId) {
        try {
            for (JsonElement e : stubCall("GET", "/api/presence/live", adminToken, null).getAsJsonArray("collectors")) {
                if (e.getAsJsonObject().get("user_id").getAsInt() == userId) return e.getAsJsonObject();
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertTrue("clickable " + activity.getResources().getResourceEntryName(id), v.performClick());
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    protected static void waitUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
