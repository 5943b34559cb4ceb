/*
 * Lets the user pick a waypoint by free keyword, by airport, navaid, reporting point or
 * user-waypoint name, or by typed coordinates. The chosen type, id and coordinates are handed to
 * oT.Intent.addResult together with res before the activity finishes. Input events go to
 * performSearch, which starts an AsyncSearch for name modes or builds the state directly for
 * coordinates. The finished SearchStateHolder is published to the static Data.searchActivityState,
 * and showResults turns it into WaypointViews. Because that holder outlives the activity, onCreate
 * can rebuild the last search, and showSearchHint and showNoResults clear it. The show* methods
 * switch between four panels (hint, no results, in progress, results), and a lock-guarded flag
 * keeps a delayed progress panel from covering results that are already shown.
 */
package com.caldevan.aviamap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.api.sync.SyncListener;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GeoEnum;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.LegacyAsyncTask;
import co.melvetro.views.IMonitoringEditText;

import com.caldevan.aviamap.databinding.ActivitySearchWaypointBinding;
import com.caldevan.aviamap.db.dbUserWaypoint;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.views.CoordsInput;
import com.caldevan.aviamap.views.WaypointView;
import com.caldevan.aviamap.waypoints.user.UserWaypointTools;

import java.util.List;

public class SearchWaypointActivity extends AppCompatActivity {

    /**
     * Boolean extra read in onCreate; when true the default AppTheme is not applied, so the
     * launcher's theme stays in effect.
     */
    public static final String EXTRA_DIALOG_MODE = "dialogMode";

    /**
     * Extra keys handed to oT.Intent.addResult with res; RESULT_TYPE starts at -1 in onCreate and
     * is overwritten only when a result view is clicked.
     */
    public static final String RESULT_TYPE = "resultType";
    public static final String RESULT_ID = "resultID";
    public static final String RESULT_LAT = "lat";
    public static final String RESULT_LNG = "lng";
    public static final String RESULT_UPDATE_USER_WAYPOINTS = "updateUserWaypoints";

    /**
     * Values shared by the search-mode combo, performSearch, setSearchBy, showResults and
     * SearchStateHolder.SearchMode; the keyword, airport, navaid, reporting-point and
     * user-waypoint modes take the keyword path and only SEARCH_MODE_COORDS uses the coordinates
     * input.
     */
    private static final int SEARCH_MODE_KEYWORD = 1;
    private static final int SEARCH_MODE_AIRPORT = 2;
    private static final int SEARCH_MODE_NAVAID = 3;
    private static final int SEARCH_MODE_REPORTING_POINT = 4;
    private static final int SEARCH_MODE_USER_WAYPOINT = 5;
    private static final int SEARCH_MODE_COORDS = 6;
    /**
     * Computed once in onCreate and otherwise written only by the purge handler, which sets it to
     * false; it decides whether an empty keyword in user-waypoint mode lists everything or falls
     * back to the hint.
     */
    private boolean bDbHasUserWaypoints;
    SearchWaypointActivity context;
    ActivitySearchWaypointBinding ui;
    Intent res = new Intent();
    /**
     * Created with the activity, so the delayed progress runnable posted in showSearchInProgress
     * runs on that thread's looper, where it may touch the views.
     */
    Handler handler = new Handler();
    /**
     * Set by showSearchInProgress and cleared by showResults or by the delayed runnable itself,
     * always under showSearchInProgressLock; the progress panel is shown only if the flag is still
     * set when the delay ends.
     */
    private transient boolean bShowSearchInProgressPending = false;
    private final Object showSearchInProgressLock = new Object();
    /**
     * Delay handed to the keyword field's text-change listener registration at the end of
     * onCreate.
     */
    private final long INSTANT_SEARCH_TIMEOUT = 250;
    /**
     * Handles the keyboard action key: hides the keyboard, then searches with the current input,
     * and returns true so the action counts as handled.
     */
    private final TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            oT.Device.hideKeyboard(context, v);
            performSearch();
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // A non-zero count lets an empty keyword in user-waypoint mode list every stored waypoint
        // instead of showing the hint.
        bDbHasUserWaypoints = DataTools.getDB(this).userWaypointDao().getCount() > 0;

        // apply the default theme unless launched in dialog mode
        if (!getIntent().getBooleanExtra(EXTRA_DIALOG_MODE, false))
            super.setTheme(co.melvetro.ot.R.style.AppTheme);

        setTitle(R.string.title_activity_searchWaypoint);

        ui = ActivitySearchWaypointBinding.inflate(getLayoutInflater());

        setContentView(ui.getRoot());

        // Both toolbar content insets are set to 10 dp, converted to pixels for this display.
        ui.toolbar.setContentInsetsAbsolute(oT.Graphics.cDP2PX(context, 10), oT.Graphics.cDP2PX(context, 10));

