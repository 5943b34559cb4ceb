/*
 * Shows the stored analysis of one route for a survey participation and lets the user run a route
 * verification on it. setRoute looks up or creates the Analysis in AnalysisStore under the
 * participation id and route, cancels any running verifier, and refreshes the views. The verify
 * button toggles between starting a RouteVerifier and aborting it, and a finished verification
 * writes its analysis back to the store. The two map buttons hand the current route to the
 * listener.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewPhdRouteAnalysisBinding;
import com.caldevan.aviamap.route.GeneralRouteInfoView;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.verify.Analysis;
import com.caldevan.aviamap.route.verify.RouteVerifier;

public class RouteAnalysisView extends FrameLayout {

	public interface RouteAnalysisListener {
		void showOnMap(Route route);
		void showSimilarRoutesOnMap(Route route);
	}

	private ViewPhdRouteAnalysisBinding ui;
	private Context context;
	private RouteAnalysisListener listener;
	private Route route;
	private long participationId;
	private Analysis analysis;
	private RouteVerifier routeVerifier;

	/**
	 * All three constructors clear the same fields and call init, so the view works whether it is
	 * created in code or inflated from a layout.
	 */
	public RouteAnalysisView(Context context) {
		super(context);
		participationId = 0;
		route = null;
		listener = null;
		analysis = null;
		routeVerifier = null;

		init(context);
	}

	public RouteAnalysisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		participationId = 0;
		route = null;
		listener = null;
		analysis = null;
		routeVerifier = null;

		init(context);
	}

	public RouteAnalysisView(final Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		participationId = 0;
		route = null;
		listener = null;
		analysis = null;
		routeVerifier = null;

		init(context);
	}


	/**
	 * updateViews runs here while route is still null, so the analysis container starts hidden.
	 */
	private void init(Context context){
		this.context = context;
		ui = ViewPhdRouteAnalysisBinding.inflate(LayoutInflater.from(context), this, true);
		ui.generalInfo.setMode(GeneralRouteInfoView.Mode.PhDAnalysis);
		updateViews();

		// Clicks do nothing until both a route and a listener are set.
		ui.btnShowOnMap.setOnClickListener(view->{
			if(route!=null && listener!=null) listener.showOnMap(route);
		});
		ui.btnShowAllOnMap.setOnClickListener(view->{
			if(route!=null && listener!=null) listener.showSimilarRoutesOnMap(route);
		});

		// routeVerifier doubles as the running flag: null means idle, so the button starts a run;
		// otherwise the same button cancels it.
		ui.btnVerify.setOnClickListener(view->{
			if(routeVerifier==null) {
				ui.verifyRouteView.showInitializing();
				ui.verifyRouteView.setVisibility(VISIBLE);
				ui.btnVerify.setText(R.string.cancel);

				// Captured so the result is stored under the participation that was current when
				// the run started, even if setRoute changes the field later.
				final long participationId = this.participationId;
				routeVerifier = new RouteVerifier(context, route, true);
				routeVerifier.addListener(new RouteVerifier.Listener() {
					@Override
					public void finished(Analysis analysis) {
						if(analysis!=null){
							// The result is kept only if the view still shows the very route
							// object the verifier ran on; this is an identity comparison, not
							// equality.
							if(route == routeVerifier.getRoute()) {
								AnalysisStore.getInstance().put(context, participationId, routeVerifier.getRoute(), analysis);
								RouteAnalysisView.this.analysis = analysis;
							}
						}
						// Clearing the verifier lets the next click start a new run, and
						// updateViews restores the button text.
						routeVerifier = null;
						updateViews();
					}

					@Override
					public void onStatusUpdate(String status) {
						ui.verifyRouteView.showStatus(status);
					}
				});
				routeVerifier.start();
			}
			else {
				routeVerifier.abort();
				routeVerifier = null;
				ui.verifyRouteView.setVisibility(GONE);
				ui.btnVerify.setText(R.string.drawer_verify);
			}
		});
	}

	public void setListener(RouteAnalysisListener listener){
		this.listener = listener;
	}

	/**
	 * A route with no stored analysis gets a new Analysis that is put into the store at once, so
	 * later lookups for this participation and route return that same object.
	 */
	public void setRoute(long participationId, Route route){
		this.participationId = participationId;
		this.route = route;
		if(route==null)
			analysis = null;
		else {
			analysis = AnalysisStore.getInstance().get(context, participationId, route);
			if(analysis==null) {
				analysis = new Analysis(context, route);
				AnalysisStore.getInstance().put(context, participationId, route, analysis);
			}
		}

		// Any running verification belongs to the previous route and is aborted before the views
		// refresh.
		if(routeVerifier!=null) {
			routeVerifier.abort();
			routeVerifier = null;
		}

		updateViews();
	}

	/**
	 * The verification area is shown only when the analysis already holds a verifier result.
	 */
	private void updateViews(){
		if(route==null || analysis==null){
			ui.ctRouteAnalysis.setVisibility(GONE);
		}
		else{
			ui.ctRouteAnalysis.setVisibility(VISIBLE);
			ui.generalInfo.setAnalysis(analysis);
			ui.txtInvalidRoute.setVisibility(analysis.isTemplateRoute ? VISIBLE : GONE);
			ui.btnVerify.setText(R.string.drawer_verify);

			if(analysis.routeVerifierResult==null)
				ui.verifyRouteView.setVisibility(GONE);
			else {
				ui.verifyRouteView.setVisibility(VISIBLE);
				ui.verifyRouteView.showResults(analysis);
			}
		}
	}
}
