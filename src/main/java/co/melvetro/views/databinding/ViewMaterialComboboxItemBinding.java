/*
 * Binds the view_material_combobox_item layout, whose root is a TextView with no child views to
 * look up. MaterialComboBox passes this layout id to its adapter for each dropdown row.
 */
package co.melvetro.views.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import co.melvetro.views.R;

public final class ViewMaterialComboboxItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ViewMaterialComboboxItemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMaterialComboboxItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMaterialComboboxItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, with the parent used only for layout params, so a null parent is allowed
    // as long as attachToParent is false.
    View root = inflater.inflate(R.layout.view_material_combobox_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMaterialComboboxItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

      // The only check is the cast; a root that is not a TextView throws ClassCastException rather
      // than a missing-view error.
      return new ViewMaterialComboboxItemBinding((TextView) rootView);
  }
}
