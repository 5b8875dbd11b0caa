/*
 * Binds the item_submission card layout to typed view references. The inflate overloads build the
 * view tree. bind then looks up nine required children by id and passes them, together with the
 * root, to the private constructor. Callers fill one submission row through the public final
 * fields and show it through getRoot, so the tree is searched only once per binding.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

public final class ItemSubmissionBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    @NonNull
    public final Button btnDeleteDraft;

    @NonNull
    public final Button btnSyncOne;

    @NonNull
    public final ProgressBar pbSyncProgress;

    @NonNull
    public final LinearLayout rowSyncProgress;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvFormName;

    @NonNull
    public final TextView tvPropType;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvSyncProgress;

    private ItemSubmissionBinding(@NonNull CardView rootView, @NonNull Button btnDeleteDraft,
            @NonNull Button btnSyncOne, @NonNull ProgressBar pbSyncProgress,
            @NonNull LinearLayout rowSyncProgress, @NonNull TextView tvDate,
            @NonNull TextView tvFormName, @NonNull TextView tvPropType,
            @NonNull TextView tvStatus, @NonNull TextView tvSyncProgress) {
        this.rootView = rootView;
        this.btnDeleteDraft = btnDeleteDraft;
        this.btnSyncOne = btnSyncOne;
        this.pbSyncProgress = pbSyncProgress;
        this.rowSyncProgress = rowSyncProgress;
        this.tvDate = tvDate;
        this.tvFormName = tvFormName;
        this.tvPropType = tvPropType;
        this.tvStatus = tvStatus;
        this.tvSyncProgress = tvSyncProgress;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    @NonNull
    public static ItemSubmissionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSubmissionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches here, so the returned view is the layout root itself rather
        // than the parent. Passing parent still lets its layout params apply, and attaching
        // happens separately below.
        View root = inflater.inflate(R.layout.item_submission, parent, false);
        // parent must be non-null when attachToParent is true, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Succeeds only when all nine ids resolve under rootView and rootView is a CardView; otherwise
     * it throws.
     */
    @NonNull
    public static ItemSubmissionBinding bind(@NonNull View rootView) {
        // Holds the id being searched, so after a break it names the view that was not found.
        int id;
        // Each failed lookup breaks out of this labeled block to the error path. Reaching the
        // return means every view was found. Lookups run in a fixed order, so if both tvDate and
        // tvStatus are absent, the message names tvDate.
        missingId: {
            id = R.id.btnDeleteDraft;
            Button btnDeleteDraft = ViewBindings.findChildViewById(rootView, id);
            if (btnDeleteDraft == null) {
                break missingId;
            }

            id = R.id.btnSyncOne;
            Button btnSyncOne = ViewBindings.findChildViewById(rootView, id);
            if (btnSyncOne == null) {
                break missingId;
            }

            id = R.id.pbSyncProgress;
            ProgressBar pbSyncProgress = ViewBindings.findChildViewById(rootView, id);
            if (pbSyncProgress == null) {
                break missingId;
            }

            id = R.id.rowSyncProgress;
            LinearLayout rowSyncProgress = ViewBindings.findChildViewById(rootView, id);
            if (rowSyncProgress == null) {
                break missingId;
            }

            id = R.id.tvDate;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            id = R.id.tvFormName;
            TextView tvFormName = ViewBindings.findChildViewById(rootView, id);
            if (tvFormName == null) {
                break missingId;
            }

            id = R.id.tvPropType;
            TextView tvPropType = ViewBindings.findChildViewById(rootView, id);
            if (tvPropType == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tvSyncProgress;
            TextView tvSyncProgress = ViewBindings.findChildViewById(rootView, id);
            if (tvSyncProgress == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout root is not a CardView.
            return new ItemSubmissionBinding((CardView) rootView, btnDeleteDraft, btnSyncOne,
                    pbSyncProgress, rowSyncProgress, tvDate, tvFormName, tvPropType, tvStatus,
                    tvSyncProgress);
        }
        // getResourceName turns the numeric id into its full package:type/entry name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
