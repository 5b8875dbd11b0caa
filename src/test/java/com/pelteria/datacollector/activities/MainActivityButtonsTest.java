/*
 * Signs in, then opens the home screen with the login Intent. It checks that the create-form
 * button starts the form builder and that confirming logout ends the session and returns to login.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityButtonsTest extends AppTestBase {

    @Test
    public void createFormOpensFormBuilderAndLogoutOpensLogin() {
        Activity main = Robolectric.buildActivity(MainActivity.class, login("collector1", "collect1"))
                .setup().get();
        click(main, R.id.btnCreateForm);
        assertEquals(FormBuilderActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logout first shows a confirmation dialog and its positive button does the work; idling
        // the main looper runs whatever that click posted before the session is checked.
        click(main, R.id.btnLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.isLoggedIn());
        // getNextStartedActivity removes each Intent it returns, so this second call sees the
        // login Intent and not the form builder one.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
