/*
 * Shows one airspace as a row of class, lower and upper limits, name with an optional frequency,
 * and an optional remark, inside an inflated view binding. setAirspace fills every field and then
 * resets the limits, frequency and remark display to their defaults. setAirspaceDependentColor
 * tints the text and the limits divider by airspace class. The display name built in setAirspace
 * is kept in a field so that showFrequency can switch between it and the bare name later. Setters
 * return this so calls can be chained.
 */
package com.caldevan.aviamap.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.melvetro.aip.airspace.Airspace;
import co.melvetro.aip.airspace.AirspaceTools;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewWaypointAirspaceBinding;
import com.caldevan.aviamap.util.UnitPrefs;

public class AirspaceView extends FrameLayout {
    /**
     * Public so that a containing list can measure the class and limits widths of each row and
     * move its guideline.
     */
    public ViewWaypointAirspaceBinding ui;

    Airspace airspace;
    /**
     * Holds the name plus the frequency line, built by setAirspace and shown by
     * showFrequency(true).
     */
    String sDisplayName="";

    public AirspaceView(@NonNull Context context) {
        this(context, null, null);
    }

    public AirspaceView(@NonNull Context context, Airspace airspace) {
        this(context, null, airspace);
    }

    public AirspaceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this (context, attrs, null);
    }
    public AirspaceView(@NonNull Context context, @Nullable AttributeSet attrs, Airspace airspace) {
        super(context, attrs);

        ui = ViewWaypointAirspaceBinding.inflate(LayoutInflater.from(context), this, true);

        // Colours come after setAirspace because setAirspaceDependentColor reads the stored
        // airspace; with a null airspace both calls only store null.
        setAirspace(airspace);
        setAirspaceDependentColor(true);
    }

    /**
     * If the airspace is null, only the airspace is stored and the display is not updated.
     */
    public AirspaceView setAirspace (Airspace airspace) {
        this.airspace = airspace;

        if (airspace==null) return this;

        // The unit preference is read on each call, so the limits follow a changed unit setting
        // only when setAirspace runs again.
        String sUnit = UnitPrefs.getInstance(getContext()).getUnitHeightAndAltitude();

        // Unknown class is shown as "?" instead of the text from AirspaceTools.
        ui.AirspaceClass.setText(airspace.Class== Airspace.AirspaceClasses.Unknown ? "?" : AirspaceTools.AirspaceClass2String(getContext(), airspace.Class));

        ui.AirspaceBottom.setText(airspace.Bottom!=null ? airspace.Bottom.toString(getContext(), sUnit, true) : "");
        ui.AirspaceTop.setText(airspace.Top!=null ? airspace.Top.toString(getContext(), sUnit, true) : "");

		if (airspace.Frequency!=null){
            // The name line is left out when the frequency type already begins with the name, e.g.
            // name "X" and type "X Tower", so the name is not shown twice.
            if (!airspace.Frequency.type.startsWith(airspace.Name))
                sDisplayName = airspace.Name+"\n";
            else
                sDisplayName = "";
            // Appends to the name line set just above, or to an empty string when that
            // line was skipped.
            sDisplayName += airspace.Frequency.getDisplayString();
        } else {
            sDisplayName = airspace.Name;
        }

        // Each call resets limits to visible, frequency to shown and the remark to hidden, so any
        // of these options must be set after setAirspace.
        setVisibilityOfLimits(true);
        showFrequency(true);
        setRemark(null, false);
        return this;
    }

    public AirspaceView setVisibilityOfLimits (boolean bShow){
        ui.AirspaceLimits.setVisibility (bShow ? VISIBLE : GONE);
        // The guideline sits at 135dp with limits shown and at 35dp without them, converted to
        // pixels.
        ui.guideline.setGuidelineBegin(oT.Graphics.cDP2PX(getContext(), bShow ? 135f : 35f));

        return this;
    }

    public boolean areLimitsVisible() {
        return ui.AirspaceLimits.getVisibility()==VISIBLE;
    }

    public AirspaceView showFrequency(boolean bShow){
        // Needs a non-null airspace from an earlier setAirspace, since the false case reads its
        // name.
        ui.AirspaceName.setText(bShow ? sDisplayName : airspace.Name);

        return this;
    }
	
    public AirspaceView setRemark (String sRemark, boolean bBold){
        // A null or empty remark hides the text view; the typeface is still applied either way.
        if (sRemark!=null && !sRemark.isEmpty()) {
            ui.txtRemark.setText(sRemark);
            ui.txtRemark.setVisibility(VISIBLE);
        }
        else{
            ui.txtRemark.setVisibility(GONE);
        }
        ui.txtRemark.setTypeface(null, bBold ? Typeface.BOLD : Typeface.NORMAL);

        return this;
    }

    public AirspaceView setAirspaceDependentColor(boolean bDo){
        // With no airspace the colours from the layout stay unchanged.
        if (airspace==null) return this;

        int iColorRes;
        if (bDo) {
            // Any class not named in a case falls to the default colour.
            switch (airspace.Class) {
                case R:
                case Q:
                case P:
                case GP:
                case HP:
                case A:
                    iColorRes = R.color.airspace_arqpgphp_item;
                    break;
                case NRA:
                    iColorRes = R.color.airspace_firnra_map_item;
                    break;
                case ADIZ:
                    iColorRes = R.color.airspace_adiz;
                    break;
                case CTR:
                    iColorRes = R.color.airspace_ctr_text;
                    break;
                case W:
                    iColorRes = R.color.airspace_wave_map_item;
                    break;
                case Unknown:
                case AWY:
                case TMZ:
                case FIR:
                case E:
                case F:
                case G:
                    iColorRes = co.melvetro.ot.R.color.TextColorBlack;
                    break;
                default:
                    iColorRes = R.color.airspace_bcdefgctrrmzatz_text;
                    break;
            }
        }
        else{
            iColorRes = co.melvetro.ot.R.color.TextColorBlack;
        }

        int iColor = oT.getColor(getContext(), iColorRes);
        Drawable drDivider = oT.getDrawable(getContext(), R.drawable.divider_horizontal);
        // The divider is tinted with the same colour as the texts below it.
        drDivider.setTint(iColor);
        ui.AirspaceLimits.setDividerDrawable(drDivider);

        ui.AirspaceTop.setTextColor(iColor);
        ui.AirspaceBottom.setTextColor(iColor);
        ui.AirspaceClass.setTextColor(iColor);
        ui.AirspaceName.setTextColor(iColor);
        ui.txtRemark.setTextColor(iColor);

        return this;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        super.setOnClickListener(l);

        // A ripple background marks the row as clickable; clearing the listener removes the
        // background completely.
        if (l==null)
            setBackground(null);
        else
            setBackground(oT.getDrawable(getContext(), co.melvetro.ot.R.drawable.ripple_background));
    }
}
