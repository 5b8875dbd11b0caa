/*
 * Drives the login screen under Robolectric against the stub server. One test signs in through the
 * login helper and checks that the home screen comes next and that the session holds the tenant.
 * The other types into the form and checks that a missing password and a wrong password are both
 * refused without leaving the screen.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void goodCredentialsOpenHomeWithTenantStored() {
        // login returns the Intent the login screen started, so its component names the next
        // screen.
        Intent next = login("collector1", "collect1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(session.isLoggedIn());
        assertEquals("demo", session.getTenantSlug());
    }

    @Test
    public void emptyOrWrongPasswordIsRefused() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etUsername, "collector1");
        type(login, R.id.etServerUrl, stub.baseUrl());
        type(login, R.id.etTenantSlug, "demo");
        click(login, R.id.btnLogin);
        // The missing-password check answers at once with a toast, so no wait is needed before
        // this assertion.
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast());

        type(login, R.id.etPassword, "wrong");
        click(login, R.id.btnLogin);
        TextView status = login.findViewById(R.id.tvStatus);
        // The wait keys on the login button being enabled again, so the status text is read only
        // after the server's refusal has come back.
        waitUntil(() -> login.findViewById(R.id.btnLogin).isEnabled(), "the login call answers");
        assertEquals("Invalid username or password", status.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(session.isLoggedIn());
    }
}
