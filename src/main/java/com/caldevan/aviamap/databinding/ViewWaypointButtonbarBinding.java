/*
 * Gives direct references to a waypoint button bar: three image buttons and one text button under
 * a ConstraintLayout root. inflate() builds R.layout.view_waypoint_buttonbar and passes the root
 * to bind(). bind() looks up the four buttons by id in order and throws on the first one missing.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewWaypointButtonbarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton pbDirectTo;

  @NonNull
  public final ImageButton pbImg1st;

  @NonNull
  public final ImageButton pbImg2nd;

  @NonNull
  public final Button pbMainText;

  private ViewWaypointButtonbarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton pbDirectTo, @NonNull ImageButton pbImg1st,
      @NonNull ImageButton pbImg2nd, @NonNull Button pbMainText) {
    this.rootView = rootView;
    this.pbDirectTo = pbDirectTo;
    this.pbImg1st = pbImg1st;
    this.pbImg2nd = pbImg2nd;
    this.pbMainText = pbMainText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointButtonbarBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_ attributes are ignored until the view is added with
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointButtonbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_waypoint_buttonbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointButtonbarBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order; if pb_img1st is missing, pb_img2nd and pb_mainText are never
    // searched and the error names pb_img1st.
    missingId: {
      id = R.id.pb_directTo;
      ImageButton pbDirectTo = ViewBindings.findChildViewById(rootView, id);
      if (pbDirectTo == null) {
        break missingId;
      }

      id = R.id.pb_img1st;
      ImageButton pbImg1st = ViewBindings.findChildViewById(rootView, id);
      if (pbImg1st == null) {
        break missingId;
      }

      id = R.id.pb_img2nd;
      ImageButton pbImg2nd = ViewBindings.findChildViewById(rootView, id);
      if (pbImg2nd == null) {
        break missingId;
      }

      id = R.id.pb_mainText;
      // Typed as Button rather than ImageButton; a view of another type under this id fails with
      // ClassCastException at this assignment.
      Button pbMainText = ViewBindings.findChildViewById(rootView, id);
      if (pbMainText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws.
      return new ViewWaypointButtonbarBinding((ConstraintLayout) rootView, pbDirectTo, pbImg1st,
          pbImg2nd, pbMainText);
    }
    // Reached only through a break; turns the failed id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
