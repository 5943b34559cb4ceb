/*
 * Maps the view_route_general_config layout, rooted at a FlexboxLayout, onto typed fields for two
 * row containers, five MonitoringEditText inputs and ten label or unit TextViews. Both inflate
 * methods end in bind, which looks up the seventeen children in a fixed order and builds the
 * instance only if every one is found; otherwise it throws, naming the first missing id. The root
 * is cast to FlexboxLayout only at construction, after all lookups, so a missing child is reported
 * before a wrong root type.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.MonitoringEditText;

import com.google.android.flexbox.FlexboxLayout;
import com.caldevan.aviamap.R;

public final class ViewRouteGeneralConfigBinding implements ViewBinding {
  /**
   * Holds the same object that was passed to bind; getRoot returns it typed as FlexboxLayout.
   */
  @NonNull
  private final FlexboxLayout rootView;

  /**
   * Non-null in every instance: bind throws before construction if R.id.ctCruiseAltitude is not
   * found under the root.
   */
  @NonNull
  public final RelativeLayout ctCruiseAltitude;

  @NonNull
  public final RelativeLayout ctCruiseFuelFlow;

  /**
   * Field names drop the underscores of the layout ids (R.id.et_CruiseAltitude becomes
   * etCruiseAltitude, R.id.txt_CruiseAltitude_Title becomes txtCruiseAltitudeTitle), so renaming
   * an id in the layout means changing the matching lookup in bind as well as any callers.
   */
  @NonNull
  public final MonitoringEditText etCruiseAltitude;

  @NonNull
  public final MonitoringEditText etCruiseFuelFlow;

  @NonNull
  public final MonitoringEditText etVelocity;

  @NonNull
  public final MonitoringEditText etWindDirection;

  @NonNull
  public final MonitoringEditText etWindSpeed;

  @NonNull
  public final TextView txtCruiseAltitudeTitle;

  @NonNull
  public final TextView txtCruiseAltitudeUnit;

  @NonNull
  public final TextView txtCruiseFuelFlowTitle;

  @NonNull
  public final TextView txtCruiseFuelFlowUnit;

  /**
   * This is the only title with no matching unit or input field in this binding, yet it is found
   * like the others and is just as required.
   */
  @NonNull
  public final TextView txtRouteDefaultsTitle;

  @NonNull
  public final TextView txtVelocityTitle;

  @NonNull
  public final TextView txtVelocityUnit;

  @NonNull
  public final TextView txtWindDirectionUnit;

  @NonNull
  public final TextView txtWindSpeedUnit;

  /**
   * Wind has a single title shared by two inputs, etWindDirection and etWindSpeed; each input has
   * its own unit TextView but no title of its own.
   */
  @NonNull
  public final TextView txtWindTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ViewRouteGeneralConfigBinding(@NonNull FlexboxLayout rootView,
      @NonNull RelativeLayout ctCruiseAltitude, @NonNull RelativeLayout ctCruiseFuelFlow,
      @NonNull MonitoringEditText etCruiseAltitude, @NonNull MonitoringEditText etCruiseFuelFlow,
      @NonNull MonitoringEditText etVelocity, @NonNull MonitoringEditText etWindDirection,
      @NonNull MonitoringEditText etWindSpeed, @NonNull TextView txtCruiseAltitudeTitle,
      @NonNull TextView txtCruiseAltitudeUnit, @NonNull TextView txtCruiseFuelFlowTitle,
      @NonNull TextView txtCruiseFuelFlowUnit, @NonNull TextView txtRouteDefaultsTitle,
      @NonNull TextView txtVelocityTitle, @NonNull TextView txtVelocityUnit,
      @NonNull TextView txtWindDirectionUnit, @NonNull TextView txtWindSpeedUnit,
      @NonNull TextView txtWindTitle) {
    this.rootView = rootView;
    this.ctCruiseAltitude = ctCruiseAltitude;
    this.ctCruiseFuelFlow = ctCruiseFuelFlow;
    this.etCruiseAltitude = etCruiseAltitude;
    this.etCruiseFuelFlow = etCruiseFuelFlow;
    this.etVelocity = etVelocity;
    this.etWindDirection = etWindDirection;
    this.etWindSpeed = etWindSpeed;
    this.txtCruiseAltitudeTitle = txtCruiseAltitudeTitle;
    this.txtCruiseAltitudeUnit = txtCruiseAltitudeUnit;
    this.txtCruiseFuelFlowTitle = txtCruiseFuelFlowTitle;
    this.txtCruiseFuelFlowUnit = txtCruiseFuelFlowUnit;
    this.txtRouteDefaultsTitle = txtRouteDefaultsTitle;
    this.txtVelocityTitle = txtVelocityTitle;
    this.txtVelocityUnit = txtVelocityUnit;
    this.txtWindDirectionUnit = txtWindDirectionUnit;
    this.txtWindSpeedUnit = txtWindSpeedUnit;
    this.txtWindTitle = txtWindTitle;
  }

  @Override
  @NonNull
  public FlexboxLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRouteGeneralConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attachment, the root is returned detached and has no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRouteGeneralConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: parent, when given, only shapes the root's layout
    // parameters, and the addView below does the attaching, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_route_general_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRouteGeneralConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this labeled block with break means a lookup failed, and id still holds that
    // lookup's id because each id is assigned just before its search. For example, if only
    // R.id.txt_Wind_Title is absent, the first sixteen lookups succeed, the seventeenth breaks
    // out, and the message names that id.
    missingId: {
      id = R.id.ctCruiseAltitude;
      RelativeLayout ctCruiseAltitude = ViewBindings.findChildViewById(rootView, id);
      if (ctCruiseAltitude == null) {
        break missingId;
      }

      id = R.id.ctCruiseFuelFlow;
      RelativeLayout ctCruiseFuelFlow = ViewBindings.findChildViewById(rootView, id);
      if (ctCruiseFuelFlow == null) {
        break missingId;
      }

      id = R.id.et_CruiseAltitude;
      MonitoringEditText etCruiseAltitude = ViewBindings.findChildViewById(rootView, id);
      if (etCruiseAltitude == null) {
        break missingId;
      }

      id = R.id.et_CruiseFuelFlow;
      MonitoringEditText etCruiseFuelFlow = ViewBindings.findChildViewById(rootView, id);
      if (etCruiseFuelFlow == null) {
        break missingId;
      }

      id = R.id.et_Velocity;
      MonitoringEditText etVelocity = ViewBindings.findChildViewById(rootView, id);
      if (etVelocity == null) {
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

      id = R.id.txt_CruiseAltitude_Title;
      TextView txtCruiseAltitudeTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtCruiseAltitudeTitle == null) {
        break missingId;
      }

      id = R.id.txt_CruiseAltitude_Unit;
      TextView txtCruiseAltitudeUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtCruiseAltitudeUnit == null) {
        break missingId;
      }

      id = R.id.txt_CruiseFuelFlow_Title;
      TextView txtCruiseFuelFlowTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtCruiseFuelFlowTitle == null) {
        break missingId;
      }

      id = R.id.txt_CruiseFuelFlow_Unit;
      TextView txtCruiseFuelFlowUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtCruiseFuelFlowUnit == null) {
        break missingId;
      }

      id = R.id.txt_RouteDefaults_Title;
      TextView txtRouteDefaultsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtRouteDefaultsTitle == null) {
        break missingId;
      }

      id = R.id.txt_Velocity_Title;
      TextView txtVelocityTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtVelocityTitle == null) {
        break missingId;
      }

      id = R.id.txt_Velocity_Unit;
      TextView txtVelocityUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtVelocityUnit == null) {
        break missingId;
      }

      id = R.id.txt_WindDirection_Unit;
      TextView txtWindDirectionUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtWindDirectionUnit == null) {
        break missingId;
      }

      id = R.id.txt_WindSpeed_Unit;
      TextView txtWindSpeedUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtWindSpeedUnit == null) {
        break missingId;
      }

      id = R.id.txt_Wind_Title;
      TextView txtWindTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtWindTitle == null) {
        break missingId;
      }

      // The FlexboxLayout cast happens only here, so a root of another type throws
      // ClassCastException after all seventeen views were found.
      return new ViewRouteGeneralConfigBinding((FlexboxLayout) rootView, ctCruiseAltitude,
          ctCruiseFuelFlow, etCruiseAltitude, etCruiseFuelFlow, etVelocity, etWindDirection,
          etWindSpeed, txtCruiseAltitudeTitle, txtCruiseAltitudeUnit, txtCruiseFuelFlowTitle,
          txtCruiseFuelFlowUnit, txtRouteDefaultsTitle, txtVelocityTitle, txtVelocityUnit,
          txtWindDirectionUnit, txtWindSpeedUnit, txtWindTitle);
    }
    // getResourceName gives the full package:type/entry name, such as one ending in
    // id/txt_Wind_Title, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
