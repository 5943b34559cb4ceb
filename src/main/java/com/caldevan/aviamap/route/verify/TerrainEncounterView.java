/*
 * Builds one row of the route check's terrain list in code: an icon picked by flight section, and
 * a text made by filling placeholders in a string resource with the encounter's distance, altitude
 * and position. The four-argument constructor does all the work. The other constructors pass null
 * for what they lack, so a view inflated from XML shows the no-encounter state. When oT.eqst holds
 * between the encounter's vertical difference and
 * VerifyRouteView.CRITICAL_TERRAIN_ENCOUNTER_THRESHOLD, the row changes colour. Setting a click
 * listener also turns the row's ripple background on or off.
 */
package com.caldevan.aviamap.route.verify;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.util.UnitPrefs;

public class TerrainEncounterView extends LinearLayout
    {
        public TerrainEncounterView(Context context, RouteVerifier.TerrainEncounter encounter)
        {
            this(context, null, 0, encounter);
        }

        public TerrainEncounterView(Context context, AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public TerrainEncounterView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            this(context, attrs, defStyleAttr, null);
        }

        public TerrainEncounterView(Context context, AttributeSet attrs, int defStyleAttr, RouteVerifier.TerrainEncounter encounter)
        {
            super(context, attrs, defStyleAttr);

            // Vertical padding of 1 dp, converted to pixels for the current display.
            int padding = oT.Graphics.cDP2PX(context, 1);

            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(0, padding, 0, padding);
            // The minimum height comes from the R.dimen.airspace_view_minHeight resource and is
            // rounded to whole pixels.
            setMinimumHeight((int) Math.round(context.getResources().getDimension(R.dimen.airspace_view_minHeight)));


            ImageView imageView = new ImageView(context, attrs, 0);
            imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Default icon tint; the critical branch further down replaces it.
            oT.Views.setImageTint(imageView, co.melvetro.ot.R.color.TextColorBlack);
            addView(imageView);

            TextView textView = new TextView(context, null, 0, R.style.DialogText);
            // A width of 0 with weight 1 gives the text all the width left after the icon, so long
            // text wraps instead of pushing the icon out.
            var layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            textView.setLayoutParams(layoutParams);
            textView.setPadding(oT.Graphics.cDP2PX(context, 6), 0, 0, 0);
            addView(textView);

            // With no encounter, or an encounter without a line, the row shows the cruise icon and
            // the clearance string without any placeholders filled.
            if (encounter == null || encounter.encounter == null)
            {
                imageView.setImageResource(R.drawable.cd_cruise);

                textView.setText(R.string.route_verify_terrain_clearance);
            }
            else
            {
                switch (encounter.sectionType)
                {
                    case Departure ->
                            imageView.setImageResource(R.drawable.cd_bottom_of_climb);
                    case Enroute ->
                            imageView.setImageResource(R.drawable.cd_cruise);
                    case Approach ->
                            imageView.setImageResource(R.drawable.cd_top_of_descent);
                }

                UnitPrefs unitPrefs = UnitPrefs.getInstance(context);

                // The CFIT template is chosen when the encounter line's length is 0 under oT.eq.
                // Here {distance} always includes the vertical difference, and altitude and
                // coordinates come from the line's end point.
                String displayText = context.getString(oT.eq(encounter.encounter.getLength(), 0) ? R.string.route_verify_terrain_clearance_cfit : R.string.route_verify_terrain_clearance)
                                        .replace("{distance}", VerifyRouteView.closestEncounterDistanceToDisplay(context, encounter.encounter, true))
                                        .replace("{plane_alt}", oT.Conversion.format(context, encounter.encounter.end.z, "m", unitPrefs.getUnitHeightAndAltitude(), 0))
                                        .replace("{coords}", oT.Geo.formatCoords(context, ICoordinates.castPoint(encounter.encounter.end)));

                textView.setText(displayText);

                // Icon and text share one tint list, so both take the same colour.
                if (oT.eqst(encounter.encounter.end.z - encounter.encounter.start.z, VerifyRouteView.CRITICAL_TERRAIN_ENCOUNTER_THRESHOLD))
                {
                    var whiteTintList = ColorStateList.valueOf(oT.getColor(context, R.color.airspace_arqpgphp));
                    imageView.setImageTintList(whiteTintList);
                    textView.setTextColor(whiteTintList);
                }
            }
        }

        @Override
        public void setOnClickListener(@Nullable OnClickListener l)
        {
            // The background follows the listener: a ripple while a listener is set and none once
            // it is cleared, so rows without an action give no press feedback.
            super.setOnClickListener(l);
            if (l == null)
                setBackground(null);
            else
                setBackground(oT.getDrawable(this.getContext(), co.melvetro.ot.R.drawable.ripple_background));
        }

    }
