/*
 * Fills a map label from an Airspace: its class text, its bottom and top limits in the user's
 * height unit, and a border color chosen by class. FIR and ADIZ airspaces show a radio frequency
 * instead of the limits, and the whole label is hidden when they have none. setAirspace makes the
 * label visible again at its start, so one label can be refilled for another airspace.
 */
package com.caldevan.aviamap.map.overlay.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import co.melvetro.aip.CommFrequency;
import co.melvetro.aip.Tools;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.aip.airspace.AirspaceTools;
import co.melvetro.ot.R;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.databinding.ViewMapAirspaceBinding;
import com.caldevan.aviamap.util.UnitPrefs;

/**
 * View for an airspace label, used on the map
 */

public class AirspaceLabel extends FrameLayout{
    /**
     * Kept so setAirspace can read unit preferences, format limits and resolve colors after
     * construction.
     */
    private final Context context;
    private final ViewMapAirspaceBinding ui;

    public AirspaceLabel(Context context) {
        this(context, null);
    }

    public AirspaceLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the inflated layout to this frame at once, so ui refers to child views that are
        // already in place.
        ui = ViewMapAirspaceBinding.inflate(inflater, this, true);
    }

    public void setAirspace(Airspace airspace) {
        // Undoes a hide left by an earlier call for an FIR or ADIZ that had no frequency.
        ui.getRoot().setVisibility(VISIBLE);

        int borderColor;
        // Holds a resource id until the switch is done; only the TMZ case changes it.
        int textColor = R.color.white;

        // Read on each call so a changed unit preference shows on the next refill.
        String unitFlags = UnitPrefs.getInstance(context).getUnitHeightAndAltitude();

        ui.AirspaceClass.setText(airspace.Class == Airspace.AirspaceClasses.Unknown ? "?" : AirspaceTools.AirspaceClass2String(context, airspace.Class));
        // A missing limit gives empty text rather than leaving the text from a previous airspace.
        ui.AirspaceBottom.setText(airspace.Bottom != null ? airspace.Bottom.toString(context, unitFlags, true) : "");
        ui.AirspaceTop.setText(airspace.Top != null ? airspace.Top.toString(context, unitFlags, true) : "");

        ui.AirspaceClass.requestLayout();
        ui.AirspaceTop.requestLayout();
        ui.AirspaceBottom.requestLayout();

        // Both colors are still resource ids here and become color values only after the switch;
        // any class not listed takes the default border color.
        switch(airspace.Class)
        {
            case A:
            case P:
            case R:
            case Q:
            case GP:
            case HP:
                borderColor = com.caldevan.aviamap.R.color.airspace_arqpgphp;
                break;
            case AWY:
                borderColor = com.caldevan.aviamap.R.color.airspace_awy_item;
                break;
            case FIR:
                borderColor = com.caldevan.aviamap.R.color.airspace_firnra_map_item;
                break;
            case TMZ:
                borderColor = com.caldevan.aviamap.R.color.airspace_tmz_item;
                textColor = co.melvetro.ot.R.color.iconWhite;
                break;
            case ADIZ:
                borderColor = com.caldevan.aviamap.R.color.airspace_adiz;
                break;
            case NRA:
                borderColor = com.caldevan.aviamap.R.color.airspace_nra;
                break;
            case W:
                borderColor = com.caldevan.aviamap.R.color.airspace_wave_map_item;
                break;
            default:
                borderColor = com.caldevan.aviamap.R.color.airspace_bcdefgctrrmzatz;
                break;
        }
        // Resolves the chosen ids to color values, reusing the same variables.
        borderColor = oT.getColor(context, borderColor);
        textColor = oT.getColor(context, textColor);

        ui.AirspaceClass.setTextColor(textColor);
        ui.AirspaceMapBorderTop.setBackgroundColor(borderColor);
        ui.AirspaceMapBorderBottom.setBackgroundColor(borderColor);
        ui.AirspaceMapBorderLeft.setBackgroundColor(borderColor);
        ui.AirspaceMapBorderMiddle.setBackgroundColor(borderColor);
        ui.AirspaceMapBorderRight.setBackgroundColor(borderColor);

        // Limits are shown for every class except FIR and ADIZ, which show a frequency instead.
        if(airspace.Class != Airspace.AirspaceClasses.FIR && airspace.Class != Airspace.AirspaceClasses.ADIZ)
        {
            ui.AirspaceMapHeightsContainer.setVisibility(VISIBLE);
            ui.AirspaceFrequency.setVisibility(GONE);

            ui.AirspaceMapBorderMiddle.setVisibility(GONE);

        }
        else
        {
            ui.AirspaceMapHeightsContainer.setVisibility(GONE);
            ui.AirspaceMapBorderMiddle.setVisibility(GONE);

            CommFrequency frequency = airspace.Frequency;

            // Without a frequency such a label would show only its class, so the whole root is
            // hidden.
            if(frequency != null)
            {
                // The frequency is passed in kHz, with false as the second argument.
                ui.AirspaceFrequency.setText(Tools.getFrequency2Display(airspace.Frequency.value_khz, false));
                ui.AirspaceFrequency.setVisibility(VISIBLE);
                ui.AirspaceFrequency.requestLayout();
            }
            else
            {
                ui.getRoot().setVisibility(GONE);
            }

        }
    }
}
