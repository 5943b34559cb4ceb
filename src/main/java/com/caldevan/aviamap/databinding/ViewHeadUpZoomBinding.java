/*
 * Binds the view_head_up_zoom layout, whose whole tree is one ImageView. The root and the exposed
 * field pbZoomIn are the same object. Both inflate overloads pass the inflated view straight to
 * bind, and bind only checks and casts it.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldevan.aviamap.R;

/** A view binding that contains a method for inflating it, getting its root view, and for binding it to a view already in the view tree. */
public final class ViewHeadUpZoomBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  /**
   * Holds the same reference as rootView, so changes made through either are made to one view.
   */
  @NonNull
  public final ImageView pbZoomIn;

  private ViewHeadUpZoomBinding(@NonNull ImageView rootView, @NonNull ImageView pbZoomIn) {
    this.rootView = rootView;
    this.pbZoomIn = pbZoomIn;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHeadUpZoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHeadUpZoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_head_up_zoom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHeadUpZoomBinding bind(@NonNull View rootView) {
    // There are no child lookups here, so there is no missing-view path. This null test and the
    // cast below are the only checks.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // If the root is not an ImageView, this cast throws a ClassCastException before a binding is
    // built.
    ImageView pbZoomIn = (ImageView) rootView;

    return new ViewHeadUpZoomBinding((ImageView) rootView, pbZoomIn);
  }
}
