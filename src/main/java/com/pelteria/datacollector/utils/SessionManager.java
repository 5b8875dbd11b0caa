/*
 * Stores the login session, tenant details and server address in one private SharedPreferences
 * file, and supports offline re-login against a stored password hash. saveSession writes the
 * tokens, the user fields and a salted PBKDF2 hash of the password. offlineLogin checks either
 * that format or an older integer hash, and replaces the older one after a successful match.
 * logout runs tenant cleanup, then wipes the file while keeping the server URL and tenant slug and
 * name. Writes use apply(), so later reads through the same prefs object see them at once, while
 * the disk write finishes in the background.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stores auth session + tenant in SharedPreferences.
 */
public class SessionManager {

    private static final String PREF_NAME = "cama_session";
    private static final long AUTO_LOCK_MS = 0;

    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_REFRESH = "refresh_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_ROLE = "role";
    private static final String KEY_CAN_MONITOR = "can_monitor_field";

    private static final String KEY_TENANT_SLUG = "tenant_slug";
    private static final String KEY_TENANT_NAME = "tenant_name";
    private static final String KEY_TENANT_ID = "tenant_id";
    private static final String KEY_PASSWORD_HASH = "pw_hash";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_LAST_ACTIVE = "last_active_ms";

    /**
     * Stored hash layout: the prefix "pbkdf2", then iterations, Base64 salt and Base64 derived
     * key, joined by "$" (four fields in all), which verifyPassword splits apart.
     */
    private static final String PBKDF2_PREFIX = "pbkdf2$";
    private static final int PBKDF2_ITERATIONS = 10_000;
    private static final int PBKDF2_KEY_BITS = 256;
    private static final int SALT_BYTES = 16;

    private final SharedPreferences prefs;
    private final Context appContext;

