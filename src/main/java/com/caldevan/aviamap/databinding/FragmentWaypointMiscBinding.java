/*
 * Gives typed access to the views of the fragment_waypoint_misc layout, so callers avoid repeated
 * id lookups. Either inflate overload creates the root view and passes it to bind. bind finds each
 * child by id, wraps the title-and-bearing container in its own binding, and passes everything to
 * the private constructor. A missing required view makes bind throw instead of returning a partial
 * binding. barrier and guideline are the only views allowed to be absent.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.waypoints.dialog.ButtonBar;

public final class FragmentWaypointMiscBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView WaypointDialogCoordinates;

  @NonNull
  public final TextView WaypointDialogCoordinatesHead;

  @NonNull
  public final TextView WaypointDialogElevation;

  @NonNull
  public final TextView WaypointDialogElevationHead;

  @NonNull
  public final TextView WaypointDialogInternalID;

  @NonNull
  public final TextView WaypointDialogInternalIDHead;

  @NonNull
  public final TextView WaypointDialogRemarks;

  @NonNull
  public final TextView WaypointDialogRemarksHead;

  /**
   * This is a nested binding, not a view: bind finds the container and then hands it to
   * ViewWaypointTitleAndBearingBinding.bind, so callers reach the title and bearing views through
   * this object.
   */
  @NonNull
  public final ViewWaypointTitleAndBearingBinding WaypointDialogTitleAndBearingContainer;

  /**
   * This can be null because bind stores the lookup result without checking it, so code using it
   * must test for null first; guideline works the same way.
   */
  @Nullable
  public final Barrier barrier;

  @NonNull
  public final ButtonBar buttonBar;

  @Nullable
  public final Guideline guideline;

  private FragmentWaypointMiscBinding(@NonNull View rootView,
      @NonNull TextView WaypointDialogCoordinates, @NonNull TextView WaypointDialogCoordinatesHead,
      @NonNull TextView WaypointDialogElevation, @NonNull TextView WaypointDialogElevationHead,
      @NonNull TextView WaypointDialogInternalID, @NonNull TextView WaypointDialogInternalIDHead,
      @NonNull TextView WaypointDialogRemarks, @NonNull TextView WaypointDialogRemarksHead,
      @NonNull ViewWaypointTitleAndBearingBinding WaypointDialogTitleAndBearingContainer,
      @Nullable Barrier barrier, @NonNull ButtonBar buttonBar, @Nullable Guideline guideline) {
    this.rootView = rootView;
    this.WaypointDialogCoordinates = WaypointDialogCoordinates;
    this.WaypointDialogCoordinatesHead = WaypointDialogCoordinatesHead;
    this.WaypointDialogElevation = WaypointDialogElevation;
    this.WaypointDialogElevationHead = WaypointDialogElevationHead;
    this.WaypointDialogInternalID = WaypointDialogInternalID;
    this.WaypointDialogInternalIDHead = WaypointDialogInternalIDHead;
    this.WaypointDialogRemarks = WaypointDialogRemarks;
    this.WaypointDialogRemarksHead = WaypointDialogRemarksHead;
    this.WaypointDialogTitleAndBearingContainer = WaypointDialogTitleAndBearingContainer;
    this.barrier = barrier;
    this.buttonBar = buttonBar;
    this.guideline = guideline;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaypointMiscBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater builds no layout params from the root element, so the
    // root has none until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaypointMiscBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false here, even when the caller asked for it, so this call returns the
    // layout's own root and not the parent. Passing parent still gives the root layout params that
    // suit that parent.
    View root = inflater.inflate(R.layout.fragment_waypoint_misc, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaypointMiscBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out of this labeled block with id still holding the id that
    // failed. The return at the end is the only exit that does not break, so the code after the
    // block runs only on failure.
    missingId: {
      // Lookups stop at the first missing view, so only that view is reported: if both the
      // coordinates and the remarks views are absent, the message names
      // WaypointDialog_Coordinates.
      id = R.id.WaypointDialog_Coordinates;
      TextView WaypointDialogCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogCoordinates == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_CoordinatesHead;
      TextView WaypointDialogCoordinatesHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogCoordinatesHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_Elevation;
      TextView WaypointDialogElevation = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogElevation == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_ElevationHead;
      TextView WaypointDialogElevationHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogElevationHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_InternalID;
      TextView WaypointDialogInternalID = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogInternalID == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_InternalIDHead;
      TextView WaypointDialogInternalIDHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogInternalIDHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_Remarks;
      TextView WaypointDialogRemarks = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogRemarks == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_RemarksHead;
      TextView WaypointDialogRemarksHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogRemarksHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_TitleAndBearing_Container;
      View WaypointDialogTitleAndBearingContainer = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogTitleAndBearingContainer == null) {
        break missingId;
      }
      ViewWaypointTitleAndBearingBinding binding_WaypointDialogTitleAndBearingContainer = ViewWaypointTitleAndBearingBinding.bind(WaypointDialogTitleAndBearingContainer);

      // The id is not assigned to id and no null check follows, so a missing barrier leaves the
      // field null instead of failing bind.
      Barrier barrier = ViewBindings.findChildViewById(rootView, R.id.barrier);

      id = R.id.buttonBar;
      ButtonBar buttonBar = ViewBindings.findChildViewById(rootView, id);
      if (buttonBar == null) {
        break missingId;
      }

      Guideline guideline = ViewBindings.findChildViewById(rootView, R.id.guideline);

      return new FragmentWaypointMiscBinding(rootView, WaypointDialogCoordinates,
          WaypointDialogCoordinatesHead, WaypointDialogElevation, WaypointDialogElevationHead,
          WaypointDialogInternalID, WaypointDialogInternalIDHead, WaypointDialogRemarks,
          WaypointDialogRemarksHead, binding_WaypointDialogTitleAndBearingContainer, barrier,
          buttonBar, guideline);
    }
    // Resources.getResourceName turns the failing id into its full package:type/entry name, so the
    // message names the view and not just a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
