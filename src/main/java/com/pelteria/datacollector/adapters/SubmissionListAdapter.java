package com.pelteria.datacollector.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelteria.datacollector.R;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SubmissionListAdapter extends RecyclerView.Adapter<SubmissionListAdapter.VH> {

    public interface OnItemClickListener { void onClick(LocalSubmissionEntity s); }
    public interface OnDeleteDraftListener { void onDelete(LocalSubmissionEntity s); }

    // Manual single-row sync. Called only for rows that still need sync;
    // the adapter shows per-row progress via setSyncing().
    public interface OnSyncOneListener { void onSyncOne(LocalSubmissionEntity s); }

    /**
     * This is the adapter's own list. setItems replaces its contents, so later changes to the
     * caller's list do not reach it.
     */
    private final List<LocalSubmissionEntity> items = new ArrayList<>();
    private OnItemClickListener listener;
    private OnDeleteDraftListener deleteListener;
    /**
     * One formatter serves every date row. Locale.US keeps the pattern's output the same whatever
     * the device locale.
     */
    private final SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    // Returned-for-correction drafts get a distinct badge + highlight.
    // The row whose localId equals focusLocalId gets a stronger yellow highlight.
    private boolean highlightReturned = false;
    private String focusLocalId = null;
    /**
     * Neither setter refreshes rows. Set them before setItems, or notify afterwards, for the
     * change to show.
     */
    public void setHighlightReturned(boolean v) { this.highlightReturned = v; }
    public void setFocusLocalId(String v) { this.focusLocalId = v; }

    // Local ids of rows currently syncing. Positions are resolved
    // through indexOfLocalId() when a row's state changes.
    private final Set<String> syncingLocalIds = new HashSet<>();

    // Per-row sync hook. When null, the Sync button is still shown on rows
    // that need sync, but tapping it does nothing.
    private OnSyncOneListener syncOneListener;

    public void setOnItemClickListener(OnItemClickListener l) { this.listener = l; }
    public void setOnDeleteDraftListener(OnDeleteDraftListener l) { this.deleteListener = l; }
    /**
     * Read at tap time, so it may be set after rows are bound.
     */
    public void setOnSyncOneListener(OnSyncOneListener l) { this.syncOneListener = l; }

    /** Tag a single row as actively syncing (or done). Refreshes only
     *  that row via notifyItemChanged. */
    public void setSyncing(String localId, boolean syncing) {
        // Null ids are ignored and never enter the set.
        if (localId == null) return;
        if (syncing) syncingLocalIds.add(localId);
        else syncingLocalIds.remove(localId);
        int idx = indexOfLocalId(localId);
        // A row not in the current list stays marked in the set, but nothing is refreshed. Its
        // state shows once setItems brings it back.
        if (idx >= 0) notifyItemChanged(idx);
    }

    /** True when the row with this localId is marked as syncing. */
    public boolean isSyncing(String localId) {
        return localId != null && syncingLocalIds.contains(localId);
    }

    /**
     * Linear scan where the first match wins. Null or unknown ids give -1.
     */
    public int indexOfLocalId(String localId) {
        if (localId == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (localId.equals(items.get(i).localId)) return i;
        }
        return -1;
    }

    /** True when this row is a draft that the admin returned for
     *  correction, flagged in dataJson._returned_by_admin. */
    private static boolean isReturned(LocalSubmissionEntity s) {
        if (s == null || s.dataJson == null) return false;
        // Only drafts can show the returned badge.
        String cs = s.completionStatus != null ? s.completionStatus : "completed";
        // A missing completionStatus counts as completed, so such rows are never treated as
        // returned.
        if (!"draft".equalsIgnoreCase(cs)) return false;
        try {
            JsonObject dj = JsonParser.parseString(s.dataJson).getAsJsonObject();
            // Either flag counts. A value that cannot be read as boolean or string throws, and the
            // whole check gives false.
            if (dj.has("_returned_by_admin") && dj.get("_returned_by_admin").getAsBoolean()) return true;
            // A non-blank admin review note on a draft also counts as a return.
            if (dj.has("_admin_review_note")
                    && !dj.get("_admin_review_note").isJsonNull()) {
                String n = dj.get("_admin_review_note").getAsString();
                return n != null && !n.trim().isEmpty();
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Admin review note from dataJson, or null. */
    private static String adminNote(LocalSubmissionEntity s) {
        if (s == null || s.dataJson == null) return null;
        try {
            JsonObject dj = JsonParser.parseString(s.dataJson).getAsJsonObject();
            if (dj.has("_admin_review_note") && !dj.get("_admin_review_note").isJsonNull()) {
                return dj.get("_admin_review_note").getAsString();
            }
        } catch (Exception ignored) {}
        return null;
    }

    public void setItems(List<LocalSubmissionEntity> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Placeholder words count as missing so each title part falls back to the next source.
     */
    private static boolean isBlankOrUnknown(String v) {
        if (v == null) return true;
        String t = v.trim();
        if (t.isEmpty()) return true;
        return "unknown".equalsIgnoreCase(t)
                || "property".equalsIgnoreCase(t)
                || "n/a".equalsIgnoreCase(t)
                || "null".equalsIgnoreCase(t);
    }

    private String clean(String v) {
        if (isBlankOrUnknown(v)) return null;
        return v.trim();
    }

    private String ownerFromEntity(LocalSubmissionEntity s) {
        // Try owner keys in dataJson first, then an ownerName field on the entity if one exists.
        String v = pickFromData(s.dataJson, "owner_name", "owner", "pap_name", "full_name", "name_of_owner", "Name of owner");
        if (v != null) return v;
        try {
            // getField sees only public fields. With no public ownerName the exception is
            // swallowed and null is returned.
            Field f = s.getClass().getField("ownerName");
            Object val = f.get(s);
            if (val != null) return clean(String.valueOf(val));
        } catch (Exception ignored) {}
        return null;
    }

    private String propertyTypeFromEntity(LocalSubmissionEntity s) {
        // The entity's own propertyType wins over anything in dataJson.
        String pt = clean(s.propertyType);
        if (pt != null) return pt;
        // Try other keys in dataJson
        String fromData = pickFromData(s.dataJson, "property_type", "property_types", "Type of property");
        if (fromData != null) return fromData;
        return null;
    }

    private String pickFromData(String dataJson, String... keys) {
        if (dataJson == null || dataJson.isEmpty()) return null;
        try {
            // Keys are tried in order and the first non-placeholder value wins. Non-object JSON,
            // or a key holding an object or an empty array, throws and ends the search with null,
            // even if later keys hold a value.
            JsonObject o = JsonParser.parseString(dataJson).getAsJsonObject();
            for (String k : keys) {
                if (o.has(k) && !o.get(k).isJsonNull()) {
                    JsonElement el = o.get(k);
                    String v;
                    // Arrays contribute only their first element, e.g. ["House","Shop"] gives
                    // "House".
                    if (el.isJsonArray() && el.getAsJsonArray().size() > 0) {
                        v = el.getAsJsonArray().get(0).getAsString();
                    } else {
                        v = el.getAsString();
                    }
                    if (v != null) {
                        v = clean(v);
                        if (v != null) return v;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private String uniqueTag(LocalSubmissionEntity s) {
        if (s == null) return "";
        // The server id wins once assigned (>0), e.g. 42 gives "#42". Otherwise the last six
        // characters of localId are used, e.g. "a1b2c3d4e5" gives "c3d4e5". A null entity or id
        // gives "" and no tag is appended.
        if (s.serverId != null && s.serverId > 0) return "#" + s.serverId;
        if (s.localId != null && s.localId.length() >= 6) return s.localId.substring(s.localId.length() - 6);
        if (s.localId != null) return s.localId;
        return "";
    }

    /**
     * Best title per row:
     *  1. "<Property type> · <Owner>"
     *  2. fall back to whichever piece we have
     *  3. fall back to the title number, the form name, or "Submission"
     * The unique tag (server id or end of local id) is appended.
     */
    private String displayTitle(LocalSubmissionEntity s) {
        String type = propertyTypeFromEntity(s);
        String owner = ownerFromEntity(s);
        String primary;
        // Example: type "House", owner "<owner>" and serverId 42 give "House · <owner>  #42".
        if (type != null && owner != null)      primary = type + " · " + owner;
        else if (type != null)                   primary = type;
        else if (owner != null)                  primary = owner;
        else {
            // Try a few more candidate keys before defaulting to generic "Submission"
            String title = pickFromData(s.dataJson, "title_number", "title_no", "Title No");
            if (title != null) primary = title;
            else if (s.formName != null && !s.formName.trim().isEmpty())
                primary = s.formName.trim();
            else
                primary = "Submission";
        }
        String tag = uniqueTag(s);
        if (tag != null && !tag.isEmpty()) return primary + "  " + tag;
        return primary;
    }

    /** Second line under the title — form name, else title number. */
    private String displaySubtitle(LocalSubmissionEntity s) {
        if (s.formName != null && !s.formName.trim().isEmpty()) {
            return s.formName.trim();
        }
        // Unlike displayTitle, the "Title No" key is not tried here.
        String titleNo = pickFromData(s.dataJson, "title_number", "title_no");
        if (titleNo != null) return "Title: " + titleNo;
        return "";
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView propType, status, formName, date;
        Button btnDelete, btnSyncOne;
        // Per-row inline progress (visible only while this row is being uploaded).
        LinearLayout rowSyncProgress;
        TextView tvSyncProgress;
        ProgressBar pbSyncProgress;
        VH(View v) {
            super(v);
            propType = v.findViewById(R.id.tvPropType);
            status = v.findViewById(R.id.tvStatus);
            formName = v.findViewById(R.id.tvFormName);
            date = v.findViewById(R.id.tvDate);
            btnDelete = v.findViewById(R.id.btnDeleteDraft);
            btnSyncOne = v.findViewById(R.id.btnSyncOne);
            rowSyncProgress = v.findViewById(R.id.rowSyncProgress);
            tvSyncProgress = v.findViewById(R.id.tvSyncProgress);
            pbSyncProgress = v.findViewById(R.id.pbSyncProgress);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_submission, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        LocalSubmissionEntity s = items.get(position);
        // A null completionStatus is treated as completed, so the row reads as locked and gets no
        // delete button.
        String cs = s.completionStatus != null ? s.completionStatus : "completed";
        boolean isDraft = "draft".equalsIgnoreCase(cs);
        boolean returned = isReturned(s);
        boolean focused = focusLocalId != null && focusLocalId.equals(s.localId);

        // Row-level highlight for returned drafts OR the focused row.
        if (returned || focused) {
            // Focused wins over returned: the darker yellow marks the focused row, the pale one
            // other returned drafts. The transparent branch is needed because recycled views keep
            // their previous background.
            h.itemView.setBackgroundColor(Color.parseColor(focused ? "#FDE68A" : "#FEF3C7"));
        } else {
            h.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Top row: human title plus unique tag.
        String titleTxt = displayTitle(s);
        if (returned) titleTxt = "↩ RETURNED · " + titleTxt;
        h.propType.setText(titleTxt);

        // Second row: combine local status (edit state) and sync status
        // into one string, e.g. "DRAFT · Waiting to upload",
        // "COMPLETED · Synced", "RETURNED FOR CORRECTION · DRAFT ·
        // Waiting to upload".
        String syncSt = s.status != null ? s.status.trim() : "pending";
        // Only a status of "synced" (any case, after trim) counts as synced. Null reads as
        // pending.
        String syncLabel = "synced".equalsIgnoreCase(syncSt) ? "Synced" : "Waiting to upload";
        String statusTxt = cs.toUpperCase(Locale.US) + " · " + syncLabel;
        if (returned) statusTxt = "RETURNED FOR CORRECTION · " + statusTxt;
        h.status.setText(statusTxt);

        // Status text colour:
        //   • Returned-for-correction → amber.
        //   • Not yet synced          → amber.
        //   • Synced & draft          → amber (still editable).
        //   • Synced & completed      → dark green (locked).
        if (returned) {
            h.status.setTextColor(Color.parseColor("#B45309"));
        } else if (!"synced".equalsIgnoreCase(syncSt)) {
            h.status.setTextColor(Color.parseColor("#B45309")); // amber — pending sync
        } else if (isDraft) {
            h.status.setTextColor(Color.parseColor("#B45309")); // amber — synced but still editable
        } else {
            h.status.setTextColor(Color.parseColor("#15803D")); // green — synced & locked
        }

        // Third row: subtitle (+ admin correction note when returned).
        String sub = displaySubtitle(s);
        String note = adminNote(s);
        // The admin note is shown only on returned drafts and is appended after the subtitle.
        if (returned && note != null && !note.isEmpty()) {
            sub = (sub == null || sub.isEmpty() ? "" : sub + " · ")
                    + "Admin: " + note;
        }
        h.formName.setText(sub == null ? "" : sub);

        // Fourth row: created (or updated) date + edit/lock indicator.
        h.date.setText(sdf.format(new Date(s.createdAt > 0 ? s.createdAt : s.updatedAt))
                + (isDraft ? "  ·  tap to edit" : "  ·  locked"));

        // Click handlers capture the row bound here. They are reset on every bind so a recycled
        // view never acts on an earlier row.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(s);
        });

        boolean isSyncing = isSyncing(s.localId);
        // A null status, or any status other than "synced" ignoring case, needs sync.
        boolean needsSync = s.status == null || !"synced".equalsIgnoreCase(s.status);

        // ── Per-row Sync pill ────────────────────────────────────────────
        // Visible on every row that isn't synced yet; disabled while this
        // row is already syncing so an upload can't be started twice.
        if (h.btnSyncOne != null) {
            if (needsSync) {
                h.btnSyncOne.setVisibility(View.VISIBLE);
                h.btnSyncOne.setEnabled(!isSyncing);
                h.btnSyncOne.setText(isSyncing ? "Syncing…" : "Sync");
                h.btnSyncOne.setOnClickListener(v -> {
                    // Re-checked at tap time because the captured isSyncing comes from the last
                    // bind, and the set may have changed since.
                    if (syncOneListener != null && !isSyncing(s.localId)) {
                        syncOneListener.onSyncOne(s);
                    }
                });
            } else {
                h.btnSyncOne.setVisibility(View.GONE);
                // Listeners are cleared on hidden buttons so a recycled view cannot fire for a row
                // that no longer qualifies.
                h.btnSyncOne.setOnClickListener(null);
            }
        }

        // Inline per-row progress (visible while this row is uploading).
        if (h.rowSyncProgress != null) {
            h.rowSyncProgress.setVisibility(isSyncing ? View.VISIBLE : View.GONE);
            if (h.tvSyncProgress != null) {
                h.tvSyncProgress.setText(isSyncing ? "Syncing this form…" : "");
            }
        }

        // Delete button: only visible for drafts of forms accepted by isCmcForm().
        if (h.btnDelete != null) {
            // Only drafts whose name passes isCmcForm get a delete button. Completed rows never
            // do.
            boolean canDelete = isDraft && isCmcForm(s);
            if (canDelete) {
                h.btnDelete.setVisibility(View.VISIBLE);
                h.btnDelete.setOnClickListener(v -> {
                    if (deleteListener != null) deleteListener.onDelete(s);
                });
            } else {
                h.btnDelete.setVisibility(View.GONE);
                h.btnDelete.setOnClickListener(null);
            }
        }
    }

    /**
     * Matches the form names that are allowed to be deleted on the device.
     * Names containing pap / compensation / kangankunde are excluded;
     * unnamed forms and all other names are accepted.
     */
    private static boolean isCmcForm(LocalSubmissionEntity s) {
        if (s == null) return false;
        String name = s.formName == null ? "" :
                s.formName.trim().toLowerCase(java.util.Locale.US);
        if (name.isEmpty()) return true; // rows with no label are treated as deletable
        // Exclusions run first, so "PAP form 1" is not deletable even though it mentions form 1.
        if (name.contains("pap")
                || name.contains("compensation")
                || name.contains("kangankunde")) {
            return false;
        }
        // Any name that gets past the exclusion above ends up accepted, whichever of the following
        // checks it meets.
        if (name.contains("cmc")
                || (name.contains("property") && name.contains("inspection"))) {
            return true;
        }
        if (name.contains("form 1") || name.contains("form1") || name.contains("form_1")) return true;
        if (name.contains("form 2") || name.contains("form2") || name.contains("form_2")) return true;
        return !name.contains("pap");
    }

    @Override
    public int getItemCount() { return items.size(); }
}
