/*
 * Shows the locally stored survey participations in a filterable list, lets the operator select
 * one to inspect in a detail view, and returns a result code to the caller telling it to clear the
 * map, show a loaded route, or show similar routes placed in the survey overlay. The list is
 * driven by ParticipationsStore: updateParticipationsDisplay runs showItem against the filter for
 * every stored item, records the indices that fail in hiddenPositions, and the adapter maps
 * visible rows back to store indices by skipping them. The update button fetches participation ids
 * from the server for the operator's email and queries only the ones not yet stored, refreshing
 * the list when all have arrived. The filter text and selected id are static, so they outlive a
 * single activity instance.
 */
package com.caldevan.aviamap.phdsurvey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.melvetro.api.phdsurvey.SurveyParticipation;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.device.DeviceEnum;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.IntegerList;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ActivityPhdAnalysisBinding;
import com.caldevan.aviamap.db.RouteDao;
import com.caldevan.aviamap.db.dbRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.verify.Analysis;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhDAnalysisActivity extends AppCompatActivity {

    /**
     * Distinct result codes, each set just before a finish call, telling the caller which map
     * action to take.
     */
    public static final int RESULT_CLEAR_MAP = 1;
    public static final int RESULT_ROUTE_SELECTED = 2;
    public static final int RESULT_SHOW_SIMILAR_ROUTES = 3;

    private ActivityPhdAnalysisBinding ui;
    /**
     * Same object as this, set first in onCreate; used as the Context inside lambdas and the inner
     * adapter.
     */
    private PhDAnalysisActivity context;
    private ParticipationsStore participationsStore;   //Contains all participations we currently have access to
    /**
     * Static, so the search term survives recreation of the activity and is put back into the
     * search box in onCreate; null or empty means every item is shown.
     */
    static private String sFilter = "";             //Filter term to apply to the complete list (search)
    /**
     * Static like sFilter; -1 means nothing selected, and it is compared with item ids both for
     * the detail view and for highlighting rows.
     */
    static private long selectedId = -1;           //Selected Id in the list
    private String sEmail;                          //The email address of the operator
    /**
     * Store indices that fail the filter, added in ascending order by updateParticipationsDisplay;
     * adjustPosition relies on that order.
     */
    private final IntegerList hiddenPositions = new IntegerList(); // Hidden positions (filtered out)
    private RecyclerAdapter recyclerAdapter = null;

    /**
     * Check callers can make before starting this activity: true only when getApplicationFlavor
     * returns the PhD flavor type.
     */
    public static boolean isPermitted(Context context) {
        return oT.Device.getApplicationFlavor(context) == DeviceEnum.FlavorType.PhD;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        ui = ActivityPhdAnalysisBinding.inflate(getLayoutInflater());
        setContentView(ui.getRoot());

        //Get user email address. If missing, close
        sEmail = Data.AccountHandler.getUserAccount(this);
        // finish does not end onCreate, so the return keeps the rest of the setup from running
        // without an operator email.
        if (sEmail == null || sEmail.isEmpty()) {finish(); return; }

        //Get info
        participationsStore = ParticipationsStore.getInstance(context);


        //Setup display
        ui.txtSearch.setHint(R.string.phd_analysis_search_hint);
        ui.txtSearch.setText(sFilter);

        //Show clear button only if the overlay has routes
        ui.btnClearMap.setVisibility(SurveyOverlay.getInstance(context).isEmpty() ? View.GONE : View.VISIBLE);

        //Make sure progress bar is not showing
        ui.progressBar.setVisibility(View.GONE);

        //Setup list
        recyclerAdapter = new RecyclerAdapter();
        ui.listParticipations.setLayoutManager(new LinearLayoutManager(context));
        ui.listParticipations.setAdapter(recyclerAdapter);

        //Long click on the count offers to reset the stores
        ui.txtParticipationsCount.setOnLongClickListener(v -> {
            // Three-way dialog: cancel, clear only the analysis store, or reset the participation
            // store as well; both reset paths empty the detail view.
            oT.Alert.ThreeButtons(context, R.string.empty, R.string.phd_participation_store_reset, R.string.cancel, R.string.phd_participation_store_reset_analysis_only, R.string.phd_participation_store_reset_both,
                (dialog, which) -> { },     //Cancel button
                (dialog, which) -> {        //Reset analysis stores only
                    AnalysisStore.getInstance().clear(context);
                    ui.participationDataView.setParticipationData(null);
                    // Only analysis results are gone here, so the list keeps its rows but is
                    // redrawn and the selection is dropped.
                    selectedId = -1;
                    recyclerAdapter.notifyDataSetChanged();
                },
                (dialog, which) -> {        //Reset participations and analysis stores
                    participationsStore.reset();
                    AnalysisStore.getInstance().clear(context);
                    ui.participationDataView.setParticipationData(null);
                    // After a full reset the hidden positions and the count must be rebuilt
                    // against the new store contents, not only redrawn.
                    updateParticipationsDisplay();
                },
            true);
            // Returning true consumes the long click so no normal click follows.
            return true;
        });

        //Display participations
        updateParticipationsDisplay();

        // Restores the detail view for the selection kept in the static selectedId.
        ui.participationDataView.setParticipationData(participationsStore.getById(selectedId));
        ui.participationDataView.setOnRouteLoadedListener(new ParticipationDataView.ParticipationDataViewListener() {
            @Override
            public void onRouteLoaded() {
                setResult(RESULT_ROUTE_SELECTED);
                finish();
            }
            @Override
            public void onShowSimilarRoutes(Route mainRoute) {
                //Set routes in the overlay
                //Find all routes in current filter, going from first airport to last airport.
                String sDeparture = mainRoute.getLeg(0).getAirport().icao;
                // Routes count as similar when their first and last leg airports match these ICAO
                // codes, whatever legs lie in between.
                String sArrival = mainRoute.getLeg(mainRoute.getLegCount()-1).getAirport().icao;
                List<Route> alRoutes = new ArrayList<>();
                var itemLoaded = participationsStore.getAll();
                itemLoaded.forEach(item -> {
                    // Only participations passing the current search filter contribute, so the
                    // overlay matches what the list shows.
                    if (!showItem(item)) return;
                    PhDRoutesBundle routesBundle = item.getRoutesBundle(context);
                    // Null while the item's aircraft model insert is pending.
                    if (routesBundle == null) return;
                    routesBundle.routes.forEach(route -> {
                        // Identity comparison: only the very same Route object is skipped; an
                        // equal route from another bundle is still added.
                        if (route == mainRoute) return;
                        if (route.getLeg(0).getAirport().icao.equals(sDeparture) &&
                            route.getLeg(route.getLegCount()-1).getAirport().icao.equals(sArrival))
                            alRoutes.add(route);
                    });
                });
                // The overlay is filled before finishing so the caller, on
                // RESULT_SHOW_SIMILAR_ROUTES, finds the routes already in place.
                SurveyOverlay.getInstance(context).setRoutes(mainRoute, alRoutes);
                setResult(RESULT_SHOW_SIMILAR_ROUTES);
                finish();
            }
        });

        //User can update the current local store of participation data, including getting new participation data from server, based on the operator's email address
        ui.btnUpdate.setOnClickListener(v -> updateLocalStore());
        ui.btnClearMap.setOnClickListener(v -> {
            setResult(RESULT_CLEAR_MAP);
            finish();
        });

        ui.btnHelp.setOnClickListener(v -> oT.Alert.OkOnly(context, "Filter terms",
                "email: email address\n" +
                "batch: number\n" +
                "contact: true/false\n" +
                "id: number\n" +
                "valid: [any/one/index/[all]] true/false\n" +
                "unique: true/false\n\n" +
                "Concatenate with && or ||. && binds stronger. () not supported.\n" +
                "Invert any condition with ! at the beginning."
        ));

        //Search is done on all participations in the local store
        ui.txtSearch.setOnConfirmListener(sSearchTerm -> {
            oT.Device.hideKeyboard(context, ui.txtSearch);
            // Trimming turns an all-space entry into the empty string, which showItem treats as no
            // filter.
            sFilter = sSearchTerm.trim();
            updateParticipationsDisplay();
        });

        //Prefetch all route bundles
        participationsStore.preload(context, new ParticipationsStore.PreLoadListener() {
            @Override public void started() {
                ui.progressBar.setVisibility(View.VISIBLE);
                ui.progressBar.setIndeterminate(true);
            }
            @Override public void finished() {
                // If updateLocalStore has switched the bar to determinate progress, the bar is
                // left for that update to hide.
                if (ui.progressBar.isIndeterminate())
                    hideProgressBar();
            }
        });
    }

    /**
     * Rebuilds hiddenPositions from scratch by running showItem on every stored item in index
     * order, keeping the list ascending for adjustPosition, then updates the count text and
     * redraws the list. Must run after any change to the store or filter, since getItemCount and
     * adjustPosition read hiddenPositions.
     */
    private void updateParticipationsDisplay() {
        hiddenPositions.clear(); //Visual positions

        //Look through all items and figure out if they should be hidden
        int iTotal = participationsStore.getCount();
        for (int i = 0; i < iTotal; i++) {
            SurveyAnalysisItem item = participationsStore.getByIndex(i);
            //Based on filters set by user
            if (!showItem(item))
                hiddenPositions.add(i);
        }

        //Display count
        String sCount = hiddenPositions.isEmpty() ? String.valueOf(iTotal) : (iTotal-hiddenPositions.size()) + "/" + iTotal;
        // Example: 10 stored items with 3 hidden gives "7/10"; with none hidden it is just "10".
        // The text fills the {count} placeholder of the localized string.
        ui.txtParticipationsCount.setText(context.getString(R.string.phd_analysis_count).replace("{count}", sCount));

        //Update list
        recyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Evaluates the filter as an OR of AND groups: the item shows when every term of at least one
     * group holds. A null or empty filter shows everything, and any exception while parsing or
     * evaluating also shows the item, for example "batch" with no value, where reading aFilter[1]
     * fails.
     */
    private boolean showItem(SurveyAnalysisItem item) {
        //Based on filters set by user
        boolean bShow = true;
        if (sFilter != null && !sFilter.isEmpty()) {
            try {
                bShow = false;
                // Groups are separated by || or //; && inside a group binds tighter. Example:
                // "batch 2 && contact || id 7" means (batch 2 and contact) or id 7.
                String[] aConcats = sFilter.split("(//)|(\\|\\|)");
                for (String sConcat : aConcats) {
                    boolean bConcatShow = false;
                    String[] aAnds = sConcat.split("&&");
                    for (String sAnd : aAnds) {
                        boolean bTermShow = true;
                        String sTerm = sAnd.trim();
                        // A leading ! inverts only this term's result, applied after the term is
                        // evaluated.
                        if (sTerm.startsWith("!")) {
                            bTermShow = false;
                            sTerm = sTerm.substring(1).trim();
                        }
                        //Split into key and value at '=' or ':', otherwise at the first space
                        String[] aFilter = sTerm.split("[=:]");
                        aFilter[0] = aFilter[0].trim();
                        // Example: "batch 3" has no = or :, so it becomes key batch and value 3; a
                        // term with neither separator nor space stays a single key.
                        if (aFilter.length == 1) {
                            int iSpaceIndex = aFilter[0].indexOf(" ");
                            if (iSpaceIndex > 0) {
                                aFilter = new String[] {aFilter[0].substring(0, iSpaceIndex).trim(), aFilter[0].substring(iSpaceIndex+1).trim()};
                            }
                        }
                        switch (aFilter[0]) {
                            // Case-insensitive prefix match; with no value the key itself is used
                            // as the prefix.
                            case "email": bConcatShow = item.userEmail.toLowerCase().startsWith(aFilter[aFilter.length == 1 ? 0 : 1].trim().toLowerCase()); break;
                            case "batch": bConcatShow = item.getBatch(context).id == oT.cInt(aFilter[1]); break;
                            // A bare "contact" shows items that allow contact; with a value the
                            // flag must equal the value as read by readYN.
                            case "contact": bConcatShow = aFilter.length < 2 ? item.allowContact : item.allowContact == oT.readYN(aFilter[1].trim()); break;
                            case "id": bConcatShow = item.id == oT.cInt(aFilter[1]); break;
                            case "valid": {
                                // The default "true" makes a bare "valid" require every route to
                                // be valid.
                                String sFilterValue = aFilter.length >= 2 ? aFilter[1] : "true";
                                // Value tokens split at comma or space: the first is any, one,
                                // all, a route index or a lone yes/no, the optional second is the
                                // wanted validity. Example: "valid: 2 false" requires the route at
                                // index 2 to be invalid.
                                String[] aRest = sFilterValue.trim().split("[, ]");
                                boolean bRequireValid = true;
                                // With a single token, validity is required unless that token is a
                                // yes/no reading as false, so "valid: false" asks for all routes
                                // to be invalid.
                                if (aRest.length == 1) {
                                    if (oT.isYN(aRest[0]) && !oT.readYN(aRest[0]))
                                        bRequireValid = false;
                                }
                                else {
                                    bRequireValid = oT.readYN(aRest[1]);
                                }
                                // any: at least one route must have the wanted validity.
                                if (aRest[0].trim().equalsIgnoreCase("any")) {
                                    bConcatShow = false;
                                    for (Route route : item.getRoutesBundle(context).routes) {
                                        if (Analysis.isRouteValid(context, route) == bRequireValid)
                                            { bConcatShow = true; break; }
                                    }
                                }
                                else if (aRest.length == 1 || aRest[0].trim().equalsIgnoreCase("all") || aRest[0].trim().equalsIgnoreCase("one")) {
                                    //'one', 'all' or only a true/false value (meaning all)
                                    int iRequiredTotal = aRest[0].trim().equalsIgnoreCase("one") ? 1 : item.getRoutesBundle(context).routes.size();
                                    int iCountValid = 0;
                                    for (Route route : item.getRoutesBundle(context).routes) {
                                        if (Analysis.isRouteValid(context, route) == bRequireValid) iCountValid++;
                                    }
                                    // one needs exactly one matching route, not at least one; all
                                    // and a lone yes/no need every route to match. Example:
                                    // "valid: one true" on 3 routes with 2 valid fails since 2
                                    // differs from 1; an empty route list passes the all case
                                    // since 0 equals 0.
                                    bConcatShow = (iCountValid == iRequiredTotal);
                                }
                                else {
                                    //Must be a route index
                                    bConcatShow = Analysis.isRouteValid(context, item.getRoutesBundle(context).routes.get(oT.cInt(aRest[0])))  == bRequireValid;
                                }
                                break;
                            }
                            case "unique": {
                                // Counts stored participations sharing this email, ignoring case,
                                // including the item itself.
                                int iEmailCount = (int) participationsStore.getAll().stream().filter(other -> other.userEmail.equalsIgnoreCase(item.userEmail)).count();
                                // A bare "unique" or a true value keeps emails seen exactly once;
                                // a value read as false keeps emails that occur more than once.
                                bConcatShow = (iEmailCount == 1) == !(aFilter.length >= 2 && !oT.readYN(aFilter[1].trim()));
                                break;
                            }
                            //Unknown keys are matched against the email
                            default: bConcatShow = item.userEmail.toLowerCase().startsWith(aFilter[aFilter.length == 1 ? 0 : 1].trim().toLowerCase()); break;
                        }
                        if (!bTermShow) bConcatShow = !bConcatShow;
                        // Stops at the first failing term, since the group can no longer pass.
                        if (!bConcatShow) break;
                    }
                    // One passing group is enough to show the item.
                    if (bConcatShow) {
                        bShow = true;
                        break;
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                bShow = true;
            }
        }
        return bShow;
    }

    /** Update the local store with participation information based on current email address */
    private void updateLocalStore() {
        //Show progress bar initially without information
        ui.progressBar.setVisibility(View.VISIBLE);
        // Indeterminate until the missing ids are known and their count can serve as the progress
        // maximum.
        ui.progressBar.setIndeterminate(true);

        // Adds the locally built participation to the store before contacting the server.
        addAutoRouterParticipations();


        //Get ids of all current participations
        PhDSurvey.apiHandler.getParticipationIds(context, sEmail, (context, absentLoadedIds) -> {
            //Find loaded ids missing locally
            long[] aStoredIds = participationsStore.getIds();
            // Keeps only server ids not already stored, scanning the stored ids once per loaded
            // id; only these are fetched in full.
            long[] aMissingLoaded = Arrays.stream(absentLoadedIds)
                .filter(id -> Arrays.stream(aStoredIds).noneMatch(sid -> sid == id))
                .toArray();

            // Nothing new: hide the bar and leave the list as it is.
            if (aMissingLoaded.length == 0) {
                hideProgressBar();
                return;
            }

            //Show progress bar
            oT.Threading.runOnUiThread(() -> {
                // UI changes go through runOnUiThread because this runs inside the API callback.
                ui.progressBar.setIndeterminate(false);
                ui.progressBar.setMax(aMissingLoaded.length);
                ui.progressBar.setProgress(0);
            });

            //Query for the full information of each new participation
            Arrays.stream(aMissingLoaded).forEach(id -> {
                PhDSurvey.apiHandler.queryParticipation(this.context, sEmail, id, (context1, participation) -> {
                    // Each arriving participation is stored right away; the list is refreshed only
                    // once all have arrived.
                    participationsStore.put(participation);

                    //Progress
                    oT.Threading.runOnUiThread(() -> {
                        // Completion is counted, not tracked per id: the refresh runs when
                        // progress equals the number of missing ids.
                        ui.progressBar.incrementProgressBy(1);
                        //Finished?
                        if (ui.progressBar.getProgress() == ui.progressBar.getMax()) {
                            hideProgressBar();
                            updateParticipationsDisplay();
                        }
                    });
                });
            });
        });
    }

    private void addAutoRouterParticipations() {
        // Names of stored routes looked up in the route database; names with no stored route are
        // skipped.
        List<String> alNames = Arrays.asList("EDLD - EDRK (2024-05-31 16_23_51)",
                                             "EDON - EDWI (2024-05-31 16_35_42) Departure",
                                             "EDPZ - EDTF (2024-05-31 16_14_23)",
                                             "EDVE - EDAY (2024-05-31 20_49_50)");
        RouteDao routeDao = DataTools.getDB(context).routeDao();
        List<Route> alRoutes = new ArrayList<>();

        for (String name : alNames) {
            dbRoute dbroute = routeDao.getFirstByName(name);
            Route route = dbroute != null ? dbroute.data : null;
            if (route != null)
                alRoutes.add(route);
        }
        // If none of the routes exist locally, no participation is added.
        if (alRoutes.isEmpty())
            return;

        String sEmail = "test.pilot@mail.example";
        SurveyParticipation participation = new SurveyParticipation();
        // Fixed negative id, also used as the user id, for this locally built participation.
        participation.id = -100;
        participation.userId = participation.id;
        participation.userEmail = sEmail;
        participation.date = oT.DateTime.StringDateToDate("2024-05-31", new clsDateFormat("yyyy-MM-dd"));
        participation.allowContact = true;
        participation.appVersion = 188;
        participation.aipVersion = "2024/05/16";
        participation.mapSettings = "";
        // The routes field holds the JSON of a PhDRoutesBundle, which also records the survey
        // aircraft model.
        participation.routes = oT.Json.toJson(new PhDRoutesBundle(context, alRoutes));

        // Goes through getInstance, the same call onCreate uses for participationsStore.
        ParticipationsStore.getInstance(context).put(participation);

    }

    /**
     * Posts to the UI thread, so callers in API callbacks can use it directly; the layout change
     * is animated.
     */
    private void hideProgressBar() {
        oT.Threading.runOnUiThread(() -> {
            oT.Views.beginAnimation(ui.getRoot());
            ui.progressBar.setVisibility(View.GONE);
        });
    }

    /**
     * Shows only the visible items, translating each row position to a store index through
     * adjustPosition.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<PhDAnalysisActivity.RecyclerAdapter.ViewHolder> {
        private class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        /**
         * The lint suppression covers the notifyDataSetChanged in the selection listener below.
         */
        @SuppressLint("NotifyDataSetChanged")
        @NonNull
        @Override
        public PhDAnalysisActivity.RecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ParticipationItemView view = new ParticipationItemView(parent.getContext(), null);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            //Handle selection
            view.setOnEventListener(v -> {
                // Selecting any row rebinds all rows so only the new selection appears selected.
                selectedId = ((SurveyAnalysisItem) view.getItem()).id;
                ui.participationDataView.setParticipationData(view.getItem());
                notifyDataSetChanged();
            });
            return new PhDAnalysisActivity.RecyclerAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            SurveyAnalysisItem item = participationsStore.getByIndex(adjustPosition(position));
            ParticipationItemView view = (ParticipationItemView)holder.itemView;
            view.setItemInfo(item);
            // Selected state is recomputed on every bind, so a recycled view never keeps an old
            // highlight.
            view.setSelected(item.id == selectedId);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
            // Delegates to the base, which calls the two-argument bind, so payloads are not used
            // for partial updates.
            super.onBindViewHolder(holder, position,payloads);
        }

        @Override
        public int getItemCount() {
            // Visible count; correct only while hiddenPositions matches the current store, which
            // updateParticipationsDisplay keeps up to date.
            return participationsStore.getCount() - hiddenPositions.size();
        }

        //Maps a visible list position to the store index by skipping hidden positions
        private int adjustPosition(int pos) {
            // Example with hidden {1, 3}: position 1 passes 1 to give 2, then 3 is above 2 so
            // store index 2; position 2 passes 1 and then 3 to give 4. Walking hidden indices in
            // ascending order makes each skip land correctly.
            int relPos = pos;
            for (Integer i : hiddenPositions) {
                if (i <= relPos)
                    relPos++;
            }
            return relPos;
        }
    }

}
