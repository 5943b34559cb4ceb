/*
 * Binds the waypoint bearing layout, a LinearLayout root holding an indicator image and a text
 * view, to typed fields. bind takes the root itself as the bearing container and searches only for
 * the two children, throwing with the resource name of the first one not found. The inflate
 * methods load the layout without attaching it, attach it by hand if asked, and then call bind.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldevan.aviamap.R;

public final class ViewWaypointBearingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This holds the same object as rootView, so getRoot() and this field return the same view.
   */
  @NonNull
  public final LinearLayout WaypointDialogBearing;

  @NonNull
  public final ImageView WaypointDialogBearingIndicator;

  @NonNull
  public final TextView WaypointDialogBearingTxt;

  private ViewWaypointBearingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout WaypointDialogBearing,
      @NonNull ImageView WaypointDialogBearingIndicator, @NonNull TextView WaypointDialogBearingTxt) {
    this.rootView = rootView;
    this.WaypointDialogBearing = WaypointDialogBearing;
    this.WaypointDialogBearingIndicator = WaypointDialogBearingIndicator;
    this.WaypointDialogBearingTxt = WaypointDialogBearingTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointBearingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointBearingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_waypoint_bearing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointBearingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // No lookup is done for the container: the root view is it. A root that is not a
      // LinearLayout throws a ClassCastException here, before either child is searched for.
      LinearLayout WaypointDialogBearing = (LinearLayout) rootView;

      ImageView WaypointDialogBearingIndicator = rootView.findViewById(R.id.WaypointDialog_Bearing_Indicator);
      if (WaypointDialogBearingIndicator == null) {
        id = R.id.WaypointDialog_Bearing_Indicator;
        break missingId;
      }

      // This runs only if the indicator was found, so a layout missing both children reports only
      // the indicator.
      TextView WaypointDialogBearingTxt = rootView.findViewById(R.id.WaypointDialog_Bearing_Txt);
      if (WaypointDialogBearingTxt == null) {
        id = R.id.WaypointDialog_Bearing_Txt;
        break missingId;
      }

      // The same root object is passed twice, once as rootView and once as the container field.
      return new ViewWaypointBearingBinding((LinearLayout) rootView, WaypointDialogBearing,
          WaypointDialogBearingIndicator, WaypointDialogBearingTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
