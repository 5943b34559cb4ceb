/*
 * Shows one item of a route leg as a card: a heading icon rotated to the true course, distance,
 * time en route, vertical speed, ground speed, wind correction, magnetic heading and fuel, plus
 * editable TAS and wind fields that write overrides back to the route. init inflates the binding,
 * picks the wider or compact layout from the screen width, wires the listeners and then fills
 * everything through updateView. bListenersEnabled gates every text listener, so text set by the
 * code itself is not written back to the route. The shrinkage methods read measured widths, so
 * they only give useful results after a layout pass. getFittingLayoutMode and getMaxWidthsBundle
 * take and return an accumulator, so one LayoutMode or MaxWidthsBundle can be passed through
 * several views and then applied to each with setLayoutMode and setMinimumWidths.
 */
package com.caldevan.aviamap.route.planning;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.melvetro.aip.WeatherDefinitions;
import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.views.IMonitoringEditText;
import co.melvetro.views.MyCardView;

import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.databinding.ViewRouteLegitemBinding;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.LegItemDialog;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.util.graphics.Icons;

public class LegItemView extends MyCardView
{
    //==============================================================================================
    //-----------------------        Subclasses      -----------------------------------------------
    //==============================================================================================
    public static class MaxWidthsBundle
    {
        /**
         * Every width starts at -1, so the first Math.max in getMaxWidthsBundle replaces it with
         * any measured width of zero or more.
         */
        public int ctETE = -1;
        public int ctDistance = -1;
        public int ctVS = -1;
        public int ctTAS = -1;
        public int ctTC = -1;
        public int txtMHSmallUI = -1;
        public int ctFuel = -1;
        public int ctWind = -1;
    }
    /**
     * Hiding flags for one view. The wider layout uses the VS, GS, fuel and WCA flags, and the
     * compact layout uses the icon and single-row flags.
     */
    public static class LayoutMode
    {
        //Hide elements ? ----
        private boolean bHideIcon = false;
        /**
         * Unlike the other flags, this one starts true and getFittingLayoutMode can only clear it.
         */
        private boolean bFitsInSingleRow = true;
        //for Wider layout ---
        private boolean bHideVS = false;
        private boolean bHideGS = false;
        private boolean bHideFuel = false;
        private boolean bHideWCA = false;

        /**
         * True once every flag for the layout is at its most restrictive value, and
         * getFittingLayoutMode can no longer change it. In compact mode that means the icon is
         * hidden and a single row has been ruled out.
         */
        public boolean isAllChecked(boolean bUseWiderLayout) {
            if (bUseWiderLayout) {
                return (bHideVS && bHideGS && bHideFuel && bHideWCA);
            }
            return (bHideIcon && !bFitsInSingleRow);
        }
        /**
         * In compact mode this is already true for a new LayoutMode, because bFitsInSingleRow
         * starts true.
         */
        public boolean isAnythingSet(boolean bUseWiderLayout) {
            if (bUseWiderLayout) {
                return (bHideVS || bHideGS || bHideFuel || bHideWCA);
            }
            return (bHideIcon || bFitsInSingleRow);
        }
    }

    //==============================================================================================
    //-----------------------        Class Fields        -------------------------------------------
    //==============================================================================================
    ViewRouteLegitemBinding ui;
    private Context context;
    private Route route;
    private Leg leg;
    private Leg.LegItem legItem;
    private UnitPrefs units;
    /**
     * When false, getFittingLayoutMode never lets the compact layout collapse into one row.
     */
    private boolean bAllowSingleRow = true;
    /**
     * Fixed once in init from the screen width. It selects which set of LayoutMode flags and which
     * shrinkage branch apply.
     */
    private boolean bUseWiderLayout = false;
    /**
     * Stays false until init has filled the fields, and updateInputFields clears it while it sets
     * text.
     */
    private boolean bListenersEnabled = false;


