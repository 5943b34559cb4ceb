/*
 * Wraps a drawer section with a ConstraintLayout root and a single button. With only one child
 * there is no labelled block: bind looks up pb_autoRoute, throws at once if it is absent, and
 * otherwise builds the binding.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewDrawerAutoRouteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button pbAutoRoute;

  private ViewDrawerAutoRouteBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button pbAutoRoute) {
    this.rootView = rootView;
    this.pbAutoRoute = pbAutoRoute;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDrawerAutoRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDrawerAutoRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the ConstraintLayout root itself. The parent only
    // supplies layout params, and addView attaches the root when asked.
    View root = inflater.inflate(R.layout.view_drawer_auto_route, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDrawerAutoRouteBinding bind(@NonNull View rootView) {
    int id = R.id.pb_autoRoute;
    Button pbAutoRoute = ViewBindings.findChildViewById(rootView, id);
    if (pbAutoRoute == null) {
      // getResourceName turns the numeric id into its package:type/name form for the message. It
      // throws Resources.NotFoundException if the id has no name.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast throws ClassCastException unless the root is a ConstraintLayout.
    return new ViewDrawerAutoRouteBinding((ConstraintLayout) rootView, pbAutoRoute);
  }
}
