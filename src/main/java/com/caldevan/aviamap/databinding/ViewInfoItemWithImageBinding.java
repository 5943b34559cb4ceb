/*
 * Wraps the view_info_item_with_image layout, a RelativeLayout root holding one image view and one
 * text view. Inflation goes through bind, which finds both children by id and builds the binding.
 * If one is absent, bind throws with that view's resource name, so callers never get a binding
 * with an unset field.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

/** A view binding that contains a method for inflating it, getting its root view, and for binding it to a view already in the view tree. */
public final class ViewInfoItemWithImageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView infoItemInfoImg;

  @NonNull
  public final TextView infoItemInfoText;

  private ViewInfoItemWithImageBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView infoItemInfoImg, @NonNull TextView infoItemInfoText) {
    this.rootView = rootView;
    this.infoItemInfoImg = infoItemInfoImg;
    this.infoItemInfoText = infoItemInfoText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewInfoItemWithImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewInfoItemWithImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. Attaching is explicit, so
    // attachToParent true with a null parent fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.view_info_item_with_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewInfoItemWithImageBinding bind(@NonNull View rootView) {
    // On an early exit from the block, id holds the first view that could not be found.
    int id;
    // The image is looked up before the text. If both are absent, only infoItem_InfoImg is named
    // in the exception, because the block exits at the first null.
    missingId: {
      id = R.id.infoItem_InfoImg;
      ImageView infoItemInfoImg = ViewBindings.findChildViewById(rootView, id);
      if (infoItemInfoImg == null) {
        break missingId;
      }

      id = R.id.infoItem_InfoText;
      TextView infoItemInfoText = ViewBindings.findChildViewById(rootView, id);
      if (infoItemInfoText == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout here. A root of another type throws a
      // ClassCastException even when both children were found.
      return new ViewInfoItemWithImageBinding((RelativeLayout) rootView, infoItemInfoImg,
          infoItemInfoText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
