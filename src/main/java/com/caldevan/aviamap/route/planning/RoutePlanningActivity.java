package com.caldevan.aviamap.route.planning;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.melvetro.api.sync.SyncListener;
import co.melvetro.ot.oT;
import co.melvetro.ot.views.EdgeToEdgeActivity;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.ui.AircraftSelectorView;
import com.caldevan.aviamap.databinding.ActivityRoutePlanningBinding;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.ClimbWaypointInfo;
import com.caldevan.aviamap.route.ClimbWaypointView;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.route.manager.RouteManagementActivity;
import com.caldevan.aviamap.route.verify.Analysis;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.UnitPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that lays out the active route as a vertical list of waypoint, climb/descent and leg item
 * views, reusing them across updates. It finishes itself when the route has fewer than two legs at
 * start or no legs after a sync.
 */
public class RoutePlanningActivity extends EdgeToEdgeActivity  {

    private static final int REQUEST_CODE_ROUTE_MANAGEMENT = 2;


    RoutePlanningActivity context;
    ActivityRoutePlanningBinding ui;

    UnitPrefs unitPrefs;
    Menu menu;

    int routePadding;
    List<View> routeViews;
    ViewGroup vRouteLayout; //Same as ui.routePlanningRoute.getRoot(), but as a ViewGroup

    /**
     * These values are only used if the route is displayed in a ConstraintLayout
     */
    int leftColumnWidth; //The width of the Waypoint–view in the left column
    int rightColumnWidth;//The width of the right column holding the LegItemViews
    int climbWPAdditionalPadding; //Padding applied on top and bottom of the frame around a climb waypoint view

    int cardMarginVertical, cardMarginSide;

    //The intended result/status to communicate to the parent activity (main)
    Intent resultIntent;

    /**
     * The Route Listener
     */
    private final Route.OnRouteListener routeListener = new Route.OnRouteListener() {
        @Override
        public void onAddedLeg(Route route) {

        }

        @Override
        public void onRemovedLeg(Route route, int iRemovedIndex) {
        }

        @Override
        public void onLegsUpdated(Route route) {
            // Only leg updates trigger a rebuild; adding or removing a leg is expected to be
            // followed by onLegsUpdated.
            updateRouteViews();
        }
    };

