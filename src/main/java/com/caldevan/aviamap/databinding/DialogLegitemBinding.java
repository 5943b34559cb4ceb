/*
 * Wraps one inflated dialog_legitem view tree and keeps a non-null reference to each of the 50
 * views it looks up by id, so callers can use fields such as etTAS or pbConfirm without their own
 * findViewById calls. The public static methods are the only way to get an instance. inflate
 * builds the tree from the layout and hands it to bind. bind looks up every id in turn and passes
 * the results to the private constructor. All fields are final and set once, so a binding stays
 * tied to the tree it was bound to, and a missing id makes bind throw rather than return a partly
 * filled binding.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.MonitoringEditText;

import com.caldevan.aviamap.R;

public final class DialogLegitemBinding implements ViewBinding {
  /**
   * The top view of the bound tree; it is kept private and reached only through getRoot, which the
   * ViewBinding interface requires.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field holds the view whose id is spelled the same once underscores are dropped and
   * the letter after each is capitalized, e.g. ct_Fuel becomes ctFuel and txt_CD_alt becomes
   * txtCDAlt. The ten Flow fields come first, then four MonitoringEditText, eight ImageView, one
   * Button, three Space and 24 TextView fields.
   */
  @NonNull
  public final Flow ctFuel;

  @NonNull
  public final Flow ctTAS;

  @NonNull
  public final Flow ctWind;

  @NonNull
  public final Flow ctrCD;

  @NonNull
  public final Flow ctrCourse;

  @NonNull
  public final Flow ctrDistanceTime;

  @NonNull
  public final Flow ctrFuel;

  @NonNull
  public final Flow ctrSpeed;

  @NonNull
  public final Flow ctrVAR;

  @NonNull
  public final Flow ctrWind;

  /**
   * These four MonitoringEditText fields are bound like the rest; this class attaches no listeners
   * to them and reads no text from them, so callers do both.
   */
  @NonNull
  public final MonitoringEditText etFuel;

  @NonNull
  public final MonitoringEditText etTAS;

  @NonNull
  public final MonitoringEditText etWindDirection;

  @NonNull
  public final MonitoringEditText etWindSpeed;

  @NonNull
  public final ImageView imgCD;

  @NonNull
  public final ImageView imgCourse;

  @NonNull
  public final ImageView imgDistance;

  @NonNull
  public final ImageView imgETE;

  @NonNull
  public final ImageView imgFuel;

  @NonNull
  public final ImageView imgTAS;

  @NonNull
  public final ImageView imgVAR;

  @NonNull
  public final ImageView imgWind;

  /**
   * pbConfirm is the only Button bound here; click handling is left entirely to callers.
   */
  @NonNull
  public final Button pbConfirm;

  /**
   * The three Space fields are bound so callers can reach them like any other view, even though a
   * Space draws nothing.
   */
  @NonNull
  public final Space spcEtFuel;

  @NonNull
  public final Space spcEtTAS;

  @NonNull
  public final Space spcEtWindSpeed;

  @NonNull
  public final TextView txtCD;

  @NonNull
  public final TextView txtCDAlt;

  @NonNull
  public final TextView txtConfirmHint;

  @NonNull
  public final TextView txtDeviation;

  @NonNull
  public final TextView txtDistance;

  @NonNull
  public final TextView txtETE;

  @NonNull
  public final TextView txtFuelBurn;

  @NonNull
  public final TextView txtFuelDummy;

  @NonNull
  public final TextView txtFuelTitle;

  @NonNull
  public final TextView txtFuelUnit;

  @NonNull
  public final TextView txtGS;

  @NonNull
  public final TextView txtMC;

  @NonNull
  public final TextView txtMH;

  @NonNull
  public final TextView txtTAS;

  @NonNull
  public final TextView txtTASDummy;

  @NonNull
  public final TextView txtTASTitle;

  @NonNull
  public final TextView txtTASUnit;

  @NonNull
  public final TextView txtTC;

  @NonNull
  public final TextView txtTH;

  @NonNull
  public final TextView txtVAR;

  @NonNull
  public final TextView txtWCA;

  @NonNull
  public final TextView txtWindDegree;

  @NonNull
  public final TextView txtWindDummy;

  @NonNull
  public final TextView txtWindSpeedUnit;

  /**
   * Private so that a binding can only come from bind, which has already confirmed that every
   * argument was found; parameters follow the field order exactly.
   */
  private DialogLegitemBinding(@NonNull ScrollView rootView, @NonNull Flow ctFuel,
      @NonNull Flow ctTAS, @NonNull Flow ctWind, @NonNull Flow ctrCD, @NonNull Flow ctrCourse,
      @NonNull Flow ctrDistanceTime, @NonNull Flow ctrFuel, @NonNull Flow ctrSpeed,
      @NonNull Flow ctrVAR, @NonNull Flow ctrWind, @NonNull MonitoringEditText etFuel,
      @NonNull MonitoringEditText etTAS, @NonNull MonitoringEditText etWindDirection,
      @NonNull MonitoringEditText etWindSpeed, @NonNull ImageView imgCD, @NonNull ImageView imgCourse,
      @NonNull ImageView imgDistance, @NonNull ImageView imgETE, @NonNull ImageView imgFuel,
      @NonNull ImageView imgTAS, @NonNull ImageView imgVAR, @NonNull ImageView imgWind,
      @NonNull Button pbConfirm, @NonNull Space spcEtFuel, @NonNull Space spcEtTAS,
      @NonNull Space spcEtWindSpeed, @NonNull TextView txtCD, @NonNull TextView txtCDAlt,
      @NonNull TextView txtConfirmHint, @NonNull TextView txtDeviation,
      @NonNull TextView txtDistance, @NonNull TextView txtETE, @NonNull TextView txtFuelBurn,
      @NonNull TextView txtFuelDummy, @NonNull TextView txtFuelTitle, @NonNull TextView txtFuelUnit,
      @NonNull TextView txtGS, @NonNull TextView txtMC, @NonNull TextView txtMH,
      @NonNull TextView txtTAS, @NonNull TextView txtTASDummy, @NonNull TextView txtTASTitle,
      @NonNull TextView txtTASUnit, @NonNull TextView txtTC, @NonNull TextView txtTH,
      @NonNull TextView txtVAR, @NonNull TextView txtWCA, @NonNull TextView txtWindDegree,
      @NonNull TextView txtWindDummy, @NonNull TextView txtWindSpeedUnit) {
    // Plain assignments with no null checks; the @NonNull annotations are only hints, and bind is
    // what enforces them.
    this.rootView = rootView;
    this.ctFuel = ctFuel;
    this.ctTAS = ctTAS;
    this.ctWind = ctWind;
    this.ctrCD = ctrCD;
    this.ctrCourse = ctrCourse;
    this.ctrDistanceTime = ctrDistanceTime;
    this.ctrFuel = ctrFuel;
    this.ctrSpeed = ctrSpeed;
    this.ctrVAR = ctrVAR;
    this.ctrWind = ctrWind;
    this.etFuel = etFuel;
    this.etTAS = etTAS;
    this.etWindDirection = etWindDirection;
    this.etWindSpeed = etWindSpeed;
    this.imgCD = imgCD;
    this.imgCourse = imgCourse;
    this.imgDistance = imgDistance;
    this.imgETE = imgETE;
    this.imgFuel = imgFuel;
    this.imgTAS = imgTAS;
    this.imgVAR = imgVAR;
    this.imgWind = imgWind;
    this.pbConfirm = pbConfirm;
    this.spcEtFuel = spcEtFuel;
    this.spcEtTAS = spcEtTAS;
    this.spcEtWindSpeed = spcEtWindSpeed;
    this.txtCD = txtCD;
    this.txtCDAlt = txtCDAlt;
    this.txtConfirmHint = txtConfirmHint;
    this.txtDeviation = txtDeviation;
    this.txtDistance = txtDistance;
    this.txtETE = txtETE;
    this.txtFuelBurn = txtFuelBurn;
    this.txtFuelDummy = txtFuelDummy;
    this.txtFuelTitle = txtFuelTitle;
    this.txtFuelUnit = txtFuelUnit;
    this.txtGS = txtGS;
    this.txtMC = txtMC;
    this.txtMH = txtMH;
    this.txtTAS = txtTAS;
    this.txtTASDummy = txtTASDummy;
    this.txtTASTitle = txtTASTitle;
    this.txtTASUnit = txtTASUnit;
    this.txtTC = txtTC;
    this.txtTH = txtTH;
    this.txtVAR = txtVAR;
    this.txtWCA = txtWCA;
    this.txtWindDegree = txtWindDegree;
    this.txtWindDummy = txtWindDummy;
    this.txtWindSpeedUnit = txtWindSpeedUnit;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView on every call; it is the view that was handed to bind, cast
    // once.
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is
   * attached nowhere; the caller must place getRoot() into a hierarchy or dialog itself.
   */
  @NonNull
  public static DialogLegitemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is then called on
   * it.
   */
  @NonNull
  public static DialogLegitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, even when attaching. parent still supplies the root's layout
    // parameters, and LayoutInflater then returns the inflated root itself rather than parent,
    // which is the view bind needs.
    View root = inflater.inflate(R.layout.dialog_legitem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so a missing id throws only after root has already been added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static DialogLegitemBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it still names the view that was
    // not found.
    int id;
    // Any failed lookup breaks out of this labeled block, skipping the return and falling to the
    // throw. Only the first missing id is reported: if both ct_TAS and txt_GS are absent, the
    // message names ct_TAS because its lookup comes earlier.
    missingId: {
      id = R.id.ct_Fuel;
      // findChildViewById returns null instead of throwing when the id is absent. Its generic
      // return type takes the type of the variable, so a view of another class under this id fails
      // here with ClassCastException, not with the missing-id message.
      Flow ctFuel = ViewBindings.findChildViewById(rootView, id);
      if (ctFuel == null) {
        break missingId;
      }

      id = R.id.ct_TAS;
      Flow ctTAS = ViewBindings.findChildViewById(rootView, id);
      if (ctTAS == null) {
        break missingId;
      }

      id = R.id.ct_Wind;
      Flow ctWind = ViewBindings.findChildViewById(rootView, id);
      if (ctWind == null) {
        break missingId;
      }

      id = R.id.ctr_CD;
      Flow ctrCD = ViewBindings.findChildViewById(rootView, id);
      if (ctrCD == null) {
        break missingId;
      }

      id = R.id.ctr_Course;
      Flow ctrCourse = ViewBindings.findChildViewById(rootView, id);
      if (ctrCourse == null) {
        break missingId;
      }

      id = R.id.ctr_DistanceTime;
      Flow ctrDistanceTime = ViewBindings.findChildViewById(rootView, id);
      if (ctrDistanceTime == null) {
        break missingId;
      }

      id = R.id.ctr_Fuel;
      Flow ctrFuel = ViewBindings.findChildViewById(rootView, id);
      if (ctrFuel == null) {
        break missingId;
      }

      id = R.id.ctr_Speed;
      Flow ctrSpeed = ViewBindings.findChildViewById(rootView, id);
      if (ctrSpeed == null) {
        break missingId;
      }

      id = R.id.ctr_VAR;
      Flow ctrVAR = ViewBindings.findChildViewById(rootView, id);
      if (ctrVAR == null) {
        break missingId;
      }

      id = R.id.ctr_Wind;
      Flow ctrWind = ViewBindings.findChildViewById(rootView, id);
      if (ctrWind == null) {
        break missingId;
      }

      id = R.id.et_Fuel;
      MonitoringEditText etFuel = ViewBindings.findChildViewById(rootView, id);
      if (etFuel == null) {
        break missingId;
      }

      id = R.id.et_TAS;
      MonitoringEditText etTAS = ViewBindings.findChildViewById(rootView, id);
      if (etTAS == null) {
        break missingId;
      }

      id = R.id.et_WindDirection;
      MonitoringEditText etWindDirection = ViewBindings.findChildViewById(rootView, id);
      if (etWindDirection == null) {
        break missingId;
      }

      id = R.id.et_WindSpeed;
      MonitoringEditText etWindSpeed = ViewBindings.findChildViewById(rootView, id);
      if (etWindSpeed == null) {
        break missingId;
      }

      id = R.id.img_CD;
      ImageView imgCD = ViewBindings.findChildViewById(rootView, id);
      if (imgCD == null) {
        break missingId;
      }

      id = R.id.img_Course;
      ImageView imgCourse = ViewBindings.findChildViewById(rootView, id);
      if (imgCourse == null) {
        break missingId;
      }

      id = R.id.img_Distance;
      ImageView imgDistance = ViewBindings.findChildViewById(rootView, id);
      if (imgDistance == null) {
        break missingId;
      }

      id = R.id.img_ETE;
      ImageView imgETE = ViewBindings.findChildViewById(rootView, id);
      if (imgETE == null) {
        break missingId;
      }

      id = R.id.img_Fuel;
      ImageView imgFuel = ViewBindings.findChildViewById(rootView, id);
      if (imgFuel == null) {
        break missingId;
      }

      id = R.id.img_TAS;
      ImageView imgTAS = ViewBindings.findChildViewById(rootView, id);
      if (imgTAS == null) {
        break missingId;
      }

      id = R.id.img_VAR;
      ImageView imgVAR = ViewBindings.findChildViewById(rootView, id);
      if (imgVAR == null) {
        break missingId;
      }

      id = R.id.img_Wind;
      ImageView imgWind = ViewBindings.findChildViewById(rootView, id);
      if (imgWind == null) {
        break missingId;
      }

      // The lower-case c in pb_confirm becomes upper case in the field name pbConfirm.
      id = R.id.pb_confirm;
      Button pbConfirm = ViewBindings.findChildViewById(rootView, id);
      if (pbConfirm == null) {
        break missingId;
      }

      id = R.id.spc_etFuel;
      Space spcEtFuel = ViewBindings.findChildViewById(rootView, id);
      if (spcEtFuel == null) {
        break missingId;
      }

      id = R.id.spc_etTAS;
      Space spcEtTAS = ViewBindings.findChildViewById(rootView, id);
      if (spcEtTAS == null) {
        break missingId;
      }

      id = R.id.spc_etWindSpeed;
      Space spcEtWindSpeed = ViewBindings.findChildViewById(rootView, id);
      if (spcEtWindSpeed == null) {
        break missingId;
      }

      id = R.id.txt_CD;
      TextView txtCD = ViewBindings.findChildViewById(rootView, id);
      if (txtCD == null) {
        break missingId;
      }

      id = R.id.txt_CD_alt;
      TextView txtCDAlt = ViewBindings.findChildViewById(rootView, id);
      if (txtCDAlt == null) {
        break missingId;
      }

      // txtConfirmHint is the one id here with no underscore, so its field name is the id
      // unchanged.
      id = R.id.txtConfirmHint;
      TextView txtConfirmHint = ViewBindings.findChildViewById(rootView, id);
      if (txtConfirmHint == null) {
        break missingId;
      }

      id = R.id.txt_Deviation;
      TextView txtDeviation = ViewBindings.findChildViewById(rootView, id);
      if (txtDeviation == null) {
        break missingId;
      }

      id = R.id.txt_Distance;
      TextView txtDistance = ViewBindings.findChildViewById(rootView, id);
      if (txtDistance == null) {
        break missingId;
      }

      id = R.id.txt_ETE;
      TextView txtETE = ViewBindings.findChildViewById(rootView, id);
      if (txtETE == null) {
        break missingId;
      }

      id = R.id.txt_FuelBurn;
      TextView txtFuelBurn = ViewBindings.findChildViewById(rootView, id);
      if (txtFuelBurn == null) {
        break missingId;
      }

      id = R.id.txt_Fuel_dummy;
      TextView txtFuelDummy = ViewBindings.findChildViewById(rootView, id);
      if (txtFuelDummy == null) {
        break missingId;
      }

      id = R.id.txt_Fuel_title;
      TextView txtFuelTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtFuelTitle == null) {
        break missingId;
      }

      id = R.id.txt_Fuel_Unit;
      TextView txtFuelUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtFuelUnit == null) {
        break missingId;
      }

      id = R.id.txt_GS;
      TextView txtGS = ViewBindings.findChildViewById(rootView, id);
      if (txtGS == null) {
        break missingId;
      }

      id = R.id.txt_MC;
      TextView txtMC = ViewBindings.findChildViewById(rootView, id);
      if (txtMC == null) {
        break missingId;
      }

      id = R.id.txt_MH;
      TextView txtMH = ViewBindings.findChildViewById(rootView, id);
      if (txtMH == null) {
        break missingId;
      }

      id = R.id.txt_TAS;
      TextView txtTAS = ViewBindings.findChildViewById(rootView, id);
      if (txtTAS == null) {
        break missingId;
      }

      id = R.id.txt_TAS_dummy;
      TextView txtTASDummy = ViewBindings.findChildViewById(rootView, id);
      if (txtTASDummy == null) {
        break missingId;
      }

      id = R.id.txt_TAS_title;
      TextView txtTASTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTASTitle == null) {
        break missingId;
      }

      id = R.id.txt_TAS_Unit;
      TextView txtTASUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtTASUnit == null) {
        break missingId;
      }

      id = R.id.txt_TC;
      TextView txtTC = ViewBindings.findChildViewById(rootView, id);
      if (txtTC == null) {
        break missingId;
      }

      id = R.id.txt_TH;
      TextView txtTH = ViewBindings.findChildViewById(rootView, id);
      if (txtTH == null) {
        break missingId;
      }

      id = R.id.txt_VAR;
      TextView txtVAR = ViewBindings.findChildViewById(rootView, id);
      if (txtVAR == null) {
        break missingId;
      }

      id = R.id.txt_WCA;
      TextView txtWCA = ViewBindings.findChildViewById(rootView, id);
      if (txtWCA == null) {
        break missingId;
      }

      id = R.id.txt_Wind_Degree;
      TextView txtWindDegree = ViewBindings.findChildViewById(rootView, id);
      if (txtWindDegree == null) {
        break missingId;
      }

      id = R.id.txt_Wind_dummy;
      TextView txtWindDummy = ViewBindings.findChildViewById(rootView, id);
      if (txtWindDummy == null) {
        break missingId;
      }

      // This is the last lookup; reaching the return below means none of the 50 lookups gave null.
      id = R.id.txt_WindSpeed_Unit;
      TextView txtWindSpeedUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtWindSpeedUnit == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a ScrollView. The arguments go in constructor
      // parameter order, which is also the field order.
      return new DialogLegitemBinding((ScrollView) rootView, ctFuel, ctTAS, ctWind, ctrCD,
          ctrCourse, ctrDistanceTime, ctrFuel, ctrSpeed, ctrVAR, ctrWind, etFuel, etTAS,
          etWindDirection, etWindSpeed, imgCD, imgCourse, imgDistance, imgETE, imgFuel, imgTAS,
          imgVAR, imgWind, pbConfirm, spcEtFuel, spcEtTAS, spcEtWindSpeed, txtCD, txtCDAlt,
          txtConfirmHint, txtDeviation, txtDistance, txtETE, txtFuelBurn, txtFuelDummy,
          txtFuelTitle, txtFuelUnit, txtGS, txtMC, txtMH, txtTAS, txtTASDummy, txtTASTitle,
          txtTASUnit, txtTC, txtTH, txtVAR, txtWCA, txtWindDegree, txtWindDummy, txtWindSpeedUnit);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name for the message. The local String can share the label's name because
    // labels live in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the name of the first missing view. No binding is returned, so callers
    // never see one with unset fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
