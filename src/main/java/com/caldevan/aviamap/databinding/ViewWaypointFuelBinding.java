/*
 * Wraps an inflated view_waypoint_fuel layout so callers reach its child views through typed final
 * fields instead of repeated lookups. Either inflate overload creates the view tree and hands it
 * to bind. bind resolves every child by id, and the private constructor only stores the results.
 * The views fall into three parallel groups: arrival, departure and refueling. Each group has a
 * container, a head text, three images, a unit text and a value view. Nothing is changed after
 * construction, so the binding's only state is this set of view references.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

// Generated bindings for Android view_waypoint_fuel.xml
public final class ViewWaypointFuelBinding implements ViewBinding {

  /**
   * Top of the inflated tree; bind casts the view it receives to RelativeLayout, so the layout's
   * root element must be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Arrival group: a container with its head, three images, unit and value children; every view in
   * it is a TextView, ImageView or RelativeLayout, none of them editable.
   */
  @NonNull
  public final RelativeLayout waypointDialogFuelArrivalContainer;

  @NonNull
  public final TextView waypointDialogFuelArrivalHead;

  @NonNull
  public final ImageView waypointDialogFuelArrivalImg1;

  @NonNull
  public final ImageView waypointDialogFuelArrivalImg2;

  @NonNull
  public final ImageView waypointDialogFuelArrivalImg3;

  @NonNull
  public final TextView waypointDialogFuelArrivalUnit;

  @NonNull
  public final TextView waypointDialogFuelArrivalVal;

  /**
   * Departure group; it mirrors the arrival group except that its value view is an EditText.
   */
  @NonNull
  public final RelativeLayout waypointDialogFuelDepartureContainer;

  @NonNull
  public final TextView waypointDialogFuelDepartureHead;

  @NonNull
  public final ImageView waypointDialogFuelDepartureImg1;

  @NonNull
  public final ImageView waypointDialogFuelDepartureImg2;

  @NonNull
  public final ImageView waypointDialogFuelDepartureImg3;

  @NonNull
  public final TextView waypointDialogFuelDepartureUnit;

  /**
   * The only EditText in this binding, so it is the one field here a caller can read typed input
   * from; the matching value views in the arrival and refueling groups are plain TextViews.
   */
  @NonNull
  public final EditText waypointDialogFuelDepartureVal;

  /**
   * Refueling group, laid out like the arrival group with a TextView value.
   */
  @NonNull
  public final RelativeLayout waypointDialogFuelRefuelingContainer;

  @NonNull
  public final TextView waypointDialogFuelRefuelingHead;

  @NonNull
  public final ImageView waypointDialogFuelRefuelingImg1;

  @NonNull
  public final ImageView waypointDialogFuelRefuelingImg2;

  @NonNull
  public final ImageView waypointDialogFuelRefuelingImg3;

  @NonNull
  public final TextView waypointDialogFuelRefuelingUnit;

  @NonNull
  public final TextView waypointDialogFuelRefuelingVal;

  /**
   * Private, so instances come only from bind, which passes in only views it has found and checked
   * for null.
   */
  private ViewWaypointFuelBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout waypointDialogFuelArrivalContainer,
      @NonNull TextView waypointDialogFuelArrivalHead,
      @NonNull ImageView waypointDialogFuelArrivalImg1,
      @NonNull ImageView waypointDialogFuelArrivalImg2,
      @NonNull ImageView waypointDialogFuelArrivalImg3,
      @NonNull TextView waypointDialogFuelArrivalUnit,
      @NonNull TextView waypointDialogFuelArrivalVal,
      @NonNull RelativeLayout waypointDialogFuelDepartureContainer,
      @NonNull TextView waypointDialogFuelDepartureHead,
      @NonNull ImageView waypointDialogFuelDepartureImg1,
      @NonNull ImageView waypointDialogFuelDepartureImg2,
      @NonNull ImageView waypointDialogFuelDepartureImg3,
      @NonNull TextView waypointDialogFuelDepartureUnit,
      @NonNull EditText waypointDialogFuelDepartureVal,
      @NonNull RelativeLayout waypointDialogFuelRefuelingContainer,
      @NonNull TextView waypointDialogFuelRefuelingHead,
      @NonNull ImageView waypointDialogFuelRefuelingImg1,
      @NonNull ImageView waypointDialogFuelRefuelingImg2,
      @NonNull ImageView waypointDialogFuelRefuelingImg3,
      @NonNull TextView waypointDialogFuelRefuelingUnit,
      @NonNull TextView waypointDialogFuelRefuelingVal) {
    this.rootView = rootView;
    this.waypointDialogFuelArrivalContainer = waypointDialogFuelArrivalContainer;
    this.waypointDialogFuelArrivalHead = waypointDialogFuelArrivalHead;
    this.waypointDialogFuelArrivalImg1 = waypointDialogFuelArrivalImg1;
    this.waypointDialogFuelArrivalImg2 = waypointDialogFuelArrivalImg2;
    this.waypointDialogFuelArrivalImg3 = waypointDialogFuelArrivalImg3;
    this.waypointDialogFuelArrivalUnit = waypointDialogFuelArrivalUnit;
    this.waypointDialogFuelArrivalVal = waypointDialogFuelArrivalVal;
    this.waypointDialogFuelDepartureContainer = waypointDialogFuelDepartureContainer;
    this.waypointDialogFuelDepartureHead = waypointDialogFuelDepartureHead;
    this.waypointDialogFuelDepartureImg1 = waypointDialogFuelDepartureImg1;
    this.waypointDialogFuelDepartureImg2 = waypointDialogFuelDepartureImg2;
    this.waypointDialogFuelDepartureImg3 = waypointDialogFuelDepartureImg3;
    this.waypointDialogFuelDepartureUnit = waypointDialogFuelDepartureUnit;
    this.waypointDialogFuelDepartureVal = waypointDialogFuelDepartureVal;
    this.waypointDialogFuelRefuelingContainer = waypointDialogFuelRefuelingContainer;
    this.waypointDialogFuelRefuelingHead = waypointDialogFuelRefuelingHead;
    this.waypointDialogFuelRefuelingImg1 = waypointDialogFuelRefuelingImg1;
    this.waypointDialogFuelRefuelingImg2 = waypointDialogFuelRefuelingImg2;
    this.waypointDialogFuelRefuelingImg3 = waypointDialogFuelRefuelingImg3;
    this.waypointDialogFuelRefuelingUnit = waypointDialogFuelRefuelingUnit;
    this.waypointDialogFuelRefuelingVal = waypointDialogFuelRefuelingVal;
  }

  /**
   * Fulfils the ViewBinding contract; returns the same root that bind received, typed as
   * RelativeLayout.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointFuelBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is inflated detached and gets no layout params from a
    // parent; the caller must add it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointFuelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching, so LayoutInflater returns the
    // layout's own root rather than the parent; a non-null parent still supplies the LayoutParams
    // for that root.
    View root = inflater.inflate(R.layout.view_waypoint_fuel, parent, false);
    // Attaching is done by hand with addView, so a true attachToParent requires a non-null parent,
    // or this call throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing child id is reported by an exception while the root
    // is already in the parent.
    return bind(root);
  }

  @NonNull
  public static ViewWaypointFuelBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; a failed lookup breaks out of the block with this
    // still set to the missing id, which the code after the block turns into a readable name.
    int id;
    // Labeled block that gives every failure one exit: the success path returns from inside, so
    // control reaches the code after the block only through a break.
    missingId: {
      id = R.id.waypointDialog_FuelArrival_Container;
      // findChildViewById searches rootView's descendants and returns null when no view has the
      // id; the lookups run in this fixed order, so only the first missing view is reported, e.g.
      // if both the arrival head and the departure value are absent, the error names the arrival
      // head.
      RelativeLayout waypointDialogFuelArrivalContainer = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelArrivalContainer == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelArrival_Head;
      TextView waypointDialogFuelArrivalHead = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelArrivalHead == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelArrival_Img1;
      ImageView waypointDialogFuelArrivalImg1 = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelArrivalImg1 == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelArrival_Img2;
      ImageView waypointDialogFuelArrivalImg2 = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelArrivalImg2 == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelArrival_Img3;
      ImageView waypointDialogFuelArrivalImg3 = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelArrivalImg3 == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelArrival_Unit;
      TextView waypointDialogFuelArrivalUnit = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelArrivalUnit == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelArrival_Val;
      TextView waypointDialogFuelArrivalVal = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelArrivalVal == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelDeparture_Container;
      RelativeLayout waypointDialogFuelDepartureContainer = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelDepartureContainer == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelDeparture_Head;
      TextView waypointDialogFuelDepartureHead = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelDepartureHead == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelDeparture_Img1;
      ImageView waypointDialogFuelDepartureImg1 = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelDepartureImg1 == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelDeparture_Img2;
      ImageView waypointDialogFuelDepartureImg2 = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelDepartureImg2 == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelDeparture_Img3;
      ImageView waypointDialogFuelDepartureImg3 = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelDepartureImg3 == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelDeparture_Unit;
      TextView waypointDialogFuelDepartureUnit = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelDepartureUnit == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelDeparture_Val;
      // The generic lookup casts its result to the declared EditText type, so a view of another
      // class under this id fails with ClassCastException rather than the missing-id error.
      EditText waypointDialogFuelDepartureVal = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelDepartureVal == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelRefueling_Container;
      RelativeLayout waypointDialogFuelRefuelingContainer = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelRefuelingContainer == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelRefueling_Head;
      TextView waypointDialogFuelRefuelingHead = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelRefuelingHead == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelRefueling_Img1;
      ImageView waypointDialogFuelRefuelingImg1 = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelRefuelingImg1 == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelRefueling_Img2;
      ImageView waypointDialogFuelRefuelingImg2 = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelRefuelingImg2 == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelRefueling_Img3;
      ImageView waypointDialogFuelRefuelingImg3 = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelRefuelingImg3 == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelRefueling_Unit;
      TextView waypointDialogFuelRefuelingUnit = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelRefuelingUnit == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelRefueling_Val;
      TextView waypointDialogFuelRefuelingVal = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelRefuelingVal == null) {
        break missingId;
      }

      // The root cast happens only after all twenty-one lookups pass; a root that is not a
      // RelativeLayout throws ClassCastException here instead of the missing-id error.
      return new ViewWaypointFuelBinding((RelativeLayout) rootView,
          waypointDialogFuelArrivalContainer, waypointDialogFuelArrivalHead,
          waypointDialogFuelArrivalImg1, waypointDialogFuelArrivalImg2, waypointDialogFuelArrivalImg3,
          waypointDialogFuelArrivalUnit, waypointDialogFuelArrivalVal,
          waypointDialogFuelDepartureContainer, waypointDialogFuelDepartureHead,
          waypointDialogFuelDepartureImg1, waypointDialogFuelDepartureImg2,
          waypointDialogFuelDepartureImg3, waypointDialogFuelDepartureUnit,
          waypointDialogFuelDepartureVal, waypointDialogFuelRefuelingContainer,
          waypointDialogFuelRefuelingHead, waypointDialogFuelRefuelingImg1,
          waypointDialogFuelRefuelingImg2, waypointDialogFuelRefuelingImg3,
          waypointDialogFuelRefuelingUnit, waypointDialogFuelRefuelingVal);
    }
    // Reached only through a break; getResourceName converts the numeric id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null, keeps the @NonNull contract on bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
