/*
 * Wraps the view_head_up_info layout, a LinearLayout root with title, unit and value text views.
 * bind is the single place that finds the children. The inflate overloads create the tree and pass
 * its root to bind, so every path returns a binding whose fields point at views already found.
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

import com.caldevan.aviamap.R;

/** A view binding that contains a method for inflating it, getting its root view, and for binding it to a view already in the view tree. */
public final class ViewHeadUpInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView headUpTitle;

  @NonNull
  public final TextView headUpUnit;

  @NonNull
  public final TextView headUpValue;

  private ViewHeadUpInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView headUpTitle,
      @NonNull TextView headUpUnit, @NonNull TextView headUpValue) {
    this.rootView = rootView;
    this.headUpTitle = headUpTitle;
    this.headUpUnit = headUpUnit;
    this.headUpValue = headUpValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHeadUpInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHeadUpInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but the inflater never attaches the view itself. With
    // attachToParent true and a null parent, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.view_head_up_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHeadUpInfoBinding bind(@NonNull View rootView) {
    // On an early exit from the block, id holds the first view that could not be found.
    int id;
    // ViewBindings.findChildViewById searches the children of rootView and their subtrees. A null
    // from any of the three lookups ends the block early.
    missingId: {
      id = R.id.head_up_title;
      TextView headUpTitle = ViewBindings.findChildViewById(rootView, id);
      if (headUpTitle == null) {
        break missingId;
      }

      id = R.id.head_up_unit;
      TextView headUpUnit = ViewBindings.findChildViewById(rootView, id);
      if (headUpUnit == null) {
        break missingId;
      }

      id = R.id.head_up_value;
      TextView headUpValue = ViewBindings.findChildViewById(rootView, id);
      if (headUpValue == null) {
        break missingId;
      }

      // The root is cast only after all three lookups succeed. A root that is not a LinearLayout
      // then fails with a ClassCastException, not the missing-view message.
      return new ViewHeadUpInfoBinding((LinearLayout) rootView, headUpTitle, headUpUnit,
          headUpValue);
    }
    // Example: if the title is found but head_up_unit is absent, id was set to R.id.head_up_unit
    // before the break. The message names that id, and head_up_value is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
