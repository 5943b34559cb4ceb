/*
 * Wraps the view_map_trafficpattern layout, a RelativeLayout root with an altitude text, four
 * border views and a type image. Both inflate overloads hand the inflated root to bind. bind takes
 * the container field from the root itself, then finds the other six views by id. The first absent
 * id is reported in the exception, and a returned binding has every field set.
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
public final class ViewMapTrafficpatternBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The same object as rootView. bind takes it from the root by cast, with no id lookup.
   */
  @NonNull
  public final RelativeLayout AirspaceMapContainer;

  @NonNull
  public final TextView TrafficPatternAltitude;

  @NonNull
  public final View TrafficPatternBorderBottom;

  @NonNull
  public final View TrafficPatternBorderLeft;

  @NonNull
  public final View TrafficPatternBorderRight;

  @NonNull
  public final View TrafficPatternBorderTop;

  @NonNull
  public final ImageView TrafficPatternTypeImg;

  private ViewMapTrafficpatternBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout AirspaceMapContainer, @NonNull TextView TrafficPatternAltitude,
      @NonNull View TrafficPatternBorderBottom, @NonNull View TrafficPatternBorderLeft,
      @NonNull View TrafficPatternBorderRight, @NonNull View TrafficPatternBorderTop,
      @NonNull ImageView TrafficPatternTypeImg) {
    this.rootView = rootView;
    this.AirspaceMapContainer = AirspaceMapContainer;
    this.TrafficPatternAltitude = TrafficPatternAltitude;
    this.TrafficPatternBorderBottom = TrafficPatternBorderBottom;
    this.TrafficPatternBorderLeft = TrafficPatternBorderLeft;
    this.TrafficPatternBorderRight = TrafficPatternBorderRight;
    this.TrafficPatternBorderTop = TrafficPatternBorderTop;
    this.TrafficPatternTypeImg = TrafficPatternTypeImg;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMapTrafficpatternBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMapTrafficpatternBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. Attaching is done explicitly below, so
    // attachToParent true with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_map_trafficpattern, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMapTrafficpatternBinding bind(@NonNull View rootView) {
    // On an early exit from the block, id holds the first view that could not be found.
    int id;
    missingId: {
      // This cast needs no lookup and cannot break out of the block. If the root is not a
      // RelativeLayout it throws a ClassCastException before any id is tried.
      RelativeLayout AirspaceMapContainer = (RelativeLayout) rootView;

      // The altitude text is the first id that can appear in the missing-view message. After it
      // come the bottom, left, right and top borders, then the type image.
      id = R.id.TrafficPattern_Altitude;
      TextView TrafficPatternAltitude = ViewBindings.findChildViewById(rootView, id);
      if (TrafficPatternAltitude == null) {
        break missingId;
      }

      // Border fields are typed as plain View, so a view of any type with the matching id passes
      // these four lookups.
      id = R.id.TrafficPattern_Border_Bottom;
      View TrafficPatternBorderBottom = ViewBindings.findChildViewById(rootView, id);
      if (TrafficPatternBorderBottom == null) {
        break missingId;
      }

      id = R.id.TrafficPattern_Border_Left;
      View TrafficPatternBorderLeft = ViewBindings.findChildViewById(rootView, id);
      if (TrafficPatternBorderLeft == null) {
        break missingId;
      }

      id = R.id.TrafficPattern_Border_Right;
      View TrafficPatternBorderRight = ViewBindings.findChildViewById(rootView, id);
      if (TrafficPatternBorderRight == null) {
        break missingId;
      }

      id = R.id.TrafficPattern_Border_Top;
      View TrafficPatternBorderTop = ViewBindings.findChildViewById(rootView, id);
      if (TrafficPatternBorderTop == null) {
        break missingId;
      }

      // Last lookup. If the type image alone is absent, id holds R.id.TrafficPattern_Type_Img and
      // every earlier view has been found.
      id = R.id.TrafficPattern_Type_Img;
      ImageView TrafficPatternTypeImg = ViewBindings.findChildViewById(rootView, id);
      if (TrafficPatternTypeImg == null) {
        break missingId;
      }

      // The root is passed twice, once as the binding's root and once as the container field, so
      // both refer to one view.
      return new ViewMapTrafficpatternBinding((RelativeLayout) rootView, AirspaceMapContainer,
          TrafficPatternAltitude, TrafficPatternBorderBottom, TrafficPatternBorderLeft,
          TrafficPatternBorderRight, TrafficPatternBorderTop, TrafficPatternTypeImg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
