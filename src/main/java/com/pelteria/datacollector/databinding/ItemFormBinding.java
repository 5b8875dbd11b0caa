/*
 * Binds the item_form layout, a CardView root holding two TextViews, so a caller can set their
 * text through fields instead of lookups. inflate builds the tree and passes it to bind, which
 * returns the binding or throws a NullPointerException naming the missing id.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

public final class ItemFormBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView tvFormDesc;

  @NonNull
  public final TextView tvFormName;

  private ItemFormBinding(@NonNull CardView rootView, @NonNull TextView tvFormDesc,
      @NonNull TextView tvFormName) {
    this.rootView = rootView;
    this.tvFormDesc = tvFormDesc;
    this.tvFormName = tvFormName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent and attachToParent false, the card gets layout params from the parent but
    // stays unattached, leaving the adding to the caller.
    View root = inflater.inflate(R.layout.item_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // tvFormDesc is checked before tvFormName, so when both are missing the message names
      // tvFormDesc.
      id = R.id.tvFormDesc;
      TextView tvFormDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvFormDesc == null) {
        break missingId;
      }

      id = R.id.tvFormName;
      TextView tvFormName = ViewBindings.findChildViewById(rootView, id);
      if (tvFormName == null) {
        break missingId;
      }

      // The root must be a CardView, or this cast throws ClassCastException.
      return new ItemFormBinding((CardView) rootView, tvFormDesc, tvFormName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
