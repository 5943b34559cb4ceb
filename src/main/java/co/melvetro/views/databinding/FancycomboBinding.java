/*
 * Gives typed access to the single button of the fancycombo layout. inflate() adds the layout's
 * views into the parent and binds against that parent, so the parent acts as the root.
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

public final class FancycomboBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button fancycomboImgButton;

  private FancycomboBinding(@NonNull View rootView, @NonNull Button fancycomboImgButton) {
    this.rootView = rootView;
    this.fancycomboImgButton = fancycomboImgButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FancycomboBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is mandatory because inflate() attaches into it and binds against it, rather than
    // binding a separately returned view.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.fancycombo, parent);
    return bind(parent);
  }

  @NonNull
  public static FancycomboBinding bind(@NonNull View rootView) {
    int id;
    // If the button lookup fails, the break goes to the exception below, with id still holding
    // fancycombo_imgButton.
    missingId: {
      id = R.id.fancycombo_imgButton;
      Button fancycomboImgButton = ViewBindings.findChildViewById(rootView, id);
      if (fancycomboImgButton == null) {
        break missingId;
      }

      return new FancycomboBinding(rootView, fancycomboImgButton);
    }
    // Converts the numeric id to its resource name so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
