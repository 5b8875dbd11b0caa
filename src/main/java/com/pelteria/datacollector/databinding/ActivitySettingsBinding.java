/*
 * Gives typed access to the 20 views of the activity_settings layout: its buttons, the two text
 * fields, the photo gallery list, the two switches and the info labels. inflate builds the tree
 * and passes it to bind. bind finds each child by id and feeds them, with the ScrollView root, to
 * the private constructor. Fields are final and assigned once. If any view is absent, bind throws
 * before any binding exists, naming the first missing id in lookup order.
 */
package com.pelteria.datacollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelteria.datacollector.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the tree; the cast in bind demands a ScrollView, and callers get it through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnClearPhotoCache;

  @NonNull
  public final Button btnContactSupport;

  @NonNull
  public final Button btnForceReuploadPhotos;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnRecycleBin;

  @NonNull
  public final Button btnRestoreFromServer;

  @NonNull
  public final Button btnSaveSettings;

  @NonNull
  public final Button btnShareCrashLog;

  @NonNull
  public final Button btnShareSyncLog;

  @NonNull
  public final EditText etServerUrl;

  @NonNull
  public final EditText etTenantSlug;

  /**
   * Stored exactly as found: nothing here gives it an adapter or layout manager, so the caller
   * must set both before it shows anything.
   */
  @NonNull
  public final RecyclerView recyclerPhotoGallery;

  @NonNull
  public final SwitchCompat switchDataSaver;

  @NonNull
  public final SwitchCompat switchShowSurveyPlots;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvGalleryEmpty;

  @NonNull
  public final TextView tvPhotoStats;

  @NonNull
  public final TextView tvSettingsUser;

  @NonNull
  public final TextView tvTenantName;

  /**
   * Reachable only from bind, after every lookup has returned non-null; it copies references and
   * does no checks of its own.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnBack,
      @NonNull Button btnClearPhotoCache, @NonNull Button btnContactSupport,
      @NonNull Button btnForceReuploadPhotos, @NonNull Button btnLogout,
      @NonNull Button btnRecycleBin, @NonNull Button btnRestoreFromServer,
      @NonNull Button btnSaveSettings, @NonNull Button btnShareCrashLog,
      @NonNull Button btnShareSyncLog, @NonNull EditText etServerUrl,
      @NonNull EditText etTenantSlug, @NonNull RecyclerView recyclerPhotoGallery,
      @NonNull SwitchCompat switchDataSaver, @NonNull SwitchCompat switchShowSurveyPlots,
      @NonNull TextView tvAppVersion, @NonNull TextView tvGalleryEmpty,
      @NonNull TextView tvPhotoStats, @NonNull TextView tvSettingsUser,
      @NonNull TextView tvTenantName) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClearPhotoCache = btnClearPhotoCache;
    this.btnContactSupport = btnContactSupport;
    this.btnForceReuploadPhotos = btnForceReuploadPhotos;
    this.btnLogout = btnLogout;
    this.btnRecycleBin = btnRecycleBin;
    this.btnRestoreFromServer = btnRestoreFromServer;
    this.btnSaveSettings = btnSaveSettings;
    this.btnShareCrashLog = btnShareCrashLog;
    this.btnShareSyncLog = btnShareSyncLog;
    this.etServerUrl = etServerUrl;
    this.etTenantSlug = etTenantSlug;
    this.recyclerPhotoGallery = recyclerPhotoGallery;
    this.switchDataSaver = switchDataSaver;
    this.switchShowSurveyPlots = switchShowSurveyPlots;
    this.tvAppVersion = tvAppVersion;
    this.tvGalleryEmpty = tvGalleryEmpty;
    this.tvPhotoStats = tvPhotoStats;
    this.tvSettingsUser = tvSettingsUser;
    this.tvTenantName = tvTenantName;
  }

  /**
   * Same object bind was given, returned as ScrollView rather than plain View.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Parentless overload: the returned root is not attached anywhere until the caller adds
   * getRoot() itself.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here so the returned view is the layout root, which bind needs;
    // parent, when given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching with a null parent would fail on addView, so attachToParent true requires a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attachment precedes binding, so a bind failure can leave the root already inside parent.
    return bind(root);
  }

  /**
   * Resolves each view in the order below; id is reassigned before every lookup so it always names
   * the one being tried.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this block skips the return and lands on the throw, carrying the failing id.
    missingId: {
      id = R.id.btnBack;
      // Only descendants of rootView are searched, so a matching id elsewhere on screen does not
      // satisfy the lookup.
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClearPhotoCache;
      Button btnClearPhotoCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearPhotoCache == null) {
        break missingId;
      }

      id = R.id.btnContactSupport;
      Button btnContactSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnContactSupport == null) {
        break missingId;
      }

      id = R.id.btnForceReuploadPhotos;
      Button btnForceReuploadPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnForceReuploadPhotos == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnRecycleBin;
      Button btnRecycleBin = ViewBindings.findChildViewById(rootView, id);
      if (btnRecycleBin == null) {
        break missingId;
      }

      id = R.id.btnRestoreFromServer;
      Button btnRestoreFromServer = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreFromServer == null) {
        break missingId;
      }

      id = R.id.btnSaveSettings;
      Button btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btnShareCrashLog;
      Button btnShareCrashLog = ViewBindings.findChildViewById(rootView, id);
      if (btnShareCrashLog == null) {
        break missingId;
      }

      id = R.id.btnShareSyncLog;
      Button btnShareSyncLog = ViewBindings.findChildViewById(rootView, id);
      if (btnShareSyncLog == null) {
        break missingId;
      }

      id = R.id.etServerUrl;
      EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.etTenantSlug;
      EditText etTenantSlug = ViewBindings.findChildViewById(rootView, id);
      if (etTenantSlug == null) {
        break missingId;
      }

      id = R.id.recyclerPhotoGallery;
      RecyclerView recyclerPhotoGallery = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPhotoGallery == null) {
        break missingId;
      }

      id = R.id.switchDataSaver;
      SwitchCompat switchDataSaver = ViewBindings.findChildViewById(rootView, id);
      if (switchDataSaver == null) {
        break missingId;
      }

      id = R.id.switchShowSurveyPlots;
      SwitchCompat switchShowSurveyPlots = ViewBindings.findChildViewById(rootView, id);
      if (switchShowSurveyPlots == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvGalleryEmpty;
      TextView tvGalleryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvGalleryEmpty == null) {
        break missingId;
      }

      id = R.id.tvPhotoStats;
      TextView tvPhotoStats = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoStats == null) {
        break missingId;
      }

      id = R.id.tvSettingsUser;
      TextView tvSettingsUser = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsUser == null) {
        break missingId;
      }

      id = R.id.tvTenantName;
      TextView tvTenantName = ViewBindings.findChildViewById(rootView, id);
      if (tvTenantName == null) {
        break missingId;
      }

      // Reached only when all 20 lookups succeeded; a root that is not a ScrollView fails here
      // with ClassCastException.
      return new ActivitySettingsBinding((ScrollView) rootView, btnBack, btnClearPhotoCache,
          btnContactSupport, btnForceReuploadPhotos, btnLogout, btnRecycleBin, btnRestoreFromServer,
          btnSaveSettings, btnShareCrashLog, btnShareSyncLog, etServerUrl, etTenantSlug,
          recyclerPhotoGallery, switchDataSaver, switchShowSurveyPlots, tvAppVersion, tvGalleryEmpty,
          tvPhotoStats, tvSettingsUser, tvTenantName);
    }
    // For example, a missing switchDataSaver stops the chain right after recyclerPhotoGallery is
    // found, leaving id as R.id.switchDataSaver; the resolved name, in package:type/name form,
    // then identifies that switch.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need no throws clause; a layout missing a view fails as soon as bind
    // runs.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
