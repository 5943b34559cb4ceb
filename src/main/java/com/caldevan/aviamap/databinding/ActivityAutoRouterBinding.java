/*
 * Maps the activity_auto_router layout, rooted at a ScrollView, to typed fields: combo boxes, text
 * inputs, buttons, progress views, labels, ConstraintLayout helpers and a LivePathView. inflate
 * creates the tree and delegates to bind. bind searches the tree for each id in turn and builds
 * the instance only when every view was found; otherwise it throws a NullPointerException naming
 * the first missing id. The resulting object is immutable and holds only references into the tree,
 * so it stays valid as long as that tree is in use.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.SelectableComboBox;
import co.melvetro.views.material.MaterialButton;
import co.melvetro.views.material.MaterialComboBox;
import co.melvetro.views.material.MaterialTextInput;

import com.google.android.flexbox.FlexboxLayout;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.autorouter.LivePathView;

/**
 * No public field refers to the root itself; it is reachable only through getRoot(), while every
 * public field is found by id under it.
 */
public final class ActivityAutoRouterBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * A ConstraintLayout helper that positions itself against the edge of the views it references
   * and draws nothing; it is still bound like any other view, so removing it from the layout makes
   * bind fail.
   */
  @NonNull
  public final Barrier barrier;

  /**
   * Two kinds of combo box appear here: this one and cbWaypointTypes are SelectableComboBox, while
   * cbMode and cbTerrainBuffer are MaterialComboBox, so code reading them has to use the API of
   * the matching type.
   */
  @NonNull
  public final SelectableComboBox cbBlockedAirspaces;

  @NonNull
  public final MaterialComboBox cbMode;

  @NonNull
  public final MaterialComboBox cbTerrainBuffer;

  @NonNull
  public final SelectableComboBox cbWaypointTypes;

  @NonNull
  public final ConstraintLayout ctDialog;

  @NonNull
  public final FlexboxLayout ctDialogForm;

  @NonNull
  public final ConstraintLayout ctParameterSummary;

  @NonNull
  public final FlexboxLayout ctRoute;

  /**
   * Guidelines are invisible ConstraintLayout anchors; like the barrier they are still required,
   * and a layout edit that drops one breaks bind at runtime, not at compile time.
   */
  @NonNull
  public final Guideline glLeftPadding;

  @NonNull
  public final Guideline glRightPadding;

  @NonNull
  public final Guideline glRightPaddingButtons;

  /**
   * Typed as the app's own LivePathView, so the layout must declare that class for this id; any
   * other view class there fails with ClassCastException in bind.
   */
  @NonNull
  public final LivePathView livePath;

  @NonNull
  public final MaterialButton pbApplyRoute;

  @NonNull
  public final MaterialButton pbAutoRoute;

  @NonNull
  public final MaterialButton pbCancel;

  /**
   * Shares the pb prefix with the button fields but is an ImageView, so MaterialButton-specific
   * calls are not available on it.
   */
  @NonNull
  public final ImageView pbParameterSummaryEdit;

  @NonNull
  public final MaterialButton pbSaveRoute;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialTextInput txtAirspaceBuffer;

  @NonNull
  public final TextView txtAutoRouterInfo;

  @NonNull
  public final MaterialTextInput txtCruiseAltitude;

  @NonNull
  public final TextView txtDialogTitle;

  @NonNull
  public final MaterialTextInput txtLateralBuffer;

  @NonNull
  public final MaterialTextInput txtMaxLegLength;

  @NonNull
  public final MaterialTextInput txtMinLegLength;

  @NonNull
  public final TextView txtParameterSummary;

  @NonNull
  public final TextView txtParameterSummaryTitle;

  @NonNull
  public final TextView txtProgress;

  @NonNull
  public final TextView txtResultInfo;

  @NonNull
  public final TextView txtResultTitle;

  private ActivityAutoRouterBinding(@NonNull ScrollView rootView, @NonNull Barrier barrier,
      @NonNull SelectableComboBox cbBlockedAirspaces, @NonNull MaterialComboBox cbMode,
      @NonNull MaterialComboBox cbTerrainBuffer, @NonNull SelectableComboBox cbWaypointTypes,
      @NonNull ConstraintLayout ctDialog, @NonNull FlexboxLayout ctDialogForm,
      @NonNull ConstraintLayout ctParameterSummary, @NonNull FlexboxLayout ctRoute,
      @NonNull Guideline glLeftPadding, @NonNull Guideline glRightPadding,
      @NonNull Guideline glRightPaddingButtons, @NonNull LivePathView livePath,
      @NonNull MaterialButton pbApplyRoute, @NonNull MaterialButton pbAutoRoute,
      @NonNull MaterialButton pbCancel, @NonNull ImageView pbParameterSummaryEdit,
      @NonNull MaterialButton pbSaveRoute, @NonNull ProgressBar progressBar,
      @NonNull MaterialTextInput txtAirspaceBuffer, @NonNull TextView txtAutoRouterInfo,
      @NonNull MaterialTextInput txtCruiseAltitude, @NonNull TextView txtDialogTitle,
      @NonNull MaterialTextInput txtLateralBuffer, @NonNull MaterialTextInput txtMaxLegLength,
      @NonNull MaterialTextInput txtMinLegLength, @NonNull TextView txtParameterSummary,
      @NonNull TextView txtParameterSummaryTitle, @NonNull TextView txtProgress,
      @NonNull TextView txtResultInfo, @NonNull TextView txtResultTitle) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.cbBlockedAirspaces = cbBlockedAirspaces;
    this.cbMode = cbMode;
    this.cbTerrainBuffer = cbTerrainBuffer;
    this.cbWaypointTypes = cbWaypointTypes;
    this.ctDialog = ctDialog;
    this.ctDialogForm = ctDialogForm;
    this.ctParameterSummary = ctParameterSummary;
    this.ctRoute = ctRoute;
    this.glLeftPadding = glLeftPadding;
    this.glRightPadding = glRightPadding;
    this.glRightPaddingButtons = glRightPaddingButtons;
    this.livePath = livePath;
    this.pbApplyRoute = pbApplyRoute;
    this.pbAutoRoute = pbAutoRoute;
    this.pbCancel = pbCancel;
    this.pbParameterSummaryEdit = pbParameterSummaryEdit;
    this.pbSaveRoute = pbSaveRoute;
    this.progressBar = progressBar;
    this.txtAirspaceBuffer = txtAirspaceBuffer;
    this.txtAutoRouterInfo = txtAutoRouterInfo;
    this.txtCruiseAltitude = txtCruiseAltitude;
    this.txtDialogTitle = txtDialogTitle;
    this.txtLateralBuffer = txtLateralBuffer;
    this.txtMaxLegLength = txtMaxLegLength;
    this.txtMinLegLength = txtMinLegLength;
    this.txtParameterSummary = txtParameterSummary;
    this.txtParameterSummaryTitle = txtParameterSummaryTitle;
    this.txtProgress = txtProgress;
    this.txtResultInfo = txtResultInfo;
    this.txtResultTitle = txtResultTitle;
  }

  /**
   * Returns the ScrollView passed to bind, the root of the layout; this is the view a caller hands
   * to setContentView or adds to a container.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attach; the root is inflated without container layout params
   * and left detached.
   */
  @NonNull
  public static ActivityAutoRouterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes false to the inflater whatever attachToParent says, so inflate returns the layout root
   * that bind needs rather than the parent; attaching then happens here through addView, which
   * needs a non-null parent.
   */
  @NonNull
  public static ActivityAutoRouterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_auto_router, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires a view tree from the activity_auto_router layout with a ScrollView root, because the
   * root is cast when the instance is built; a tree with the right ids but another root type
   * passes every lookup and then fails with ClassCastException.
   */
  @NonNull
  public static ActivityAutoRouterBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks out of this labeled block, and because id is assigned just before
    // each search it names the view that was missing; for example, if cb_Mode is absent the search
    // stops there and later ids are never checked.
    missingId: {
      id = R.id.barrier;
      // Searches the views below rootView for the id and returns null when none matches, which is
      // the signal every check in this block tests.
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.cb_BlockedAirspaces;
      SelectableComboBox cbBlockedAirspaces = ViewBindings.findChildViewById(rootView, id);
      if (cbBlockedAirspaces == null) {
        break missingId;
      }

      id = R.id.cb_Mode;
      MaterialComboBox cbMode = ViewBindings.findChildViewById(rootView, id);
      if (cbMode == null) {
        break missingId;
      }

      id = R.id.cb_terrainBuffer;
      MaterialComboBox cbTerrainBuffer = ViewBindings.findChildViewById(rootView, id);
      if (cbTerrainBuffer == null) {
        break missingId;
      }

      id = R.id.cb_WaypointTypes;
      SelectableComboBox cbWaypointTypes = ViewBindings.findChildViewById(rootView, id);
      if (cbWaypointTypes == null) {
        break missingId;
      }

      id = R.id.ct_dialog;
      ConstraintLayout ctDialog = ViewBindings.findChildViewById(rootView, id);
      if (ctDialog == null) {
        break missingId;
      }

      id = R.id.ct_dialogForm;
      FlexboxLayout ctDialogForm = ViewBindings.findChildViewById(rootView, id);
      if (ctDialogForm == null) {
        break missingId;
      }

      id = R.id.ctParameterSummary;
      ConstraintLayout ctParameterSummary = ViewBindings.findChildViewById(rootView, id);
      if (ctParameterSummary == null) {
        break missingId;
      }

      id = R.id.ct_route;
      FlexboxLayout ctRoute = ViewBindings.findChildViewById(rootView, id);
      if (ctRoute == null) {
        break missingId;
      }

      id = R.id.gl_leftPadding;
      Guideline glLeftPadding = ViewBindings.findChildViewById(rootView, id);
      if (glLeftPadding == null) {
        break missingId;
      }

      id = R.id.gl_rightPadding;
      Guideline glRightPadding = ViewBindings.findChildViewById(rootView, id);
      if (glRightPadding == null) {
        break missingId;
      }

      id = R.id.gl_rightPaddingButtons;
      Guideline glRightPaddingButtons = ViewBindings.findChildViewById(rootView, id);
      if (glRightPaddingButtons == null) {
        break missingId;
      }

      id = R.id.livePath;
      LivePathView livePath = ViewBindings.findChildViewById(rootView, id);
      if (livePath == null) {
        break missingId;
      }

      id = R.id.pb_applyRoute;
      MaterialButton pbApplyRoute = ViewBindings.findChildViewById(rootView, id);
      if (pbApplyRoute == null) {
        break missingId;
      }

      id = R.id.pb_autoRoute;
      MaterialButton pbAutoRoute = ViewBindings.findChildViewById(rootView, id);
      if (pbAutoRoute == null) {
        break missingId;
      }

      id = R.id.pb_cancel;
      MaterialButton pbCancel = ViewBindings.findChildViewById(rootView, id);
      if (pbCancel == null) {
        break missingId;
      }

      id = R.id.pbParameterSummaryEdit;
      ImageView pbParameterSummaryEdit = ViewBindings.findChildViewById(rootView, id);
      if (pbParameterSummaryEdit == null) {
        break missingId;
      }

      id = R.id.pb_saveRoute;
      MaterialButton pbSaveRoute = ViewBindings.findChildViewById(rootView, id);
      if (pbSaveRoute == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.txt_airspaceBuffer;
      MaterialTextInput txtAirspaceBuffer = ViewBindings.findChildViewById(rootView, id);
      if (txtAirspaceBuffer == null) {
        break missingId;
      }

      id = R.id.txtAutoRouterInfo;
      TextView txtAutoRouterInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtAutoRouterInfo == null) {
        break missingId;
      }

      id = R.id.txt_cruiseAltitude;
      MaterialTextInput txtCruiseAltitude = ViewBindings.findChildViewById(rootView, id);
      if (txtCruiseAltitude == null) {
        break missingId;
      }

      id = R.id.txtDialogTitle;
      TextView txtDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDialogTitle == null) {
        break missingId;
      }

      id = R.id.txt_lateralBuffer;
      MaterialTextInput txtLateralBuffer = ViewBindings.findChildViewById(rootView, id);
      if (txtLateralBuffer == null) {
        break missingId;
      }

      id = R.id.txt_maxLegLength;
      MaterialTextInput txtMaxLegLength = ViewBindings.findChildViewById(rootView, id);
      if (txtMaxLegLength == null) {
        break missingId;
      }

      id = R.id.txt_minLegLength;
      MaterialTextInput txtMinLegLength = ViewBindings.findChildViewById(rootView, id);
      if (txtMinLegLength == null) {
        break missingId;
      }

      id = R.id.txtParameterSummary;
      TextView txtParameterSummary = ViewBindings.findChildViewById(rootView, id);
      if (txtParameterSummary == null) {
        break missingId;
      }

      id = R.id.txtParameterSummaryTitle;
      TextView txtParameterSummaryTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtParameterSummaryTitle == null) {
        break missingId;
      }

      id = R.id.txtProgress;
      TextView txtProgress = ViewBindings.findChildViewById(rootView, id);
      if (txtProgress == null) {
        break missingId;
      }

      id = R.id.txtResultInfo;
      TextView txtResultInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtResultInfo == null) {
        break missingId;
      }

      id = R.id.txtResultTitle;
      TextView txtResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtResultTitle == null) {
        break missingId;
      }

      // Reached only when all searches found a view; the root cast here is the only step after the
      // lookups that can still throw.
      return new ActivityAutoRouterBinding((ScrollView) rootView, barrier, cbBlockedAirspaces,
          cbMode, cbTerrainBuffer, cbWaypointTypes, ctDialog, ctDialogForm, ctParameterSummary,
          ctRoute, glLeftPadding, glRightPadding, glRightPaddingButtons, livePath, pbApplyRoute,
          pbAutoRoute, pbCancel, pbParameterSummaryEdit, pbSaveRoute, progressBar, txtAirspaceBuffer,
          txtAutoRouterInfo, txtCruiseAltitude, txtDialogTitle, txtLateralBuffer, txtMaxLegLength,
          txtMinLegLength, txtParameterSummary, txtParameterSummaryTitle, txtProgress, txtResultInfo,
          txtResultTitle);
    }
    // Converts the id left by the failed lookup into its resource name, in package:type/entry
    // form, so the message reads as a name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers cannot tell a missing view from other null errors
    // by type alone; only the message names the id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
