/*
 * Binds the dialog_location_map layout to its LinearLayout root and six child views: two buttons,
 * three TextViews and a WebView. inflate builds the view tree and passes it to bind. bind checks
 * each id in order and constructs the binding only when all six are present; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

public final class DialogLocationMapBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMapCancel;

  @NonNull
  public final Button btnMapUse;

  @NonNull
  public final TextView tvMapCoords;

  @NonNull
  public final TextView tvMapStatus;

  @NonNull
  public final TextView tvMapTitle;

  /**
   * Bound as a plain WebView reference; this class applies no WebView settings and loads nothing
   * into it.
   */
  @NonNull
  public final WebView webMap;

  private DialogLocationMapBinding(@NonNull LinearLayout rootView, @NonNull Button btnMapCancel,
      @NonNull Button btnMapUse, @NonNull TextView tvMapCoords, @NonNull TextView tvMapStatus,
      @NonNull TextView tvMapTitle, @NonNull WebView webMap) {
    this.rootView = rootView;
    this.btnMapCancel = btnMapCancel;
    this.btnMapUse = btnMapUse;
    this.tvMapCoords = tvMapCoords;
    this.tvMapStatus = tvMapStatus;
    this.tvMapTitle = tvMapTitle;
    this.webMap = webMap;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLocationMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLocationMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so parent, if given, only shapes the root's layout params.
    // attachToParent requires parent to be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_location_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLocationMapBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id holds the most recent lookup, so after a break it names the missing view. Because
    // tvMapCoords is checked before tvMapStatus and tvMapTitle, only tvMapCoords is reported if
    // all three are missing.
    missingId: {
      id = R.id.btnMapCancel;
      Button btnMapCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnMapCancel == null) {
        break missingId;
      }

      id = R.id.btnMapUse;
      Button btnMapUse = ViewBindings.findChildViewById(rootView, id);
      if (btnMapUse == null) {
        break missingId;
      }

      id = R.id.tvMapCoords;
      TextView tvMapCoords = ViewBindings.findChildViewById(rootView, id);
      if (tvMapCoords == null) {
        break missingId;
      }

      id = R.id.tvMapStatus;
      TextView tvMapStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMapStatus == null) {
        break missingId;
      }

      id = R.id.tvMapTitle;
      TextView tvMapTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMapTitle == null) {
        break missingId;
      }

      id = R.id.webMap;
      WebView webMap = ViewBindings.findChildViewById(rootView, id);
      if (webMap == null) {
        break missingId;
      }

      // Casts the passed root to LinearLayout; a root of another class throws ClassCastException.
      return new DialogLocationMapBinding((LinearLayout) rootView, btnMapCancel, btnMapUse,
          tvMapCoords, tvMapStatus, tvMapTitle, webMap);
    }
    // getResourceName yields a package-qualified name such as
    // com.pelteria.datacollector:id/webMap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
