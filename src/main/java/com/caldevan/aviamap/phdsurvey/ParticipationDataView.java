/*
 * Shows the details of one survey participation: a header with id, batch, email, date and
 * versions, a list of its routes, and an analysis panel for the chosen route. setParticipationData
 * rebuilds the route list on each call. It wires each item's click to select that item and load
 * its route into the analysis panel. The panel's callbacks either make a route active or ask the
 * listener for similar routes. The last clicked route is kept in a static field, so its selection
 * comes back when the same Route object is listed again.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewPhdParticipationDataBinding;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.manager.RouteItemView;
import com.caldevan.aviamap.util.Data;

public class ParticipationDataView extends FrameLayout
{
    // Route clicked last; it is shown as selected again when its participation is displayed
    private static Route lastSelectedRoute;

    public interface ParticipationDataViewListener {
        /**
         * Called when a route was set as the active route
         */
        void onRouteLoaded();
        void onShowSimilarRoutes(Route selectedRoute);
    }

    /**
     * May be null; both panel callbacks check it before use.
     */
    private ParticipationDataViewListener listener;
    private ViewPhdParticipationDataBinding ui;
    private Context context;

    public ParticipationDataView(@NonNull Context context) { super(context); init(context); }
    public ParticipationDataView(@NonNull Context context, @Nullable AttributeSet attrs) { super(context, attrs); init(context); }
    public ParticipationDataView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(context); }

    private void init(Context context) {
        this.context=context;
        ui = ViewPhdParticipationDataBinding.inflate(LayoutInflater.from(context), this, true);
        // Passing null first shows the no-participation placeholder and hides the details until
        // real data is set.
        setParticipationData(null);
        ui.routeAnalyis.setListener(new RouteAnalysisView.RouteAnalysisListener() {
            @Override
            public void showOnMap(Route route)
            {
                // The route is made active before the listener is told, so onRouteLoaded runs with
                // it already set.
                ActiveRoute.getInstance(context).setRoute(context, route);
                if (ParticipationDataView.this.listener != null) ParticipationDataView.this.listener.onRouteLoaded();
            }

            @Override
            public void showSimilarRoutesOnMap(Route route)
            {
                if (ParticipationDataView.this.listener != null) ParticipationDataView.this.listener.onShowSimilarRoutes(route);
            }
        });
    }

    public void setOnRouteLoadedListener(ParticipationDataViewListener listener) { this.listener = listener; }
    public void setParticipationData(SurveyAnalysisItem data) {
        if (data==null) {
            ui.txtNoParticipationSelected.setVisibility(VISIBLE);
            ui.ctParticipationData.setVisibility(GONE);
            return;
        } else {
            ui.txtNoParticipationSelected.setVisibility(GONE);
            ui.ctParticipationData.setVisibility(VISIBLE);
        }

        // The title resource holds {id}, {batch} and {email} placeholders; participation 7 in
        // batch 2 fills the first two with "7" and "2".
        ui.txtTitle.setText(context.getString(R.string.phd_analysis_details_title).replace("{id}", String.valueOf(data.id))
                .replace("{batch}", String.valueOf(data.getBatch(context).id))
                .replace("{email}", data.userEmail));

        ui.txtDate.setText(oT.DateTime.getDateAsString(data.date, Data.Device.dateTimeFormat2Display));
        ui.txtAip.setText(data.aipVersion);
        ui.txtApp.setText(String.valueOf(data.appVersion));
        // The no-contact note is shown only when the participant did not allow contact.
        ui.txtNoContact.setVisibility(data.allowContact?GONE:VISIBLE);


        // Clears the old route items and empties the analysis panel, so a participation whose
        // routes bundle is null leaves both empty.
        ui.ctRoutes.removeAllViews();
        ui.routeAnalyis.setRoute(0,null);

        PhDRoutesBundle routesBundle = data.getRoutesBundle(context);
        if (routesBundle != null) {
            for (Route route : routesBundle.routes) {
                RouteItemView rv = new RouteItemView(context, route);
                // Compared by reference, not equals, so selection comes back only if the bundle
                // returns the very Route instance clicked earlier.
                if (route==lastSelectedRoute) {
                    rv.setSelected(true);
                    ui.routeAnalyis.setRoute(data.id,route);
                }

                rv.setOnEventListener( clickedView -> {
                    // Kept in the static field, so the choice survives switching to another
                    // participation and back.
                    lastSelectedRoute = route;
                    ui.routeAnalyis.setRoute(data.id,route);
                    // Deselects every other item, so only the clicked one shows as selected.
                    for (int i = 0; i < ui.ctRoutes.getChildCount(); i++) {
                        View routesChild = ui.ctRoutes.getChildAt(i);
                        routesChild.setSelected(routesChild == clickedView);
                    }
                    ui.ctRoutes.invalidate();
                });
                ui.ctRoutes.addView(rv);
            }
        }
    }
}
