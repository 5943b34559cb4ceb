/*
 * Wraps a layout whose root is a single RadioButton, so callers can inflate or bind it and keep a
 * typed reference to that button. Both inflate overloads end in bind, which rejects a null view
 * and casts it. There are no child lookups, because the root is the only view this holder keeps.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldevan.aviamap.R;

public final class DialogMapsExternalStorageRadiobuttonBinding implements ViewBinding {
  @NonNull
  private final RadioButton rootView;

  private DialogMapsExternalStorageRadiobuttonBinding(@NonNull RadioButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMapsExternalStorageRadiobuttonBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMapsExternalStorageRadiobuttonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets it supply the root's layout parameters, while passing false keeps
    // the return value as the inflated view rather than the parent. Any attaching is then done by
    // the explicit addView below.
    View root = inflater.inflate(R.layout.dialog_maps_external_storage_radiobutton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMapsExternalStorageRadiobuttonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // bind needs a RadioButton root; any other view class fails this cast with ClassCastException.
    return new DialogMapsExternalStorageRadiobuttonBinding((RadioButton) rootView);
  }
}
