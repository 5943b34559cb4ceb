/*
 * Gives direct references to a waypoint altitude editor: an input field, a mode combo box, an auto
 * altitude image, a label and a unit label, all under a ConstraintLayout root. inflate() builds
 * R.layout.view_waypoint_altitude and passes the root to bind(). bind() looks up the five children
 * by id in order and creates the instance only when every one is found. Otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.FancyComboBox;
import co.melvetro.views.MonitoringEditText;

import com.caldevan.aviamap.R;

public final class ViewWaypointAltitudeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Altitude input
   */
  @NonNull
  public final MonitoringEditText etAltitude;

  /**
   * Altitude mode
   */
  @NonNull
  public final FancyComboBox fcbMode;

  @NonNull
  public final ImageView imgAutoAltitude;

  /**
   * Altitude label
   */
  @NonNull
  public final TextView txtAltitude;

  /**
   * The unit of the altitude
   */
  @NonNull
  public final TextView txtAltitudeUnit;

  /**
   * Private, so callers must go through inflate() or bind(), which guarantee every argument is
   * non-null.
   */
  private ViewWaypointAltitudeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MonitoringEditText etAltitude, @NonNull FancyComboBox fcbMode,
      @NonNull ImageView imgAutoAltitude, @NonNull TextView txtAltitude,
      @NonNull TextView txtAltitudeUnit) {
    this.rootView = rootView;
    this.etAltitude = etAltitude;
    this.fcbMode = fcbMode;
    this.imgAutoAltitude = imgAutoAltitude;
    this.txtAltitude = txtAltitude;
    this.txtAltitudeUnit = txtAltitudeUnit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointAltitudeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointAltitudeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent for layout params but adds the view only when asked; attachToParent
    // true needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_waypoint_altitude, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointAltitudeBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so leaving the block by break reports exactly the view
    // that failed. For example, a missing img_auto_altitude is reported even though et_altitude
    // and fcb_mode were found.
    missingId: {
      // Altitude input
      id = R.id.et_altitude;
      MonitoringEditText etAltitude = ViewBindings.findChildViewById(rootView, id);
      if (etAltitude == null) {
        break missingId;
      }

      // Altitude mode
      id = R.id.fcb_mode;
      // The custom view types are checked only by the cast at assignment; a different widget under
      // this id throws ClassCastException, not the missing-view error.
      FancyComboBox fcbMode = ViewBindings.findChildViewById(rootView, id);
      if (fcbMode == null) {
        break missingId;
      }

      id = R.id.img_auto_altitude;
      ImageView imgAutoAltitude = ViewBindings.findChildViewById(rootView, id);
      if (imgAutoAltitude == null) {
        break missingId;
      }

      // Altitude label
      id = R.id.txt_altitude;
      TextView txtAltitude = ViewBindings.findChildViewById(rootView, id);
      if (txtAltitude == null) {
        break missingId;
      }

      // The unit of the altitude
      id = R.id.txt_altitude_unit;
      TextView txtAltitudeUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtAltitudeUnit == null) {
        break missingId;
      }

      // Requires the layout root to be a ConstraintLayout, the type getRoot() returns.
      return new ViewWaypointAltitudeBinding((ConstraintLayout) rootView, etAltitude, fcbMode,
          imgAutoAltitude, txtAltitude, txtAltitudeUnit);
    }
    // Runs only after a break, with id set to the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
