/*
 * Binds the climb calculation result layout, whose FlexboxLayout root holds a ceiling text, a
 * climb-rate chart title, a line chart and a combined chart. Both inflate methods build the view
 * tree and hand its root to bind, which looks up the children by id and keeps them in final
 * fields. bind also works on its own when the layout already sits inside a larger tree, as the
 * climb and descent binding does for its nested section.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.flexbox.FlexboxLayout;
import com.caldevan.aviamap.R;

public final class ViewAcmodelCalculatedBinding implements ViewBinding {
  /**
   * bind casts the given view to FlexboxLayout, so the layout's top element must be a
   * FlexboxLayout or bind throws ClassCastException.
   */
  @NonNull
  private final FlexboxLayout rootView;

  @NonNull
  public final TextView aircraftCalculatedCeiling;

  @NonNull
  public final TextView aircraftChartClimbrateTitle;

  @NonNull
  public final LineChart chartClimbProfile;

  @NonNull
  public final CombinedChart chartClimbrate;

  private ViewAcmodelCalculatedBinding(@NonNull FlexboxLayout rootView,
      @NonNull TextView aircraftCalculatedCeiling, @NonNull TextView aircraftChartClimbrateTitle,
      @NonNull LineChart chartClimbProfile, @NonNull CombinedChart chartClimbrate) {
    this.rootView = rootView;
    this.aircraftCalculatedCeiling = aircraftCalculatedCeiling;
    this.aircraftChartClimbrateTitle = aircraftChartClimbrateTitle;
    this.chartClimbProfile = chartClimbProfile;
    this.chartClimbrate = chartClimbrate;
  }

  @Override
  @NonNull
  public FlexboxLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAcmodelCalculatedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAcmodelCalculatedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the call returns the layout's own root rather than the
    // parent; a given parent still supplies the layout params, and attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.view_acmodel_calculated, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAcmodelCalculatedBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Any failed lookup breaks out of this block past the constructor call, leaving id set to the
    // view that was missing.
    missingId: {
      id = R.id.aircraft_calculated_ceiling;
      TextView aircraftCalculatedCeiling = ViewBindings.findChildViewById(rootView, id);
      if (aircraftCalculatedCeiling == null) {
        break missingId;
      }

      id = R.id.aircraft_chart_climbrate_title;
      TextView aircraftChartClimbrateTitle = ViewBindings.findChildViewById(rootView, id);
      if (aircraftChartClimbrateTitle == null) {
        break missingId;
      }

      id = R.id.chart_climb_profile;
      LineChart chartClimbProfile = ViewBindings.findChildViewById(rootView, id);
      if (chartClimbProfile == null) {
        break missingId;
      }

      id = R.id.chart_climbrate;
      CombinedChart chartClimbrate = ViewBindings.findChildViewById(rootView, id);
      if (chartClimbrate == null) {
        break missingId;
      }

      return new ViewAcmodelCalculatedBinding((FlexboxLayout) rootView, aircraftCalculatedCeiling,
          aircraftChartClimbrateTitle, chartClimbProfile, chartClimbrate);
    }
    // getResourceName gives the full resource name, so a layout lacking the combined chart yields
    // a message ending in <package>:id/chart_climbrate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
