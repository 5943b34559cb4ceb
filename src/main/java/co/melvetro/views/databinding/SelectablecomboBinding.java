/*
 * Gives typed access to the button of the selectablecombo layout. inflate() puts the layout's
 * views into the parent and binds against that parent, so the parent is the root.
 */
package co.melvetro.views.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.R;

public final class SelectablecomboBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * The field and its id carry the checkycombo prefix even though the layout is selectablecombo;
   * callers must use this name as it stands.
   */
  @NonNull
  public final Button checkycomboImgButton;

  private SelectablecomboBinding(@NonNull View rootView, @NonNull Button checkycomboImgButton) {
    this.rootView = rootView;
    this.checkycomboImgButton = checkycomboImgButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectablecomboBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a non-null root attaches the views to it, which is why bind() then runs on
    // the parent rather than on a returned child.
    inflater.inflate(R.layout.selectablecombo, parent);
    return bind(parent);
  }

  @NonNull
  public static SelectablecomboBinding bind(@NonNull View rootView) {
    int id;
    // A missing button breaks out with id still set to checkycombo_imgButton, which the exception
    // below reports by name.
    missingId: {
      id = R.id.checkycombo_imgButton;
      Button checkycomboImgButton = ViewBindings.findChildViewById(rootView, id);
      if (checkycomboImgButton == null) {
        break missingId;
      }

      return new SelectablecomboBinding(rootView, checkycomboImgButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
