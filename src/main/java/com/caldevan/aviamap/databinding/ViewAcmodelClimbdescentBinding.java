/*
 * Binds the climb and descent layout, whose LinearLayout root holds text inputs for ceiling,
 * cruise altitude, descent rate and constant climb rate and speed, a mode combo box, a switch, two
 * lists with titles and add buttons, status and error texts, and an included result section.
 * inflate builds the tree and calls bind, which resolves each child by id. For the ct_calculated
 * view it delegates to ViewAcmodelCalculatedBinding.bind, so the nested section arrives as its own
 * binding object. The result is a set of final references; nothing here sets text, listeners or
 * visibility.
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
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.caldevan.aviamap.R;

public final class ViewAcmodelClimbdescentBinding implements ViewBinding {
  /**
   * bind casts the given view to LinearLayout, so the layout's top element must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton aircraftCalculate;

  @NonNull
  public final TextView aircraftCalculatedStatus;

  @NonNull
  public final MaterialTextInput aircraftCeiling;

  @NonNull
  public final MaterialButton aircraftClimbAddFulcrumFirst;

  @NonNull
  public final MaterialButton aircraftClimbAddFulcrumSecond;

  @NonNull
  public final TextView aircraftClimbError;

  @NonNull
  public final LinearLayout aircraftClimbListFirst;

  @NonNull
  public final TextView aircraftClimbListFirstTitle;

  @NonNull
  public final LinearLayout aircraftClimbListSecond;

  @NonNull
  public final TextView aircraftClimbListSecondTitle;

  @NonNull
  public final MaterialTextInput aircraftCruiseAltitude;

  @NonNull
  public final MaterialTextInput aircraftDescentRate;

  @NonNull
  public final MaterialComboBox cbClimbCalcMode;

  @NonNull
  public final SwitchMaterial cbClimbDescent;

  /**
   * Holds a nested binding rather than a view; its charts and ceiling text are reached as
   * ctCalculated.chartClimbrate and the like, and the section view itself as
   * ctCalculated.getRoot().
   */
  @NonNull
  public final ViewAcmodelCalculatedBinding ctCalculated;

  @NonNull
  public final LinearLayout ctClimbCalcAdvanced;

  /**
   * A separate FlexboxLayout found by its own id under this root, not the root of the nested
   * ctCalculated section.
   */
  @NonNull
  public final FlexboxLayout ctClimbDescent;

  @NonNull
  public final TextView txtCalcPerf;

  @NonNull
  public final TextView txtCalcPerfInfoAdv;

  @NonNull
  public final TextView txtClimbPerf;

  @NonNull
  public final TextView txtClimbPerfInfoAdv;

  @NonNull
  public final MaterialTextInput txtConstantClimbRate;

  @NonNull
  public final MaterialTextInput txtConstantClimbSpeed;

  /**
   * Private: the only caller is bind, which passes each reference once all lookups succeed, with
   * the nested binding already bound.
   */
  private ViewAcmodelClimbdescentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton aircraftCalculate, @NonNull TextView aircraftCalculatedStatus,
      @NonNull MaterialTextInput aircraftCeiling,
      @NonNull MaterialButton aircraftClimbAddFulcrumFirst,
      @NonNull MaterialButton aircraftClimbAddFulcrumSecond, @NonNull TextView aircraftClimbError,
      @NonNull LinearLayout aircraftClimbListFirst, @NonNull TextView aircraftClimbListFirstTitle,
      @NonNull LinearLayout aircraftClimbListSecond,
      @NonNull TextView aircraftClimbListSecondTitle,
      @NonNull MaterialTextInput aircraftCruiseAltitude,
      @NonNull MaterialTextInput aircraftDescentRate, @NonNull MaterialComboBox cbClimbCalcMode,
      @NonNull SwitchMaterial cbClimbDescent, @NonNull ViewAcmodelCalculatedBinding ctCalculated,
      @NonNull LinearLayout ctClimbCalcAdvanced, @NonNull FlexboxLayout ctClimbDescent,
      @NonNull TextView txtCalcPerf, @NonNull TextView txtCalcPerfInfoAdv,
      @NonNull TextView txtClimbPerf, @NonNull TextView txtClimbPerfInfoAdv,
      @NonNull MaterialTextInput txtConstantClimbRate,
      @NonNull MaterialTextInput txtConstantClimbSpeed) {
    this.rootView = rootView;
    this.aircraftCalculate = aircraftCalculate;
    this.aircraftCalculatedStatus = aircraftCalculatedStatus;
    this.aircraftCeiling = aircraftCeiling;
    this.aircraftClimbAddFulcrumFirst = aircraftClimbAddFulcrumFirst;
    this.aircraftClimbAddFulcrumSecond = aircraftClimbAddFulcrumSecond;
    this.aircraftClimbError = aircraftClimbError;
    this.aircraftClimbListFirst = aircraftClimbListFirst;
    this.aircraftClimbListFirstTitle = aircraftClimbListFirstTitle;
    this.aircraftClimbListSecond = aircraftClimbListSecond;
    this.aircraftClimbListSecondTitle = aircraftClimbListSecondTitle;
    this.aircraftCruiseAltitude = aircraftCruiseAltitude;
    this.aircraftDescentRate = aircraftDescentRate;
    this.cbClimbCalcMode = cbClimbCalcMode;
    this.cbClimbDescent = cbClimbDescent;
    this.ctCalculated = ctCalculated;
    this.ctClimbCalcAdvanced = ctClimbCalcAdvanced;
    this.ctClimbDescent = ctClimbDescent;
    this.txtCalcPerf = txtCalcPerf;
    this.txtCalcPerfInfoAdv = txtCalcPerfInfoAdv;
    this.txtClimbPerf = txtClimbPerf;
    this.txtClimbPerfInfoAdv = txtClimbPerfInfoAdv;
    this.txtConstantClimbRate = txtConstantClimbRate;
    this.txtConstantClimbSpeed = txtConstantClimbSpeed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root, the view a caller must add to a container itself after using
    // the no-parent inflate.
    return rootView;
  }

  @NonNull
  public static ViewAcmodelClimbdescentBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout_ attributes from the XML are not applied, since the
    // inflater has nothing to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAcmodelClimbdescentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout root that bind must receive; the
    // parent only shapes the layout params.
    View root = inflater.inflate(R.layout.view_acmodel_climbdescent, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAcmodelClimbdescentBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Lookups run in this fixed order, so if several views are absent the message names the
    // earliest: with both aircraft_ceiling and aircraft_descent_rate missing, it reports
    // aircraft_ceiling.
    missingId: {
      id = R.id.aircraft_calculate;
      MaterialButton aircraftCalculate = ViewBindings.findChildViewById(rootView, id);
      if (aircraftCalculate == null) {
        break missingId;
      }

      id = R.id.aircraft_calculated_status;
      TextView aircraftCalculatedStatus = ViewBindings.findChildViewById(rootView, id);
      if (aircraftCalculatedStatus == null) {
        break missingId;
      }

      id = R.id.aircraft_ceiling;
      MaterialTextInput aircraftCeiling = ViewBindings.findChildViewById(rootView, id);
      if (aircraftCeiling == null) {
        break missingId;
      }

      id = R.id.aircraft_climb_addFulcrum_first;
      MaterialButton aircraftClimbAddFulcrumFirst = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClimbAddFulcrumFirst == null) {
        break missingId;
      }

      id = R.id.aircraft_climb_addFulcrum_second;
      MaterialButton aircraftClimbAddFulcrumSecond = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClimbAddFulcrumSecond == null) {
        break missingId;
      }

      id = R.id.aircraft_climb_error;
      TextView aircraftClimbError = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClimbError == null) {
        break missingId;
      }

      id = R.id.aircraft_climb_list_first;
      LinearLayout aircraftClimbListFirst = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClimbListFirst == null) {
        break missingId;
      }

      id = R.id.aircraft_climb_list_first_title;
      TextView aircraftClimbListFirstTitle = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClimbListFirstTitle == null) {
        break missingId;
      }

      id = R.id.aircraft_climb_list_second;
      LinearLayout aircraftClimbListSecond = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClimbListSecond == null) {
        break missingId;
      }

      id = R.id.aircraft_climb_list_second_title;
      TextView aircraftClimbListSecondTitle = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClimbListSecondTitle == null) {
        break missingId;
      }

      id = R.id.aircraft_cruiseAltitude;
      MaterialTextInput aircraftCruiseAltitude = ViewBindings.findChildViewById(rootView, id);
      if (aircraftCruiseAltitude == null) {
        break missingId;
      }

      id = R.id.aircraft_descent_rate;
      MaterialTextInput aircraftDescentRate = ViewBindings.findChildViewById(rootView, id);
      if (aircraftDescentRate == null) {
        break missingId;
      }

      id = R.id.cb_climbCalcMode;
      MaterialComboBox cbClimbCalcMode = ViewBindings.findChildViewById(rootView, id);
      if (cbClimbCalcMode == null) {
        break missingId;
      }

      id = R.id.cbClimbDescent;
      SwitchMaterial cbClimbDescent = ViewBindings.findChildViewById(rootView, id);
      if (cbClimbDescent == null) {
        break missingId;
      }

      id = R.id.ct_calculated;
      // Found as a plain View because its concrete type is settled by the nested binding below,
      // not here.
      View ctCalculated = ViewBindings.findChildViewById(rootView, id);
      if (ctCalculated == null) {
        break missingId;
      }
      // The nested bind looks up the four result views inside ctCalculated and casts it to
      // FlexboxLayout, so the view with this id must be that layout's root. If one of its children
      // is missing, it throws its own exception naming that child; the exception leaves this
      // method directly and the error path below is skipped.
      ViewAcmodelCalculatedBinding binding_ctCalculated = ViewAcmodelCalculatedBinding.bind(ctCalculated);

      // Checked only after the nested section binds, so a fault inside ct_calculated is reported
      // before any later top-level view is checked.
      id = R.id.ct_ClimbCalcAdvanced;
      LinearLayout ctClimbCalcAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (ctClimbCalcAdvanced == null) {
        break missingId;
      }

      id = R.id.ctClimbDescent;
      FlexboxLayout ctClimbDescent = ViewBindings.findChildViewById(rootView, id);
      if (ctClimbDescent == null) {
        break missingId;
      }

      id = R.id.txt_calc_perf;
      TextView txtCalcPerf = ViewBindings.findChildViewById(rootView, id);
      if (txtCalcPerf == null) {
        break missingId;
      }

      id = R.id.txt_calc_perf_info_adv;
      TextView txtCalcPerfInfoAdv = ViewBindings.findChildViewById(rootView, id);
      if (txtCalcPerfInfoAdv == null) {
        break missingId;
      }

      id = R.id.txt_climb_perf;
      TextView txtClimbPerf = ViewBindings.findChildViewById(rootView, id);
      if (txtClimbPerf == null) {
        break missingId;
      }

      id = R.id.txt_climb_perf_info_adv;
      TextView txtClimbPerfInfoAdv = ViewBindings.findChildViewById(rootView, id);
      if (txtClimbPerfInfoAdv == null) {
        break missingId;
      }

      id = R.id.txt_constant_climb_rate;
      MaterialTextInput txtConstantClimbRate = ViewBindings.findChildViewById(rootView, id);
      if (txtConstantClimbRate == null) {
        break missingId;
      }

      id = R.id.txt_constant_climb_speed;
      MaterialTextInput txtConstantClimbSpeed = ViewBindings.findChildViewById(rootView, id);
      if (txtConstantClimbSpeed == null) {
        break missingId;
      }

      // The nested binding object, not the raw ctCalculated view, is what goes into the field.
      return new ViewAcmodelClimbdescentBinding((LinearLayout) rootView, aircraftCalculate,
          aircraftCalculatedStatus, aircraftCeiling, aircraftClimbAddFulcrumFirst,
          aircraftClimbAddFulcrumSecond, aircraftClimbError, aircraftClimbListFirst,
          aircraftClimbListFirstTitle, aircraftClimbListSecond, aircraftClimbListSecondTitle,
          aircraftCruiseAltitude, aircraftDescentRate, cbClimbCalcMode, cbClimbDescent,
          binding_ctCalculated, ctClimbCalcAdvanced, ctClimbDescent, txtCalcPerf,
          txtCalcPerfInfoAdv, txtClimbPerf, txtClimbPerfInfoAdv, txtConstantClimbRate,
          txtConstantClimbSpeed);
    }
    // Reached only through break, so id is the view whose lookup returned null; getResourceName
    // turns it into the full name, e.g. <package>:id/txt_constant_climb_speed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
