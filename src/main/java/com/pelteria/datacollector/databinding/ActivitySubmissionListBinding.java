/*
 * Binds the activity_submission_list layout, whose root is a RelativeLayout, to twelve final
 * fields. These include an EditText, four filter buttons, a tab layout, a RecyclerView and a
 * floating action button. inflate creates the tree and delegates to bind, which looks up each id
 * in turn. It then either builds the binding with all twelve views or throws a
 * NullPointerException naming the first one it could not find. Callers read the fields directly;
 * the class holds no other state.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

public final class ActivitySubmissionListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as TextView despite the btn prefix; any TextView subclass, Button included, satisfies
   * the lookup.
   */
  @NonNull
  public final TextView btnClearDay;

  @NonNull
  public final Button btnFilterAll;

  @NonNull
  public final Button btnFilterMissingPhotos;

  @NonNull
  public final Button btnFilterPending;

  @NonNull
  public final Button btnFilterToday;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final FloatingActionButton fabSync;

  @NonNull
  public final HorizontalScrollView filterScroll;

  /**
   * Only the view reference is bound; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView recyclerSubmissions;

  @NonNull
  public final LinearLayout submissionsHeader;

  @NonNull
  public final TabLayout tabsCompletion;

  @NonNull
  public final TextView tvDayFilter;

  /**
   * Stores references only; bind has already checked each one for null.
   */
  private ActivitySubmissionListBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnClearDay, @NonNull Button btnFilterAll,
      @NonNull Button btnFilterMissingPhotos, @NonNull Button btnFilterPending,
      @NonNull Button btnFilterToday, @NonNull EditText etSearch,
      @NonNull FloatingActionButton fabSync, @NonNull HorizontalScrollView filterScroll,
      @NonNull RecyclerView recyclerSubmissions, @NonNull LinearLayout submissionsHeader,
      @NonNull TabLayout tabsCompletion, @NonNull TextView tvDayFilter) {
    this.rootView = rootView;
    this.btnClearDay = btnClearDay;
    this.btnFilterAll = btnFilterAll;
    this.btnFilterMissingPhotos = btnFilterMissingPhotos;
    this.btnFilterPending = btnFilterPending;
    this.btnFilterToday = btnFilterToday;
    this.etSearch = etSearch;
    this.fabSync = fabSync;
    this.filterScroll = filterScroll;
    this.recyclerSubmissions = recyclerSubmissions;
    this.submissionsHeader = submissionsHeader;
    this.tabsCompletion = tabsCompletion;
    this.tvDayFilter = tvDayFilter;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubmissionListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubmissionListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only shapes the root's layout params during inflation. Attaching is a
    // separate step below and needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_submission_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so a missing id throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySubmissionListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup so the throw below can name whichever view was missing.
    missingId: {
      id = R.id.btnClearDay;
      TextView btnClearDay = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDay == null) {
        break missingId;
      }

      id = R.id.btnFilterAll;
      Button btnFilterAll = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterAll == null) {
        break missingId;
      }

      id = R.id.btnFilterMissingPhotos;
      Button btnFilterMissingPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterMissingPhotos == null) {
        break missingId;
      }

      id = R.id.btnFilterPending;
      Button btnFilterPending = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterPending == null) {
        break missingId;
      }

      id = R.id.btnFilterToday;
      Button btnFilterToday = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterToday == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      // FloatingActionButton and TabLayout come from the Material Components library. The view
      // under each id must be that class or a subclass, or the assignment throws
      // ClassCastException.
      id = R.id.fabSync;
      FloatingActionButton fabSync = ViewBindings.findChildViewById(rootView, id);
      if (fabSync == null) {
        break missingId;
      }

      id = R.id.filterScroll;
      HorizontalScrollView filterScroll = ViewBindings.findChildViewById(rootView, id);
      if (filterScroll == null) {
        break missingId;
      }

      id = R.id.recyclerSubmissions;
      RecyclerView recyclerSubmissions = ViewBindings.findChildViewById(rootView, id);
      if (recyclerSubmissions == null) {
        break missingId;
      }

      id = R.id.submissionsHeader;
      LinearLayout submissionsHeader = ViewBindings.findChildViewById(rootView, id);
      if (submissionsHeader == null) {
        break missingId;
      }

      id = R.id.tabsCompletion;
      TabLayout tabsCompletion = ViewBindings.findChildViewById(rootView, id);
      if (tabsCompletion == null) {
        break missingId;
      }

      id = R.id.tvDayFilter;
      TextView tvDayFilter = ViewBindings.findChildViewById(rootView, id);
      if (tvDayFilter == null) {
        break missingId;
      }

      // The passed root must be a RelativeLayout, or this cast throws ClassCastException.
      return new ActivitySubmissionListBinding((RelativeLayout) rootView, btnClearDay, btnFilterAll,
          btnFilterMissingPhotos, btnFilterPending, btnFilterToday, etSearch, fabSync, filterScroll,
          recyclerSubmissions, submissionsHeader, tabsCompletion, tvDayFilter);
    }
    // For example, if etSearch is absent, the message ends with
    // com.pelteria.datacollector:id/etSearch, and none of the later lookups run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
