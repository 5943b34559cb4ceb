/*
 * Wraps one coordinate edit item: a RelativeLayout holding a MonitoringEditText for the value and
 * a TextView for the unit. bind finds et_Value and then txt_Unit, and fails on the first one that
 * is missing. ViewCoordsInputBinding calls this bind on each of its six included items, so a
 * missing view inside an item surfaces as an exception from there that names this layout's id.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.MonitoringEditText;

import com.caldevan.aviamap.R;

public final class ViewCoordsEditItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MonitoringEditText etValue;

  @NonNull
  public final TextView txtUnit;

  private ViewCoordsEditItemBinding(@NonNull RelativeLayout rootView,
      @NonNull MonitoringEditText etValue, @NonNull TextView txtUnit) {
    this.rootView = rootView;
    this.etValue = etValue;
    this.txtUnit = txtUnit;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCoordsEditItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCoordsEditItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_coords_edit_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCoordsEditItemBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id that was not found.
    int id;
    // id is reassigned before each lookup so that, after a break, it still names the view that
    // failed. For example, an item with a value field but no unit reports txt_Unit.
    missingId: {
      id = R.id.et_Value;
      MonitoringEditText etValue = ViewBindings.findChildViewById(rootView, id);
      if (etValue == null) {
        break missingId;
      }

      id = R.id.txt_Unit;
      TextView txtUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtUnit == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the item's root is a RelativeLayout.
      return new ViewCoordsEditItemBinding((RelativeLayout) rootView, etValue, txtUnit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
