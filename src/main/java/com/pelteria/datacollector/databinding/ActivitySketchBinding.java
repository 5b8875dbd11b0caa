/*
 * Wraps the inflated activity_sketch layout and keeps a direct, non-null reference to each of its
 * twenty-two views with ids, plus the LinearLayout root. Either inflate overload builds the view
 * tree and hands it to bind. bind looks up every id in a fixed order and passes the results to the
 * private constructor; it can also be called directly on a tree inflated elsewhere. A binding
 * exists only when every view was found, so the public fields never hold null; a missing view ends
 * bind with a NullPointerException instead.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

/**
 * The constructor is private, so instances come only from bind. All fields are final, so a binding
 * keeps pointing at the views found when it was created.
 */
public final class ActivitySketchBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with the narrower LinearLayout type, which the cast in
   * bind guarantees.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activeToolLabel;

  @NonNull
  public final Button btnSketchCancel;

  @NonNull
  public final Button btnSketchClear;

  @NonNull
  public final Button btnSketchSave;

  @NonNull
  public final Button roomBath;

  @NonNull
  public final Button roomBedroom;

  @NonNull
  public final Button roomKitchen;

  @NonNull
  public final Button roomLounge;

  @NonNull
  public final Button roomOther;

  @NonNull
  public final FrameLayout sketchContainer;

  @NonNull
  public final TextView sketchHint;

  /**
   * The tool entries are bound as LinearLayout, not Button, so a caller wiring clicks sets
   * listeners on these layouts themselves.
   */
  @NonNull
  public final LinearLayout toolCircle;

  @NonNull
  public final LinearLayout toolDim;

  @NonNull
  public final LinearLayout toolDoor;

  @NonNull
  public final LinearLayout toolLine;

  @NonNull
  public final LinearLayout toolPen;

  @NonNull
  public final LinearLayout toolRect;

  @NonNull
  public final LinearLayout toolRoom;

  @NonNull
  public final LinearLayout toolRow;

  @NonNull
  public final LinearLayout toolText;

  @NonNull
  public final LinearLayout toolUndo;

  @NonNull
  public final LinearLayout toolWindow;

  private ActivitySketchBinding(@NonNull LinearLayout rootView, @NonNull TextView activeToolLabel,
      @NonNull Button btnSketchCancel, @NonNull Button btnSketchClear,
      @NonNull Button btnSketchSave, @NonNull Button roomBath, @NonNull Button roomBedroom,
      @NonNull Button roomKitchen, @NonNull Button roomLounge, @NonNull Button roomOther,
      @NonNull FrameLayout sketchContainer, @NonNull TextView sketchHint,
      @NonNull LinearLayout toolCircle, @NonNull LinearLayout toolDim, @NonNull LinearLayout toolDoor,
      @NonNull LinearLayout toolLine, @NonNull LinearLayout toolPen, @NonNull LinearLayout toolRect,
      @NonNull LinearLayout toolRoom, @NonNull LinearLayout toolRow, @NonNull LinearLayout toolText,
      @NonNull LinearLayout toolUndo, @NonNull LinearLayout toolWindow) {
    this.rootView = rootView;
    this.activeToolLabel = activeToolLabel;
    this.btnSketchCancel = btnSketchCancel;
    this.btnSketchClear = btnSketchClear;
    this.btnSketchSave = btnSketchSave;
    this.roomBath = roomBath;
    this.roomBedroom = roomBedroom;
    this.roomKitchen = roomKitchen;
    this.roomLounge = roomLounge;
    this.roomOther = roomOther;
    this.sketchContainer = sketchContainer;
    this.sketchHint = sketchHint;
    this.toolCircle = toolCircle;
    this.toolDim = toolDim;
    this.toolDoor = toolDoor;
    this.toolLine = toolLine;
    this.toolPen = toolPen;
    this.toolRect = toolRect;
    this.toolRoom = toolRoom;
    this.toolRow = toolRow;
    this.toolText = toolText;
    this.toolUndo = toolUndo;
    this.toolWindow = toolWindow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivitySketchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySketchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent is still passed so the inflater can build the
    // root's layout params from it, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_sketch, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySketchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before searching, so when a break leaves this block, id still names the
    // view that was not found.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss; if both btnSketchSave and
      // toolPen are absent, only btnSketchSave is reported.
      id = R.id.activeToolLabel;
      // The result is assigned to the declared local type; a view of another class under this id
      // fails with ClassCastException rather than reaching the null check.
      TextView activeToolLabel = ViewBindings.findChildViewById(rootView, id);
      if (activeToolLabel == null) {
        break missingId;
      }

      id = R.id.btnSketchCancel;
      Button btnSketchCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSketchCancel == null) {
        break missingId;
      }

      id = R.id.btnSketchClear;
      Button btnSketchClear = ViewBindings.findChildViewById(rootView, id);
      if (btnSketchClear == null) {
        break missingId;
      }

      id = R.id.btnSketchSave;
      Button btnSketchSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSketchSave == null) {
        break missingId;
      }

      id = R.id.roomBath;
      Button roomBath = ViewBindings.findChildViewById(rootView, id);
      if (roomBath == null) {
        break missingId;
      }

      id = R.id.roomBedroom;
      Button roomBedroom = ViewBindings.findChildViewById(rootView, id);
      if (roomBedroom == null) {
        break missingId;
      }

      id = R.id.roomKitchen;
      Button roomKitchen = ViewBindings.findChildViewById(rootView, id);
      if (roomKitchen == null) {
        break missingId;
      }

      id = R.id.roomLounge;
      Button roomLounge = ViewBindings.findChildViewById(rootView, id);
      if (roomLounge == null) {
        break missingId;
      }

      id = R.id.roomOther;
      Button roomOther = ViewBindings.findChildViewById(rootView, id);
      if (roomOther == null) {
        break missingId;
      }

      id = R.id.sketchContainer;
      FrameLayout sketchContainer = ViewBindings.findChildViewById(rootView, id);
      if (sketchContainer == null) {
        break missingId;
      }

      id = R.id.sketchHint;
      TextView sketchHint = ViewBindings.findChildViewById(rootView, id);
      if (sketchHint == null) {
        break missingId;
      }

      id = R.id.toolCircle;
      LinearLayout toolCircle = ViewBindings.findChildViewById(rootView, id);
      if (toolCircle == null) {
        break missingId;
      }

      id = R.id.toolDim;
      LinearLayout toolDim = ViewBindings.findChildViewById(rootView, id);
      if (toolDim == null) {
        break missingId;
      }

      id = R.id.toolDoor;
      LinearLayout toolDoor = ViewBindings.findChildViewById(rootView, id);
      if (toolDoor == null) {
        break missingId;
      }

      id = R.id.toolLine;
      LinearLayout toolLine = ViewBindings.findChildViewById(rootView, id);
      if (toolLine == null) {
        break missingId;
      }

      id = R.id.toolPen;
      LinearLayout toolPen = ViewBindings.findChildViewById(rootView, id);
      if (toolPen == null) {
        break missingId;
      }

      id = R.id.toolRect;
      LinearLayout toolRect = ViewBindings.findChildViewById(rootView, id);
      if (toolRect == null) {
        break missingId;
      }

      id = R.id.toolRoom;
      LinearLayout toolRoom = ViewBindings.findChildViewById(rootView, id);
      if (toolRoom == null) {
        break missingId;
      }

      id = R.id.toolRow;
      LinearLayout toolRow = ViewBindings.findChildViewById(rootView, id);
      if (toolRow == null) {
        break missingId;
      }

      id = R.id.toolText;
      LinearLayout toolText = ViewBindings.findChildViewById(rootView, id);
      if (toolText == null) {
        break missingId;
      }

      id = R.id.toolUndo;
      LinearLayout toolUndo = ViewBindings.findChildViewById(rootView, id);
      if (toolUndo == null) {
        break missingId;
      }

      id = R.id.toolWindow;
      LinearLayout toolWindow = ViewBindings.findChildViewById(rootView, id);
      if (toolWindow == null) {
        break missingId;
      }

      // The cast assumes the root of the passed tree is a LinearLayout; any other root throws
      // ClassCastException here, after every lookup has succeeded.
      return new ActivitySketchBinding((LinearLayout) rootView, activeToolLabel, btnSketchCancel,
          btnSketchClear, btnSketchSave, roomBath, roomBedroom, roomKitchen, roomLounge, roomOther,
          sketchContainer, sketchHint, toolCircle, toolDim, toolDoor, toolLine, toolPen, toolRect,
          toolRoom, toolRow, toolText, toolUndo, toolWindow);
    }
    // Reached only through a break. getResourceName gives the package-qualified name, so a missing
    // btnSketchClear yields com.pelteria.datacollector:id/btnSketchClear. This local does not
    // clash with the missingId label, because Java keeps labels and variables in separate
    // namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning a partly filled binding, keeps every public field
    // non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
