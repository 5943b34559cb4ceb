/*
 * Binds the add-on card layout to typed fields for its button and its description, discount, name
 * and price texts. The card may be inflated on its own or, as ActivityLicenseBinding does, bound
 * from a card that is already inside a larger layout. bind looks the five views up in a fixed
 * order and stops at the first one missing, so only that view's name appears in the exception. The
 * root must be a CardView.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.caldevan.aviamap.R;

public final class ViewAddonItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button addOnButton;

  @NonNull
  public final TextView addOnDescription;

  @NonNull
  public final TextView addOnDiscount;

  @NonNull
  public final TextView addOnName;

  @NonNull
  public final TextView addOnPrice;

  private ViewAddonItemBinding(@NonNull CardView rootView, @NonNull Button addOnButton,
      @NonNull TextView addOnDescription, @NonNull TextView addOnDiscount,
      @NonNull TextView addOnName, @NonNull TextView addOnPrice) {
    this.rootView = rootView;
    this.addOnButton = addOnButton;
    this.addOnDescription = addOnDescription;
    this.addOnDiscount = addOnDiscount;
    this.addOnName = addOnName;
    this.addOnPrice = addOnPrice;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAddonItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAddonItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false still lets the inflater build layout params from the
    // parent while leaving the attaching to the check below.
    View root = inflater.inflate(R.layout.view_addon_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAddonItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookup order is button, description, discount, name, price. If several are absent, the error
    // names the earliest one in this order.
    missingId: {
      Button addOnButton = rootView.findViewById(R.id.addOn_Button);
      if (addOnButton == null) {
        id = R.id.addOn_Button;
        break missingId;
      }

      TextView addOnDescription = rootView.findViewById(R.id.addOn_Description);
      if (addOnDescription == null) {
        id = R.id.addOn_Description;
        break missingId;
      }

      TextView addOnDiscount = rootView.findViewById(R.id.addOn_Discount);
      if (addOnDiscount == null) {
        id = R.id.addOn_Discount;
        break missingId;
      }

      TextView addOnName = rootView.findViewById(R.id.addOn_Name);
      if (addOnName == null) {
        id = R.id.addOn_Name;
        break missingId;
      }

      TextView addOnPrice = rootView.findViewById(R.id.addOn_Price);
      if (addOnPrice == null) {
        id = R.id.addOn_Price;
        break missingId;
      }

      // The root is cast only after all five lookups succeed. A root that is not a CardView then
      // fails with a ClassCastException, not the missing-view message.
      return new ViewAddonItemBinding((CardView) rootView, addOnButton, addOnDescription,
          addOnDiscount, addOnName, addOnPrice);
    }
    // getResourceName turns the numeric id into its full resource name so the message says which
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
