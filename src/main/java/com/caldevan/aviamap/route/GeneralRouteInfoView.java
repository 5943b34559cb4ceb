/*
 * Shows a summary of a route Analysis as head and value text pairs in two columns plus a bottom
 * row. The constructor sets fixed headings and lays out the first row. setMode or
 * setShowAircraftName chooses whether that row shows the aircraft name or the waypoint type
 * counts, and should be called before setAnalysis for the choice to apply. setAnalysis then fills
 * each row through a helper that writes "-" where data is missing or there are too few legs. Rows
 * for altitudes and fuel are hidden when the aircraft model does not support climb and descent or
 * is not powered.
 */
package com.caldevan.aviamap.route;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.TypefaceCompat;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewRouteGeneralInfoBinding;
import com.caldevan.aviamap.route.verify.Analysis;
import com.caldevan.aviamap.route.verify.VerifyRouteView;
import com.caldevan.aviamap.util.UnitPrefs;

public class GeneralRouteInfoView extends FrameLayout {
	private final Context context;
	private final ViewRouteGeneralInfoBinding ui;
	/**
	 * Read by both setAnalysis and justifyHeadWidths, so changing it must go through
	 * setShowAircraftName to keep text, layout and head widths consistent.
	 */
	private boolean showAircraftName = true;

	public GeneralRouteInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		ui = ViewRouteGeneralInfoBinding.inflate(LayoutInflater.from(context), this, true);

		ui.imgEdit.setVisibility(GONE);

		ui.txtLeft1Head.setText(R.string.route_info_aircraft_head);
		ui.txtLeft2Head.setText(R.string.route_info_length_head);
		ui.txtLeft3Head.setText(R.string.route_info_altitudes_head);
		ui.txtRight1Head.setText(R.string.route_info_fuel_head);
		ui.txtRight2Head.setText(R.string.route_info_duration_head);
		ui.txtRight3Head.setText(R.string.route_info_altitude_changes_head);
		ui.txtBottomHead.setText(R.string.route_info_legLength_head);