    /**
     * Set ups the Route Views (adds WPs and climb/descend boxes accordingly).
     * In order to save resources, the views are reused whenever possible
     */
    private void updateRouteViews() {
        RoutePlanningActivity context = this.context;
        Route route = ActiveRoute.get(context);
        Analysis analysis = new Analysis(context, route);

        ui.cvGeneral.generalInfo.setAnalysis(analysis);

        // The margin dummy from the previous pass is always the last child. It must go before
        // reuse starts, or its id would collide with the index-based ids of the route views.
        if (vRouteLayout instanceof ConstraintLayout) {
            View viewToCheck = vRouteLayout.getChildAt(vRouteLayout.getChildCount() - 1); // Get the last view in the layout
            if (viewToCheck != null && viewToCheck.getTag() != null && viewToCheck.getTag().equals("MARGIN_DUMMY")) {
                vRouteLayout.removeViewAt(vRouteLayout.getChildCount() - 1); // Remove the last view
            }
        }


        Route route2 = ActiveRoute.get(context);
        // Each leg yields at least one waypoint view. In a ConstraintLayout a leg with no items
        // also yields a dummy, so for example legs with 2, 0 and 1 items give 2+2, 1+1 and 1+1
        // views, 8 in total.
        int viewIndex = 0; //index inside routeViews (aka. which view to modify). Note that this index is not the same as the index inside the route!

        for (int iLegIndex = 0; iLegIndex < route2.getLegCount(); iLegIndex++) { //LegIndex is the index inside route.
            Leg leg = route2.getLeg(iLegIndex);
            // Runs at least once, so a leg with no items still gets its waypoint view at item
            // index 0.
            for (int iLegItemIndex = 0; iLegItemIndex < Math.max(1, leg.getLegItemCount()); iLegItemIndex++) { //LegItemIndex is the index of the item inside the leg

                View viewToUpdate;
                if (routeViews.size() > viewIndex) { //We already have a view
                    viewToUpdate = routeViews.get(viewIndex);
                    boolean correctViewFound = false;
                    // Item 0 is the leg's waypoint. Later items are climb/descent points between
                    // leg items, matched by leg and position rather than by object identity.
                    if (iLegItemIndex == 0 && viewToUpdate instanceof PlanningWaypointView) { //A Waypoint view
                        if (((PlanningWaypointView) viewToUpdate).getLeg() == leg)
                            correctViewFound = true;
                    } else if (iLegItemIndex > 0 && viewToUpdate instanceof ClimbWaypointView) { //A Climb/Descent View
                        if (((ClimbWaypointView) viewToUpdate).isSame(leg, iLegItemIndex)) {
                            correctViewFound = true;
                        }
                    }
                    if (correctViewFound) { //Alright, we found the view we want here!
                        if (viewToUpdate instanceof PlanningWaypointView)
                            ((PlanningWaypointView) viewToUpdate).updateView();
                        else
                            ((ClimbWaypointView) viewToUpdate).updateView();
                    } else { //Rats, we need a different view type here
                        // Removing at viewIndex shifts the later views down, so the new view is
                        // inserted at the same index and later stale views are checked again on
                        // the next step.
                        removeViewFromRouteLayout(viewIndex);
                        if (iLegItemIndex == 0)
                            routeViews.add(viewIndex, new PlanningWaypointView(context, route2, leg));
                        else
                            routeViews.add(viewIndex, new ClimbWaypointView(context, route2, new ClimbWaypointInfo(iLegIndex, iLegItemIndex), null, !(vRouteLayout instanceof LinearLayout)));
                    }
                } else { //we need a new one

                    if (iLegItemIndex == 0)
                        routeViews.add(viewIndex, new PlanningWaypointView(context, route2, leg));
                    else
                        routeViews.add(viewIndex, new ClimbWaypointView(context, route2, new ClimbWaypointInfo(iLegIndex, iLegItemIndex), null, !(vRouteLayout instanceof LinearLayout)));
                }
                // Called for reused views too, because in a ConstraintLayout a reused view may
                // have moved and needs its id and constraints rewritten.
                addViewToRouteLayout(viewIndex);
                viewIndex++;

                // Now do the LegItemView

                if (iLegItemIndex < leg.getLegItemCount()) {
                    View viewToUpdate1;
                    if (routeViews.size() > viewIndex) { //We already have a view
                        viewToUpdate1 = routeViews.get(viewIndex);
                        boolean correctViewFound = false;

                        if (viewToUpdate1 instanceof LegItemView && ((LegItemView) viewToUpdate1).getLegItem() == leg.getLegItemByIndex(iLegItemIndex))
                            correctViewFound = true;

                        if (correctViewFound) { //Alright, we found the view we want here!
                            ((LegItemView) viewToUpdate1).updateView();
                        } else { //Rats, we need a different view type here
                            removeViewFromRouteLayout(viewIndex);
                            routeViews.add(viewIndex, new LegItemView(context, route2, leg, iLegItemIndex, vRouteLayout instanceof LinearLayout, !(vRouteLayout instanceof ConstraintLayout)));
                        }
                    } else //we need a new one
                        routeViews.add(viewIndex, new LegItemView(context, route2, leg, iLegItemIndex, vRouteLayout instanceof LinearLayout, !(vRouteLayout instanceof ConstraintLayout)));
                    addViewToRouteLayout(viewIndex);
                    viewIndex++;
                } else {
                    //Check if we need to add some space (the combining "DummyLegItemView")...
                    if (iLegIndex < route2.getLegCount() && leg.getLegItemCount() == 0 && vRouteLayout instanceof ConstraintLayout) {
                        View viewToUpdate2;
                        if (routeViews.size() > viewIndex) { //We already have a view
                            viewToUpdate2 = routeViews.get(viewIndex);
                            boolean correctViewFound = false;

                            if (viewToUpdate2 instanceof DummyLegItemView)
                                correctViewFound = true;

                            if (!correctViewFound) { //Rats, we need a different view type here
                                removeViewFromRouteLayout(viewIndex);
                                routeViews.add(viewIndex, new DummyLegItemView(context));
                            }
                        } else //we need a new one
                            routeViews.add(viewIndex, new DummyLegItemView(context));
                        addViewToRouteLayout(viewIndex);
                        viewIndex++;
                    }
                }
            }
        }


        // Drops trailing views left over when the route shrank. Each removal shrinks routeViews,
        // so the loop ends.
        while (routeViews.size() > viewIndex) {
            removeViewFromRouteLayout(viewIndex);
        }

        //In a ConstraintLayout, a trailing dummy view below the last route item provides the bottom margin
        if (vRouteLayout instanceof ConstraintLayout) {
            View view = new View(context);
            // The id is one past the last route view's id (views use index+1), so for example 8
            // route children give id 10. This keeps it distinct from the route views' ids.
            view.setId(vRouteLayout.getChildCount() + 2);
            view.setTag("MARGIN_DUMMY");

            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(leftColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Route views carry id index+1, so the child count equals the id of the last route
            // view. The dummy is therefore chained below it.
            params.topToBottom = vRouteLayout.getChildCount();
            params.topMargin = cardMarginVertical;
            vRouteLayout.addView(view, params);
        }
    }

    /**
     * Called when the config of the device changes. That is width, orientation, etc changes
     *
     * @param newConfig the new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateRouteViews();
    }

    /**
     * Removes a view in the route from the layout and from routeViews.
     */
    private void removeViewFromRouteLayout(int iViewIndex) {
        View removeView = routeViews.get(iViewIndex);
        // A ClimbWaypointView in a ConstraintLayout sits inside a wrapping FrameLayout, so the
        // wrapper is removed instead of leaving an empty frame behind.
        if (vRouteLayout instanceof LinearLayout || !(removeView instanceof ClimbWaypointView)) {
            ((ViewGroup) removeView.getParent()).removeView(removeView);
        } else {
            //For Climb Views that are not inside a LinearLayout, a FrameLayout between is added. That's our direct parent
            FrameLayout parent = (FrameLayout) removeView.getParent();
            ViewGroup grandParent = (ViewGroup) parent.getParent();
            grandParent.removeView(parent);
        }
        routeViews.remove(iViewIndex);
    }

    /**
     * Adds a view of the route in the layout.
     */
    private void addViewToRouteLayout(int iViewIndex) {
        View addView = routeViews.get(iViewIndex);

        if (vRouteLayout instanceof LinearLayout) {
            if (addView.getParent() == null) {
                vRouteLayout.addView(addView, iViewIndex);

                LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams) addView.getLayoutParams();
                newLayoutParams.bottomMargin = routePadding;
                // A reused LayoutParams may still carry the width of the previous view type, and
                // ConstraintLayout's MATCH_PARENT has the same value as the generic constant.
                newLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT; //If a WaypointView replaced a ClimbWaypointView (or vice versa), the width needs to be reset
                addView.setLayoutParams(newLayoutParams);
            }
        } else {

            // Ids are always viewIndex+1, so id 0 stays free for PARENT_ID. A mismatch means the
            // view moved and its constraints, which name neighbours by id, must be rebuilt.
            if (addView.getParent() == null || addView.getId() != iViewIndex + 1) { //The second case means the position inside the layout has changed
                addView.setId(iViewIndex + 1);

                if (addView instanceof LegItemView || addView instanceof DummyLegItemView) {
                    if (addView.getParent() == null) {
                        ConstraintLayout.LayoutParams newLayoutParams = new ConstraintLayout.LayoutParams(rightColumnWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                        newLayoutParams.setMargins(routePadding, 0, 0, 0);
                        ViewGroup.MarginLayoutParams viewMargins = (ViewGroup.MarginLayoutParams) addView.getLayoutParams();
                        if (viewMargins != null) {
                            newLayoutParams.setMargins(newLayoutParams.leftMargin, viewMargins.topMargin, viewMargins.rightMargin, viewMargins.bottomMargin);
                        }
                        // Id 1 is always the first waypoint view, so every right-column view
                        // starts after the left column. endToEnd 0 means the parent.
                        newLayoutParams.startToEnd = 1;
                        newLayoutParams.endToEnd = 0;
                        vRouteLayout.addView(addView, newLayoutParams);
                    }


                    ConstraintLayout.LayoutParams newLayoutParams = (ConstraintLayout.LayoutParams) addView.getLayoutParams();
                    // Sits between the left-column views directly above and below it, whose ids
                    // are iViewIndex and iViewIndex+2. This needs the index to match the final
                    // position.
                    newLayoutParams.topToBottom = iViewIndex;//iViewIndex needs to be correct here
                    newLayoutParams.bottomToTop = iViewIndex + 2;

                    addView.setLayoutParams(newLayoutParams);
                } else {
                    if (addView.getParent() == null) {
                        ViewGroup.MarginLayoutParams viewMargins = (ViewGroup.MarginLayoutParams) addView.getLayoutParams();
                        ConstraintLayout.LayoutParams newLayoutParams = new ConstraintLayout.LayoutParams(leftColumnWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        newLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;

                        if (addView instanceof ClimbWaypointView) { //En route waypoints are encapsulated by a frame layout
                            FrameLayout frame = new FrameLayout(context);
                            // The frame takes over the id, because constraints from neighbours
                            // must point to the view actually placed in the ConstraintLayout.
                            frame.setId(addView.getId());
                            frame.setPadding(0, climbWPAdditionalPadding, 0, climbWPAdditionalPadding);

                            //Sync the overall sizes
                            newLayoutParams.width += (viewMargins.leftMargin + viewMargins.rightMargin);

                            FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            viewLayoutParams.setMargins(viewMargins.leftMargin, viewMargins.topMargin, viewMargins.rightMargin, viewMargins.bottomMargin);
                            frame.addView(addView, viewLayoutParams);

                            addView = frame;
                        } else
                            newLayoutParams.setMargins(viewMargins.leftMargin, viewMargins.topMargin, viewMargins.rightMargin, viewMargins.bottomMargin);


                        vRouteLayout.addView(addView, newLayoutParams);
                    } else if (addView instanceof ClimbWaypointView) {
                        addView = (View) addView.getParent();
                        addView.setId(iViewIndex + 1);
                    }

                    ConstraintLayout.LayoutParams newLayoutParams = (ConstraintLayout.LayoutParams) addView.getLayoutParams();
                    if (iViewIndex == 0) {
                        newLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    } else {
                        // Left-column views chain below the previous view, which is a leg item or
                        // dummy in the right column whenever one exists.
                        newLayoutParams.topToBottom = iViewIndex; //iViewIndex needs to be correct here
                        newLayoutParams.topMargin = routePadding;
                    }
                    addView.setLayoutParams(newLayoutParams);
                }
            }
        }
    }

    /**
     * Used to inform the planning activity about global changes in the data management.
     */
    private final SyncListener.Query syncListener = new SyncListener.Query() {
        @Override
        public void onQueryFinished(Context c, List<String> changedSyncableNames) {
            boolean bUpdatePresetValues = false;
            boolean bUpdateRouteViews = false;

            if (changedSyncableNames.contains("user_wp")) {
                //If a user waypoint has changed, the main view needs to update the user Waypoints as well
                oT.Intent.addResult(context,
                        resultIntent,
                        "updateUserWaypoints",
                        true);

                bUpdateRouteViews = true;

            }

            // The aircraft model affects preset values and performance figures, so both refresh.
            if (changedSyncableNames.contains("ac_model")) {
                ui.cvGeneral.aircraftModelSelector.notifyDataSetChanged();
                bUpdatePresetValues = true;
                bUpdateRouteViews = true;
            }

            if (changedSyncableNames.contains("route")) {
                Route route = ActiveRoute.get(context);

                // Another sync can leave no active route, and this screen has nothing to show
                // then.
                if (route.getLegCount() == 0) {
                    context.finish();
                    return;
                } else {
                    updateTitleAndMenuItems();

                    ui.cvGeneral.aircraftModelSelector.setSelectedAircraftId(route.getAircraftModelId(context));

                }

                bUpdatePresetValues = true;
                bUpdateRouteViews = true;
            }

            if (bUpdatePresetValues) //Needs to be called before "updateRouteViews()" since changed default values might influence the analysis
                ui.cvGeneral.generalConfig.updateRoutePresetValues();

            if (bUpdateRouteViews) {
                updateRouteViews();
            }
        }

        @Override
        public void onQueryFailed(Context c) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        unitPrefs = UnitPrefs.getInstance(this);
        ui = ActivityRoutePlanningBinding.inflate(getLayoutInflater());
        setContentView(ui.getRoot());

        // A route needs at least two legs to plan. The return skips setup, so no route views or
        // listeners exist in that case.
        if (ActiveRoute.getInstance(context).getRoute().getLegCount() < 2) {
            finish();
            return;
        }

        ui.cvGeneral.generalInfo.setShowAircraftName(false);

        ui.cvGeneral.aircraftModelSelector.setListener(new AircraftSelectorView.AircraftSelectorListener() {
            @Override
            public void onAircraftSelected() {
                oT.Views.beginAnimation(ui.getRoot());
                ui.cvGeneral.generalConfig.updateRoutePresetValues();
            }

            @Override
            public void onAircraftModified() {
                updateRouteViews();
                ui.cvGeneral.generalConfig.updateRoutePresetValues();
            }
        });



        routeViews = new ArrayList<>();

        // Setup the route layout
        vRouteLayout = (ViewGroup) ui.routePlanningRoute.getRoot();
        // Clears any placeholder children from the inflated layout, so child positions match
        // routeViews indices.
        vRouteLayout.removeAllViews();
        routePadding = getResources().getDimensionPixelSize(R.dimen.routePlanning_Route_Padding);


        //Just a quick detection based on the layout
        if (vRouteLayout instanceof ConstraintLayout) {
            leftColumnWidth = getResources().getDimensionPixelSize(R.dimen.routePlanning_Route_LeftColumn_Width);
            rightColumnWidth = getResources().getDimensionPixelSize(R.dimen.routePlanning_Route_RightColumn_Width);
            // The column sizes are only needed for ConstraintLayout. Other layouts leave them at
            // 0.
            climbWPAdditionalPadding = oT.Graphics.cDP2PX(this, 4f);
            cardMarginVertical = context.getResources().getDimensionPixelOffset(co.melvetro.ot.R.dimen.cards_card_MarginVertical);
            cardMarginSide = context.getResources().getDimensionPixelOffset(co.melvetro.ot.R.dimen.cards_card_MarginSide);
        }


        updateRouteViews();

        //Fix the width issues with the LegItemViews.
        vRouteLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> {
                    // Runs only once after the first layout. Resizing here triggers another layout
                    // pass, which would otherwise loop.
                    if (bOnGlobalLayoutHandled) return;

                    boolean usingWiderLayout = LegItemView.usingWiderLayout(context);
                    LegItemView.MaxWidthsBundle maxWidthsBundle = null;

                    if (usingWiderLayout)
                        for (View view : routeViews) {
                            if (view instanceof LegItemView) {
                                // Collects the largest widths across all leg items so that every
                                // column lines up in the wider layout.
                                maxWidthsBundle = ((LegItemView) view).getMaxWidthsBundle(maxWidthsBundle);
                            }
                        }

                    LegItemView.LayoutMode layoutMode = new LegItemView.LayoutMode();
                    for (View view : routeViews) {
                        if (view instanceof LegItemView) {
                            LegItemView legItemView = (LegItemView) view;
                            if (usingWiderLayout) legItemView.setMinimumWidths(maxWidthsBundle);

                            // Narrows the layout mode that all leg items can fit, carried forward
                            // from view to view.
                            layoutMode = legItemView.getFittingLayoutMode(layoutMode);
                            if (layoutMode.isAllChecked(usingWiderLayout))
                                break; //When all compatible layouts have been checked, we can skip the other views
                        }
                    }

                    if (layoutMode.isAnythingSet(usingWiderLayout)) {
                        for (View view : routeViews) {
                            if (view instanceof LegItemView) {
                                LegItemView legItemView = (LegItemView) view;
                                legItemView.setLayoutMode(layoutMode);
                            }
                        }
                    }

                    bOnGlobalLayoutHandled = true;
                }
        );
    }
    /**
     * Declared after onCreate but initialised at construction, before the listener can run.
     */
    boolean bOnGlobalLayoutHandled = false; //to prevent updating this layout again and again. Otherwise this might cause an onGlobalLayout recall (and so on)


    @Override
    protected void onStart() {
        super.onStart();

        // The listeners are registered only while visible and are removed in onStop, so no updates
        // reach a stopped activity.
        ActiveRoute.getInstance(context).addListener(routeListener);
        Data.Sync.addListener(syncListener);
    }


    /**
     * Called when this activity is not in foreground anymore.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ActiveRoute.getInstance(context).removeListener(routeListener);

        Data.Sync.removeListener(syncListener);

    }


    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
        super.onActivityResult(iRequestCode, iResultCode, data);

        switch (iRequestCode) {
            case 1000:
                ui.cvGeneral.generalConfig.updateRoutePresetValues();
                updateRouteViews();

                // Passes the user-waypoint change on to the parent through the accumulated result
                // intent.
                if(data!=null && data.getBooleanExtra("updateUserWaypoints", false)) {
                    oT.Intent.addResult(context,
                            resultIntent,
                            "updateUserWaypoints",
                            true);
                }
                break;

            case REQUEST_CODE_ROUTE_MANAGEMENT:
                // A result of 1 or more means the active route was replaced, so this screen's
                // views are out of date and it closes.
                if(iResultCode>=1) { //If a new route has been loaded or a new one (based) has been saved
                    ActiveRoute.getInstance(context).save(context); //save the (new) active route
                    finish();
                }
                break;
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Intentionally empty; super is not called
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves on every pause so edits survive leaving the screen.
        ActiveRoute.getInstance(context).save(context);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu mMenu) {
        menu = mMenu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_planning, menu);

        updateTitleAndMenuItems();

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_save_route) {
            RouteTools.UIRefactorRoute(context, ActiveRoute.get(context), RouteTools.eRefactorRouteDialogModes.SaveRoute, null);
        } else if (id == R.id.action_close_route) {
            RouteTools.UICloseRoute(context);
        } else if (id == R.id.action_route_management) {
            Intent backHomeIntent = new Intent(context, RouteManagementActivity.class);
            oT.startActivityForResult(context, backHomeIntent, REQUEST_CODE_ROUTE_MANAGEMENT);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Updates a menu item and makes it appear or not appear
     */
    public void setVisibilityOfMenuItem(Integer ID, Boolean Vis) {

        // The menu is null until onCreateOptionsMenu runs, and sync callbacks may come earlier.
        // The resulting exception is swallowed.
        try {
            MenuItem mnu = menu.findItem(ID);
            if (mnu != null) {
                mnu.setVisible(Vis);
            }
        } catch (Exception ignored) {
        }
    }

    /** Updates the title and the visibility of the menu items according to the active route */
    public void updateTitleAndMenuItems() {
        Route route = ActiveRoute.get(context);

        if (route.getHasBeenSaved()) {
            setTitle(route.getName(context));
        } else
            setTitle(R.string.RoutePlanning);

        setVisibilityOfMenuItem(R.id.action_route_management, true);
        if (route.getLegCount() > 0) {
            setVisibilityOfMenuItem(R.id.action_close_route, true);
            setVisibilityOfMenuItem(R.id.action_save_route, true);
        } else {
            setVisibilityOfMenuItem(R.id.action_close_route, false);
            setVisibilityOfMenuItem(R.id.action_save_route, false);
        }
    }


    /**
     * An empty view which fills the right column in the constraint layout for legs without leg items
     */
    private static class DummyLegItemView extends View {
        public DummyLegItemView(Context context) {
            super(context);
        }
    }
}
