/*
 * Wraps a compass layout with a RelativeLayout root and two image views, ac and needle. inflate
 * hands the inflated root to bind, which checks ac and then needle. The first one that is absent
 * stops the checks, and its resource name goes into a NullPointerException.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewCompassBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ac;

  @NonNull
  public final ImageView needle;

  private ViewCompassBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ac,
      @NonNull ImageView needle) {
    this.rootView = rootView;
    this.ac = ac;
    this.needle = needle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCompassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCompassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so inflate returns the layout's own root, which bind
    // requires. The parent still supplies layout params, and addView attaches the root only when
    // asked.
    View root = inflater.inflate(R.layout.view_compass, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCompassBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id that was not found.
    int id;
    // findChildViewById searches below rootView and not rootView itself, so neither id can match
    // the root. If ac is absent, needle is never looked up.
    missingId: {
      id = R.id.ac;
      ImageView ac = ViewBindings.findChildViewById(rootView, id);
      if (ac == null) {
        break missingId;
      }

      id = R.id.needle;
      ImageView needle = ViewBindings.findChildViewById(rootView, id);
      if (needle == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a RelativeLayout.
      return new ViewCompassBinding((RelativeLayout) rootView, ac, needle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