    public SessionManager(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void touchActivity() {
        prefs.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply();
    }

    public boolean shouldAutoLock() {
        if (!isLoggedIn()) return false;
        return false;
    }

    // ===== Tenant =====

    public String getTenantSlug() {
        // Trimmed on read as well as on write, so an empty string means no tenant is set.
        String s = prefs.getString(KEY_TENANT_SLUG, "");
        return s != null ? s.trim() : "";
    }

    public void setTenantSlug(String slug) {
        // Slugs are stored trimmed and lowercased; offlineLogin compares them ignoring case.
        String s = (slug != null) ? slug.trim().toLowerCase() : "";
        prefs.edit().putString(KEY_TENANT_SLUG, s).apply();
    }

    public int getTenantId() {
        // -1 means no tenant id has been stored.
        return prefs.getInt(KEY_TENANT_ID, -1);
    }

    public void setTenantId(int id) {
        prefs.edit().putInt(KEY_TENANT_ID, id).apply();
    }

    public String getTenantName() {
        return prefs.getString(KEY_TENANT_NAME, "");
    }

    public void setTenantName(String name) {
        prefs.edit().putString(KEY_TENANT_NAME, name != null ? name : "").apply();
    }

    // ===== Session =====

    public void saveSession(String token, String refresh,
                            int userId, String username, String fullName, String role,
                            String passwordPlain) {
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_REFRESH, refresh)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USERNAME, username)
                .putString(KEY_FULL_NAME, fullName)
                .putString(KEY_ROLE, role)
                .putBoolean(KEY_LOGGED_IN, true)
                .putString(KEY_PASSWORD_HASH, hashPassword(passwordPlain))
                .apply();
    }

    public void updateToken(String token) {
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public boolean isLoggedIn() {
        // Both the flag and a non-blank access token are required; logout sets the flag false and
        // drops the token.
        if (!prefs.getBoolean(KEY_LOGGED_IN, false)) return false;
        String tok = prefs.getString(KEY_TOKEN, null);
        return tok != null && !tok.trim().isEmpty();
    }

    public String getToken() { return prefs.getString(KEY_TOKEN, null); }
    public String getRefreshToken() { return prefs.getString(KEY_REFRESH, null); }
    public int getUserId() { return prefs.getInt(KEY_USER_ID, -1); }
    public String getUsername() { return prefs.getString(KEY_USERNAME, ""); }
    public String getFullName() { return prefs.getString(KEY_FULL_NAME, ""); }
    public String getRole() { return prefs.getString(KEY_ROLE, "collector"); }

    public void setCanMonitorField(boolean v) {
        prefs.edit().putBoolean(KEY_CAN_MONITOR, v).apply();
    }

    public boolean canMonitorField() {
        String role = getRole();
        // The admin role always grants monitoring, whatever the stored flag says.
        if (role != null && role.equalsIgnoreCase("admin")) return true;
        return prefs.getBoolean(KEY_CAN_MONITOR, false);
    }

    public String getServerUrl() {
        // A fixed default address is returned until setServerUrl stores one; logout keeps whatever
        // is stored.
        return prefs.getString(KEY_SERVER_URL, "http://10.0.2.2:5000");
    }

    public void setServerUrl(String url) {
        prefs.edit().putString(KEY_SERVER_URL, url).apply();
    }

    public boolean offlineLogin(String username, String password) {
        // Offline login works only while a saved session exists, and the username must match
        // exactly, including case.
        if (!isLoggedIn()) return false;
        String storedUser = getUsername();
        String storedHash = prefs.getString(KEY_PASSWORD_HASH, "");
        if (!storedUser.equals(username)) return false;
        if (storedHash.startsWith(PBKDF2_PREFIX)) {
            return verifyPassword(password, storedHash);
        }
        // An older hash is accepted only when it equals simpleHash of the given password; it is
        // then replaced by a fresh PBKDF2 hash.
        if (!storedHash.equals(simpleHash(password))) return false;
        // Older sessions stored the legacy hash; upgrade it on successful login.
        prefs.edit().putString(KEY_PASSWORD_HASH, hashPassword(password)).apply();
        return true;
    }

    public boolean offlineLogin(String username, String password, String tenantSlug) {
        if (!offlineLogin(username, password)) return false;
        String stored = getTenantSlug();
        // A missing stored slug or a blank given slug is not checked; otherwise the slugs must
        // match ignoring case and outer whitespace.
        if (stored == null || stored.isEmpty()) return true;
        if (tenantSlug == null || tenantSlug.trim().isEmpty()) return true;
        return stored.equalsIgnoreCase(tenantSlug.trim());
    }

    public void logout() {
        // These values are read before clearing, because clear() in the editor is applied before
        // the puts and would remove them.
        String url = getServerUrl();
        String slug = getTenantSlug();
        String tname = getTenantName();

        try {
            // Tenant cleanup errors are swallowed so the session is still cleared.
            TenantLocalData.onLogout(appContext);
        } catch (Throwable ignore) {}

        prefs.edit()
                .clear()
                .putString(KEY_SERVER_URL, url)
                .putString(KEY_TENANT_SLUG, slug != null ? slug : "")
                .putString(KEY_TENANT_NAME, tname != null ? tname : "")
                .putBoolean(KEY_LOGGED_IN, false)
                .apply();
    }

    private String hashPassword(String input) {
        if (input == null) return "";
        // A new random 16-byte salt on each save means the same password produces a different
        // stored string each time.
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        byte[] dk = pbkdf2(input, salt, PBKDF2_ITERATIONS, PBKDF2_KEY_BITS);
        return PBKDF2_PREFIX + PBKDF2_ITERATIONS + "$"
                + Base64.encodeToString(salt, Base64.NO_WRAP) + "$"
                + Base64.encodeToString(dk, Base64.NO_WRAP);
    }

    private boolean verifyPassword(String input, String stored) {
        if (input == null) return false;
        String[] parts = stored.split("\\$");
        // Expects the four fields "pbkdf2", iterations, salt and key; any other count fails.
        if (parts.length != 4) return false;
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.decode(parts[2], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[3], Base64.NO_WRAP);
            if (expected.length == 0) return false;
            // Derives a key as long as the stored one, in bits, and compares them with
            // MessageDigest.isEqual.
            byte[] actual = pbkdf2(input, salt, iterations, expected.length * 8);
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int keyBits) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyBits);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            // Clears the password chars held by the spec whether derivation succeeds or fails.
            spec.clearPassword();
        }
    }

    private String simpleHash(String input) {
        if (input == null) return "";
        int hash = 7;
        for (char c : input.toCharArray()) {
            // A 31-multiplier rolling hash starting at 7 that wraps on int overflow; for "ab",
            // 7*31+97=314, then 314*31+98=9832, giving "9832".
            hash = hash * 31 + c;
        }
        return String.valueOf(hash);
    }
}
