/*
 * Wraps the view_route_climbwaypoint layout, a RelativeLayout root with an icon image and a name
 * text view. Both inflate overloads create the tree and call bind. bind finds the two children by
 * id and reuses the root itself as the container field. A binding is returned only when both
 * lookups succeed; otherwise the exception names the first absent view.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

/** A view binding that contains a method for inflating it, getting its root view, and for binding it to a view already in the view tree. */
public final class ViewRouteClimbwaypointBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgIcon;

  @NonNull
  public final TextView txtName;

  /**
   * Refers to the same object as rootView. bind takes it by casting the root, not by an id lookup.
   */
  @NonNull
  public final RelativeLayout waypointItemWaypointContainer;

  private ViewRouteClimbwaypointBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imgIcon, @NonNull TextView txtName,
      @NonNull RelativeLayout waypointItemWaypointContainer) {
    this.rootView = rootView;
    this.imgIcon = imgIcon;
    this.txtName = txtName;
    this.waypointItemWaypointContainer = waypointItemWaypointContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRouteClimbwaypointBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRouteClimbwaypointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. Attaching is explicit, so attachToParent true
    // with a null parent fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.view_route_climbwaypoint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRouteClimbwaypointBinding bind(@NonNull View rootView) {
    // On an early exit from the block, id holds the first view that could not be found.
    int id;
    missingId: {
      // The icon is searched before the name, so when both are absent the message names img_icon.
      id = R.id.img_icon;
      ImageView imgIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgIcon == null) {
        break missingId;
      }

      id = R.id.txt_name;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // This cast follows the two lookups, so a missing child is reported before a wrong root
      // type. A root that is not a RelativeLayout throws a ClassCastException here.
      RelativeLayout waypointItemWaypointContainer = (RelativeLayout) rootView;

      return new ViewRouteClimbwaypointBinding((RelativeLayout) rootView, imgIcon, txtName,
          waypointItemWaypointContainer);
    }
    // id still holds the last id tried, which is the one that was not found, so the message names
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
