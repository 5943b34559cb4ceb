/*
 * Wraps one inflated route-leg layout and exposes its 29 child views as final typed fields, so
 * callers reach them without repeated id lookups. A binding comes from one of two paths: inflate
 * builds R.layout.view_route_legitem and hands the root to bind, or a caller passes an already
 * inflated root straight to bind. bind resolves every id and stops at the first one it cannot
 * find. Only when all 29 are found does it call the private constructor, so a constructed binding
 * never holds a null view. The object stores references only, and its callers read and write the
 * views' contents.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.MonitoringEditText;

import com.caldevan.aviamap.R;

/**
 * Instances come only from bind, because the constructor is private. Each field is fixed at
 * construction and points into the same view tree as rootView.
 */
public final class ViewRouteLegitemBinding implements ViewBinding {
  /**
   * This is the root of the bound tree, and bind casts the passed view to ConstraintLayout. The
   * layout's top element must therefore be a ConstraintLayout, or binding fails with
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout ctDistance;

  @NonNull
  public final LinearLayout ctETE;

  @NonNull
  public final LinearLayout ctFuel;

  @NonNull
  public final LinearLayout ctTAS;

  @NonNull
  public final LinearLayout ctTC;

  @NonNull
  public final LinearLayout ctVS;

  @NonNull
  public final LinearLayout ctWind;

  @NonNull
  public final MonitoringEditText etTAS;

  @NonNull
  public final MonitoringEditText etWindDirection;

  @NonNull
  public final MonitoringEditText etWindSpeed;

  /**
   * Flow is a ConstraintLayout helper, but it is still a view with an id in the tree, so bind
   * finds and checks it like the other children.
   */
  @NonNull
  public final Flow flow;

  @NonNull
  public final ImageView imgCdIcon;

  @NonNull
  public final ImageView imgCourse;

  @NonNull
  public final ImageView imgDistance;

  @NonNull
  public final ImageView imgETE;

  @NonNull
  public final ImageView imgFuel;

  @NonNull
  public final ImageView imgVS;

  @NonNull
  public final TextView txtDistance;

  @NonNull
  public final TextView txtETE;

  @NonNull
  public final TextView txtFuel;

  @NonNull
  public final TextView txtGS;

  @NonNull
  public final TextView txtMH;

  @NonNull
  public final TextView txtMHSmallUI;

  @NonNull
  public final TextView txtTAS;

  @NonNull
  public final TextView txtTASUnit;

  @NonNull
  public final TextView txtTC;

  @NonNull
  public final TextView txtVS;

  @NonNull
  public final TextView txtWCA;

  @NonNull
  public final TextView txtWindSpeedUnit;

