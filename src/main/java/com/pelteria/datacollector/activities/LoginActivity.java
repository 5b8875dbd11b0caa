/*
 * Signs a user in against a server address they can set, falling back to cached credentials when
 * offline or when the request fails. On start it jumps straight to MainActivity if the session is
 * already logged in; otherwise it fills the form with the saved server URL and tenant slug.
 * attemptLogin validates input, normalizes and stores the URL and slug, and resets ApiClient
 * before any request is built. A successful online login stores the token, user and tenant scope
 * in SessionManager, prepares TenantLocalData for that scope and opens MainActivity; failures
 * become readable messages in tvStatus.
 */
package com.pelteria.datacollector.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.models.LoginResponse;
import com.pelteria.datacollector.network.ApiClient;
import com.pelteria.datacollector.utils.NetworkUtils;
import com.pelteria.datacollector.utils.SessionManager;
import com.pelteria.datacollector.utils.TenantLocalData;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText etUsername;
    private EditText etPassword;
    private EditText etServerUrl;
    private EditText etTenantSlug;
    private Button btnLogin;
    private ProgressBar progress;
    private TextView tvStatus;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        session = CamaApp.getInstance().getSessionManager();

        // An existing session skips the form. Returning right after finish keeps the view lookups
        // below from running on a closing activity.
        if (session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etServerUrl = findViewById(R.id.etServerUrl);
        etTenantSlug = findViewById(R.id.etTenantSlug);
        btnLogin = findViewById(R.id.btnLogin);
        progress = findViewById(R.id.progress);
        tvStatus = findViewById(R.id.tvStatus);

        // Restore last server URL
        etServerUrl.setText(session.getServerUrl());
        // The slug field is treated as optional in the layout; when present it shows the saved
        // slug, or cama if none is saved.
        if (etTenantSlug != null) {
            String slug = session.getTenantSlug();
            etTenantSlug.setText(slug != null && !slug.isEmpty() ? slug : "cama");
        }

        btnLogin.setOnClickListener(v -> attemptLogin());
    }

    private void attemptLogin() {
        String username = etUsername.getText().toString().trim();
        // The password is deliberately not trimmed, so leading or trailing spaces remain part of
        // it.
        String password = etPassword.getText().toString();
        String serverUrl = etServerUrl.getText().toString().trim();
        // The typed slug is trimmed and lower-cased; without the field, the saved slug is used
        // instead and may be null.
        String tenantSlug = etTenantSlug != null ? etTenantSlug.getText().toString().trim().toLowerCase() : session.getTenantSlug();

        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter username and password", Toast.LENGTH_SHORT).show();
            return;
        }
        if (serverUrl.isEmpty()) {
            showStatus("Enter server URL (e.g. https://your-server.com)");
            return;
        }
        // Normalize URL
        if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
            serverUrl = "https://" + serverUrl;
            etServerUrl.setText(serverUrl);
        }
        // URL and slug are stored before the connectivity check, so they persist even if the login
        // then fails or runs offline. An empty slug leaves the saved one unchanged.
        session.setServerUrl(serverUrl);
        if (tenantSlug != null && !tenantSlug.isEmpty()) session.setTenantSlug(tenantSlug);
        // Reset once the new URL is stored, ahead of the getService call below.
        ApiClient.reset();

        if (!NetworkUtils.isOnline(this)) {
            // With no connection, session.offlineLogin alone decides; on success the tenant scope
            // is prepared from the ids already stored in the session.
            if (session.offlineLogin(username, password, tenantSlug)) {
                // Any error while preparing tenant data is swallowed so it never blocks entry.
                try { TenantLocalData.ensureScope(this, session.getUserId(), session.getTenantId(), session.getTenantSlug()); } catch (Throwable ignored) {}
                Toast.makeText(this, "Offline login successful", Toast.LENGTH_SHORT).show();
                goToMain();
            } else {
                showStatus(NetworkUtils.offlineHint(this));
                Toast.makeText(this, "No internet. Use Wi‑Fi for first login (mobile data may be blocked on network-locked phones).", Toast.LENGTH_LONG).show();
            }
            return;
        }

        setLoading(true);
        showStatus("Connecting…");

        // Final copies captured for the callback, which retries the same credentials offline if
        // the request fails.
        final String initialUsername = username;
        final String initialPassword = password;
        final String initialTenantSlug = tenantSlug;

        Map<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        // tenant_slug is left out of the body when empty.
        if (tenantSlug != null && !tenantSlug.isEmpty()) body.put("tenant_slug", tenantSlug);

        ApiClient.getService().login(body).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                setLoading(false);
                // Success needs a 2xx status plus a body carrying both an access token and a user;
                // anything else goes to the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().access_token != null && response.body().user != null) {
                    LoginResponse lr = response.body();
                    // A missing full_name falls back to username and a missing role to collector;
                    // the typed password is also passed to saveSession.
                    session.saveSession(
                            lr.access_token,
                            lr.refresh_token,
                            lr.user.id,
                            lr.user.username,
                            lr.user.full_name != null ? lr.user.full_name : lr.user.username,
                            lr.user.role != null ? lr.user.role : "collector",
                            password
                    );
                    try {
                        // can_monitor_field is a nullable Boolean, and null counts as false.
                        session.setCanMonitorField(lr.user.can_monitor_field != null && lr.user.can_monitor_field);
                    } catch (Throwable ignored) {}
                    // Save tenant scope
                    try {
                        // Tenant details in the response take priority; if they are absent, the
                        // user's tenant_id is stored together with the slug that was typed.
                        if (lr.tenant != null) {
                            if (lr.tenant.slug != null && !lr.tenant.slug.isEmpty()) session.setTenantSlug(lr.tenant.slug);
                            session.setTenantId(lr.tenant.id);
                            String dn = lr.tenant.display_name != null ? lr.tenant.display_name : lr.tenant.name;
                            if (dn != null) session.setTenantName(dn);
                        } else if (lr.user.tenant_id != null) {
                            session.setTenantId(lr.user.tenant_id);
                            if (initialTenantSlug != null && !initialTenantSlug.isEmpty()) session.setTenantSlug(initialTenantSlug);
                        }
                        // Reset again because the tenant values in the session may have just
                        // changed.
                        ApiClient.reset();
                    } catch (Throwable ignored) {}
                    try {
                        // Read back from the session so the scope reflects whichever branch above
                        // stored the tenant.
                        int tid = session.getTenantId();
                        String slug = session.getTenantSlug();
                        TenantLocalData.ensureScope(LoginActivity.this, lr.user.id, tid, slug);
                    } catch (Throwable ignored) {}
                    Toast.makeText(LoginActivity.this, "Welcome " + (lr.user.full_name != null ? lr.user.full_name : lr.user.username), Toast.LENGTH_SHORT).show();
                    goToMain();
                } else {
                    String err = "Login failed";
                    // Retrofit's body() is null for non-2xx replies, so a body error text shows
                    // only for a 2xx reply lacking a token or user. Otherwise the status code
                    // picks the message: a 403 shows Login failed (HTTP 403), and a 200 without a
                    // token shows Login failed (HTTP 200).
                    if (response.body() != null && response.body().error != null) {
                        err = response.body().error;
                    } else if (response.code() == 401) {
                        err = "Invalid username or password";
                    } else if (response.code() == 404) {
                        err = "Server URL wrong (404). Check the address.";
                    } else if (response.code() >= 500) {
                        err = "Server error (" + response.code() + ")";
                    } else if (response.code() > 0) {
                        err = "Login failed (HTTP " + response.code() + ")";
                    }
                    showStatus(err);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                setLoading(false);
                // Server unreachable: fall back to cached credentials
                if (session.offlineLogin(initialUsername, initialPassword, initialTenantSlug)) {
                    try { TenantLocalData.ensureScope(LoginActivity.this, session.getUserId(), session.getTenantId(), session.getTenantSlug()); } catch (Throwable ignored) {}
                    Toast.makeText(LoginActivity.this, "Server unreachable. Offline login OK.", Toast.LENGTH_LONG).show();
                    goToMain();
                    return;
                }
                String msg = t != null && t.getMessage() != null ? t.getMessage() : "network error";
                // Lower-cased message is checked against each group in order and the first match
                // wins, so a message mentioning both a certificate and a timeout shows the
                // secure-connection text. A null throwable or message falls through to network
                // error in the last branch.
                String lower = msg.toLowerCase();
                String display;
                if (lower.contains("trust anchor") || lower.contains("certpath") || lower.contains("certificate") || lower.contains("ssl") || lower.contains("cert") || lower.contains("handshake")) {
                    display = "Secure connection failed on this phone. Update the app (TLS fix for Android 6) or try the server URL with https://. Uninstall old app first, then install the new APK.";
                } else if (lower.contains("timeout") || lower.contains("timed out")) {
                    display = "Connection timed out. Use stronger Wi‑Fi, or confirm the server is online.";
                } else if (lower.contains("unable to resolve") || lower.contains("unknown host")) {
                    display = "Cannot find server. Check URL and that Wi‑Fi has internet.";
                } else if (lower.contains("failed to connect") || lower.contains("connection refused")) {
                    display = "Cannot reach server. Wi‑Fi OK? Server address correct?";
                } else {
                    display = "Cannot reach server: " + msg + " — Turn on Wi‑Fi with internet. Network-locked LG phones often block mobile data.";
                }
                showStatus(display);
            }
        });
    }

    /**
     * Tolerates layouts without tvStatus; a null message clears the text but still shows the view.
     */
    private void showStatus(String msg) {
        if (tvStatus == null) return;
        tvStatus.setText(msg != null ? msg : "");
        tvStatus.setVisibility(android.view.View.VISIBLE);
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * The button is disabled while a request is in flight so a second login cannot be sent; both
     * callbacks turn it back on first.
     */
    private void setLoading(boolean loading) {
        if (progress != null) progress.setVisibility(loading ? android.view.View.VISIBLE : android.view.View.GONE);
        if (btnLogin != null) btnLogin.setEnabled(!loading);
    }
}
