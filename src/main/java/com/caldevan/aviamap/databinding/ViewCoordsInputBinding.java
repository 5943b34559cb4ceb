/*
 * Wraps the coordinate input layout: a LinearLayout root with latitude and longitude direction
 * combo boxes plus six nested edit items, degrees, minutes and seconds for each axis. bind finds
 * the two combo boxes first. For each item id it then finds the container and binds it through
 * ViewCoordsEditItemBinding.bind, so every field exposes its own value and unit views. The order
 * is fixed, latitude before longitude and degrees before minutes before seconds, and the first
 * absent view ends binding with an exception.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.FancyComboBox;

import com.caldevan.aviamap.R;

public final class ViewCoordsInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FancyComboBox cbLatDirection;

  @NonNull
  public final FancyComboBox cbLngDirection;

  /**
   * A nested binding for an included item; its etValue and txtUnit are reached through it, not
   * through this class.
   */
  @NonNull
  public final ViewCoordsEditItemBinding ctLatDegrees;

  @NonNull
  public final ViewCoordsEditItemBinding ctLatMinutes;

  @NonNull
  public final ViewCoordsEditItemBinding ctLatSeconds;

  @NonNull
  public final ViewCoordsEditItemBinding ctLngDegrees;

  @NonNull
  public final ViewCoordsEditItemBinding ctLngMinutes;

  @NonNull
  public final ViewCoordsEditItemBinding ctLngSeconds;

  private ViewCoordsInputBinding(@NonNull LinearLayout rootView,
      @NonNull FancyComboBox cbLatDirection, @NonNull FancyComboBox cbLngDirection,
      @NonNull ViewCoordsEditItemBinding ctLatDegrees,
      @NonNull ViewCoordsEditItemBinding ctLatMinutes,
      @NonNull ViewCoordsEditItemBinding ctLatSeconds,
      @NonNull ViewCoordsEditItemBinding ctLngDegrees,
      @NonNull ViewCoordsEditItemBinding ctLngMinutes,
      @NonNull ViewCoordsEditItemBinding ctLngSeconds) {
    this.rootView = rootView;
    this.cbLatDirection = cbLatDirection;
    this.cbLngDirection = cbLngDirection;
    this.ctLatDegrees = ctLatDegrees;
    this.ctLatMinutes = ctLatMinutes;
    this.ctLatSeconds = ctLatSeconds;
    this.ctLngDegrees = ctLngDegrees;
    this.ctLngMinutes = ctLngMinutes;
    this.ctLngSeconds = ctLngSeconds;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCoordsInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCoordsInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_coords_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCoordsInputBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id that was not found.
    int id;
    // A missing outer id leaves this block. A missing view inside an item instead throws from the
    // nested bind, with that inner id. For example, a ct_Lat_Minutes item without txt_Unit reports
    // txt_Unit, and ct_Lat_Seconds is never looked up.
    missingId: {
      id = R.id.cb_Lat_Direction;
      FancyComboBox cbLatDirection = ViewBindings.findChildViewById(rootView, id);
      if (cbLatDirection == null) {
        break missingId;
      }

      id = R.id.cb_Lng_Direction;
      FancyComboBox cbLngDirection = ViewBindings.findChildViewById(rootView, id);
      if (cbLngDirection == null) {
        break missingId;
      }

      id = R.id.ct_Lat_Degrees;
      // This is looked up as a plain View because the nested bind does the cast; that cast throws
      // ClassCastException unless the item's root is a RelativeLayout.
      View ctLatDegrees = ViewBindings.findChildViewById(rootView, id);
      if (ctLatDegrees == null) {
        break missingId;
      }
      // Each item is bound right after its lookup, so a broken earlier item fails before later ids
      // are checked.
      ViewCoordsEditItemBinding binding_ctLatDegrees = ViewCoordsEditItemBinding.bind(ctLatDegrees);

      id = R.id.ct_Lat_Minutes;
      View ctLatMinutes = ViewBindings.findChildViewById(rootView, id);
      if (ctLatMinutes == null) {
        break missingId;
      }
      ViewCoordsEditItemBinding binding_ctLatMinutes = ViewCoordsEditItemBinding.bind(ctLatMinutes);

      id = R.id.ct_Lat_Seconds;
      View ctLatSeconds = ViewBindings.findChildViewById(rootView, id);
      if (ctLatSeconds == null) {
        break missingId;
      }
      ViewCoordsEditItemBinding binding_ctLatSeconds = ViewCoordsEditItemBinding.bind(ctLatSeconds);

      id = R.id.ct_Lng_Degrees;
      View ctLngDegrees = ViewBindings.findChildViewById(rootView, id);
      if (ctLngDegrees == null) {
        break missingId;
      }
      ViewCoordsEditItemBinding binding_ctLngDegrees = ViewCoordsEditItemBinding.bind(ctLngDegrees);

      id = R.id.ct_Lng_Minutes;
      View ctLngMinutes = ViewBindings.findChildViewById(rootView, id);
      if (ctLngMinutes == null) {
        break missingId;
      }
      ViewCoordsEditItemBinding binding_ctLngMinutes = ViewCoordsEditItemBinding.bind(ctLngMinutes);

      id = R.id.ct_Lng_Seconds;
      View ctLngSeconds = ViewBindings.findChildViewById(rootView, id);
      if (ctLngSeconds == null) {
        break missingId;
      }
      ViewCoordsEditItemBinding binding_ctLngSeconds = ViewCoordsEditItemBinding.bind(ctLngSeconds);

      // The nested bindings are passed in place of the raw item views, so callers reach item
      // children only through them.
      return new ViewCoordsInputBinding((LinearLayout) rootView, cbLatDirection, cbLngDirection,
          binding_ctLatDegrees, binding_ctLatMinutes, binding_ctLatSeconds, binding_ctLngDegrees,
          binding_ctLngMinutes, binding_ctLngSeconds);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
