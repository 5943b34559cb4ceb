/*
 * Wraps an inflated view_waypoint_overflight_planning layout and exposes its children as typed
 * final fields, including a PlannedAltitudeView from the app's waypoints.dialog package. inflate
 * creates the tree and hands it to bind. bind casts the root, looks up ten children by id in a
 * fixed order and passes them to the private constructor. A child missing from the layout stops
 * bind at that lookup with a NullPointerException carrying the id's resource name. The root
 * ConstraintLayout can be reached both through getRoot and through the
 * WaypointDialogPlanningContainer field.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.waypoints.dialog.PlannedAltitudeView;

// Generated bindings for Android view_waypoint_overflight_planning.xml
public final class ViewWaypointOverflightPlanningBinding implements ViewBinding {

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the same ConstraintLayout as rootView; bind assigns it without a lookup.
   */
  @NonNull
  public final ConstraintLayout WaypointDialogPlanningContainer;

  /**
   * A Button and an ImageButton are both bound for confirming the planned altitude; each is
   * required, so the layout must define both ids.
   */
  @NonNull
  public final Button btnPlannedAltitudeConfirm;

  /**
   * Flow is a ConstraintLayout helper view; it is looked up and required like the other children.
   */
  @NonNull
  public final Flow flowPlannedAltitude;

  @NonNull
  public final ImageButton imgBtnPlannedAltitudeConfirm;

  @NonNull
  public final TextView txtPlanningTitle;

  /**
   * Overflight fuel group: it has a single image, where each group in ViewWaypointFuelBinding has
   * three.
   */
  @NonNull
  public final RelativeLayout waypointDialogFuelOverflightContainer;

  @NonNull
  public final TextView waypointDialogFuelOverflightHead;

  @NonNull
  public final ImageView waypointDialogFuelOverflightImg;

  @NonNull
  public final TextView waypointDialogFuelOverflightUnit;

  /**
   * A TextView, not an EditText, so this binding offers no editable fuel value.
   */
  @NonNull
  public final TextView waypointDialogFuelOverflightVal;

  /**
   * App-defined view type; the lookup's generic cast means a view of another class under this id
   * throws ClassCastException rather than the missing-id error.
   */
  @NonNull
  public final PlannedAltitudeView waypointDialogPlannedAltitude;

  private ViewWaypointOverflightPlanningBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout WaypointDialogPlanningContainer,
      @NonNull Button btnPlannedAltitudeConfirm, @NonNull Flow flowPlannedAltitude,
      @NonNull ImageButton imgBtnPlannedAltitudeConfirm, @NonNull TextView txtPlanningTitle,
      @NonNull RelativeLayout waypointDialogFuelOverflightContainer,
      @NonNull TextView waypointDialogFuelOverflightHead,
      @NonNull ImageView waypointDialogFuelOverflightImg,
      @NonNull TextView waypointDialogFuelOverflightUnit,
      @NonNull TextView waypointDialogFuelOverflightVal,
      @NonNull PlannedAltitudeView waypointDialogPlannedAltitude) {
    this.rootView = rootView;
    this.WaypointDialogPlanningContainer = WaypointDialogPlanningContainer;
    this.btnPlannedAltitudeConfirm = btnPlannedAltitudeConfirm;
    this.flowPlannedAltitude = flowPlannedAltitude;
    this.imgBtnPlannedAltitudeConfirm = imgBtnPlannedAltitudeConfirm;
    this.txtPlanningTitle = txtPlanningTitle;
    this.waypointDialogFuelOverflightContainer = waypointDialogFuelOverflightContainer;
    this.waypointDialogFuelOverflightHead = waypointDialogFuelOverflightHead;
    this.waypointDialogFuelOverflightImg = waypointDialogFuelOverflightImg;
    this.waypointDialogFuelOverflightUnit = waypointDialogFuelOverflightUnit;
    this.waypointDialogFuelOverflightVal = waypointDialogFuelOverflightVal;
    this.waypointDialogPlannedAltitude = waypointDialogPlannedAltitude;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointOverflightPlanningBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: the root is inflated detached, with no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointOverflightPlanningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the layout's own root is returned; the parent, if any, only
    // supplies its LayoutParams.
    View root = inflater.inflate(R.layout.view_waypoint_overflight_planning, parent, false);
    // Attaching is done by hand, so a true attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointOverflightPlanningBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Unlike the other bindings in this package, this cast runs before any lookup, so a root
      // that is not a ConstraintLayout throws ClassCastException before any child is checked.
      ConstraintLayout WaypointDialogPlanningContainer = (ConstraintLayout) rootView;

      // Each lookup sets id before searching, so after a break id names the first missing view,
      // e.g. if both the title and the planned altitude view are absent, the error names
      // txtPlanningTitle.
      id = R.id.btn_PlannedAltitude_Confirm;
      Button btnPlannedAltitudeConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnPlannedAltitudeConfirm == null) {
        break missingId;
      }

      id = R.id.flow_PlannedAltitude;
      Flow flowPlannedAltitude = ViewBindings.findChildViewById(rootView, id);
      if (flowPlannedAltitude == null) {
        break missingId;
      }

      id = R.id.imgBtn_PlannedAltitude_Confirm;
      ImageButton imgBtnPlannedAltitudeConfirm = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnPlannedAltitudeConfirm == null) {
        break missingId;
      }

      id = R.id.txtPlanningTitle;
      TextView txtPlanningTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPlanningTitle == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelOverflight_Container;
      RelativeLayout waypointDialogFuelOverflightContainer = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelOverflightContainer == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelOverflight_Head;
      TextView waypointDialogFuelOverflightHead = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelOverflightHead == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelOverflight_Img;
      ImageView waypointDialogFuelOverflightImg = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelOverflightImg == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelOverflight_Unit;
      TextView waypointDialogFuelOverflightUnit = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelOverflightUnit == null) {
        break missingId;
      }

      id = R.id.waypointDialog_FuelOverflight_Val;
      TextView waypointDialogFuelOverflightVal = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelOverflightVal == null) {
        break missingId;
      }

      id = R.id.waypointDialog_PlannedAltitude;
      PlannedAltitudeView waypointDialogPlannedAltitude = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogPlannedAltitude == null) {
        break missingId;
      }

      // rootView is cast again here; it already passed the same cast at the start of the block, so
      // this cast cannot fail.
      return new ViewWaypointOverflightPlanningBinding((ConstraintLayout) rootView,
          WaypointDialogPlanningContainer, btnPlannedAltitudeConfirm, flowPlannedAltitude,
          imgBtnPlannedAltitudeConfirm, txtPlanningTitle, waypointDialogFuelOverflightContainer,
          waypointDialogFuelOverflightHead, waypointDialogFuelOverflightImg,
          waypointDialogFuelOverflightUnit, waypointDialogFuelOverflightVal,
          waypointDialogPlannedAltitude);
    }
    // Reached only through a break; getResourceName gives the id's full resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
