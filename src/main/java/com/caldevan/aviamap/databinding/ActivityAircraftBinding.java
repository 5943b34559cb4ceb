/*
 * Turns the activity_aircraft layout into typed view references. inflate builds the view tree and
 * hands it to bind, which looks up each required child by id, wraps the ct_alt_calc subtree in its
 * own nested binding and passes everything to the private constructor. A caller either inflates a
 * fresh tree or binds a tree it already has, and either way gets one immutable object whose public
 * fields point at views inside getRoot(). A missing id stops binding with an exception that names
 * that id, so no field is left null.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.material.MaterialButton;
import co.melvetro.views.material.MaterialComboBox;
import co.melvetro.views.material.MaterialTextInput;

import com.google.android.flexbox.FlexboxLayout;
import com.caldevan.aviamap.R;

/**
 * Holds nothing but final view references set once in the constructor, so one instance stays tied
 * to one inflated tree.
 */
public final class ActivityAircraftBinding implements ViewBinding {
  /**
   * Same object as aircraftMainLayout, because bind takes both from the root view it was given.
   */
  @NonNull
  private final FlexboxLayout rootView;

  @NonNull
  public final MaterialTextInput aircraftCruiseSpeed;

  @NonNull
  public final MaterialTextInput aircraftEmptyMass;

  @NonNull
  public final MaterialComboBox aircraftEngine;

  @NonNull
  public final TextView aircraftFuelConsumptionError;

  @NonNull
  public final LinearLayout aircraftFuelConsumptionList;

  @NonNull
  public final MaterialComboBox aircraftFuelType;

  @NonNull
  public final MaterialTextInput aircraftMTOM;

  @NonNull
  public final FlexboxLayout aircraftMainLayout;

  @NonNull
  public final MaterialTextInput aircraftMaxFuel;

  @NonNull
  public final MaterialTextInput aircraftName;

  /**
   * A nested binding over the ct_alt_calc subtree rather than a raw view; its own fields reach the
   * views inside that subtree.
   */
  @NonNull
  public final ViewAcmodelClimbdescentBinding ctAltCalc;

  @NonNull
  public final LinearLayout ctFuelConsumption;

  @NonNull
  public final MaterialButton pbAddFuelSegment;

  @NonNull
  public final TextView txtFuelConsumption;

  @NonNull
  public final TextView txtFuelConsumptionInfo;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private ActivityAircraftBinding(@NonNull FlexboxLayout rootView,
      @NonNull MaterialTextInput aircraftCruiseSpeed, @NonNull MaterialTextInput aircraftEmptyMass,
      @NonNull MaterialComboBox aircraftEngine, @NonNull TextView aircraftFuelConsumptionError,
      @NonNull LinearLayout aircraftFuelConsumptionList, @NonNull MaterialComboBox aircraftFuelType,
      @NonNull MaterialTextInput aircraftMTOM, @NonNull FlexboxLayout aircraftMainLayout,
      @NonNull MaterialTextInput aircraftMaxFuel, @NonNull MaterialTextInput aircraftName,
      @NonNull ViewAcmodelClimbdescentBinding ctAltCalc, @NonNull LinearLayout ctFuelConsumption,
      @NonNull MaterialButton pbAddFuelSegment, @NonNull TextView txtFuelConsumption,
      @NonNull TextView txtFuelConsumptionInfo) {
    this.rootView = rootView;
    this.aircraftCruiseSpeed = aircraftCruiseSpeed;
    this.aircraftEmptyMass = aircraftEmptyMass;
    this.aircraftEngine = aircraftEngine;
    this.aircraftFuelConsumptionError = aircraftFuelConsumptionError;
    this.aircraftFuelConsumptionList = aircraftFuelConsumptionList;
    this.aircraftFuelType = aircraftFuelType;
    this.aircraftMTOM = aircraftMTOM;
    this.aircraftMainLayout = aircraftMainLayout;
    this.aircraftMaxFuel = aircraftMaxFuel;
    this.aircraftName = aircraftName;
    this.ctAltCalc = ctAltCalc;
    this.ctFuelConsumption = ctFuelConsumption;
    this.pbAddFuelSegment = pbAddFuelSegment;
    this.txtFuelConsumption = txtFuelConsumption;
    this.txtFuelConsumptionInfo = txtFuelConsumptionInfo;
  }