		justifyHeadWidths();
	}

	public GeneralRouteInfoView(Context context) {
		this(context, null);
	}

	public GeneralRouteInfoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setShowAircraftName(boolean show) {
		showAircraftName = show;
		// In aircraft-name mode the head gets an empty string, which replaces the heading the
		// constructor set.
		ui.txtLeft1Head.setText(show ? co.melvetro.ot.R.string.empty : R.string.route_info_wpTypes_head);
		justifyHeadWidths();
	}

	public enum Mode { Default, PhDAnalysis }

	/**
	 * The survey fixes the aircraft, so the PhD analysis lists the waypoint types instead of its
	 * name.
	 */
	public void setMode(Mode mode) {
		setShowAircraftName(mode != Mode.PhDAnalysis);
	}

	public void setAnalysis(Analysis analysis) {
		// The row is chosen from the flag at call time; switching mode afterwards relabels the
		// head but leaves the old value in place until the next setAnalysis.
		if (showAircraftName)
			ui.txtLeft1.setText(analysis.aircraftModel.getName());
		else
			setWpTypesDisplay(analysis, ui.txtLeft1Head, ui.txtLeft1);

		// analysis.length is in metres and is shown in the user's distance unit.
		setLengthDisplay(analysis, ui.txtLeft2, UnitPrefs.getInstance(context).getUnitDistance());

		setAltitudesDisplay(analysis, ui.txtLeft3Head, ui.txtLeft3);

		setLegLengthsDisplay(analysis, ui.txtBottomHead, ui.txtBottom);

		setFuelDisplay(analysis, ui.txtRight1Head, ui.txtRight1);

		setDurationDisplay(analysis, ui.txtRight2Head, ui.txtRight2);

		setAltitudeChangesDisplay(analysis, ui.txtRight3Head, ui.txtRight3);

		// Value widths are matched only from two legs on, because below that duration and altitude
		// changes hold just "-".
		if (analysis.legCount >= 2)
			oT.Views.justifyWidths(ui.txtRight1, ui.txtRight2, ui.txtRight3);
	}

	public void setEditIconVisible(boolean value) {
		ui.imgEdit.setVisibility(value ? VISIBLE : GONE);
	}

	/**
	 * Two layouts for the first row. When the head is shown (waypoint-types mode, or screens at
	 * least 600 dp wide), the value is placed right of the head on its baseline in normal weight.
	 * On narrow screens in aircraft-name mode, the head is gone and the value is pinned to the
	 * parent's top left in weight 500, so the name reads as a title.
	 */
	private void justifyHeadWidths() {
		// on narrow screens the aircraft name is shown without its head
		if (!showAircraftName || oT.Device.getScreenWidthInDP(context) >= 600) {
			ui.txtLeft1Head.setVisibility(VISIBLE);
			ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)ui.txtLeft1.getLayoutParams();
			layoutParams.leftToRight=ui.txtLeft1Head.getId();
			// Each branch clears the constraints the other branch sets, since the same
			// LayoutParams object is reused and leftover constraints would conflict.
			layoutParams.leftToLeft=ConstraintLayout.LayoutParams.UNSET;
			layoutParams.topToTop=ConstraintLayout.LayoutParams.UNSET;
			layoutParams.baselineToBaseline=ui.txtLeft1Head.getId();
			ui.txtLeft1.setLayoutParams(layoutParams);
			ui.txtLeft1.setTypeface(null, Typeface.NORMAL);

			// txtLeft1Head stays in the width group even when it is GONE, so both branches justify
			// the same columns.
			oT.Views.justifyWidths(ui.txtLeft1Head, ui.txtLeft2Head, ui.txtLeft3Head, ui.txtBottomHead);
			oT.Views.justifyWidths(ui.txtRight1Head, ui.txtRight2Head, ui.txtRight3Head);
		} else {
			ui.txtLeft1Head.setVisibility(GONE);
			ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)ui.txtLeft1.getLayoutParams();
			layoutParams.leftToRight=ConstraintLayout.LayoutParams.UNSET;
			layoutParams.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
			layoutParams.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
			layoutParams.baselineToBaseline=ConstraintLayout.LayoutParams.UNSET;
			ui.txtLeft1.setLayoutParams(layoutParams);
			ui.txtLeft1.setTypeface(TypefaceCompat.create(context, Typeface.SANS_SERIF, 500, false));

			oT.Views.justifyWidths(ui.txtLeft1Head, ui.txtLeft2Head, ui.txtLeft3Head, ui.txtBottomHead);
			oT.Views.justifyWidths(ui.txtRight1Head, ui.txtRight2Head, ui.txtRight3Head);
		}
	}

	private void setLengthDisplay(Analysis analysis, TextView txtValue, String unit) {
		// Zero or negative length shows "-".
		if (analysis.length <= 0)
			txtValue.setText("-");
		else
			txtValue.setText(oT.Conversion.format(context, analysis.length, "m", unit, 0));
	}

	private void setDurationDisplay(Analysis analysis, TextView txtHead, TextView txtValue) {
		if (analysis.legCount < 2) {
			txtValue.setText("-");
			return;
		}

		// The duration is rounded to a whole int before formatting, so 59.6 becomes 60.
		txtValue.setText(oT.DateTime.getTimeStr(context, (int)Math.round(analysis.duration), true, false));
	}

	private void setAltitudesDisplay(Analysis analysis, TextView txtHead, TextView txtValue) {
		if (!analysis.aircraftModel.supportsClimbAndDescent()) {
			txtHead.setVisibility(GONE);
			txtValue.setVisibility(GONE);
			return;
		}
		txtHead.setVisibility(VISIBLE);
		txtValue.setVisibility(VISIBLE);

		if (analysis.legCount < 2) {
			txtValue.setText("-");
			return;
		}

		String unit = UnitPrefs.getInstance(context).getUnitHeightAndAltitude();
		StringBuilder s = new StringBuilder();
		// Cruise altitudes are joined with ", " in list order.
		for (double altitude : analysis.cruiseAltitudes) {
			if (s.length() > 0)
				s.append(", ");
			s.append(oT.Conversion.format(context, altitude, "m", unit, 0));
		}

		// The maximum is appended in parentheses only if it is non-negative and matches none of
		// the cruise altitudes under oT.eq. Cruise altitudes 1000 and 1500 m with a maximum of
		// 1800 m give three entries, the last bracketed; a maximum of 1500 m adds nothing.
		if (analysis.maxAltitude >= 0 && analysis.cruiseAltitudes.stream().noneMatch(o -> oT.eq(o, analysis.maxAltitude))) {
			if (s.length() > 0)
				s.append(", ");
			s.append("(").append(oT.Conversion.format(context, analysis.maxAltitude, "m", unit, 0)).append(")");
		}

		txtValue.setText(s.toString());
	}

	private void setLegLengthsDisplay(Analysis analysis, TextView txtHead, TextView txtValue) {
		// Any missing min, max or average leg summary falls back to "-", as do fewer than two
		// legs.
		if (analysis.legCount < 2 || analysis.minLegLength == null
				|| analysis.maxLegLength == null || analysis.avgLegLength == null) {
			txtValue.setText("-");
			return;
		}

		String s;

		// A legCount of exactly 2 uses the single-leg template, which then only has its average
		// placeholders replaced below.
		if (analysis.legCount == 2)
			s = context.getString(R.string.route_info_legLength_singleLeg);
		else
			s = context.getString(R.string.route_info_legLength)
					.replace("{min_dist}", VerifyRouteView.getHorizontalDistanceDisplay(context, analysis.minLegLength.distance))
					.replace("{min_time}", oT.DateTime.getTimeStr(context, (int)Math.round(analysis.minLegLength.time), true, false))
					.replace("{max_dist}", VerifyRouteView.getHorizontalDistanceDisplay(context, analysis.maxLegLength.distance))
					.replace("{max_time}", oT.DateTime.getTimeStr(context, (int)Math.round(analysis.maxLegLength.time), true, false));

		// Applied in both cases, so the full template is filled with the average after min and
		// max.
		s = s.replace("{avg_dist}", VerifyRouteView.getHorizontalDistanceDisplay(context, analysis.avgLegLength.distance))
				.replace("{avg_time}", oT.DateTime.getTimeStr(context, (int)Math.round(analysis.avgLegLength.time), true, false));

		txtValue.setText(s);
	}

	private void setWpTypesDisplay(Analysis analysis, TextView txtHead, TextView txtValue) {
		if (analysis.legCount < 2)
			txtValue.setText("-");
		else {
			StringBuilder s = new StringBuilder();

			String txt = context.getString(R.string.route_info_wpTypes);

			// Each non-zero count adds the template with its count and a short type label,
			// separated by ", ", in a fixed order: AP, NAV, VRP, area. For example, 2 airports and
			// 3 navaids give two entries.
			if (analysis.wpCountAirport > 0)
				s.append(txt.replace("{count}", String.valueOf(analysis.wpCountAirport)).replace("{type}", "AP"));

			if (analysis.wpCountNavaid > 0) {
				if (s.length() > 0)
					s.append(", ");
				s.append(txt.replace("{count}", String.valueOf(analysis.wpCountNavaid)).replace("{type}", "NAV"));
			}

			if (analysis.wpCountReportingPoint > 0) {
				if (s.length() > 0)
					s.append(", ");
				s.append(txt.replace("{count}", String.valueOf(analysis.wpCountReportingPoint)).replace("{type}", "VRP"));
			}

			if (analysis.wpCountArea > 0) {
				if (s.length() > 0)
					s.append(", ");
				s.append(txt.replace("{count}", String.valueOf(analysis.wpCountArea)).replace("{type}", "area"));
			}

			// All counts zero still yields "-" rather than an empty value.
			if (s.length()==0)
				s.append("-");

			txtValue.setText(s.toString());
		}
	}

	private void setAltitudeChangesDisplay(Analysis analysis, TextView txtHead, TextView txtValue) {
		if (!analysis.aircraftModel.supportsClimbAndDescent()) {
			txtHead.setVisibility(GONE);
			txtValue.setVisibility(GONE);
			return;
		}
		txtHead.setVisibility(VISIBLE);
		txtValue.setVisibility(VISIBLE);

		if (analysis.legCount < 2) {
			txtValue.setText("-");
			return;
		}

		String s = context.getString(R.string.route_info_altitude_changes);

		// The climbCount and descentCount values are substituted into the localized template as
		// plain integers.
		txtValue.setText(s
				.replace("{climb}", String.valueOf(analysis.climbCount))
				.replace("{descent}", String.valueOf(analysis.descentCount)));
	}

	private void setFuelDisplay(Analysis analysis, TextView txtHead, TextView txtValue) {
		if (!analysis.aircraftModel.isPowered()) {
			txtHead.setVisibility(GONE);
			txtValue.setVisibility(GONE);
			return;
		}
		txtHead.setVisibility(VISIBLE);
		txtValue.setVisibility(VISIBLE);

		// A positive amount is formatted by the model's fuel properties, zero shows "-", and a
		// negative amount shows the infinity string.
		if (analysis.fuelUsed > 0)
			txtValue.setText(analysis.aircraftModel.getFuelProperties().getDisplayStringQuantity(context, analysis.fuelUsed, true));
		else if (analysis.fuelUsed == 0)
			txtValue.setText("-");
		else
			txtValue.setText(context.getString(co.melvetro.ot.R.string.infinity));

		// The colour is applied in all three cases and to the head as well, so a route whose fuel
		// is not OK shows the whole fuel entry in red.
		int colorId = analysis.fuelOk ? co.melvetro.ot.R.color.TextColorBlack : co.melvetro.ot.R.color.TextColorRed;
		int color = oT.getColor(context, colorId);
		txtHead.setTextColor(color);
		txtValue.setTextColor(color);
	}

}
