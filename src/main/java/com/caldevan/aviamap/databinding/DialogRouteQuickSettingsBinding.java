/*
 * Gives typed access to the route quick-settings dialog layout: a FrameLayout root holding an
 * aircraft selector, a ConstraintLayout, a general route config view, a close button and a title
 * text. Two of these are the app's own view classes. The layout must therefore declare them with
 * exactly those types, because a view with the right id but another class fails the implicit cast
 * at assignment. Inflating goes through bind, which resolves all five ids in order and throws on
 * the first one absent.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.ui.AircraftSelectorView;
import com.caldevan.aviamap.route.GeneralRouteConfigView;

public final class DialogRouteQuickSettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AircraftSelectorView aircraftModelSelector;

  @NonNull
  public final ConstraintLayout ctDialog;

  @NonNull
  public final GeneralRouteConfigView generalConfig;

  @NonNull
  public final Button pbClose;

  @NonNull
  public final TextView txtDialogTitle;

  /**
   * Private so that only bind, after every lookup has succeeded, can create an instance.
   */
  private DialogRouteQuickSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull AircraftSelectorView aircraftModelSelector, @NonNull ConstraintLayout ctDialog,
      @NonNull GeneralRouteConfigView generalConfig, @NonNull Button pbClose,
      @NonNull TextView txtDialogTitle) {
    this.rootView = rootView;
    this.aircraftModelSelector = aircraftModelSelector;
    this.ctDialog = ctDialog;
    this.generalConfig = generalConfig;
    this.pbClose = pbClose;
    this.txtDialogTitle = txtDialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRouteQuickSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached and has no parent-derived layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRouteQuickSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters, but attaching is left to addView so that the inflated
    // FrameLayout, not the parent, is what bind receives.
    View root = inflater.inflate(R.layout.dialog_route_quick_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRouteQuickSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // break jumps straight to the throw, and id still names the lookup that failed. Because
    // txtDialogTitle is looked up last, a missing title is reported only when the four views
    // before it were all found.
    missingId: {
      id = R.id.aircraftModelSelector;
      AircraftSelectorView aircraftModelSelector = ViewBindings.findChildViewById(rootView, id);
      if (aircraftModelSelector == null) {
        break missingId;
      }

      id = R.id.ct_dialog;
      ConstraintLayout ctDialog = ViewBindings.findChildViewById(rootView, id);
      if (ctDialog == null) {
        break missingId;
      }

      id = R.id.generalConfig;
      GeneralRouteConfigView generalConfig = ViewBindings.findChildViewById(rootView, id);
      if (generalConfig == null) {
        break missingId;
      }

      id = R.id.pb_close;
      Button pbClose = ViewBindings.findChildViewById(rootView, id);
      if (pbClose == null) {
        break missingId;
      }

      id = R.id.txtDialogTitle;
      TextView txtDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDialogTitle == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; any other root class throws ClassCastException here.
      return new DialogRouteQuickSettingsBinding((FrameLayout) rootView, aircraftModelSelector,
          ctDialog, generalConfig, pbClose, txtDialogTitle);
    }
    // The numeric id is turned into its package:type/entry resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
