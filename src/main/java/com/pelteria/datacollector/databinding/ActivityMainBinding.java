/*
 * Holds typed references to the twenty-one views of the main screen layout under a LinearLayout
 * root. These include buttons, clickable containers, a RecyclerView inside a SwipeRefreshLayout,
 * and eight text views. inflate builds the tree from the layout resource and hands its root to
 * bind. bind resolves each view by ID in declaration order and either builds the binding or throws
 * for the first missing ID. The constructor is private, so a binding exists only after every
 * lookup has succeeded.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * bind casts its argument to LinearLayout, so binding a root of any other type throws
     * ClassCastException.
     */
    @NonNull private final LinearLayout rootView;
    @NonNull public final Button btnCreateForm;
    /**
     * Although its name begins with btn, this view is a LinearLayout, as are btnPlotMap,
     * btnSettings, btnSubmissions and btnSync. Only btnCreateForm and btnLogout are Buttons, so
     * code treating these as Button will not compile.
     */
    @NonNull public final LinearLayout btnHomeSupport;
    @NonNull public final Button btnLogout;
    @NonNull public final LinearLayout btnPlotMap;
    @NonNull public final LinearLayout btnSettings;
    @NonNull public final LinearLayout btnSubmissions;
    @NonNull public final LinearLayout btnSync;
    @NonNull public final LinearLayout navHome;
    @NonNull public final LinearLayout navSettings;
    @NonNull public final LinearLayout navSubmissions;
    /**
     * Looked up directly by ID under the root, whatever container holds it in the layout. Its
     * adapter and layout manager are not set here.
     */
    @NonNull public final RecyclerView recyclerForms;
    @NonNull public final SwipeRefreshLayout swipeRefresh;
    @NonNull public final LinearLayout tileNewInspection;
    @NonNull public final TextView tvCountCompleted;
    @NonNull public final TextView tvCountDrafts;
    @NonNull public final TextView tvEndOfDay;
    @NonNull public final TextView tvLastSync;
    @NonNull public final TextView tvOnline;
    @NonNull public final TextView tvPending;
    @NonNull public final TextView tvSyncDetail;
    @NonNull public final TextView tvWelcome;

    /**
     * Takes the twenty-one views in field order. The one call in bind must keep that order
     * exactly, because long runs of LinearLayout and TextView parameters would accept a swapped
     * argument without a compile error.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView,
            @NonNull Button btnCreateForm, @NonNull LinearLayout btnHomeSupport,
            @NonNull Button btnLogout, @NonNull LinearLayout btnPlotMap,
            @NonNull LinearLayout btnSettings, @NonNull LinearLayout btnSubmissions,
            @NonNull LinearLayout btnSync, @NonNull LinearLayout navHome,
            @NonNull LinearLayout navSettings, @NonNull LinearLayout navSubmissions,
            @NonNull RecyclerView recyclerForms, @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull LinearLayout tileNewInspection,
            @NonNull TextView tvCountCompleted, @NonNull TextView tvCountDrafts,
            @NonNull TextView tvEndOfDay, @NonNull TextView tvLastSync,
            @NonNull TextView tvOnline, @NonNull TextView tvPending,
            @NonNull TextView tvSyncDetail, @NonNull TextView tvWelcome) {
        this.rootView = rootView;
        this.btnCreateForm = btnCreateForm;
        this.btnHomeSupport = btnHomeSupport;
        this.btnLogout = btnLogout;
        this.btnPlotMap = btnPlotMap;
        this.btnSettings = btnSettings;
        this.btnSubmissions = btnSubmissions;
        this.btnSync = btnSync;
        this.navHome = navHome;
        this.navSettings = navSettings;
        this.navSubmissions = navSubmissions;
        this.recyclerForms = recyclerForms;
        this.swipeRefresh = swipeRefresh;
        this.tileNewInspection = tileNewInspection;
        this.tvCountCompleted = tvCountCompleted;
        this.tvCountDrafts = tvCountDrafts;
        this.tvEndOfDay = tvEndOfDay;
        this.tvLastSync = tvLastSync;
        this.tvOnline = tvOnline;
        this.tvPending = tvPending;
        this.tvSyncDetail = tvSyncDetail;
        this.tvWelcome = tvWelcome;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, leaving the root detached and without container-derived layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater receives the parent only to build layout params for the root and is told
        // never to attach. Attaching, when requested, is done by addView below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // attachToParent true with a null parent fails at addView, so callers asking to attach
        // must supply a parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its ID in id before looking the view up, so the break leaves id naming
        // the view that was not found. Order decides which miss is reported: if navHome and
        // tvWelcome are both absent, the message names navHome, since it is checked earlier.
        missingId: {
            id = R.id.btnCreateForm;
            Button btnCreateForm = ViewBindings.findChildViewById(rootView, id);
            if (btnCreateForm == null) { break missingId; }

            id = R.id.btnHomeSupport;
            // The result type comes from the declared local. If the view with this ID is not a
            // LinearLayout, the assignment throws ClassCastException instead of reaching the
            // missing-view path.
            LinearLayout btnHomeSupport = ViewBindings.findChildViewById(rootView, id);
            if (btnHomeSupport == null) { break missingId; }

            id = R.id.btnLogout;
            Button btnLogout = ViewBindings.findChildViewById(rootView, id);
            if (btnLogout == null) { break missingId; }

            id = R.id.btnPlotMap;
            LinearLayout btnPlotMap = ViewBindings.findChildViewById(rootView, id);
            if (btnPlotMap == null) { break missingId; }

            id = R.id.btnSettings;
            LinearLayout btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) { break missingId; }

            id = R.id.btnSubmissions;
            LinearLayout btnSubmissions = ViewBindings.findChildViewById(rootView, id);
            if (btnSubmissions == null) { break missingId; }

            id = R.id.btnSync;
            LinearLayout btnSync = ViewBindings.findChildViewById(rootView, id);
            if (btnSync == null) { break missingId; }

            id = R.id.navHome;
            LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
            if (navHome == null) { break missingId; }

            id = R.id.navSettings;
            LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
            if (navSettings == null) { break missingId; }

            id = R.id.navSubmissions;
            LinearLayout navSubmissions = ViewBindings.findChildViewById(rootView, id);
            if (navSubmissions == null) { break missingId; }

            id = R.id.recyclerForms;
            RecyclerView recyclerForms = ViewBindings.findChildViewById(rootView, id);
            if (recyclerForms == null) { break missingId; }

            id = R.id.swipeRefresh;
            // The SwipeRefreshLayout and the RecyclerView are resolved separately by ID. Neither
            // lookup depends on the other being its parent or child.
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) { break missingId; }

            id = R.id.tileNewInspection;
            LinearLayout tileNewInspection = ViewBindings.findChildViewById(rootView, id);
            if (tileNewInspection == null) { break missingId; }

            id = R.id.tvCountCompleted;
            TextView tvCountCompleted = ViewBindings.findChildViewById(rootView, id);
            if (tvCountCompleted == null) { break missingId; }

            id = R.id.tvCountDrafts;
            TextView tvCountDrafts = ViewBindings.findChildViewById(rootView, id);
            if (tvCountDrafts == null) { break missingId; }

            id = R.id.tvEndOfDay;
            TextView tvEndOfDay = ViewBindings.findChildViewById(rootView, id);
            if (tvEndOfDay == null) { break missingId; }

            id = R.id.tvLastSync;
            TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
            if (tvLastSync == null) { break missingId; }

            id = R.id.tvOnline;
            TextView tvOnline = ViewBindings.findChildViewById(rootView, id);
            if (tvOnline == null) { break missingId; }

            id = R.id.tvPending;
            TextView tvPending = ViewBindings.findChildViewById(rootView, id);
            if (tvPending == null) { break missingId; }

            id = R.id.tvSyncDetail;
            TextView tvSyncDetail = ViewBindings.findChildViewById(rootView, id);
            if (tvSyncDetail == null) { break missingId; }

            id = R.id.tvWelcome;
            TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
            if (tvWelcome == null) { break missingId; }

            // Reached only after all twenty-one lookups returned a view, so no field of the new
            // binding is null.
            return new ActivityMainBinding((LinearLayout) rootView, btnCreateForm, btnHomeSupport,
                    btnLogout, btnPlotMap, btnSettings, btnSubmissions, btnSync, navHome,
                    navSettings, navSubmissions, recyclerForms, swipeRefresh, tileNewInspection,
                    tvCountCompleted, tvCountDrafts, tvEndOfDay, tvLastSync, tvOnline, tvPending,
                    tvSyncDetail, tvWelcome);
        }
        // Reached only via a break. The numeric ID left in id becomes its resource name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
