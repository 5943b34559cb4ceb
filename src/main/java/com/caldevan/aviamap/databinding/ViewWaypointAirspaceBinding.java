/*
 * Gives direct references to the views that show one airspace entry: name, class, top and bottom
 * limits, a limits container, a guideline and a remark. The inflate overloads build
 * R.layout.view_waypoint_airspace and pass the root to bind(). bind() looks up all seven children
 * by id in a fixed order and builds the instance only when each is present. The first absent id
 * ends the lookup with a NullPointerException naming it.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewWaypointAirspaceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bottom limit of airspace
   */
  @NonNull
  public final TextView AirspaceBottom;

  /**
   * Class of airspace
   */
  @NonNull
  public final TextView AirspaceClass;

  @NonNull
  public final LinearLayout AirspaceLimits;

  /**
   * Name of airspace
   */
  @NonNull
  public final TextView AirspaceName;

  /**
   * Top limit of airspace
   */
  @NonNull
  public final TextView AirspaceTop;

  /**
   * Required like the text fields: if the layout drops this id, every bind() call fails.
   */
  @NonNull
  public final Guideline guideline;

  /**
   * Airspace remark
   */
  @NonNull
  public final TextView txtRemark;

  /**
   * Private, so instances come only from bind(), which passes views it has already checked for
   * null.
   */
  private ViewWaypointAirspaceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView AirspaceBottom, @NonNull TextView AirspaceClass,
      @NonNull LinearLayout AirspaceLimits, @NonNull TextView AirspaceName,
      @NonNull TextView AirspaceTop, @NonNull Guideline guideline, @NonNull TextView txtRemark) {
    this.rootView = rootView;
    this.AirspaceBottom = AirspaceBottom;
    this.AirspaceClass = AirspaceClass;
    this.AirspaceLimits = AirspaceLimits;
    this.AirspaceName = AirspaceName;
    this.AirspaceTop = AirspaceTop;
    this.guideline = guideline;
    this.txtRemark = txtRemark;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointAirspaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointAirspaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is sized with parent's layout params but added only if attachToParent is set, which
    // then requires a non-null parent.
    View root = inflater.inflate(R.layout.view_waypoint_airspace, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointAirspaceBinding bind(@NonNull View rootView) {
    int id;
    // Any break leaves the loop of checks with id set to the view just searched for. For example,
    // if the name lookup fails, class and bottom were found but top was never tried.
    missingId: {
      // Bottom limit of airspace
      id = R.id.Airspace_Bottom;
      TextView AirspaceBottom = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceBottom == null) {
        break missingId;
      }

      // Class of airspace
      id = R.id.Airspace_Class;
      TextView AirspaceClass = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceClass == null) {
        break missingId;
      }

      id = R.id.Airspace_Limits;
      LinearLayout AirspaceLimits = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceLimits == null) {
        break missingId;
      }

      // Name of airspace
      id = R.id.Airspace_Name;
      TextView AirspaceName = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceName == null) {
        break missingId;
      }

      // Top limit of airspace
      id = R.id.Airspace_Top;
      TextView AirspaceTop = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceTop == null) {
        break missingId;
      }

      id = R.id.guideline;
      // Guideline is typed on assignment, so a different view type with this id fails here with
      // ClassCastException.
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      // Airspace remark
      id = R.id.txtRemark;
      TextView txtRemark = ViewBindings.findChildViewById(rootView, id);
      if (txtRemark == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new ViewWaypointAirspaceBinding((ConstraintLayout) rootView, AirspaceBottom,
          AirspaceClass, AirspaceLimits, AirspaceName, AirspaceTop, guideline, txtRemark);
    }
    // Produces the package:id/name form of the failed id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