  /**
   * The constructor only assigns views that bind has already verified and does no checks of its
   * own, which is why bind is the only way to reach it.
   */
  private ViewRouteLegitemBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout ctDistance, @NonNull LinearLayout ctETE, @NonNull LinearLayout ctFuel,
      @NonNull LinearLayout ctTAS, @NonNull LinearLayout ctTC, @NonNull LinearLayout ctVS,
      @NonNull LinearLayout ctWind, @NonNull MonitoringEditText etTAS,
      @NonNull MonitoringEditText etWindDirection, @NonNull MonitoringEditText etWindSpeed,
      @NonNull Flow flow, @NonNull ImageView imgCdIcon, @NonNull ImageView imgCourse,
      @NonNull ImageView imgDistance, @NonNull ImageView imgETE, @NonNull ImageView imgFuel,
      @NonNull ImageView imgVS, @NonNull TextView txtDistance, @NonNull TextView txtETE,
      @NonNull TextView txtFuel, @NonNull TextView txtGS, @NonNull TextView txtMH,
      @NonNull TextView txtMHSmallUI, @NonNull TextView txtTAS, @NonNull TextView txtTASUnit,
      @NonNull TextView txtTC, @NonNull TextView txtVS, @NonNull TextView txtWCA,
      @NonNull TextView txtWindSpeedUnit) {
    this.rootView = rootView;
    this.ctDistance = ctDistance;
    this.ctETE = ctETE;
    this.ctFuel = ctFuel;
    this.ctTAS = ctTAS;
    this.ctTC = ctTC;
    this.ctVS = ctVS;
    this.ctWind = ctWind;
    this.etTAS = etTAS;
    this.etWindDirection = etWindDirection;
    this.etWindSpeed = etWindSpeed;
    this.flow = flow;
    this.imgCdIcon = imgCdIcon;
    this.imgCourse = imgCourse;
    this.imgDistance = imgDistance;
    this.imgETE = imgETE;
    this.imgFuel = imgFuel;
    this.imgVS = imgVS;
    this.txtDistance = txtDistance;
    this.txtETE = txtETE;
    this.txtFuel = txtFuel;
    this.txtGS = txtGS;
    this.txtMH = txtMH;
    this.txtMHSmallUI = txtMHSmallUI;
    this.txtTAS = txtTAS;
    this.txtTASUnit = txtTASUnit;
    this.txtTC = txtTC;
    this.txtVS = txtVS;
    this.txtWCA = txtWCA;
    this.txtWindSpeedUnit = txtWindSpeedUnit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRouteLegitemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds getRoot() to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRouteLegitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for that parent
    // without attaching the view. Attaching is done separately below so that root is always the
    // inflated layout itself; with attachToRoot true, inflate would return the parent instead.
    View root = inflater.inflate(R.layout.view_route_legitem, parent, false);
    // When attachToParent is true the caller must also pass a non-null parent, since addView is
    // called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ViewRouteLegitemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup. When a check breaks out of this block, id still holds
    // the resource id of the view that was not found, and the code after the block uses it to
    // build the error.
    missingId: {
      id = R.id.ct_Distance;
      // findChildViewById returns null rather than throwing when no child has the id. Every one of
      // the 29 lookups is required and they run in this fixed order, so only the first absent view
      // is reported.
      LinearLayout ctDistance = ViewBindings.findChildViewById(rootView, id);
      if (ctDistance == null) {
        break missingId;
      }

      id = R.id.ct_ETE;
      LinearLayout ctETE = ViewBindings.findChildViewById(rootView, id);
      if (ctETE == null) {
        break missingId;
      }

      id = R.id.ct_Fuel;
      LinearLayout ctFuel = ViewBindings.findChildViewById(rootView, id);
      if (ctFuel == null) {
        break missingId;
      }

      id = R.id.ct_TAS;
      LinearLayout ctTAS = ViewBindings.findChildViewById(rootView, id);
      if (ctTAS == null) {
        break missingId;
      }

      id = R.id.ct_TC;
      LinearLayout ctTC = ViewBindings.findChildViewById(rootView, id);
      if (ctTC == null) {
        break missingId;
      }

      id = R.id.ct_VS;
      LinearLayout ctVS = ViewBindings.findChildViewById(rootView, id);
      if (ctVS == null) {
        break missingId;
      }

      id = R.id.ct_Wind;
      LinearLayout ctWind = ViewBindings.findChildViewById(rootView, id);
      if (ctWind == null) {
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

      id = R.id.flow;
      Flow flow = ViewBindings.findChildViewById(rootView, id);
      if (flow == null) {
        break missingId;
      }

      id = R.id.img_cd_icon;
      ImageView imgCdIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgCdIcon == null) {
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

      id = R.id.img_VS;
      ImageView imgVS = ViewBindings.findChildViewById(rootView, id);
      if (imgVS == null) {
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

      id = R.id.txt_Fuel;
      TextView txtFuel = ViewBindings.findChildViewById(rootView, id);
      if (txtFuel == null) {
        break missingId;
      }

      id = R.id.txt_GS;
      TextView txtGS = ViewBindings.findChildViewById(rootView, id);
      if (txtGS == null) {
        break missingId;
      }

      id = R.id.txt_MH;
      TextView txtMH = ViewBindings.findChildViewById(rootView, id);
      if (txtMH == null) {
        break missingId;
      }

      id = R.id.txt_MH_smallUI;
      TextView txtMHSmallUI = ViewBindings.findChildViewById(rootView, id);
      if (txtMHSmallUI == null) {
        break missingId;
      }

      id = R.id.txt_TAS;
      TextView txtTAS = ViewBindings.findChildViewById(rootView, id);
      if (txtTAS == null) {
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

      id = R.id.txt_VS;
      TextView txtVS = ViewBindings.findChildViewById(rootView, id);
      if (txtVS == null) {
        break missingId;
      }

      id = R.id.txt_WCA;
      TextView txtWCA = ViewBindings.findChildViewById(rootView, id);
      if (txtWCA == null) {
        break missingId;
      }

      id = R.id.txt_WindSpeed_Unit;
      TextView txtWindSpeedUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtWindSpeedUnit == null) {
        break missingId;
      }

      // Reached only after all 29 lookups have succeeded. This is where the cast of rootView to
      // ConstraintLayout happens.
      return new ViewRouteLegitemBinding((ConstraintLayout) rootView, ctDistance, ctETE, ctFuel,
          ctTAS, ctTC, ctVS, ctWind, etTAS, etWindDirection, etWindSpeed, flow, imgCdIcon,
          imgCourse, imgDistance, imgETE, imgFuel, imgVS, txtDistance, txtETE, txtFuel, txtGS, txtMH,
          txtMHSmallUI, txtTAS, txtTASUnit, txtTC, txtVS, txtWCA, txtWindSpeedUnit);
    }
    // getResourceName turns the numeric id into its full package:type/entry form. For example, a
    // missing ct_ETE yields a message ending in id/ct_ETE rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception means the layout and this binding disagree, and the caller never receives a
    // partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
