/*
 * Holds typed references to the eighteen views of the form fill layout under a RelativeLayout
 * root. These are eight buttons, six containers including a vertical and a horizontal scroll view,
 * and four text views. inflate builds the tree from the layout resource and always passes its root
 * to bind. bind resolves every view by ID in a fixed order and either builds the binding or throws
 * for the first ID it cannot find. The constructor is private, so the static inflate and bind
 * methods are the only ways to get an instance.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

public final class ActivityFormFillBinding implements ViewBinding {
    /**
     * bind casts the view it receives to RelativeLayout, so the supplied root must be that type or
     * a subclass, or a ClassCastException is thrown.
     */
    @NonNull private final RelativeLayout rootView;
    @NonNull public final Button btnAddBoundaryPoint;
    @NonNull public final Button btnCalculateArea;
    @NonNull public final Button btnCaptureGps;
    @NonNull public final Button btnClearBoundary;
    @NonNull public final Button btnSave;
    @NonNull public final Button btnSaveDraft;
    @NonNull public final Button btnSaveSync;
    @NonNull public final Button btnToggleBoundary;
    @NonNull public final LinearLayout formActionBar;
    @NonNull public final LinearLayout formContainer;
    @NonNull public final LinearLayout formHeader;
    @NonNull public final ScrollView formScrollView;
    @NonNull public final HorizontalScrollView formToolsScroll;
    @NonNull public final LinearLayout panelBoundary;
    @NonNull public final TextView tvFormTimer;
    @NonNull public final TextView tvFormTitle;
    @NonNull public final TextView tvGpsQuickStatus;
    @NonNull public final TextView tvPolygonStatus;

    /**
     * Takes the eighteen views in the same order as the field declarations. The single call in
     * bind must pass its locals in exactly this order, because several neighbouring parameters
     * share a type and a swap would still compile.
     */
    private ActivityFormFillBinding(@NonNull RelativeLayout rootView,
            @NonNull Button btnAddBoundaryPoint, @NonNull Button btnCalculateArea,
            @NonNull Button btnCaptureGps, @NonNull Button btnClearBoundary,
            @NonNull Button btnSave, @NonNull Button btnSaveDraft,
            @NonNull Button btnSaveSync, @NonNull Button btnToggleBoundary,
            @NonNull LinearLayout formActionBar, @NonNull LinearLayout formContainer,
            @NonNull LinearLayout formHeader, @NonNull ScrollView formScrollView,
            @NonNull HorizontalScrollView formToolsScroll,
            @NonNull LinearLayout panelBoundary, @NonNull TextView tvFormTimer,
            @NonNull TextView tvFormTitle, @NonNull TextView tvGpsQuickStatus,
            @NonNull TextView tvPolygonStatus) {
        this.rootView = rootView;
        this.btnAddBoundaryPoint = btnAddBoundaryPoint;
        this.btnCalculateArea = btnCalculateArea;
        this.btnCaptureGps = btnCaptureGps;
        this.btnClearBoundary = btnClearBoundary;
        this.btnSave = btnSave;
        this.btnSaveDraft = btnSaveDraft;
        this.btnSaveSync = btnSaveSync;
        this.btnToggleBoundary = btnToggleBoundary;
        this.formActionBar = formActionBar;
        this.formContainer = formContainer;
        this.formHeader = formHeader;
        this.formScrollView = formScrollView;
        this.formToolsScroll = formToolsScroll;
        this.panelBoundary = panelBoundary;
        this.tvFormTimer = tvFormTimer;
        this.tvFormTitle = tvFormTitle;
        this.tvGpsQuickStatus = tvGpsQuickStatus;
        this.tvPolygonStatus = tvPolygonStatus;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityFormFillBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching. The returned root is detached, and its layout
        // params are left for whatever container later receives it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFormFillBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent while refusing to attach lets the inflater build layout params for
        // the root from that parent without adding it yet.
        View root = inflater.inflate(R.layout.activity_form_fill, parent, false);
        // Attaching happens here instead of inside the inflater, so attachToParent true requires a
        // non-null parent for addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFormFillBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup writes its ID into id first, so breaking out of this block leaves id set to
        // the view that was not found. Views found before the miss are discarded. With tvFormTimer
        // and tvPolygonStatus both absent, the message names only tvFormTimer, since it is checked
        // first.
        missingId: {
            id = R.id.btnAddBoundaryPoint;
            Button btnAddBoundaryPoint = ViewBindings.findChildViewById(rootView, id);
            if (btnAddBoundaryPoint == null) { break missingId; }

            id = R.id.btnCalculateArea;
            Button btnCalculateArea = ViewBindings.findChildViewById(rootView, id);
            if (btnCalculateArea == null) { break missingId; }

            id = R.id.btnCaptureGps;
            Button btnCaptureGps = ViewBindings.findChildViewById(rootView, id);
            if (btnCaptureGps == null) { break missingId; }

            id = R.id.btnClearBoundary;
            Button btnClearBoundary = ViewBindings.findChildViewById(rootView, id);
            if (btnClearBoundary == null) { break missingId; }

            id = R.id.btnSave;
            Button btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) { break missingId; }

            id = R.id.btnSaveDraft;
            Button btnSaveDraft = ViewBindings.findChildViewById(rootView, id);
            if (btnSaveDraft == null) { break missingId; }

            id = R.id.btnSaveSync;
            Button btnSaveSync = ViewBindings.findChildViewById(rootView, id);
            if (btnSaveSync == null) { break missingId; }

            id = R.id.btnToggleBoundary;
            Button btnToggleBoundary = ViewBindings.findChildViewById(rootView, id);
            if (btnToggleBoundary == null) { break missingId; }

            id = R.id.formActionBar;
            LinearLayout formActionBar = ViewBindings.findChildViewById(rootView, id);
            if (formActionBar == null) { break missingId; }

            id = R.id.formContainer;
            LinearLayout formContainer = ViewBindings.findChildViewById(rootView, id);
            if (formContainer == null) { break missingId; }

            id = R.id.formHeader;
            LinearLayout formHeader = ViewBindings.findChildViewById(rootView, id);
            if (formHeader == null) { break missingId; }

            // formScrollView is a descendant found by ID like the others, not the root. Only the
            // root is cast to RelativeLayout when the binding is built.
            id = R.id.formScrollView;
            ScrollView formScrollView = ViewBindings.findChildViewById(rootView, id);
            if (formScrollView == null) { break missingId; }

            id = R.id.formToolsScroll;
            // The local's declared type drives the lookup's result type. A view with this ID that
            // is not a HorizontalScrollView fails with ClassCastException here, not with the
            // missing-view exception.
            HorizontalScrollView formToolsScroll = ViewBindings.findChildViewById(rootView, id);
            if (formToolsScroll == null) { break missingId; }

            id = R.id.panelBoundary;
            LinearLayout panelBoundary = ViewBindings.findChildViewById(rootView, id);
            if (panelBoundary == null) { break missingId; }

            id = R.id.tvFormTimer;
            TextView tvFormTimer = ViewBindings.findChildViewById(rootView, id);
            if (tvFormTimer == null) { break missingId; }

            id = R.id.tvFormTitle;
            TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvFormTitle == null) { break missingId; }

            id = R.id.tvGpsQuickStatus;
            TextView tvGpsQuickStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvGpsQuickStatus == null) { break missingId; }

            id = R.id.tvPolygonStatus;
            TextView tvPolygonStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvPolygonStatus == null) { break missingId; }

            // Reached only when all eighteen lookups returned a view, so every field of the new
            // binding is non-null.
            return new ActivityFormFillBinding((RelativeLayout) rootView, btnAddBoundaryPoint,
                    btnCalculateArea, btnCaptureGps, btnClearBoundary, btnSave, btnSaveDraft,
                    btnSaveSync, btnToggleBoundary, formActionBar, formContainer, formHeader,
                    formScrollView, formToolsScroll, panelBoundary, tvFormTimer, tvFormTitle,
                    tvGpsQuickStatus, tvPolygonStatus);
        }
        // Runs only after a break, turning the ID left in id into its resource name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