        // results are collected in res and default to "no result"
        oT.Intent.addResult(context, res, RESULT_TYPE, -1);

        ui.searchWaypointKeyword.setOnEditorActionListener(searchEditorActionListener);
        // Clearing the field resets the panels to the hint and drops the shared search state, so
        // reopening the screen also starts from the hint.
        ui.searchWaypointKeyword.setOnClearButtonClickedListener(() -> {
            showSearchHint();
            Data.searchActivityState = null;
        });
        // The purge button hides while the clear button is visible, meaning text is present; it
        // returns only when the text is gone, the mode is user waypoints and the database has
        // entries.
        ui.searchWaypointKeyword.setOnClearButtonVisibilityChangedListener(visible -> {
            if (visible) {
                ui.btnClearUserWaypoints.setVisibility(View.GONE);
            } else if (bDbHasUserWaypoints)
                if (ui.fancycomboSearchMode.getSelectedValue() == SEARCH_MODE_USER_WAYPOINT)
                    ui.btnClearUserWaypoints.setVisibility(View.VISIBLE);
        });
        // A paste starts a search at once; copy and cut are ignored.
        ui.searchWaypointKeyword.setOnCopyPasteCutListener(new IMonitoringEditText.OnCopyPasteCutListener() {
            @Override
            public void onPaste(View v) {
                oT.Device.hideKeyboard(context, v);
                performSearch();
            }

            @Override
            public void onCopy(View monitoringEditText) { }

            @Override
            public void onCut(View monitoringEditText) { }
        });

        // A search runs whenever the coordinates input reports a change. The default hemispheres
        // come from the dLat and dLng extras: a missing extra falls back to 1, which gives North
        // or East, and a value below zero such as dLat = -33.9 gives South.
        ui.searchWaypointCoordsContainer
                .setListener(coordsIn -> performSearch())
                .setDefaultCardinalDirections(getIntent().getDoubleExtra("dLat", 1) >= 0 ? GeoEnum.CardinalDirections.North : GeoEnum.CardinalDirections.South, getIntent().getDoubleExtra("dLng", 1) >= 0 ? GeoEnum.CardinalDirections.East : GeoEnum.CardinalDirections.West)
                .setCoordsAndFormat(null, GeoEnum.eCoordsFormats.DegreesMinutesSeconds)
                .setStyleForDarkBackground();

        ui.searchWaypointNoResultsInfo.infoItemInfoText.setText(R.string.searchWaypoint_Hint_NoResults);

        ui.searchWaypointResults.removeAllViews();
        // Pull-to-refresh starts disabled and is switched on only by showSearchHint, showResults
        // or showNoResults for the modes that use sync.
        ui.swipeRefresh.setEnabled(false);
        ui.swipeRefresh.setColorSchemeResources(co.melvetro.ot.R.color.accent);
        // With a network a sync starts and syncListener stops the spinner when it finishes or
        // fails; without one the spinner is stopped here at once.
        ui.swipeRefresh.setOnRefreshListener(() -> {
            if (oT.Device.isNetworkAvailableWithToast(context))
                Data.Sync.syncWithAPI(context, false);
            else
                ui.swipeRefresh.setRefreshing(false);
        });

        // Restores the last mode, or keyword mode with no saved state. bUserAction is false, so
        // there is no animation, and an empty field with a saved state keeps that state for the
        // restore below.
        setSearchBy(Data.searchActivityState != null ? Data.searchActivityState.SearchMode : SEARCH_MODE_KEYWORD, false);

        if (Data.searchActivityState == null) {
            ui.searchWaypointSearchInfo.getRoot().setVisibility(View.VISIBLE);
            ui.searchWaypointNoResultsInfo.getRoot().setVisibility(View.GONE);
            ui.searchWaypointSearchInProgress.setVisibility(View.GONE);
            ui.searchWaypointResults.setVisibility(View.GONE);
            ui.searchWaypointMoreResultsPossible.setVisibility(View.GONE);
        } else {
            // The saved input goes back into the matching widget, and showResults redraws the
            // saved results without running the query again.
            if (Data.searchActivityState.SearchMode == SEARCH_MODE_COORDS)
                ui.searchWaypointCoordsContainer
                        .setInput(Data.searchActivityState.coordsInput)
                        .hideKeyboard();
            else {
                ui.searchWaypointKeyword.setText(Data.searchActivityState.sKeyword);
                oT.Device.hideKeyboard(context, ui.searchWaypointKeyword.getEditText());
            }

            showResults();
        }

        // Registered after the first setSearchBy call, so selecting the mode during setup does not
        // trigger it; later selections count as user actions.
        ui.fancycomboSearchMode.setOnValueSelectedListener(searchMode -> setSearchBy(searchMode, true));

