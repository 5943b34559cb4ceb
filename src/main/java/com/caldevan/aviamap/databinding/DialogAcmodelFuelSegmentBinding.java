/*
 * Binds the dialog_acmodel_fuel_segment layout: three RadioButtons, a RadioGroup and a
 * MaterialTextInput for fuel flow, each exposed as a typed field. inflate creates the view tree,
 * and bind resolves every id beneath its root before calling the private constructor, so a
 * returned binding has all five fields set. A missing view stops binding with a
 * NullPointerException that carries the view's resource name.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.material.MaterialTextInput;

import com.caldevan.aviamap.R;

public final class DialogAcmodelFuelSegmentBinding implements ViewBinding {
  /**
   * Root of the layout as a ConstraintLayout. bind casts to this type, so a layout with a
   * different root fails with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RadioButton fuelSegmentRbClimb;

  @NonNull
  public final RadioButton fuelSegmentRbCruise;

  @NonNull
  public final RadioButton fuelSegmentRbDescent;

  @NonNull
  public final RadioGroup fuelSegmentRbGroup;

  @NonNull
  public final MaterialTextInput fuelSegmentTxtFuelFlow;

  /**
   * Only bind calls this, and only once every lookup has returned a view.
   */
  private DialogAcmodelFuelSegmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioButton fuelSegmentRbClimb, @NonNull RadioButton fuelSegmentRbCruise,
      @NonNull RadioButton fuelSegmentRbDescent, @NonNull RadioGroup fuelSegmentRbGroup,
      @NonNull MaterialTextInput fuelSegmentTxtFuelFlow) {
    this.rootView = rootView;
    this.fuelSegmentRbClimb = fuelSegmentRbClimb;
    this.fuelSegmentRbCruise = fuelSegmentRbCruise;
    this.fuelSegmentRbDescent = fuelSegmentRbDescent;
    this.fuelSegmentRbGroup = fuelSegmentRbGroup;
    this.fuelSegmentTxtFuelFlow = fuelSegmentTxtFuelFlow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAcmodelFuelSegmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is always false, so the parent only supplies layout params. When attachToParent
   * is true, parent must not be null, since addView is called on it directly.
   */
  @NonNull
  public static DialogAcmodelFuelSegmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_acmodel_fuel_segment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the three radio buttons first, then the group, then the fuel-flow input. The first
   * absent view decides which id the error reports.
   */
  @NonNull
  public static DialogAcmodelFuelSegmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    missingId: {
      id = R.id.fuelSegment_rbClimb;
      RadioButton fuelSegmentRbClimb = ViewBindings.findChildViewById(rootView, id);
      if (fuelSegmentRbClimb == null) {
        break missingId;
      }

      id = R.id.fuelSegment_rbCruise;
      RadioButton fuelSegmentRbCruise = ViewBindings.findChildViewById(rootView, id);
      if (fuelSegmentRbCruise == null) {
        break missingId;
      }

      id = R.id.fuelSegment_rbDescent;
      RadioButton fuelSegmentRbDescent = ViewBindings.findChildViewById(rootView, id);
      if (fuelSegmentRbDescent == null) {
        break missingId;
      }

      id = R.id.fuelSegment_rbGroup;
      RadioGroup fuelSegmentRbGroup = ViewBindings.findChildViewById(rootView, id);
      if (fuelSegmentRbGroup == null) {
        break missingId;
      }

      id = R.id.fuelSegment_txtFuelFlow;
      MaterialTextInput fuelSegmentTxtFuelFlow = ViewBindings.findChildViewById(rootView, id);
      if (fuelSegmentTxtFuelFlow == null) {
        break missingId;
      }

      // The root cast happens only after all five lookups, so a missing child is reported ahead of
      // a wrong root type.
      return new DialogAcmodelFuelSegmentBinding((ConstraintLayout) rootView, fuelSegmentRbClimb,
          fuelSegmentRbCruise, fuelSegmentRbDescent, fuelSegmentRbGroup, fuelSegmentTxtFuelFlow);
    }
    // id still holds the failed lookup. For example, it is fuelSegment_rbCruise when the climb
    // button was found but the cruise button was not, and getResourceName expands it to the full
    // package:type/name string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
