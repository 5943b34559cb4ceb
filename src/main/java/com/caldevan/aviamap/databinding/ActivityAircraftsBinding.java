/*
 * Wraps the activity_aircrafts layout, whose root LinearLayout is the only view exposed. inflate
 * builds the tree and bind wraps it without any child lookup, so binding fails only on a null root
 * or a root of another type.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldevan.aviamap.R;

public final class ActivityAircraftsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout aircraftsList;

  private ActivityAircraftsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout aircraftsList) {
    this.rootView = rootView;
    this.aircraftsList = aircraftsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAircraftsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAircraftsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_aircrafts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAircraftsBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the casts below and be stored in both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Same object as the root, so getRoot() and aircraftsList always return one view.
    LinearLayout aircraftsList = (LinearLayout) rootView;

    return new ActivityAircraftsBinding((LinearLayout) rootView, aircraftsList);
  }
}
