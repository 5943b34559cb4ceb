/*
 * Gives direct access to the views of one route waypoint row. inflate() builds
 * R.layout.view_route_waypoint_item and passes its root to bind(). bind() finds each required
 * child by id and stores it in a final field, so callers need no repeated lookups. The altitude
 * and fuel entries are bound through ViewRouteWaypointAddinfoItemBinding, so one instance holds
 * two nested bindings alongside its own views.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.MyCardView;

import com.caldevan.aviamap.R;

public final class ViewRouteWaypointItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Additional information (altitude, fuel)
   */
  @NonNull
  public final LinearLayout ctAddInfo;

  /**
   * Altitude
   */
  @NonNull
  public final ViewRouteWaypointAddinfoItemBinding ctAltitude;

  /**
   * Fuel
   */
  @NonNull
  public final ViewRouteWaypointAddinfoItemBinding ctFuel;

  /**
   * Same object as rootView: bind() takes it from the root by cast rather than by id lookup.
   */
  @NonNull
  public final LinearLayout ctRouteWPItem;

  /**
   * The body of the WayPoint
   */
  @NonNull
  public final MyCardView ctWP;

  private ViewRouteWaypointItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout ctAddInfo,
      @NonNull ViewRouteWaypointAddinfoItemBinding ctAltitude,
      @NonNull ViewRouteWaypointAddinfoItemBinding ctFuel, @NonNull LinearLayout ctRouteWPItem,
      @NonNull MyCardView ctWP) {
    this.rootView = rootView;
    this.ctAddInfo = ctAddInfo;
    this.ctAltitude = ctAltitude;
    this.ctFuel = ctFuel;
    this.ctRouteWPItem = ctRouteWPItem;
    this.ctWP = ctWP;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRouteWaypointItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRouteWaypointItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply layout params without adding
    // the view. The next step does the adding, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_route_waypoint_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRouteWaypointItemBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before searching, so a break leaves id naming the first missing view in
    // this order. For example, if ct_add_info and ct_altitude are found but ct_fuel is not, the
    // error names ct_fuel.
    missingId: {
      // Additional information (altitude, fuel)
      id = R.id.ct_add_info;
      LinearLayout ctAddInfo = ViewBindings.findChildViewById(rootView, id);
      if (ctAddInfo == null) {
        break missingId;
      }

      // Altitude
      id = R.id.ct_altitude;
      View ctAltitude = ViewBindings.findChildViewById(rootView, id);
      if (ctAltitude == null) {
        break missingId;
      }
      // Binding the nested row can itself throw if that row lacks its own required children,
      // before ct_fuel is even checked.
      ViewRouteWaypointAddinfoItemBinding binding_ctAltitude = ViewRouteWaypointAddinfoItemBinding.bind(ctAltitude);

      // Fuel
      id = R.id.ct_fuel;
      View ctFuel = ViewBindings.findChildViewById(rootView, id);
      if (ctFuel == null) {
        break missingId;
      }
      ViewRouteWaypointAddinfoItemBinding binding_ctFuel = ViewRouteWaypointAddinfoItemBinding.bind(ctFuel);

      // findChildViewById searches only below rootView, never the root itself, so the root is
      // taken by cast; a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout ctRouteWPItem = (LinearLayout) rootView;

      // The body of the WayPoint
      id = R.id.ctWP;
      MyCardView ctWP = ViewBindings.findChildViewById(rootView, id);
      if (ctWP == null) {
        break missingId;
      }

      return new ViewRouteWaypointItemBinding((LinearLayout) rootView, ctAddInfo, binding_ctAltitude,
          binding_ctFuel, ctRouteWPItem, ctWP);
    }
    // Reached only through a break; turns the numeric id into its package:id/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
