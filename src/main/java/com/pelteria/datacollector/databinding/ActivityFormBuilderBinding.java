/*
 * Holds typed references to the views of the form builder layout. inflate builds the view tree
 * from the layout resource and hands its root to bind. bind looks up five required child views by
 * ID in a fixed order and passes them, with the ScrollView root, to the private constructor.
 * Callers can either inflate a new tree or bind a root they inflated themselves.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

public final class ActivityFormBuilderBinding implements ViewBinding {
    /**
     * Root of the bound tree. bind casts the supplied view to ScrollView, so binding a root of any
     * other type throws ClassCastException before any object is built.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final Button btnAddField;
    @NonNull public final Button btnSaveForm;
    @NonNull public final EditText etDescription;
    @NonNull public final EditText etFormName;
    @NonNull public final LinearLayout fieldsContainer;

    private ActivityFormBuilderBinding(@NonNull ScrollView rootView,
            @NonNull Button btnAddField, @NonNull Button btnSaveForm,
            @NonNull EditText etDescription, @NonNull EditText etFormName,
            @NonNull LinearLayout fieldsContainer) {
        this.rootView = rootView;
        this.btnAddField = btnAddField;
        this.btnSaveForm = btnSaveForm;
        this.etDescription = etDescription;
        this.etFormName = etFormName;
        this.fieldsContainer = fieldsContainer;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityFormBuilderBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses a null parent with no attaching, so the root gets no layout params from a container
        // and stays detached until the caller places it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFormBuilderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is given to the inflater only so it can build layout params for the root.
        // Attaching is always refused here and done by addView below, so attachToParent true needs
        // a non-null parent.
        View root = inflater.inflate(R.layout.activity_form_builder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFormBuilderBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its ID in id before searching, so a break leaves id naming exactly
        // the absent view. Lookups run in field order and the first miss ends the search: a layout
        // lacking both etDescription and etFormName reports only etDescription.
        missingId: {
            id = R.id.btnAddField;
            Button btnAddField = ViewBindings.findChildViewById(rootView, id);
            if (btnAddField == null) {
                break missingId;
            }

            id = R.id.btnSaveForm;
            Button btnSaveForm = ViewBindings.findChildViewById(rootView, id);
            if (btnSaveForm == null) {
                break missingId;
            }

            id = R.id.etDescription;
            EditText etDescription = ViewBindings.findChildViewById(rootView, id);
            if (etDescription == null) {
                break missingId;
            }

            id = R.id.etFormName;
            EditText etFormName = ViewBindings.findChildViewById(rootView, id);
            if (etFormName == null) {
                break missingId;
            }

            id = R.id.fieldsContainer;
            LinearLayout fieldsContainer = ViewBindings.findChildViewById(rootView, id);
            if (fieldsContainer == null) {
                break missingId;
            }

            return new ActivityFormBuilderBinding((ScrollView) rootView, btnAddField,
                    btnSaveForm, etDescription, etFormName, fieldsContainer);
        }
        // Reached only through a break. The resource name of the missing ID goes into the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
