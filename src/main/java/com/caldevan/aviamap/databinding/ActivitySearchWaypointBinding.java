/*
 * Binds the activity_search_waypoint layout, giving callers the search controls, result
 * containers, progress and info views and the toolbar. Both inflate overloads end in bind, which
 * checks twelve children in order and treats the root RelativeLayout as searchViewMainViewGroup.
 * It also wraps the two info views in ViewInfoItemWithImageBinding. The first child it cannot find
 * aborts binding with a NullPointerException naming that id, so a built instance has every field
 * non-null.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import co.melvetro.views.ClearableEditText;
import co.melvetro.views.FancyComboBox;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.views.CoordsInput;

public final class ActivitySearchWaypointBinding implements ViewBinding {
  /**
   * Returned by getRoot; the same object is also stored as searchViewMainViewGroup.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnClearUserWaypoints;

  @NonNull
  public final FancyComboBox fancycomboSearchMode;

  @NonNull
  public final ProgressBar infoItemInfoProgressBar;

  /**
   * Not looked up by id: bind assigns the root view here, so it is identical to rootView.
   */
  @NonNull
  public final RelativeLayout searchViewMainViewGroup;

  @NonNull
  public final CoordsInput searchWaypointCoordsContainer;

  @NonNull
  public final ClearableEditText searchWaypointKeyword;

  @NonNull
  public final TextView searchWaypointMoreResultsPossible;

  /**
   * Holds a nested binding built from the searchWaypoint_NoResultsInfo view, not the view itself.
   */
  @NonNull
  public final ViewInfoItemWithImageBinding searchWaypointNoResultsInfo;

  @NonNull
  public final LinearLayout searchWaypointResults;

  @NonNull
  public final RelativeLayout searchWaypointSearchInProgress;

  /**
   * Same binding type as searchWaypointNoResultsInfo but built from a separate lookup, so the two
   * wrap different views.
   */
  @NonNull
  public final ViewInfoItemWithImageBinding searchWaypointSearchInfo;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, after checking each view argument for null.
   */
  private ActivitySearchWaypointBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton btnClearUserWaypoints, @NonNull FancyComboBox fancycomboSearchMode,
      @NonNull ProgressBar infoItemInfoProgressBar,
      @NonNull RelativeLayout searchViewMainViewGroup,
      @NonNull CoordsInput searchWaypointCoordsContainer,
      @NonNull ClearableEditText searchWaypointKeyword,
      @NonNull TextView searchWaypointMoreResultsPossible,
      @NonNull ViewInfoItemWithImageBinding searchWaypointNoResultsInfo,
      @NonNull LinearLayout searchWaypointResults,
      @NonNull RelativeLayout searchWaypointSearchInProgress,
      @NonNull ViewInfoItemWithImageBinding searchWaypointSearchInfo,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnClearUserWaypoints = btnClearUserWaypoints;
    this.fancycomboSearchMode = fancycomboSearchMode;
    this.infoItemInfoProgressBar = infoItemInfoProgressBar;
    this.searchViewMainViewGroup = searchViewMainViewGroup;
    this.searchWaypointCoordsContainer = searchWaypointCoordsContainer;
    this.searchWaypointKeyword = searchWaypointKeyword;
    this.searchWaypointMoreResultsPossible = searchWaypointMoreResultsPossible;
    this.searchWaypointNoResultsInfo = searchWaypointNoResultsInfo;
    this.searchWaypointResults = searchWaypointResults;
    this.searchWaypointSearchInProgress = searchWaypointSearchInProgress;
    this.searchWaypointSearchInfo = searchWaypointSearchInfo;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchWaypointBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root has no parent-derived layout params and is left for the
    // caller to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchWaypointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build fitting layout params, while attachToRoot false keeps
    // the returned view as the layout root that bind casts.
    View root = inflater.inflate(R.layout.activity_search_waypoint, parent, false);
    // Requesting attachment with a null parent throws a NullPointerException here, so parent is
    // required whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchWaypointBinding bind(@NonNull View rootView) {
    // Assigned before each lookup so that, after a break, it identifies the view that was not
    // found.
    int id;
    // Each null result breaks out to the throw below; only a full pass over all twelve lookups
    // reaches the return.
    missingId: {
      id = R.id.btn_clearUserWaypoints;
      ImageButton btnClearUserWaypoints = ViewBindings.findChildViewById(rootView, id);
      if (btnClearUserWaypoints == null) {
        break missingId;
      }

      id = R.id.fancycombo_SearchMode;
      FancyComboBox fancycomboSearchMode = ViewBindings.findChildViewById(rootView, id);
      if (fancycomboSearchMode == null) {
        break missingId;
      }

      id = R.id.infoItem_InfoProgressBar;
      ProgressBar infoItemInfoProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (infoItemInfoProgressBar == null) {
        break missingId;
      }

      // The root stands in for the main view group with no lookup and no change to id; a root of
      // another type throws ClassCastException here.
      RelativeLayout searchViewMainViewGroup = (RelativeLayout) rootView;

      id = R.id.searchWaypoint_Coords_Container;
      CoordsInput searchWaypointCoordsContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchWaypointCoordsContainer == null) {
        break missingId;
      }

      id = R.id.searchWaypoint_Keyword;
      ClearableEditText searchWaypointKeyword = ViewBindings.findChildViewById(rootView, id);
      if (searchWaypointKeyword == null) {
        break missingId;
      }

      id = R.id.searchWaypoint_MoreResultsPossible;
      TextView searchWaypointMoreResultsPossible = ViewBindings.findChildViewById(rootView, id);
      if (searchWaypointMoreResultsPossible == null) {
        break missingId;
      }

      id = R.id.searchWaypoint_NoResultsInfo;
      // Kept as a plain View because only its presence is checked here; the typed binding is built
      // from it next.
      View searchWaypointNoResultsInfo = ViewBindings.findChildViewById(rootView, id);
      if (searchWaypointNoResultsInfo == null) {
        break missingId;
      }
      // Wrapped only after the null check; an exception from the nested bind stops the remaining
      // lookups and propagates to the caller.
      ViewInfoItemWithImageBinding binding_searchWaypointNoResultsInfo = ViewInfoItemWithImageBinding.bind(searchWaypointNoResultsInfo);

      id = R.id.searchWaypoint_Results;
      LinearLayout searchWaypointResults = ViewBindings.findChildViewById(rootView, id);
      if (searchWaypointResults == null) {
        break missingId;
      }

      id = R.id.searchWaypoint_SearchInProgress;
      RelativeLayout searchWaypointSearchInProgress = ViewBindings.findChildViewById(rootView, id);
      if (searchWaypointSearchInProgress == null) {
        break missingId;
      }

      id = R.id.searchWaypoint_SearchInfo;
      View searchWaypointSearchInfo = ViewBindings.findChildViewById(rootView, id);
      if (searchWaypointSearchInfo == null) {
        break missingId;
      }
      // The second info view goes through the same wrapping, giving a separate nested binding.
      ViewInfoItemWithImageBinding binding_searchWaypointSearchInfo = ViewInfoItemWithImageBinding.bind(searchWaypointSearchInfo);

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is passed both as rootView and as searchViewMainViewGroup; the earlier cast
      // already proved it a RelativeLayout, so this cast cannot fail.
      return new ActivitySearchWaypointBinding((RelativeLayout) rootView, btnClearUserWaypoints,
          fancycomboSearchMode, infoItemInfoProgressBar, searchViewMainViewGroup,
          searchWaypointCoordsContainer, searchWaypointKeyword, searchWaypointMoreResultsPossible,
          binding_searchWaypointNoResultsInfo, searchWaypointResults,
          searchWaypointSearchInProgress, binding_searchWaypointSearchInfo, swipeRefresh, toolbar);
    }
    // Example: if every view up to searchWaypoint_Results exists but
    // searchWaypoint_SearchInProgress does not, id equals that id and the message ends with its
    // resource name; searchWaypoint_SearchInfo, swipe_refresh and toolbar are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
