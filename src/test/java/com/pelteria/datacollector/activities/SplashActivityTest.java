/*
 * Checks how the app is entered. launch() resolves the launcher activity from the manifest instead
 * of naming SplashActivity, so the test fails if the launcher entry changes. Both splash buttons
 * must open login and finish the splash screen. With a stored login, the login screen must pass
 * straight on to the main screen.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {

    /** Starts the activity the manifest declares as the launcher, as the home screen would. */
    private Activity launch() throws Exception {
        // setPackage limits the resolution to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        // The resolved class is loaded by name so that Robolectric can build it, and setClassName
        // makes the Intent explicit, as a launcher's would be.
        Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        main.setClassName(app, ri.activityInfo.name);
        return Robolectric.buildActivity(cls, main).setup().get();
    }

    @Test
    public void launcherOpensSplashAndEitherButtonReachesLogin() throws Exception {
        // A fresh splash is launched for each button because the previous one finishes after its
        // click.
        for (int button : new int[] {R.id.btnGetStarted, R.id.btnLoginAccount}) {
            Activity splash = launch();
            assertEquals(SplashActivity.class, splash.getClass());
            click(splash, button);
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void loggedInUserGoesFromSplashThroughLoginToMain() throws Exception {
        login("collector1", "collect1");
        Activity splash = launch();
        click(splash, R.id.btnGetStarted);
        // Login is built from the Intent the splash started; with a session already stored, it
        // starts MainActivity and finishes at once.
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
