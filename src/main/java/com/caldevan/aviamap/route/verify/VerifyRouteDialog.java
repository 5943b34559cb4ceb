/*
 * Shows the route verification view in a wide Material alert dialog. The view is fed either a
 * cached analysis of the route or the progress and result of a fresh RouteVerifier run. Clicks on
 * an airspace or terrain row go to the caller's listener and then close the dialog. Closing the
 * dialog by any path aborts a running verifier.
 */
package com.caldevan.aviamap.route.verify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.melvetro.aip.airspace.Airspace;
import co.melvetro.ot.R;
import co.melvetro.ot.geometry.Line3D;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.oT;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.databinding.DialogRouteVerifyBinding;
import com.caldevan.aviamap.route.Route;

import java.util.List;

public class VerifyRouteDialog
{
	private final VerifyRouteView.OnItemClickListener listener;
	private final DialogRouteVerifyBinding ui;

	private final AlertDialog dAlertDialog;

	/**
	 * Stays null when a cached analysis was used; the dismiss listener checks for this before
	 * aborting.
	 */
	private RouteVerifier routeVerifier = null;

	private VerifyRouteDialog(Context context, Route route, VerifyRouteView.OnItemClickListener listener)
	{
		this.listener = listener;

		ui = DialogRouteVerifyBinding.inflate(LayoutInflater.from(context));

		// onItemClickListener is declared further down, but instance field initializers run before
		// this constructor body, so it is already set here.
		ui.verifyRouteView.setOnItemClickListener(onItemClickListener);

		ui.txtDialogTitle.setOnClickListener((theView) ->
		{
			oT.Views.beginAnimation(ui.getRoot());
			ui.txtInfo.setVisibility(ui.txtInfo.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		});

		// A cached analysis without a result counts as a miss and starts a new run.
		Analysis cachedAnalysis = RouteVerifier.Cache.getCached(route);
		if (cachedAnalysis != null && cachedAnalysis.routeVerifierResult != null)
		{
			ui.generalInfo.setAnalysis(cachedAnalysis);
			ui.verifyRouteView.showResults(cachedAnalysis);
		}
		else
		{
			ui.generalInfo.setVisibility(View.GONE);
			ui.verifyRouteView.showInitializing();
			routeVerifier = new RouteVerifier(context, route, false);
			routeVerifier.addListener(new RouteVerifier.Listener()
			{
				@Override
				public void finished(Analysis analysis)
				{
					// A missing analysis or result closes the dialog instead of leaving the
					// progress state on screen.
					if (analysis == null || analysis.routeVerifierResult == null)
						dAlertDialog.dismiss();
					else
					{
						ui.generalInfo.setVisibility(View.VISIBLE);
						ui.generalInfo.setAnalysis(analysis);
						ui.verifyRouteView.showResults(analysis);
					}
				}

				@Override
				public void onStatusUpdate(String status)
				{
					ui.verifyRouteView.showStatus(status);
				}
			});
			routeVerifier.start();
		}

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog_Wide);

		// The close button has a null listener, but an alert dialog dismisses itself after any
		// button click, so the button still closes it.
		builder.setView(ui.getRoot()).setCancelable(true).setPositiveButton(R.string.close, null);
		dAlertDialog = builder.create();
		dAlertDialog.setOnDismissListener((di) ->
		{
			if (routeVerifier != null)
				routeVerifier.abort();
		});
	}

	public static void show(Context context, Route route, VerifyRouteView.OnItemClickListener listener)
	{
		new VerifyRouteDialog(context, route, listener).dAlertDialog.show();
	}

	private final VerifyRouteView.OnItemClickListener onItemClickListener = new VerifyRouteView.OnItemClickListener()
	{
		@Override
		public void onAirspace(Airspace airspace, Line3D encounter)
		{
			if (listener != null)
				listener.onAirspace(airspace, encounter);
			dAlertDialog.dismiss();
		}

		@Override
		public void onTerrain(List<MultiPolygon> terrainCheckRegions, Line3D encounter)
		{
			if (listener != null)
				listener.onTerrain(terrainCheckRegions, encounter);
			dAlertDialog.dismiss();
		}
	};
}
