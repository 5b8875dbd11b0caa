/*
 * Holds typed references to the views of the activity_map_inspect layout, so callers reach the
 * map, its top and bottom bars, buttons, loading overlay and status texts without their own
 * lookups. Either inflate overload builds the view tree and hands it to bind. bind looks up each
 * of the 25 child views by id and passes them, with the FrameLayout root, to the private
 * constructor. Every field is final and set once, so a binding always reflects the tree it was
 * built from, and a fresh inflation needs a fresh binding. Lookup stops at the first absent view
 * and fails with a NullPointerException naming that id.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

import org.osmdroid.views.MapView;

public final class ActivityMapInspectBinding implements ViewBinding {
  /**
   * Root of the inflated tree, reached only through getRoot; bind requires it to be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final ImageButton btnCenterMe;

  @NonNull
  public final Button btnClearPin;

  @NonNull
  public final Button btnDownloadTiles;

  @NonNull
  public final Button btnHideTopBar;

  @NonNull
  public final Button btnOpenCmc;

  @NonNull
  public final Button btnResetRotation;

  @NonNull
  public final Button btnRotateLeft;

  @NonNull
  public final Button btnRotateRight;

  @NonNull
  public final Button btnSatellite;

  @NonNull
  public final Button btnShowTopBar;

  @NonNull
  public final ProgressBar mapLoadingBar;

  @NonNull
  public final LinearLayout mapLoadingOverlay;

  @NonNull
  public final TextView mapLoadingPercent;

  @NonNull
  public final ProgressBar mapLoadingSpinner;

  @NonNull
  public final TextView mapLoadingStatus;

  @NonNull
  public final TextView mapLoadingTitle;

  /**
   * The osmdroid map widget is bound like any other child; bind creates no binding at all if the
   * layout lacks it.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvCoords;

  @NonNull
  public final TextView tvCountAvailable;

  @NonNull
  public final TextView tvCountSurveyed;

  @NonNull
  public final TextView tvGroupHint;

  @NonNull
  public final TextView tvPinStatus;

  /**
   * Private, so instances come only from bind, which has already proven each argument non-null;
   * the constructor itself checks nothing and only stores.
   */
  private ActivityMapInspectBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull Button btnBack, @NonNull ImageButton btnCenterMe, @NonNull Button btnClearPin,
      @NonNull Button btnDownloadTiles, @NonNull Button btnHideTopBar, @NonNull Button btnOpenCmc,
      @NonNull Button btnResetRotation, @NonNull Button btnRotateLeft, @NonNull Button btnRotateRight,
      @NonNull Button btnSatellite, @NonNull Button btnShowTopBar, @NonNull ProgressBar mapLoadingBar,
      @NonNull LinearLayout mapLoadingOverlay, @NonNull TextView mapLoadingPercent,
      @NonNull ProgressBar mapLoadingSpinner, @NonNull TextView mapLoadingStatus,
      @NonNull TextView mapLoadingTitle, @NonNull MapView mapView, @NonNull LinearLayout topBar,
      @NonNull TextView tvCoords, @NonNull TextView tvCountAvailable,
      @NonNull TextView tvCountSurveyed, @NonNull TextView tvGroupHint,
      @NonNull TextView tvPinStatus) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnBack = btnBack;
    this.btnCenterMe = btnCenterMe;
    this.btnClearPin = btnClearPin;
    this.btnDownloadTiles = btnDownloadTiles;
    this.btnHideTopBar = btnHideTopBar;
    this.btnOpenCmc = btnOpenCmc;
    this.btnResetRotation = btnResetRotation;
    this.btnRotateLeft = btnRotateLeft;
    this.btnRotateRight = btnRotateRight;
    this.btnSatellite = btnSatellite;
    this.btnShowTopBar = btnShowTopBar;
    this.mapLoadingBar = mapLoadingBar;
    this.mapLoadingOverlay = mapLoadingOverlay;
    this.mapLoadingPercent = mapLoadingPercent;
    this.mapLoadingSpinner = mapLoadingSpinner;
    this.mapLoadingStatus = mapLoadingStatus;
    this.mapLoadingTitle = mapLoadingTitle;
    this.mapView = mapView;
    this.topBar = topBar;
    this.tvCoords = tvCoords;
    this.tvCountAvailable = tvCountAvailable;
    this.tvCountSurveyed = tvCountSurveyed;
    this.tvGroupHint = tvGroupHint;
    this.tvPinStatus = tvPinStatus;
  }

  /**
   * Returns the same FrameLayout that bind received, typed narrower than the interface's View so
   * callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Overload with no parent: the root comes back detached, and the caller attaches getRoot()
   * wherever it belongs.
   */
  @NonNull
  public static ActivityMapInspectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates, optionally attaches, then binds; the result wraps the layout's own root, never
   * parent.
   */
  @NonNull
  public static ActivityMapInspectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so the inflater can still use parent for the root's
    // layout params but returns the layout root instead of parent; attachment is then done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_map_inspect, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attachment, so if a view is missing, the exception comes after the
    // root has already been added to parent.
    return bind(root);
  }

  /**
   * Looks up every required child in the fixed order below, keeping the id of the current lookup
   * in id so the failure path can name it.
   */
  @NonNull
  public static ActivityMapInspectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any break leaves this labeled block with id still holding the lookup that came back null;
    // only a pass where every lookup succeeds reaches the return.
    missingId: {
      id = R.id.bottomBar;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, so only views inside this tree count.
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCenterMe;
      ImageButton btnCenterMe = ViewBindings.findChildViewById(rootView, id);
      if (btnCenterMe == null) {
        break missingId;
      }

      id = R.id.btnClearPin;
      Button btnClearPin = ViewBindings.findChildViewById(rootView, id);
      if (btnClearPin == null) {
        break missingId;
      }

      id = R.id.btnDownloadTiles;
      Button btnDownloadTiles = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadTiles == null) {
        break missingId;
      }

      id = R.id.btnHideTopBar;
      Button btnHideTopBar = ViewBindings.findChildViewById(rootView, id);
      if (btnHideTopBar == null) {
        break missingId;
      }

      id = R.id.btnOpenCmc;
      Button btnOpenCmc = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenCmc == null) {
        break missingId;
      }

      id = R.id.btnResetRotation;
      Button btnResetRotation = ViewBindings.findChildViewById(rootView, id);
      if (btnResetRotation == null) {
        break missingId;
      }

      id = R.id.btnRotateLeft;
      Button btnRotateLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnRotateLeft == null) {
        break missingId;
      }

      id = R.id.btnRotateRight;
      Button btnRotateRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRotateRight == null) {
        break missingId;
      }

      id = R.id.btnSatellite;
      Button btnSatellite = ViewBindings.findChildViewById(rootView, id);
      if (btnSatellite == null) {
        break missingId;
      }

      id = R.id.btnShowTopBar;
      Button btnShowTopBar = ViewBindings.findChildViewById(rootView, id);
      if (btnShowTopBar == null) {
        break missingId;
      }

      id = R.id.mapLoadingBar;
      ProgressBar mapLoadingBar = ViewBindings.findChildViewById(rootView, id);
      if (mapLoadingBar == null) {
        break missingId;
      }

      id = R.id.mapLoadingOverlay;
      LinearLayout mapLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (mapLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.mapLoadingPercent;
      TextView mapLoadingPercent = ViewBindings.findChildViewById(rootView, id);
      if (mapLoadingPercent == null) {
        break missingId;
      }

      id = R.id.mapLoadingSpinner;
      ProgressBar mapLoadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (mapLoadingSpinner == null) {
        break missingId;
      }

      id = R.id.mapLoadingStatus;
      TextView mapLoadingStatus = ViewBindings.findChildViewById(rootView, id);
      if (mapLoadingStatus == null) {
        break missingId;
      }

      id = R.id.mapLoadingTitle;
      TextView mapLoadingTitle = ViewBindings.findChildViewById(rootView, id);
      if (mapLoadingTitle == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvCoords;
      TextView tvCoords = ViewBindings.findChildViewById(rootView, id);
      if (tvCoords == null) {
        break missingId;
      }

      id = R.id.tvCountAvailable;
      TextView tvCountAvailable = ViewBindings.findChildViewById(rootView, id);
      if (tvCountAvailable == null) {
        break missingId;
      }

      id = R.id.tvCountSurveyed;
      TextView tvCountSurveyed = ViewBindings.findChildViewById(rootView, id);
      if (tvCountSurveyed == null) {
        break missingId;
      }

      id = R.id.tvGroupHint;
      TextView tvGroupHint = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupHint == null) {
        break missingId;
      }

      id = R.id.tvPinStatus;
      TextView tvPinStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPinStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a FrameLayout; it is reached only
      // after all 25 lookups succeed.
      return new ActivityMapInspectBinding((FrameLayout) rootView, bottomBar, btnBack, btnCenterMe,
          btnClearPin, btnDownloadTiles, btnHideTopBar, btnOpenCmc, btnResetRotation, btnRotateLeft,
          btnRotateRight, btnSatellite, btnShowTopBar, mapLoadingBar, mapLoadingOverlay,
          mapLoadingPercent, mapLoadingSpinner, mapLoadingStatus, mapLoadingTitle, mapView, topBar,
          tvCoords, tvCountAvailable, tvCountSurveyed, tvGroupHint, tvPinStatus);
    }
    // Worked case: if bottomBar and btnBack are found but btnCenterMe is not, the break fires with
    // id equal to R.id.btnCenterMe. getResourceName then turns it into the package:type/name form,
    // so the message ends in id/btnCenterMe.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so inflate and bind declare no throws clause, and a layout that
    // drifts from this class fails at bind time rather than later on field use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
