/*
 * Calls the static inflate(LayoutInflater) that each generated binding class has, through
 * reflection, with one themed inflater. A failure inside inflate, such as a layout attribute the
 * theme cannot resolve or a required view missing, comes out of invoke as an
 * InvocationTargetException and fails the test before any assertion runs.
 */
package com.pelteria.datacollector;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import com.pelteria.datacollector.databinding.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each layout inflates with the app's theme and binds every view its binding class names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutBindingTest {

    @Test
    public void everyLayoutBindsItsViews() throws Exception {
        // Theme attributes in the layouts resolve only under an app theme, so the bare application
        // context is wrapped in the NoActionBar theme.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.Theme_CamaDataCollector_NoActionBar));
        // Kept by hand: a new layout is tested only once its binding class is added here.
        Class<?>[] bindings = {
                ActivityFormBuilderBinding.class, ActivityFormFillBinding.class, ActivityLoginBinding.class,
                ActivityMainBinding.class, ActivityMapInspectBinding.class, ActivitySettingsBinding.class,
                ActivitySketchBinding.class, ActivitySplashBinding.class, ActivitySubmissionListBinding.class,
                DialogLocationMapBinding.class, ItemFormBinding.class, ItemGalleryPhotoBinding.class,
                ItemSubmissionBinding.class };
        for (Class<?> binding : bindings) {
            // invoke(null, ...) works because inflate is static on every generated binding.
            ViewBinding bound = (ViewBinding) binding.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
            // The class name is the message, so a failure says which layout broke.
            assertNotNull(binding.getSimpleName(), bound.getRoot());
        }
    }
}
