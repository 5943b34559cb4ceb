/*
 * Binds the weather control layout: a LinearLayout root holding a ColorLegendView, three
 * FancyComboBox fields, a ConstraintLayout Flow helper, three TextViews and a Material Slider.
 * inflate loads R.layout.view_weather_control and hands the root to bind, which looks up nine
 * child views in declaration order and builds the binding only if every lookup succeeds. Each
 * field is assigned once in the private constructor, so the references stay the same for the life
 * of the binding.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.ot.graphics.legend.ColorLegendView;
import co.melvetro.views.FancyComboBox;

import com.google.android.material.slider.Slider;
import com.caldevan.aviamap.R;

public final class ViewWeatherControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ColorLegendView colorLegend;

  @NonNull
  public final FancyComboBox fcbDatasource;

  @NonNull
  public final FancyComboBox fcbParameter;

  @NonNull
  public final FancyComboBox fcbSurface;

  /**
   * Flow is a ConstraintLayout helper but still a View with an id, which is why it is found by the
   * same child lookup as the widgets.
   */
  @NonNull
  public final Flow flowWeatherControls;

  @NonNull
  public final TextView pbEarlier;

  @NonNull
  public final TextView pbLater;

  @NonNull
  public final Slider sbTime;

  @NonNull
  public final TextView txtTime;

  /**
   * Reached only from bind, so all ten arguments are known non-null.
   */
  private ViewWeatherControlBinding(@NonNull LinearLayout rootView,
      @NonNull ColorLegendView colorLegend, @NonNull FancyComboBox fcbDatasource,
      @NonNull FancyComboBox fcbParameter, @NonNull FancyComboBox fcbSurface,
      @NonNull Flow flowWeatherControls, @NonNull TextView pbEarlier, @NonNull TextView pbLater,
      @NonNull Slider sbTime, @NonNull TextView txtTime) {
    this.rootView = rootView;
    this.colorLegend = colorLegend;
    this.fcbDatasource = fcbDatasource;
    this.fcbParameter = fcbParameter;
    this.fcbSurface = fcbSurface;
    this.flowWeatherControls = flowWeatherControls;
    this.pbEarlier = pbEarlier;
    this.pbLater = pbLater;
    this.sbTime = sbTime;
    this.txtTime = txtTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWeatherControlBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params until it is placed in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWeatherControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the return value the layout root, while attaching
    // afterwards by hand gives the same final tree. A true attachToParent with a null parent fails
    // with NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_weather_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWeatherControlBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with id holding that view's id.
    int id;
    missingId: {
      id = R.id.colorLegend;
      ColorLegendView colorLegend = ViewBindings.findChildViewById(rootView, id);
      if (colorLegend == null) {
        break missingId;
      }

      id = R.id.fcbDatasource;
      FancyComboBox fcbDatasource = ViewBindings.findChildViewById(rootView, id);
      if (fcbDatasource == null) {
        break missingId;
      }

      id = R.id.fcbParameter;
      FancyComboBox fcbParameter = ViewBindings.findChildViewById(rootView, id);
      if (fcbParameter == null) {
        break missingId;
      }

      // The id is fcb_surface while the field is fcbSurface: field names drop the underscores of
      // the id.
      id = R.id.fcb_surface;
      FancyComboBox fcbSurface = ViewBindings.findChildViewById(rootView, id);
      if (fcbSurface == null) {
        break missingId;
      }

      id = R.id.flowWeatherControls;
      Flow flowWeatherControls = ViewBindings.findChildViewById(rootView, id);
      if (flowWeatherControls == null) {
        break missingId;
      }

      id = R.id.pbEarlier;
      TextView pbEarlier = ViewBindings.findChildViewById(rootView, id);
      if (pbEarlier == null) {
        break missingId;
      }

      id = R.id.pbLater;
      TextView pbLater = ViewBindings.findChildViewById(rootView, id);
      if (pbLater == null) {
        break missingId;
      }

      id = R.id.sbTime;
      Slider sbTime = ViewBindings.findChildViewById(rootView, id);
      if (sbTime == null) {
        break missingId;
      }

      id = R.id.txtTime;
      TextView txtTime = ViewBindings.findChildViewById(rootView, id);
      if (txtTime == null) {
        break missingId;
      }

      return new ViewWeatherControlBinding((LinearLayout) rootView, colorLegend, fcbDatasource,
          fcbParameter, fcbSurface, flowWeatherControls, pbEarlier, pbLater, sbTime, txtTime);
    }
    // Reached after any break, with id still holding the id last assigned. For example, if both
    // pbEarlier and sbTime are missing, the message names pbEarlier, which is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