    //==============================================================================================
    //-----------------------        Class Constructors    -----------------------------------------
    //==============================================================================================
    public LegItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // With a null leg, init only inflates the binding and skips all data binding and listener
        // setup.
        init(context, null, null, -1, false, true);
    }
    public LegItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, null, null, -1, false, true);
    }
    public LegItemView(Context context, Route mRoute, Leg mLeg, int legItemIndex, boolean bFlatStyle, boolean bAllowSingleRow)
    {
        super(context);
        init(context, mRoute, mLeg, legItemIndex, bFlatStyle, bAllowSingleRow);
    }

    //==============================================================================================
    //-----------------------        Initialization      -------------------------------------------
    //==============================================================================================
    private void init(Context mContext, Route mRoute, Leg mLeg, int legItemIndex, boolean bFlatStyle, boolean bAllowSingleRow) {
        this.context = mContext;
        this.route = mRoute;
        this.leg = mLeg;
        this.bAllowSingleRow = bAllowSingleRow;

        // attachToRoot is true, so the inflated layout becomes a child of this card.
        ui = ViewRouteLegitemBinding.inflate(LayoutInflater.from(context), LegItemView.this, true);

        if (bFlatStyle) {
            setBackgroundColor(oT.getColor(context, R.color.cardview_activity_background));
            setElevation(0);
        }

        // The data part runs only outside the layout editor and only when a leg was given.
        if (!isInEditMode() && leg != null) {
            legItem = leg.getLegItemByIndex(legItemIndex);
            units = UnitPrefs.getInstance(mContext);
            AircraftModel aircraftModel = route.getAircraftModel(mContext);

            bUseWiderLayout = usingWiderLayout(context);
            // The VS container adds one element to the first row, so the flow wraps after 4
            // elements when VS is shown and after 3 otherwise.
            ui.flow.setMaxElementsWrap(bUseWiderLayout && aircraftModel.supportsClimbAndDescent() ? 4 : 3);

            ui.txtMH.setVisibility(bUseWiderLayout ? VISIBLE : GONE);
            ui.txtMHSmallUI.setVisibility(bUseWiderLayout ? GONE : VISIBLE);
            ui.txtGS.setVisibility(bUseWiderLayout ? VISIBLE : GONE);
            ui.ctVS.setVisibility(bUseWiderLayout && aircraftModel.supportsClimbAndDescent() ? VISIBLE : GONE);
            ui.txtWCA.setVisibility(bUseWiderLayout ? VISIBLE : GONE);
            ui.ctFuel.setVisibility(bUseWiderLayout && aircraftModel.isPowered() ? VISIBLE : GONE);


            // The heading icon bitmap is rotated by the item's average true course, in degrees.
            Drawable courseIcon = new BitmapDrawable(context.getResources(), oT.Graphics.rotateBitmap(context, com.caldevan.aviamap.R.drawable.ic_heading, (float) legItem.averageTrueCourse));
            ui.imgCourse.setImageDrawable(courseIcon);

            ui.txtTC.setText("TC " + oT.Geo.getBearingString(legItem.averageTrueCourse));
            ui.txtWindSpeedUnit.setText(oT.Conversion.getUnit2Display(context, 2.0, units.getUnitSpeedWind()));
            ui.txtTASUnit.setText(oT.Conversion.getUnit2Display(context, 2.0, units.getUnitSpeedAircraft()));


            // Empty or unparsable text gives null, which is passed on unchanged. A number is
            // converted from the user's aircraft speed unit to m/s; for example, 100 knots becomes
            // about 51.4 m/s.
            ui.etTAS.setOnTextChangedListener(new IMonitoringEditText.OnTextChangedListener() {
                @Override
                public void onTextChanged(String text) {
                    if (!bListenersEnabled) return;
                    Double TAS = oT.cDbl(text, null);
                    if (TAS != null)
                        TAS = oT.Conversion.convert(TAS, units.getUnitSpeedAircraft(), "m/s");

                    route.setVelocityForLegItem(context, leg, legItem, TAS);
                }
            });

            // Shared by both wind fields, so it rereads both of them whatever text triggered it.
            // If both fields are empty, a null wind is stored. If only one is filled, the other
            // comes from the route default; for example, a typed direction of 270 with an empty
            // speed gives the wind (route speed, 270).
            IMonitoringEditText.OnTextChangedListener windListener = new IMonitoringEditText.OnTextChangedListener() {
                @Override
                public void onTextChanged(String ignored) {
                    if (!bListenersEnabled) return;

                    String windDirStr = ui.etWindDirection.getTextString();
                    Double windDir = oT.cDbl(windDirStr, null);
                    Double windSpeed = oT.cDbl(ui.etWindSpeed.getTextString(), null);

                    WeatherDefinitions.clsWind wind = null;

                    if (windDir != null || windSpeed != null) {
                        windDir = windDir != null ? windDir : route.getWindDirection();
                        // only a typed speed is in the user's unit, the route's default is already in m/s
                        windSpeed = windSpeed != null ? oT.Conversion.convert(windSpeed, units.getUnitSpeedWind(), "m/s") : route.getWindSpeed();

                        wind = new WeatherDefinitions.clsWind(windSpeed, windDir);
                    }

                    route.setWindForLegItem(context, leg, legItem, wind);
                }
            };
            ui.etWindDirection.setOnTextChangedListener(windListener);
            ui.etWindSpeed.setOnTextChangedListener(windListener);

            // A tap anywhere on the card opens the dialog for this item's index.
            ui.getRoot().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LegItemDialog.showDialog(context, route, leg, legItemIndex, null);
                }
            });

            // updateView runs while bListenersEnabled is still false, so filling the fields and
            // firing the wind listener in updatePresetValues cannot write to the route.
            updateView();

            // Only from here on do user edits reach the route.
            bListenersEnabled = true;
        }
    }
    private void updateInputFields() {
        // The previous value is saved and restored instead of being set to true, so a call made
        // during init leaves the listeners disabled.
        boolean bLSetter = bListenersEnabled;
        bListenersEnabled = false;
        {
            //TAS
            if (legItem.hasVelocity() && !(legItem.type == Leg.LegItem.eLegItemType.climb && route.getAircraftModel(context).getClimbCalcMode() == AircraftModel.eClimbCalcMode.Advanced))
                ui.etTAS.setTextKeepSelection(oT.Conversion.format(context, legItem.getVelocity(context, route), "m/s", units.getUnitSpeedAircraft(), 0, false));
            else
                ui.etTAS.setText("");

            //Wind
            if (legItem.hasWind()) {
                // A direction or speed equal to the route default leaves the field empty, so the
                // hint showing that default is visible instead. The speed is shown in the user's
                // wind unit.
                WeatherDefinitions.clsWind wind = legItem.getWind(route);
                if (wind.Direction != route.getWindDirection())
                    ui.etWindDirection.setTextKeepSelection(String.valueOf(legItem.getWind(route).Direction));
                else
                    ui.etWindDirection.setText("");
                if (wind.Speed != route.getWindSpeed())
                    ui.etWindSpeed.setTextKeepSelection(oT.Conversion.format(context, legItem.getWind(route).Speed, "m/s", units.getUnitSpeedWind(), 0, false));
                else
                    ui.etWindSpeed.setText("");
            } else {
                ui.etWindDirection.setText("");
                ui.etWindSpeed.setText("");
            }
        }
        bListenersEnabled = bLSetter;
    }
    public static boolean usingWiderLayout(Context context) {
        // The screen width is in dp, so the choice does not depend on pixel density.
        return oT.Device.getScreenWidthInDP(context) >= 920;
    }
    //==============================================================================================
    //-----------------------        Public methods      -------------------------------------------
    //==============================================================================================
    public void updateView() {
        // Input fields come first, then hints and TAS mode, then the computed values.
        // updatePresetValues runs after the listener flag is restored, so it can push the field
        // values to the route.
        updateInputFields();
        updatePresetValues();
        updateCalculatedViews();
    }
    public void updateCalculatedViews() {
        //Climb Descent Icon--
        ui.imgCdIcon.setImageDrawable(Icons.getClimbDescentIcon(context, legItem.type, null, Icons.Themed.Ui));

        // VS is only filled when its container is shown, that is, in the wider layout with climb
        // and descent support and not hidden by a LayoutMode.
        if (ui.ctVS.getVisibility() != GONE) {
            // The VS icon reuses the climb or descent drawable that was just set.
            ui.imgVS.setImageDrawable(ui.imgCdIcon.getDrawable());
            if (legItem.type == Leg.LegItem.eLegItemType.cruise)
                ui.txtVS.setText("CRS");
            else
                ui.txtVS.setText(oT.Conversion.format(context, legItem.averageWg * -1, "m/s", units.getUnitSpeedAircraftVertical(),0));
        }

        int color;
        ColorStateList colorStateList;
        // A valid item shows computed values in black. An invalid one shows red "?" values and
        // infinity for time and fuel.
        if (legItem.isValid()) {
            color = oT.getColor(context, R.color.TextColorBlack);
            colorStateList = ColorStateList.valueOf(color);

            ui.imgCdIcon.setImageTintList(ColorStateList.valueOf(oT.getColorForTheme(context, com.caldevan.aviamap.R.style.UiIconTheme, com.caldevan.aviamap.R.attr.colorIconBlue)));
            ui.txtDistance.setText(oT.Conversion.format(context, legItem.stateEnd.distance, "m", units.getUnitDistance(), 0));
            // The elapsed time at the item's end is rounded to whole seconds.
            ui.txtETE.setText(oT.DateTime.getTimeStr(context, (int) Math.round(legItem.stateEnd.tElapsed), units.isAlwaysShowSeconds(), false));

            if (ui.txtGS.getVisibility() == VISIBLE) ui.txtGS.setText("GS " + oT.Conversion.format(context, legItem.averageGroundSpeed, "m/s", units.getUnitSpeedAircraft(), 0));
            // The wind correction angle is the delta between average true course and average true
            // heading, rounded to whole degrees.
            if (ui.txtWCA.getVisibility() == VISIBLE) ui.txtWCA.setText("WCA " + Math.round(oT.Geometry.getDeltaAngleD(legItem.averageTrueCourse, legItem.averageTrueHeading)) + "°");

            // The heading text goes to whichever of the two MH views the layout shows.
            String str = "MH " + oT.Geo.getBearingString(legItem.getAverageHeadingAC());
            if (ui.txtMH.getVisibility() == VISIBLE)
                ui.txtMH.setText(str);
            else
                ui.txtMHSmallUI.setText(str);

            if (ui.ctFuel.getVisibility() == VISIBLE) {
                // The fuel quantity is formatted by the fuel properties of the active route's
                // aircraft model.
                ui.txtFuel.setText(ActiveRoute.get(context).getAircraftModel(context).getFuelProperties().getDisplayStringQuantity(context, legItem.mFuelBurned, true));
            }

        } else {
            color = oT.getColor(context, R.color.TextColorRed);
            colorStateList = ColorStateList.valueOf(color);
            ui.imgCdIcon.setImageTintList(colorStateList);
            ui.txtDistance.setText("?");
            ui.txtETE.setText(R.string.infinity);
            if (ui.txtGS.getVisibility() == VISIBLE) ui.txtGS.setText("GS ?");
            if (ui.txtWCA.getVisibility() == VISIBLE) ui.txtWCA.setText("WCA ?");
            if (ui.txtMH.getVisibility() == VISIBLE)
                ui.txtMH.setText("MH ?");
            else
                ui.txtMHSmallUI.setText("MH ?");

            if (ui.ctFuel.getVisibility() == VISIBLE) ui.txtFuel.setText(R.string.infinity);
        }

        // Colours are applied to every view whatever its visibility, so a view that is hidden and
        // shown later keeps the current validity colour.
        ui.imgDistance.setImageTintList(colorStateList);
        ui.txtDistance.setTextColor(color);

        ui.txtGS.setTextColor(color);
        ui.imgETE.setImageTintList(colorStateList);
        ui.txtETE.setTextColor(color);
        ui.txtWCA.setTextColor(color);
        ui.txtMH.setTextColor(color);
        ui.txtMHSmallUI.setTextColor(color);
        ui.imgFuel.setImageTintList(colorStateList);
        ui.txtFuel.setTextColor(color);
    }
    private void updatePresetValues() {

        // In advanced climb mode the climb TAS is computed, so it is shown read-only in txtTAS and
        // the edit field is hidden. Otherwise the hint shows the speed that applies when nothing
        // is typed.
        if(legItem.type == Leg.LegItem.eLegItemType.climb){
            AircraftModel.eClimbCalcMode climbCalcMode = route.getAircraftModel(context).getClimbCalcMode();
            if (climbCalcMode == AircraftModel.eClimbCalcMode.Advanced) {
                ui.txtTAS.setText(oT.Conversion.format(context, legItem.averageVTAS, "m/s", units.getUnitSpeedAircraft(), 0, false));
                ui.txtTAS.setVisibility(VISIBLE);
                ui.etTAS.setVisibility(GONE);
            }else{

                ui.etTAS.setHint(oT.Conversion.format(context, route.getAircraftModel(context).getConstantClimbSpeed(), "m/s", units.getUnitSpeedAircraft(),0,false));
                ui.txtTAS.setVisibility(GONE);
                ui.etTAS.setVisibility(VISIBLE);
            }

        }else{
            ui.etTAS.setHint(oT.Conversion.format(context, route.getCruiseVelocity(context), "m/s", units.getUnitSpeedAircraft(),0, false));
            ui.txtTAS.setVisibility(GONE);
            ui.etTAS.setVisibility(VISIBLE);
        }


        ui.etWindDirection.setHint(String.valueOf(route.getWindDirection()));
        ui.etWindSpeed.setHint(oT.Conversion.format(context, route.getWindSpeed(), "m/s", units.getUnitSpeedWind(), 0, false));
        // Fires the wind listener with the current field contents. During init the listeners are
        // off, so it returns at once; on later updateView calls it stores the fields' wind on the
        // route.
        ui.etWindSpeed.getOnTextChangedListener().onTextChanged("");
    }

    //==============================================================================================
    //-----------------------        Getters & Setters   -------------------------------------------
    //==============================================================================================
    public Route getRoute() {
        return route;
    }
    public Leg.LegItem getLegItem() {
        return legItem;
    }

    //==============================================================================================
    //-----------------------        Shrinkage Methods   -------------------------------------------
    //==============================================================================================

    private int getMeasuredWidth1stRow(LayoutMode layoutMode) {
        // Sums the first-row elements, leaving out VS when it is hidden and subtracting GS from
        // the TAS container when GS is hidden but still visible. It adds 5%; for example,
        // 100+80+60+120 = 360 gives 378.
        int out = ui.ctDistance.getMeasuredWidth() + ui.ctETE.getMeasuredWidth() + (layoutMode.bHideVS ? 0 : ui.ctVS.getMeasuredWidth()) + (ui.ctTAS.getMeasuredWidth() - ((layoutMode.bHideGS && ui.txtGS.getVisibility() != GONE) ? ui.txtGS.getMeasuredWidth() : 0));
        return (int)Math.round(out * 1.05);
    }
    private int getMeasuredWidth2ndRow(LayoutMode layoutMode) {
        // Sums the second-row elements: TC without WCA when WCA is hidden, the compact MH text
        // when it is visible, fuel unless hidden, and wind, plus 5%.
        int out = ui.ctTC.getMeasuredWidth() - ((layoutMode.bHideWCA && ui.txtWCA.getVisibility() != GONE) ? ui.txtWCA.getMeasuredWidth() : 0) + (ui.txtMHSmallUI.getVisibility() != GONE ? ui.txtMHSmallUI.getMeasuredWidth() : 0) + (layoutMode.bHideFuel ? 0 : ui.ctFuel.getMeasuredWidth()) + ui.ctWind.getMeasuredWidth();
        return (int)Math.round(out * 1.05);
    }
    /**
     * Each test uses the flags set by the lines before it, so hiding VS shrinks the width tested
     * for GS. For example, with a flow width of 350 and a first row of 378 including a 60-wide VS,
     * VS is hidden; the row drops to 300*1.05 = 315, so GS stays.
     */
    public LayoutMode getFittingLayoutMode(LayoutMode layoutMode) {
        //All the parameters can only go from false to true here.
        //So if the tested layout turns a parameter to false, the already true boolean parameter will be preserved here.

        if (layoutMode == null) layoutMode = new LayoutMode();

        int measuredWidth = ui.flow.getMeasuredWidth();
        if (bUseWiderLayout) {
            layoutMode.bHideVS = layoutMode.bHideVS || measuredWidth < getMeasuredWidth1stRow(layoutMode);
            layoutMode.bHideGS = layoutMode.bHideGS || measuredWidth < getMeasuredWidth1stRow(layoutMode);
            layoutMode.bHideFuel = layoutMode.bHideFuel || measuredWidth < getMeasuredWidth2ndRow(layoutMode);
            layoutMode.bHideWCA = layoutMode.bHideWCA || measuredWidth < getMeasuredWidth2ndRow(layoutMode);
        } else {
            // One row needs room for both rows side by side, and it is only possible while still
            // allowed and not ruled out by an earlier view.
            layoutMode.bFitsInSingleRow = layoutMode.bFitsInSingleRow && bAllowSingleRow && measuredWidth > (getMeasuredWidth1stRow(layoutMode) + getMeasuredWidth2ndRow(layoutMode));
            // The icon is hidden if either row alone is wider than the flow.
            layoutMode.bHideIcon = layoutMode.bHideIcon || (measuredWidth < getMeasuredWidth1stRow(layoutMode) || measuredWidth < getMeasuredWidth2ndRow(layoutMode));
        }
        return layoutMode;
    }
    /**
     * Only flags that are set take effect, and nothing is made visible again, so applying a mode
     * cannot be undone on this view.
     */
    public void setLayoutMode(LayoutMode layoutMode) {

        if (bUseWiderLayout) {
            if (layoutMode.bHideVS) {
                ui.ctVS.setVisibility(View.GONE);
                ui.ctTAS.setHorizontalGravity(Gravity.END);
                // Without VS the first row has one element fewer, which matches the wrap count of
                // 3 that init uses when VS is not shown.
                ui.flow.setMaxElementsWrap(3);
            }
            if (layoutMode.bHideGS)
                ui.txtGS.setVisibility(View.GONE);
            if (layoutMode.bHideFuel) {
                ui.ctFuel.setVisibility(View.GONE);
                ui.ctWind.setHorizontalGravity(Gravity.END);
            }
            if (layoutMode.bHideWCA)
                ui.txtWCA.setVisibility(View.GONE);
        } else {
            if (layoutMode.bHideIcon) {
                ui.imgCdIcon.setVisibility(GONE);
                // Clearing the flow's left margin reclaims the space the hidden icon left.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ui.flow.getLayoutParams();
                lp.leftMargin = 0;
                ui.flow.setLayoutParams(lp);
            }
            if (layoutMode.bFitsInSingleRow)
                ui.flow.setMaxElementsWrap(100);
        }
    }
    public MaxWidthsBundle getMaxWidthsBundle(MaxWidthsBundle maxWidthsBundle) {
        // Returns null in compact mode, which setMinimumWidths treats as a no-op.
        if (!bUseWiderLayout) return null;
        if (maxWidthsBundle == null) maxWidthsBundle = new MaxWidthsBundle();

        maxWidthsBundle.ctDistance = Math.max(maxWidthsBundle.ctDistance, ui.ctDistance.getMeasuredWidth());
        maxWidthsBundle.ctETE = Math.max(maxWidthsBundle.ctETE, ui.ctETE.getMeasuredWidth());
        maxWidthsBundle.ctVS = Math.max(maxWidthsBundle.ctVS, ui.ctVS.getMeasuredWidth());
        maxWidthsBundle.ctTAS = Math.max(maxWidthsBundle.ctTAS, ui.ctTAS.getMeasuredWidth());
        maxWidthsBundle.ctTC = Math.max(maxWidthsBundle.ctTC, ui.ctTC.getMeasuredWidth());
        maxWidthsBundle.txtMHSmallUI = Math.max(maxWidthsBundle.txtMHSmallUI, ui.txtMHSmallUI.getMeasuredWidth());
        maxWidthsBundle.ctFuel = Math.max(maxWidthsBundle.ctFuel, ui.ctFuel.getMeasuredWidth());
        maxWidthsBundle.ctWind = Math.max(maxWidthsBundle.ctWind, ui.ctWind.getMeasuredWidth());

        return maxWidthsBundle;
    }
    public void setMinimumWidths(MaxWidthsBundle maxWidthsBundle) {
        // Applies the largest widths collected over several views as minimum widths, so the
        // columns line up across cards.
        if (maxWidthsBundle == null) return;

        ui.ctDistance.setMinimumWidth(maxWidthsBundle.ctDistance);
        ui.ctETE.setMinimumWidth(maxWidthsBundle.ctETE);
        ui.ctVS.setMinimumWidth(maxWidthsBundle.ctVS);
        ui.ctTAS.setMinimumWidth(maxWidthsBundle.ctTAS);
        ui.ctTC.setMinimumWidth(maxWidthsBundle.ctTC);
        ui.txtMHSmallUI.setMinimumWidth(maxWidthsBundle.txtMHSmallUI);
        ui.ctFuel.setMinimumWidth(maxWidthsBundle.ctFuel);
        ui.ctWind.setMinimumWidth(maxWidthsBundle.ctWind);
    }
}
