package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelteria.datacollector.AppTestBase;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void goodCredentialsOpenHomeWithTenantStored() {
        Intent next = login("collector1", "collect1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(session.isLoggedIn());
        assertEquals("demo", session.getTenantSlug());
    }
}
