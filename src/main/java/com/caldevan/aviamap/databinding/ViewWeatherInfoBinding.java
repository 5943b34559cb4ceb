/*
 * Holds the weather info layout's ImageView and TextView under a LinearLayout root: inflate loads
 * R.layout.view_weather_info and calls bind, which finds imgWeatherInfo and then txtCycle and
 * throws if either is absent.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewWeatherInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgWeatherInfo;

  @NonNull
  public final TextView txtCycle;

  private ViewWeatherInfoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imgWeatherInfo, @NonNull TextView txtCycle) {
    this.rootView = rootView;
    this.imgWeatherInfo = imgWeatherInfo;
    this.txtCycle = txtCycle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWeatherInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attaching, leaving placement to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWeatherInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root, which bind needs. The manual addView
    // then attaches it when asked, requiring a non-null parent.
    View root = inflater.inflate(R.layout.view_weather_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWeatherInfoBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with id holding that view's id.
    int id;
    missingId: {
      id = R.id.imgWeatherInfo;
      ImageView imgWeatherInfo = ViewBindings.findChildViewById(rootView, id);
      if (imgWeatherInfo == null) {
        break missingId;
      }

      id = R.id.txtCycle;
      TextView txtCycle = ViewBindings.findChildViewById(rootView, id);
      if (txtCycle == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if bind is given a root of another
      // type.
      return new ViewWeatherInfoBinding((LinearLayout) rootView, imgWeatherInfo, txtCycle);
    }
    // With imgWeatherInfo missing, the message names it even if txtCycle is also missing, since
    // the lookup stops at the first absence.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
