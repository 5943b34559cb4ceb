/*
 * Wraps the view_map_airspace layout, a ConstraintLayout root holding four text views, five border
 * views and a LinearLayout container. Both inflate overloads create the tree and pass its root to
 * bind. bind resolves all ten children by id in a fixed order and throws at the first absent one.
 * The finished binding holds every reference, so callers can set texts or border state without
 * further lookups.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

/** A view binding that contains a method for inflating it, getting its root view, and for binding it to a view already in the view tree. */
public final class ViewMapAirspaceBinding implements ViewBinding {
  /**
   * Assigned only after all ten lookups succeed, through a cast that throws a ClassCastException
   * if the root is not a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView AirspaceBottom;

  @NonNull
  public final TextView AirspaceClass;

  @NonNull
  public final TextView AirspaceFrequency;

  /**
   * The five border fields are typed as plain View, so a view of any widget type with the matching
   * id satisfies these lookups.
   */
  @NonNull
  public final View AirspaceMapBorderBottom;

  @NonNull
  public final View AirspaceMapBorderLeft;

  @NonNull
  public final View AirspaceMapBorderMiddle;

  @NonNull
  public final View AirspaceMapBorderRight;

  @NonNull
  public final View AirspaceMapBorderTop;

  /**
   * findChildViewById returns its result cast to the variable's type. If the view with this id is
   * not a LinearLayout, the assignment in bind throws a ClassCastException, not the missing-view
   * exception.
   */
  @NonNull
  public final LinearLayout AirspaceMapHeightsContainer;

  @NonNull
  public final TextView AirspaceTop;

  private ViewMapAirspaceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView AirspaceBottom, @NonNull TextView AirspaceClass,
      @NonNull TextView AirspaceFrequency, @NonNull View AirspaceMapBorderBottom,
      @NonNull View AirspaceMapBorderLeft, @NonNull View AirspaceMapBorderMiddle,
      @NonNull View AirspaceMapBorderRight, @NonNull View AirspaceMapBorderTop,
      @NonNull LinearLayout AirspaceMapHeightsContainer, @NonNull TextView AirspaceTop) {
    this.rootView = rootView;
    this.AirspaceBottom = AirspaceBottom;
    this.AirspaceClass = AirspaceClass;
    this.AirspaceFrequency = AirspaceFrequency;
    this.AirspaceMapBorderBottom = AirspaceMapBorderBottom;
    this.AirspaceMapBorderLeft = AirspaceMapBorderLeft;
    this.AirspaceMapBorderMiddle = AirspaceMapBorderMiddle;
    this.AirspaceMapBorderRight = AirspaceMapBorderRight;
    this.AirspaceMapBorderTop = AirspaceMapBorderTop;
    this.AirspaceMapHeightsContainer = AirspaceMapHeightsContainer;
    this.AirspaceTop = AirspaceTop;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMapAirspaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMapAirspaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. Attaching happens by hand below, so
    // attachToParent true with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_map_airspace, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMapAirspaceBinding bind(@NonNull View rootView) {
    // On an early exit from the block, id holds the first view that could not be found.
    int id;
    // The lookups run in field order: bottom, class, frequency, the five borders, the heights
    // container and top. Each one sets id first, so after a break id identifies exactly one view.
    // Example: if the first two are found but Airspace_Frequency is absent, id equals
    // R.id.Airspace_Frequency, and the remaining seven lookups are skipped.
    missingId: {
      id = R.id.Airspace_Bottom;
      TextView AirspaceBottom = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceBottom == null) {
        break missingId;
      }

      id = R.id.Airspace_Class;
      TextView AirspaceClass = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceClass == null) {
        break missingId;
      }

      id = R.id.Airspace_Frequency;
      TextView AirspaceFrequency = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceFrequency == null) {
        break missingId;
      }

      // Border lookups follow the same pattern as the text views. Only their declared type is
      // looser, so a view of any type with the id is accepted.
      id = R.id.Airspace_Map_Border_Bottom;
      View AirspaceMapBorderBottom = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceMapBorderBottom == null) {
        break missingId;
      }

      id = R.id.Airspace_Map_Border_Left;
      View AirspaceMapBorderLeft = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceMapBorderLeft == null) {
        break missingId;
      }

      id = R.id.Airspace_Map_Border_Middle;
      View AirspaceMapBorderMiddle = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceMapBorderMiddle == null) {
        break missingId;
      }

      id = R.id.Airspace_Map_Border_Right;
      View AirspaceMapBorderRight = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceMapBorderRight == null) {
        break missingId;
      }

      id = R.id.Airspace_Map_Border_Top;
      View AirspaceMapBorderTop = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceMapBorderTop == null) {
        break missingId;
      }

      id = R.id.Airspace_Map_Heights_Container;
      LinearLayout AirspaceMapHeightsContainer = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceMapHeightsContainer == null) {
        break missingId;
      }

      // Last lookup. Only when this one also succeeds does control reach the return, so a returned
      // binding has every field set.
      id = R.id.Airspace_Top;
      TextView AirspaceTop = ViewBindings.findChildViewById(rootView, id);
      if (AirspaceTop == null) {
        break missingId;
      }

      // All ten references are in hand when the root is cast. The constructor arguments must stay
      // in the constructor's parameter order, since several share a type and a swap would not be
      // caught.
      return new ViewMapAirspaceBinding((ConstraintLayout) rootView, AirspaceBottom, AirspaceClass,
          AirspaceFrequency, AirspaceMapBorderBottom, AirspaceMapBorderLeft, AirspaceMapBorderMiddle,
          AirspaceMapBorderRight, AirspaceMapBorderTop, AirspaceMapHeightsContainer, AirspaceTop);
    }
    // Only the first absent view is reported, even when several are missing, so after fixing one a
    // later bind may fail on the next.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
