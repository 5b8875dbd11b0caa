/*
 * Holds typed references to the seven views of the login layout under a ScrollView root: one
 * button, four text inputs, a progress bar and a status text. inflate builds the tree from the
 * layout resource and passes its root to bind. bind finds each view by ID and either returns a
 * binding with every field set or throws naming the first ID it could not find.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

public final class ActivityLoginBinding implements ViewBinding {
    /**
     * bind casts its argument to ScrollView, so only a root of that type or a subclass can be
     * bound.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final Button btnLogin;
    @NonNull public final EditText etPassword;
    @NonNull public final EditText etServerUrl;
    @NonNull public final EditText etTenantSlug;
    @NonNull public final EditText etUsername;
    @NonNull public final ProgressBar progress;
    @NonNull public final TextView tvStatus;

    private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button btnLogin,
            @NonNull EditText etPassword, @NonNull EditText etServerUrl,
            @NonNull EditText etTenantSlug, @NonNull EditText etUsername,
            @NonNull ProgressBar progress, @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.etPassword = etPassword;
        this.etServerUrl = etServerUrl;
        this.etTenantSlug = etTenantSlug;
        this.etUsername = etUsername;
        this.progress = progress;
        this.tvStatus = tvStatus;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, with no parent to derive layout params from. The caller is
        // responsible for placing the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only to create the root's layout params; the inflater never attaches.
        // The addView below does the attaching, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        int id;
        // The ID is recorded before each search, so a break leaves id on the view that was absent.
        // The search stops at the first miss: without etPassword and etUsername, only etPassword
        // is reported, as it comes first.
        missingId: {
            id = R.id.btnLogin;
            Button btnLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnLogin == null) {
                break missingId;
            }

            id = R.id.etPassword;
            EditText etPassword = ViewBindings.findChildViewById(rootView, id);
            if (etPassword == null) {
                break missingId;
            }

            id = R.id.etServerUrl;
            EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
            if (etServerUrl == null) {
                break missingId;
            }

            id = R.id.etTenantSlug;
            EditText etTenantSlug = ViewBindings.findChildViewById(rootView, id);
            if (etTenantSlug == null) {
                break missingId;
            }

            id = R.id.etUsername;
            EditText etUsername = ViewBindings.findChildViewById(rootView, id);
            if (etUsername == null) {
                break missingId;
            }

            id = R.id.progress;
            // The declared ProgressBar type is applied to the lookup result. A view with this ID
            // of another class causes a ClassCastException instead of the missing-view exception.
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            // Reached only when all seven lookups succeeded.
            return new ActivityLoginBinding((ScrollView) rootView, btnLogin, etPassword,
                    etServerUrl, etTenantSlug, etUsername, progress, tvStatus);
        }
        // Only reachable through a break. Turns the recorded ID into its resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
