/*
 * Wraps a route item layout that is a single TextView with no children, so bind needs no id
 * lookups and getRoot returns that TextView.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldevan.aviamap.R;

public final class ViewAutorouterRouteitemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ViewAutorouterRouteitemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAutorouterRouteitemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAutorouterRouteitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the TextView itself, and bind then casts it. The parent
    // only supplies layout params.
    View root = inflater.inflate(R.layout.view_autorouter_routeitem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAutorouterRouteitemBinding bind(@NonNull View rootView) {
    // An explicit null check gives a NullPointerException that names the parameter. A root that is
    // not a TextView fails instead at the cast below, with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewAutorouterRouteitemBinding((TextView) rootView);
  }
}