        ui.btnClearUserWaypoints.setOnClickListener(onPurgeUserWaypointsClickListener);

        // Registered after the saved keyword has been put back. An empty or whitespace-only text
        // returns to the hint, except in user-waypoint mode with stored entries, where
        // performSearch lists them all.
        ui.searchWaypointKeyword.setOnTextChangedListener(s -> {
            int selectedMode = ui.fancycomboSearchMode.getSelectedValue();
            if (s.trim().isEmpty()) {
                if (!(selectedMode == SEARCH_MODE_USER_WAYPOINT && bDbHasUserWaypoints)) {
                    showSearchHint();
                    Data.searchActivityState = null;
                    return;
                }
            }
            performSearch();
        }, INSTANT_SEARCH_TIMEOUT);
    }

    /**
     * Stops the pull-to-refresh spinner whether the sync query succeeds or fails; the list of
     * changed names is not used.
     */
    private final SyncListener.Query syncListener = new SyncListener.Query() {
        @Override
        public void onQueryFinished(Context context, List<String> changedSyncableNames) {
            ui.swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onQueryFailed(Context context) {
            ui.swipeRefresh.setRefreshing(false);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached only between onStart and onStop, so sync callbacks reach the
        // views only while the activity is started.
        Data.Sync.addListener(syncListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Data.Sync.removeListener(syncListener);
    }

    /**
     * Reads the selected mode and either starts a background keyword search or resolves the
     * coordinates input on the UI thread.
     */
    private void performSearch(){
        int selectedMode = ui.fancycomboSearchMode.getSelectedValue();
        switch (selectedMode) {
            case SEARCH_MODE_AIRPORT:
            case SEARCH_MODE_NAVAID:
            case SEARCH_MODE_REPORTING_POINT:
            case SEARCH_MODE_KEYWORD:
            case SEARCH_MODE_USER_WAYPOINT:
                String sKeyword = ui.searchWaypointKeyword.getText().toString().trim();
                // An empty keyword is rejected with an alert in every keyword mode except user
                // waypoints, where AsyncSearch treats it as a request for all stored entries.
                if (sKeyword.isEmpty() && selectedMode != SEARCH_MODE_USER_WAYPOINT) {
                    oT.Alert.OkOnly(context, R.string.searchWaypoint_Alert_InvalidInput_Title, R.string.searchWaypoint_Alert_Invalid_Keyword);
                    return;
                }
                showSearchInProgress();
                // The progress panel appears only if this search takes longer than the 500 ms
                // delay in showSearchInProgress.
                new AsyncSearch(selectedMode, sKeyword).execute(context);
                break;
            case SEARCH_MODE_COORDS:
                // Coordinate mode needs no query: the typed value and whether its map tile is
                // selected are enough for showResults to show a single waypoint or the
                // outside-area notice.
                Data.searchActivityState = new SearchStateHolder();

                Data.searchActivityState.SearchMode = SEARCH_MODE_COORDS;
                Data.searchActivityState.coordsInput = ui.searchWaypointCoordsContainer.getInputHolder();
                Data.searchActivityState.coords = ui.searchWaypointCoordsContainer.getValue();
                Data.searchActivityState.bCoordsWithinDownloadedArea = MapSettings.getInstance(context).isTileSelected(context, Data.searchActivityState.coords);

                context.showResults();
                break;
        }
    }

    /**
     * Selects the mode in the combo, sets the hint and visible input for it, then either searches
     * again with the existing input or shows the hint. bUserAction separates a user's choice
     * (animate, show the keyboard, drop old state) from the restore in onCreate.
     */
    private void setSearchBy(final int SearchMode, boolean bUserAction) {

        if (bUserAction)
            oT.Views.beginAnimation(ui.searchViewMainViewGroup);

        ui.fancycomboSearchMode.setSelectedValue(SearchMode);

        // Only keyword and user-waypoint modes can keep pull-to-refresh enabled; the display
        // methods may switch it on again later.
        if (SearchMode != SEARCH_MODE_KEYWORD && SearchMode != SEARCH_MODE_USER_WAYPOINT)
            ui.swipeRefresh.setEnabled(false);

        // hide the purge button on every mode switch
        ui.btnClearUserWaypoints.setVisibility(View.GONE);

        switch (SearchMode) {
            case SEARCH_MODE_AIRPORT:
            case SEARCH_MODE_NAVAID:
            case SEARCH_MODE_REPORTING_POINT:
            case SEARCH_MODE_KEYWORD:
            case SEARCH_MODE_USER_WAYPOINT:
                switch (SearchMode) {
                    case SEARCH_MODE_AIRPORT:
                        ui.searchWaypointKeyword.setHint(R.string.searchWaypoint_Hint_Airport);
                        break;
                    case SEARCH_MODE_NAVAID:
                        ui.searchWaypointKeyword.setHint(R.string.searchWaypoint_Hint_Navaid);
                        break;
                    case SEARCH_MODE_REPORTING_POINT:
                        ui.searchWaypointKeyword.setHint(R.string.searchWaypoint_Hint_ReportingPoint);
                        break;
                    case SEARCH_MODE_USER_WAYPOINT:
                        ui.searchWaypointKeyword.setHint(R.string.searchWaypoint_Hint_UserWaypoint);
                        break;
                    case SEARCH_MODE_KEYWORD:
                        ui.searchWaypointKeyword.setHint(R.string.searchWaypoint_Hint_Keyword);
                        break;
                }

                ui.searchWaypointKeyword.setVisibility(View.VISIBLE);
                ui.searchWaypointCoordsContainer.setVisibility(View.GONE);

                // Example: switching to user waypoints with an empty field and stored entries
                // lists them all at once. In any other mode the empty field shows the hint, and a
                // user switch also discards the previous state.
                if (ui.searchWaypointKeyword.getText().toString().isEmpty()) {
                    if (bUserAction && SearchMode == SEARCH_MODE_USER_WAYPOINT && bDbHasUserWaypoints)
                        performSearch();
                    else {
                        // During the restore in onCreate with saved state, neither the keyboard
                        // nor the state is touched, so showResults can redraw the saved results
                        // afterwards.
                        if (bUserAction || Data.searchActivityState == null) {
                            oT.Device.showKeyboard(context, ui.searchWaypointKeyword.getEditText());
                            Data.searchActivityState = null;
                        }
                        showSearchHint();
                    }
                } else
                    performSearch();
                break;
            case SEARCH_MODE_COORDS:
                ui.searchWaypointKeyword.setVisibility(View.GONE);
                ui.searchWaypointCoordsContainer.setVisibility(View.VISIBLE);

                // Same rule for the coordinates input: existing input is searched again, otherwise
                // the hint is shown and, on a user switch or with no saved state, the keyboard
                // opens and the state is dropped.
                if (!ui.searchWaypointCoordsContainer.hasInput()) {
                    if (bUserAction || Data.searchActivityState == null) {
                        ui.searchWaypointCoordsContainer.showKeyboard();
                        Data.searchActivityState = null;
                    }
                    showSearchHint();
                } else
                    performSearch();

                break;
        }
    }

    /**
     * Shows only the hint panel and adds a mode-specific paragraph for user-waypoint, keyword and
     * coordinates mode; the airport, navaid and reporting-point modes get the base hint alone.
     */
    private void showSearchHint() {
        ui.searchWaypointSearchInfo.getRoot().setVisibility(View.VISIBLE);
        ui.searchWaypointNoResultsInfo.getRoot().setVisibility(View.GONE);
        ui.searchWaypointSearchInProgress.setVisibility(View.GONE);
        ui.searchWaypointResults.setVisibility(View.GONE);
        ui.searchWaypointMoreResultsPossible.setVisibility(View.GONE);

        String hintMessage = context.getString(R.string.searchWaypoint_Hint);

        switch (ui.fancycomboSearchMode.getSelectedValue()) {
            case SEARCH_MODE_USER_WAYPOINT:
                hintMessage += "\n\n" + context.getString(R.string.searchWaypoint_Hint_NoUserWaypoints);
                break;
            case SEARCH_MODE_KEYWORD:
                hintMessage += "\n\n" + context.getString(R.string.searchWaypoint_Hint_Keyword_Coords);
                break;
            case SEARCH_MODE_COORDS:
                hintMessage += "\n\n" + context.getString(R.string.searchWaypoint_Hint_Coords);
                break;
        }
        ui.searchWaypointSearchInfo.infoItemInfoText.setText(hintMessage);
        // Pull-to-refresh is enabled here only in user-waypoint mode, and only when
        // Data.Sync.useSync allows it.
        ui.swipeRefresh.setEnabled(
            ui.fancycomboSearchMode.getSelectedValue() == SEARCH_MODE_USER_WAYPOINT &&
            Data.Sync.useSync(context));
    }

    /**
     * Marks a progress display as pending and posts it for 500 ms later. Example: results arrive
     * after 200 ms, showResults clears the flag, and when the runnable runs at 500 ms it changes
     * nothing, so there is no flicker.
     */
    private void showSearchInProgress() {
        synchronized (showSearchInProgressLock) {
            bShowSearchInProgressPending = true;
        }

        // Both checking and clearing the flag happen under the lock, so this runnable and
        // showResults cannot both act on the same pending request.
        Runnable showSearchInProgress = () -> {
            synchronized (showSearchInProgressLock) {
                if (bShowSearchInProgressPending) {
                    bShowSearchInProgressPending = false;

                    oT.Views.beginAnimation(ui.getRoot());

                    ui.searchWaypointSearchInfo.getRoot().setVisibility(View.GONE);
                    ui.searchWaypointNoResultsInfo.getRoot().setVisibility(View.GONE);
                    ui.searchWaypointSearchInProgress.setVisibility(View.VISIBLE);
                    ui.searchWaypointResults.setVisibility(View.GONE);
                    ui.searchWaypointMoreResultsPossible.setVisibility(View.GONE);

                    ui.btnClearUserWaypoints.setVisibility(View.GONE);
                }
            }
        };

        handler.postDelayed(showSearchInProgress, 500);
    }

    /**
     * Shows the no-results panel with one of three messages: the outside-area text when coords is
     * given, the hint for user-waypoint mode with an empty database, or the generic no-results
     * text.
     */
    private void showNoResults(Coordinates coords) {
        ui.searchWaypointSearchInfo.getRoot().setVisibility(View.GONE);
        ui.searchWaypointNoResultsInfo.getRoot().setVisibility(View.VISIBLE);
        ui.searchWaypointSearchInProgress.setVisibility(View.GONE);
        ui.searchWaypointResults.setVisibility(View.GONE);
        ui.searchWaypointMoreResultsPossible.setVisibility(View.GONE);

        // With an empty database in user-waypoint mode, showSearchHint replaces the panels just
        // set above with the hint, which includes the no-user-waypoints text.
        if (coords != null)
            showCoordsOutsideDownloadedArea(coords);
        else if (Data.searchActivityState != null && Data.searchActivityState.SearchMode == SEARCH_MODE_USER_WAYPOINT && !bDbHasUserWaypoints)
            showSearchHint();
        else {
            ui.searchWaypointNoResultsInfo.infoItemInfoText.setText(context.getString(R.string.searchWaypoint_Hint_NoResults));

            if (Data.searchActivityState != null)
                ui.swipeRefresh.setEnabled(
                    (Data.searchActivityState.SearchMode == SEARCH_MODE_KEYWORD || Data.searchActivityState.SearchMode == SEARCH_MODE_USER_WAYPOINT) &&
                    Data.Sync.useSync(context));
        }

        // Dropping the shared state means that a later onCreate opens with the hint instead of
        // repeating an empty search.
        Data.searchActivityState = null;
    }

    /**
     * Makes the no-results panel visible with the placeholder {coords} in the message replaced by
     * the formatted position; callers decide whether the results panel stays visible too.
     */
    private void showCoordsOutsideDownloadedArea(Coordinates coords) {
        ui.searchWaypointNoResultsInfo.getRoot().setVisibility(View.VISIBLE);
        ui.searchWaypointNoResultsInfo.infoItemInfoText.setText(context.getString(R.string.searchWaypoint_Hint_NoResults_CoordsOutsideOfScope).replace("{coords}", oT.Geo.formatCoords(context, coords)));
    }

    /**
     * Renders Data.searchActivityState. It clears any pending progress display, empties the
     * results container, then adds a coordinates view if one applies and up to ten views per
     * result list.
     */
    private void showResults() {
        synchronized (showSearchInProgressLock) {
            bShowSearchInProgressPending = false;

            // Animates only when the progress panel was on screen, so a fast search changes panels
            // without animation.
            if (ui.searchWaypointSearchInProgress.getVisibility() == View.VISIBLE)
                oT.Views.beginAnimation(ui.searchViewMainViewGroup);

            ui.searchWaypointSearchInfo.getRoot().setVisibility(View.GONE);
            ui.searchWaypointNoResultsInfo.getRoot().setVisibility(View.GONE);
            ui.searchWaypointSearchInProgress.setVisibility(View.GONE);
            ui.searchWaypointResults.setVisibility(View.VISIBLE);
            ui.searchWaypointResults.removeAllViews();
            ui.searchWaypointMoreResultsPossible.setVisibility(View.GONE);
        }

        // Reached when an AsyncSearch publishes a null holder or the state was cleared in the
        // meantime.
        if (Data.searchActivityState == null) {
            showNoResults(null);
            return;
        }

        ui.swipeRefresh.setEnabled((Data.searchActivityState.SearchMode == SEARCH_MODE_KEYWORD ||
                                    Data.searchActivityState.SearchMode == SEARCH_MODE_USER_WAYPOINT) &&
                                    Data.Sync.useSync(context));

        // The purge button is offered only when user-waypoint mode listed everything, meaning an
        // empty keyword, and the list is not empty.
        ui.btnClearUserWaypoints.setVisibility(Data.searchActivityState.SearchMode == SEARCH_MODE_USER_WAYPOINT && Data.searchActivityState.sKeyword.isEmpty() && !Data.searchActivityState.userWaypoints.isEmpty() ? View.VISIBLE : View.GONE);

        // Coordinates found outside the selected map tiles end the rendering in coordinates mode;
        // in keyword mode the notice is shown and the name results are still listed below it.
        if (Data.searchActivityState.coords != null)
            if (!Data.searchActivityState.bCoordsWithinDownloadedArea) {
                if (Data.searchActivityState.SearchMode == SEARCH_MODE_COORDS) {
                    showNoResults(Data.searchActivityState.coords);
                    return;
                }
                showCoordsOutsideDownloadedArea(Data.searchActivityState.coords);
            } else
                new WaypointView(context, Data.searchActivityState.coords, ui.searchWaypointResults).setOnClickListener(view -> {
                    oT.Intent.addResult(context, res, RESULT_TYPE, Data.eWaypointTypes.waypoint.getValue());
                    oT.Intent.addResult(context, res, RESULT_LAT, Data.searchActivityState.coords.lat());
                    oT.Intent.addResult(context, res, RESULT_LNG, Data.searchActivityState.coords.lng());
                    context.finish();
                });

        // A holder with no lists and no coordinates counts as no results.
        if (Data.searchActivityState.airports == null && Data.searchActivityState.navaids == null && Data.searchActivityState.reportingPoints == null && Data.searchActivityState.coords == null && Data.searchActivityState.userWaypoints == null) {
            context.showNoResults(null);
            return;
        }

        // Coordinates mode has no lists to render, so it ends after the coordinate handling above.
        if (Data.searchActivityState.SearchMode != SEARCH_MODE_COORDS) {
            boolean bMoreResultsPossible = false;
            boolean bNoResultsFound = true;
            // True only when user-waypoint mode was searched with an empty keyword, which fetched
            // the whole table with getAll; that list is shown without the ten-item limit.
            boolean bSearchAll = Data.searchActivityState.SearchMode == SEARCH_MODE_USER_WAYPOINT && Data.searchActivityState.sKeyword.isEmpty();

            // The lists are always rendered in a fixed order: airports, navaids, reporting points,
            // then user waypoints; null lists are skipped.
            for (int i = 0; i < 4; i++) {
                List<?> list = null;
                if (i == 0 && Data.searchActivityState.airports != null)
                    list = Data.searchActivityState.airports;
                else if (i == 1 && Data.searchActivityState.navaids != null)
                    list = Data.searchActivityState.navaids;
                else if (i == 2 && Data.searchActivityState.reportingPoints != null)
                    list = Data.searchActivityState.reportingPoints;
                else if (i == 3 && Data.searchActivityState.userWaypoints != null)
                    list = Data.searchActivityState.userWaypoints;

                if (list != null) {
                    // AsyncSearch asks for at most 11 items per keyword query. Example: 11
                    // airports come back, iLimit is 10, ten views are built and the extra item
                    // sets the more-results flag.
                    int iLimit = bSearchAll ? list.size() : Math.min(10, list.size());

                    for (int j = 0; j < iLimit; j++) {
                        if (bNoResultsFound)
                            bNoResultsFound = false;

                        Object o = list.get(j);

                        // A user waypoint is displayed from its data field, while other items are
                        // passed to WaypointView directly.
                        WaypointView view = o instanceof dbUserWaypoint ?
                                new WaypointView(context, ((dbUserWaypoint) list.get(j)).data, ui.searchWaypointResults) :
                                new WaypointView(context, list.get(j), ui.searchWaypointResults);
                        // The click checks the captured item's runtime type to choose the result
                        // type. Airports, navaids and reporting points return their id, user
                        // waypoints return their uid as a string, and every type returns latitude
                        // and longitude before the activity finishes.
                        view.setOnClickListener(view1 -> {
                            if (o instanceof Airport) {
                                Airport airport = (Airport) o;
                                oT.Intent.addResult(context, res, RESULT_TYPE, Data.eWaypointTypes.airport.getValue());
                                oT.Intent.addResult(context, res, RESULT_ID, airport.id);
                                oT.Intent.addResult(context, res, RESULT_LAT, airport.coords.lat());
                                oT.Intent.addResult(context, res, RESULT_LNG, airport.coords.lng());
                            } else if (o instanceof Navaid) {
                                Navaid navaid = (Navaid) o;
                                oT.Intent.addResult(context, res, RESULT_TYPE, Data.eWaypointTypes.navaid.getValue());
                                oT.Intent.addResult(context, res, RESULT_ID, navaid.id);
                                oT.Intent.addResult(context, res, RESULT_LAT, navaid.coords.lat());
                                oT.Intent.addResult(context, res, RESULT_LNG, navaid.coords.lng());
                            } else if (o instanceof ReportingPoint) {
                                ReportingPoint rp = (ReportingPoint) o;
                                oT.Intent.addResult(context, res, RESULT_TYPE, Data.eWaypointTypes.reportingPoint.getValue());
                                oT.Intent.addResult(context, res, RESULT_ID, rp.id);
                                oT.Intent.addResult(context, res, RESULT_LAT, rp.coords.lat());
                                oT.Intent.addResult(context, res, RESULT_LNG, rp.coords.lng());
                            } else if (o instanceof dbUserWaypoint) {
                                dbUserWaypoint uw = (dbUserWaypoint) o;
                                oT.Intent.addResult(context, res, RESULT_TYPE, Data.eWaypointTypes.userWaypoint.getValue());
                                oT.Intent.addResult(context, res, RESULT_ID, String.valueOf(uw.uid));
                                oT.Intent.addResult(context, res, RESULT_LAT, uw.data.lat());
                                oT.Intent.addResult(context, res, RESULT_LNG, uw.data.lng());
                            }
                            context.finish();
                        });
                    }
                    // The flag is set when a limited list held more items than were shown; it is
                    // never set in show-all mode.
                    if (!bSearchAll && list.size() > iLimit)
                        bMoreResultsPossible = true;
                }
            }

            // The more-results banner wins over no-results. A coordinates view counts as a result,
            // so empty lists with coordinates do not show no-results.
            if (bMoreResultsPossible) {
                context.ui.searchWaypointMoreResultsPossible.setVisibility(View.VISIBLE);
            } else if (bNoResultsFound && Data.searchActivityState.coords == null) {
                context.showNoResults(null);
            }
        }
    }

    /**
     * Holds a finished search: the mode, its input, one list per source and the parsed
     * coordinates. One instance is shared through Data.searchActivityState, so onCreate and
     * showResults can rebuild the screen from it.
     */
    public static class SearchStateHolder {
        /**
         * Lists that a mode did not query stay null, and showResults uses that to skip their
         * section.
         */
        public int SearchMode;
        public String sKeyword = "";
        public CoordsInput.InputHolder coordsInput = null;

        public List<Airport> airports = null;
        public List<Navaid> navaids = null;
        public List<ReportingPoint> reportingPoints = null;
        public List<dbUserWaypoint> userWaypoints = null;
        public Coordinates coords = null;
        public boolean bCoordsWithinDownloadedArea = false;

        /**
         * Runs the stored keyword or user-waypoint search again and publishes the new state; the
         * screen is refreshed only when the given context is this activity.
         */
        public void updateUserWaypointSearch(Context context) {
            if (SearchMode == SEARCH_MODE_USER_WAYPOINT || SearchMode == SEARCH_MODE_KEYWORD)
                new AsyncSearch(SearchMode, sKeyword).execute(context);
        }
    }

    /**
     * Runs the queries for one keyword search off the UI thread. The context passed to execute is
     * used for database access and returned, so onPostExecute can refresh the screen when it is
     * this activity.
     */
    private static class AsyncSearch extends LegacyAsyncTask<Context, Void, Context> {

        int Search_Mode;
        String sKeyword;
        SearchStateHolder state;

        public AsyncSearch(int mSearchMode, String mKeyword) {
            Search_Mode = mSearchMode;
            sKeyword = mKeyword;
        }

        @Override
        protected Context doInBackground(Context... params) {
            // The task keeps no reference to the activity itself; the context arrives only as the
            // execute parameter.
            Context context = params[0];
            try {
                // The result is built in this task's own holder and published on the UI thread in
                // onPostExecute, so showResults and a later onCreate only ever see a finished
                // search. Any exception leaves it partly filled rather than null.
                state = new SearchStateHolder();

                state.SearchMode = Search_Mode;
                state.sKeyword = sKeyword;

                FilterAIP filterAIP = FilterAIP.getInstance(context);
                switch (Search_Mode) {
                    case SEARCH_MODE_AIRPORT:
                        // Each AIP query asks for 11 items, one more than showResults displays, so
                        // it can tell that more matches exist.
                        state.airports = Data.aip.getAirportsByKey(context, sKeyword, 11, filterAIP.airfieldsFilter);
                        break;
                    case SEARCH_MODE_NAVAID:
                        state.navaids = Data.aip.getNavaidsByKey(context, sKeyword, 11, filterAIP.navaidsFilter);
                        break;
                    case SEARCH_MODE_REPORTING_POINT:
                        state.reportingPoints = Data.aip.getReportingPointsByKey(context, sKeyword, 11, filterAIP.reportingPointsFilter);
                        break;
                    case SEARCH_MODE_USER_WAYPOINT:
                        // An empty keyword reaches this point only in user-waypoint mode and
                        // fetches the whole table; a non-empty one is limited to 11 matches like
                        // the other queries.
                        if (!sKeyword.isEmpty())
                            state.userWaypoints = DataTools.getDB(context).userWaypointDao().getByKeyword(sKeyword, 11);
                        else
                            state.userWaypoints = DataTools.getDB(context).userWaypointDao().getAll();
                        break;
                    // Keyword mode queries all four sources and also tries to read the keyword as
                    // a decimal latitude and longitude pair.
                    case SEARCH_MODE_KEYWORD:
                        state.airports = Data.aip.getAirportsByKey(context, sKeyword, 11, filterAIP.airfieldsFilter);
                        state.navaids = Data.aip.getNavaidsByKey(context, sKeyword, 11, filterAIP.navaidsFilter);
                        state.reportingPoints = Data.aip.getReportingPointsByKey(context, sKeyword, 11, filterAIP.reportingPointsFilter);
                        state.userWaypoints = DataTools.getDB(context).userWaypointDao().getByKeyword(sKeyword, 11);

                        // Accepts forms such as 48.5 7.5, 48.5,7.5, 48.5N 7.5E or -33,9 -18,4,
                        // with a dot or a comma as the decimal sign; anything else yields an empty
                        // string and no coordinates.
                        String coords = oT.getSubstringByRegex(sKeyword, "^[-]?\\d{1,2}[\\.,]\\d+[NS]?[ ]?[,]?[ ]?[-]?\\d{1,3}[\\.,]\\d+[EW]?$");
                        if (!coords.isEmpty()) {
                            String lat, lng;
                            // The comma count decides where latitude ends. With no commas or two,
                            // it splits at the first space: 48,5 7,5 splits at index 4. With one
                            // comma it splits at that comma: 48.5,7.5 splits at index 4.
                            int nbCommas = oT.countStringInString(coords, ",");
                            int split_point;

                            if (nbCommas == 0 || nbCommas == 2)
                                split_point = coords.indexOf(" ");
                            else if (nbCommas == 1)
                                split_point = coords.indexOf(",");
                            else {
                                // Three commas means comma decimals and a comma separator.
                                // Example: 48,5,7,5 splits at the second comma, index 4, giving
                                // 48,5 and 7,5.
                                split_point = coords.indexOf(",");
                                split_point = coords.indexOf(",", split_point + 1);
                            }

                            lat = coords.substring(0, split_point).trim();
                            lng = coords.substring(split_point + 1).trim();

                            // Signs and hemisphere letters are stripped before parsing, and a
                            // minus sign or S afterwards negates the value. Example: 33.9S becomes
                            // 33.9 and then -33.9. A result of -500 counts as a failed parse.
                            double tLat = oT.cDbl(lat.replaceAll("[-NS]", "").replaceAll(",", "."), -500d);
                            if (lat.contains("-") || lat.contains("S")) tLat *= -1;

                            double tLng = oT.cDbl(lng.replaceAll("[-EW]", "").replace(",", "."), -500d);
                            if (lng.contains("-") || lng.contains("W")) tLng *= -1;

                            // Coordinates are kept only when both parts parsed. The tile check
                            // then decides whether showResults offers them as a waypoint or shows
                            // the outside-area notice.
                            if (tLat != -500d && tLng != -500d) {
                                state.coords = new Coordinates(tLat, tLng);
                                state.bCoordsWithinDownloadedArea = MapSettings.getInstance(context).isTileSelected(context, state.coords);
                            }
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The context is returned even after an exception, so onPostExecute still publishes
            // whatever state was built.
            return context;
        }

        @Override
        protected void onPostExecute(final Context result) {
            super.onPostExecute(result);

            // Publishing happens on the UI thread, so showResults never reads a holder that is
            // still being filled. A later search replaces the state even if an earlier one
            // finishes after it.
            Data.searchActivityState = state;

            // Contexts other than this activity, for example one passed to
            // updateUserWaypointSearch, only update the shared state.
            if (result instanceof SearchWaypointActivity)
                ((SearchWaypointActivity) result).showResults();
        }
    }

    /**
     * Asks for confirmation first; on yes it deletes every user waypoint and sets the update flag
     * in the result, and choosing no does nothing.
     */
    private final View.OnClickListener onPurgeUserWaypointsClickListener = view -> oT.Alert.TwoButtons(context,
            R.string.action_userwaypoints_purge, R.string.alert_purge_userwaypoints_msg,
            co.melvetro.ot.R.string.yes, co.melvetro.ot.R.string.no,
            (dialog, which) -> {
                UserWaypointTools.deleteAllUserWaypoints(context);
                // After this, an empty keyword in user-waypoint mode shows the hint instead of
                // listing entries.
                bDbHasUserWaypoints = false;
                // The flag goes into the result whether or not a waypoint is picked afterwards, so
                // the caller can reload its user waypoints.
                oT.Intent.addResult(context, res, RESULT_UPDATE_USER_WAYPOINTS, true);
            }, null);
}
