/*
 * Binds the route export dialog layout, whose ScrollView root holds a single Spinner that callers
 * read for the chosen export format. inflate builds the view tree and hands the root to bind. bind
 * looks up the spinner and either builds the holder or throws an exception naming the missing id.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class DialogRouteExportBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Spinner dialogRouteExportFormat;

  private DialogRouteExportBinding(@NonNull ScrollView rootView,
      @NonNull Spinner dialogRouteExportFormat) {
    this.rootView = rootView;
    this.dialogRouteExportFormat = dialogRouteExportFormat;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRouteExportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRouteExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching lets the parent supply layout parameters, and the
    // return value stays the inflated root. addView then attaches only on request.
    View root = inflater.inflate(R.layout.dialog_route_export, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRouteExportBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // With only one lookup, a failure here always reports dialog_routeExport_format.
    missingId: {
      id = R.id.dialog_routeExport_format;
      Spinner dialogRouteExportFormat = ViewBindings.findChildViewById(rootView, id);
      if (dialogRouteExportFormat == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException.
      return new DialogRouteExportBinding((ScrollView) rootView, dialogRouteExportFormat);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
