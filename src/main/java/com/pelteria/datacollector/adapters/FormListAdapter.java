/*
 * Binds a list of LocalFormEntity records to item_form rows in a RecyclerView. Each row shows the
 * form's name and a description line, and tapping it passes that form to the listener given at
 * construction. setForms replaces the list and redraws every row, and onBindViewHolder reads from
 * that same list.
 */
package com.pelteria.datacollector.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelteria.datacollector.R;
import com.pelteria.datacollector.database.LocalFormEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * List of forms. Tapping a row hands the form to the click listener.
 */
public class FormListAdapter extends RecyclerView.Adapter<FormListAdapter.VH> {

    public interface OnFormClick {
        void onClick(LocalFormEntity form);
    }

    private List<LocalFormEntity> forms = new ArrayList<>();
    private final OnFormClick listener;

    public FormListAdapter(OnFormClick listener) {
        this.listener = listener;
    }

    public void setForms(List<LocalFormEntity> forms) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never dereference
        // null; a non-null list is kept by reference, not copied.
        this.forms = forms == null ? new ArrayList<>() : forms;
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_form, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        LocalFormEntity f = forms.get(position);
        holder.tvName.setText(f.name);

        // Predefined forms always show the fixed label and ignore description; custom forms fall
        // back to "Custom form" only when description is null.
        if (f.isPredefined) {
            holder.tvDesc.setText("Predefined form");
        } else {
            holder.tvDesc.setText(f.description != null ? f.description : "Custom form");
        }

        // The lambda captures this row's entity, and each bind sets a new listener, so a recycled
        // holder never reports the form it showed before.
        holder.itemView.setOnClickListener(v -> listener.onClick(f));
    }

    @Override
    public int getItemCount() { return forms.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvDesc;

        VH(View v) {
            super(v);
            tvName = v.findViewById(R.id.tvFormName);
            tvDesc = v.findViewById(R.id.tvFormDesc);
        }
    }
}
