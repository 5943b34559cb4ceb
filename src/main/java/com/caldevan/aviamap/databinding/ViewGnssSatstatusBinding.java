/*
 * Wraps the view_gnss_satstatus layout and gives typed references to its bar chart and two text
 * views. The layout's root is a LinearLayout. Both inflate overloads build the view tree and then
 * call bind, which looks up each child once by id. After that, callers read the public fields and
 * don't search again.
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

import com.github.mikephil.charting.charts.BarChart;
import com.caldevan.aviamap.R;

/** A view binding that contains a method for inflating it, getting its root view, and for binding it to a view already in the view tree. */
public final class ViewGnssSatstatusBinding implements ViewBinding {
  /**
   * The layout's top-level view. bind casts whatever root it receives to LinearLayout, so a root
   * of any other type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BarChart gnssChart;

  @NonNull
  public final TextView gnssGroupSatcount;

  @NonNull
  public final TextView gnssGroupTitle;

  private ViewGnssSatstatusBinding(@NonNull LinearLayout rootView, @NonNull BarChart gnssChart,
      @NonNull TextView gnssGroupSatcount, @NonNull TextView gnssGroupTitle) {
    this.rootView = rootView;
    this.gnssChart = gnssChart;
    this.gnssGroupSatcount = gnssGroupSatcount;
    this.gnssGroupTitle = gnssGroupTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGnssSatstatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGnssSatstatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it, while false keeps the new view
    // detached. Attaching is done by hand below, so attachToParent true with a null parent throws
    // a NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_gnss_satstatus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGnssSatstatusBinding bind(@NonNull View rootView) {
    // On an early exit from the block, id holds the first view that could not be found.
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the first absent view. The
    // lookups run in the order chart, satellite count, title, and later ones are skipped.
    missingId: {
      id = R.id.gnss_chart;
      BarChart gnssChart = ViewBindings.findChildViewById(rootView, id);
      if (gnssChart == null) {
        break missingId;
      }

      id = R.id.gnss_group_satcount;
      TextView gnssGroupSatcount = ViewBindings.findChildViewById(rootView, id);
      if (gnssGroupSatcount == null) {
        break missingId;
      }

      id = R.id.gnss_group_title;
      TextView gnssGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (gnssGroupTitle == null) {
        break missingId;
      }

      return new ViewGnssSatstatusBinding((LinearLayout) rootView, gnssChart, gnssGroupSatcount,
          gnssGroupTitle);
    }
    // getResourceName turns the numeric id into its full resource name, so the message names the
    // missing view and not a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