  @Override
  @NonNull
  public FlexboxLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays detached
   * until the caller places getRoot() on screen.
   */
  @NonNull
  public static ActivityAircraftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false and attaches by hand afterwards, so the inflater
   * returns the layout root itself, which bind needs, rather than the parent. The parent is still
   * passed so the root gets layout params that fit it. If attachToParent is true the parent must
   * be non-null, since addView is called on it.
   */
  @NonNull
  public static ActivityAircraftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_aircraft, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on a tree from inflate or one already on screen; the root must itself be a
   * FlexboxLayout, because it is cast twice below and any other root type fails with
   * ClassCastException.
   */
  @NonNull
  public static ActivityAircraftBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out of this labeled block leaves id
    // holding the first id not found, in the order written here.
    missingId: {
      id = R.id.aircraft_cruiseSpeed;
      MaterialTextInput aircraftCruiseSpeed = ViewBindings.findChildViewById(rootView, id);
      if (aircraftCruiseSpeed == null) {
        break missingId;
      }

      id = R.id.aircraft_empty_mass;
      MaterialTextInput aircraftEmptyMass = ViewBindings.findChildViewById(rootView, id);
      if (aircraftEmptyMass == null) {
        break missingId;
      }

      id = R.id.aircraft_engine;
      MaterialComboBox aircraftEngine = ViewBindings.findChildViewById(rootView, id);
      if (aircraftEngine == null) {
        break missingId;
      }

      id = R.id.aircraft_fuelConsumption_error;
      TextView aircraftFuelConsumptionError = ViewBindings.findChildViewById(rootView, id);
      if (aircraftFuelConsumptionError == null) {
        break missingId;
      }

      id = R.id.aircraft_fuel_consumption_list;
      LinearLayout aircraftFuelConsumptionList = ViewBindings.findChildViewById(rootView, id);
      if (aircraftFuelConsumptionList == null) {
        break missingId;
      }

      id = R.id.aircraft_fuel_type;
      MaterialComboBox aircraftFuelType = ViewBindings.findChildViewById(rootView, id);
      if (aircraftFuelType == null) {
        break missingId;
      }

      id = R.id.aircraft_MTOM;
      MaterialTextInput aircraftMTOM = ViewBindings.findChildViewById(rootView, id);
      if (aircraftMTOM == null) {
        break missingId;
      }

      // The root itself serves as this layout, so no lookup can fail at this step and id is left
      // unchanged.
      FlexboxLayout aircraftMainLayout = (FlexboxLayout) rootView;

      id = R.id.aircraft_maxFuel;
      MaterialTextInput aircraftMaxFuel = ViewBindings.findChildViewById(rootView, id);
      if (aircraftMaxFuel == null) {
        break missingId;
      }

      id = R.id.aircraft_name;
      MaterialTextInput aircraftName = ViewBindings.findChildViewById(rootView, id);
      if (aircraftName == null) {
        break missingId;
      }

      id = R.id.ct_alt_calc;
      // Fetched as a plain View and then bound, because the ct_alt_calc subtree has its own
      // binding class; that nested bind can throw for views missing inside the subtree.
      View ctAltCalc = ViewBindings.findChildViewById(rootView, id);
      if (ctAltCalc == null) {
        break missingId;
      }
      ViewAcmodelClimbdescentBinding binding_ctAltCalc = ViewAcmodelClimbdescentBinding.bind(ctAltCalc);

      id = R.id.ctFuelConsumption;
      LinearLayout ctFuelConsumption = ViewBindings.findChildViewById(rootView, id);
      if (ctFuelConsumption == null) {
        break missingId;
      }

      id = R.id.pb_add_fuel_segment;
      MaterialButton pbAddFuelSegment = ViewBindings.findChildViewById(rootView, id);
      if (pbAddFuelSegment == null) {
        break missingId;
      }

      id = R.id.txtFuelConsumption;
      TextView txtFuelConsumption = ViewBindings.findChildViewById(rootView, id);
      if (txtFuelConsumption == null) {
        break missingId;
      }

      id = R.id.txt_fuel_consumption_info;
      TextView txtFuelConsumptionInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtFuelConsumptionInfo == null) {
        break missingId;
      }

      // Reached only when every lookup found a view, so all constructor arguments are non-null.
      return new ActivityAircraftBinding((FlexboxLayout) rootView, aircraftCruiseSpeed,
          aircraftEmptyMass, aircraftEngine, aircraftFuelConsumptionError,
          aircraftFuelConsumptionList, aircraftFuelType, aircraftMTOM, aircraftMainLayout,
          aircraftMaxFuel, aircraftName, binding_ctAltCalc, ctFuelConsumption, pbAddFuelSegment,
          txtFuelConsumption, txtFuelConsumptionInfo);
    }
    // Converts the id left by the failed lookup into its resource name, in package:type/entry
    // form, so the message names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
