/*
 * Edits a latitude and longitude as degree, minute and second text fields with a direction
 * selector for each axis. setCoordsAndFormat chooses which fields are visible, fills them from the
 * given coordinates and clears the edit flag. getValue then returns the stored coordinates until
 * any field's text changes, after which it rebuilds decimal degrees from the fields; in both cases
 * the selectors give the sign. The keyboard action of every field is forwarded to an optional
 * listener as a search request, and InputHolder takes and restores a snapshot of the raw field
 * text.
 */
package com.caldevan.aviamap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GeoEnum;
import co.melvetro.ot.oT;
import co.melvetro.views.IMonitoringEditText;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewCoordsInputBinding;

public class CoordsInput extends FrameLayout {
    /**
     * Called when the keyboard action is pressed in any of the six fields, and only while a
     * listener is set.
     */
    public interface CoordsInputListener {
        void OnPerformSearch(CoordsInput ci);
    }

    /**
     * Raw field text as typed; the direction ints hold the selector values, 1 or -1, and default
     * to 1.
     */
    public static class InputHolder{
        public String sLatDeg="";
        public String sLatMin ="";
        public String sLatSec ="";
        public int iLatDirection = 1;
        public String sLngDeg="";
        public String sLngMin ="";
        public String sLngSec ="";
        public int iLngDirection = 1;
    }

    private ViewCoordsInputBinding ui;
    private Context context;
    /**
     * Null means the keyboard shows Next and editor actions are not consumed.
     */
    private CoordsInputListener listener = null;
    /**
     * Used only when setCoordsAndFormat gets null coordinates; South gives -1, anything else 1.
     */
    private GeoEnum.CardinalDirections defaultNorthSouth = GeoEnum.CardinalDirections.North;
    private GeoEnum.CardinalDirections defaultEastWest = GeoEnum.CardinalDirections.East;
    /**
     * Stays null until setCoordsAndFormat is called.
     */
    private GeoEnum.eCoordsFormats coordsFormat;

    /**
     * Used by the anonymous editor listener, where this would refer to the listener itself.
     */
    private CoordsInput thisCoordsInput;
    /**
     * Returned by getValue, with the signs from the selectors, as long as the user has not edited
     * any field.
     */
    private Coordinates originalCoords = null;
    /**
     * Set by any text change in the six fields and cleared at the end of setCoordsAndFormat.
     */
    private boolean bChangedUserInput=false;

    public CoordsInput (Context context){
        super(context);
        init(context);
    }

    public CoordsInput (Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    public CoordsInput (Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all constructors: inflates the layout, labels the minute and second fields and
     * attaches the same two listeners to all six fields.
     */
    private void init (Context context){
        this.context = context;
        thisCoordsInput=this;
        ui = ViewCoordsInputBinding.inflate(LayoutInflater.from(context), this, true);
        ui.ctLatMinutes.etValue.setHint(R.string.searchWaypoint_Hint_Minutes);
        ui.ctLatMinutes.txtUnit.setText("'");
        ui.ctLatSeconds.etValue.setHint(R.string.searchWaypoint_Hint_Seconds);
        ui.ctLatSeconds.txtUnit.setText("\"");
        ui.ctLngMinutes.etValue.setHint(R.string.searchWaypoint_Hint_Minutes);
        ui.ctLngMinutes.txtUnit.setText("'");
        ui.ctLngSeconds.etValue.setHint(R.string.searchWaypoint_Hint_Seconds);
        ui.ctLngSeconds.txtUnit.setText("\"");

        ui.ctLatDegrees.etValue.setOnEditorActionListener(searchEditorActionListener);
        ui.ctLatMinutes.etValue.setOnEditorActionListener(searchEditorActionListener);
        ui.ctLatSeconds.etValue.setOnEditorActionListener(searchEditorActionListener);
        ui.ctLngDegrees.etValue.setOnEditorActionListener(searchEditorActionListener);
        ui.ctLngMinutes.etValue.setOnEditorActionListener(searchEditorActionListener);
        ui.ctLngSeconds.etValue.setOnEditorActionListener(searchEditorActionListener);

        ui.ctLatDegrees.etValue.setOnTextChangedListener(textChangedListener);
        ui.ctLatMinutes.etValue.setOnTextChangedListener(textChangedListener);
        ui.ctLatSeconds.etValue.setOnTextChangedListener(textChangedListener);
        ui.ctLngDegrees.etValue.setOnTextChangedListener(textChangedListener);
        ui.ctLngMinutes.etValue.setOnTextChangedListener(textChangedListener);
        ui.ctLngSeconds.etValue.setOnTextChangedListener(textChangedListener);
   }

    /**
     * Applies a style to the viewer that are dark-background compatible, ie text in white,
     * transparent background
     */
    public CoordsInput setStyleForDarkBackground () {
        // Dark style: transparent edit backgrounds, white unit labels, and luminance 0 on both
        // direction selectors.
        int iColor = oT.getColor (context, co.melvetro.ot.R.color.white);

        ui.ctLatDegrees.etValue.setBackgroundResource(android.R.color.transparent);
        ui.ctLatDegrees.txtUnit.setTextColor(iColor);
        ui.ctLatMinutes.etValue.setBackgroundResource(android.R.color.transparent);
        ui.ctLatMinutes.txtUnit.setTextColor(iColor);
        ui.ctLatSeconds.etValue.setBackgroundResource(android.R.color.transparent);
        ui.ctLatSeconds.txtUnit.setTextColor(iColor);
        ui.cbLatDirection.setBackgroundLuminance(0);

        ui.ctLngDegrees.etValue.setBackgroundResource(android.R.color.transparent);
        ui.ctLngDegrees.txtUnit.setTextColor(iColor);
        ui.ctLngMinutes.etValue.setBackgroundResource(android.R.color.transparent);
        ui.ctLngMinutes.txtUnit.setTextColor(iColor);
        ui.ctLngSeconds.etValue.setBackgroundResource(android.R.color.transparent);
        ui.ctLngSeconds.txtUnit.setTextColor(iColor);
        ui.cbLngDirection.setBackgroundLuminance(0);

        return this;
    }

    public CoordsInput setListener (CoordsInputListener listener){
        this.listener = listener;

        // With a listener every field shows a Search action, which searchEditorActionListener
        // consumes; without one every field shows Next.
        int iImeOption = listener!=null ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_NEXT;
        ui.ctLngDegrees.etValue.setImeOptions(iImeOption);
        ui.ctLngMinutes.etValue.setImeOptions(iImeOption);
        ui.ctLngSeconds.etValue.setImeOptions(iImeOption);
        ui.ctLatDegrees.etValue.setImeOptions(iImeOption);
        ui.ctLatMinutes.etValue.setImeOptions(iImeOption);
        ui.ctLatSeconds.etValue.setImeOptions(iImeOption);
        return this;
    }

    public CoordsInput setDefaultCardinalDirections (GeoEnum.CardinalDirections NorthSouth, GeoEnum.CardinalDirections EastWest) {
        this.defaultNorthSouth = NorthSouth;
        this.defaultEastWest = EastWest;
        return this;
    }

    /**
     * Must be called before getValue, which switches on coordsFormat. A null coords clears the
     * fields and any earlier originalCoords.
     */
    public CoordsInput setCoordsAndFormat (Coordinates coords, GeoEnum.eCoordsFormats format){
        this.coordsFormat = format;
        // Stored as a new Coordinates built from coords; a null coords drops the previous one, so
        // getValue then reads the fields.
        this.originalCoords = coords!=null ? new Coordinates(coords) : null;

        LinearLayout.LayoutParams lpLat = (LinearLayout.LayoutParams)ui.ctLatMinutes.getRoot().getLayoutParams();
        LinearLayout.LayoutParams lpLng = (LinearLayout.LayoutParams)ui.ctLngMinutes.getRoot().getLayoutParams();

        // Fields are always filled from absolute values, so their text never has a minus sign; the
        // sign is kept only in the direction selectors set below.
        switch (format) {
            // DegreesSigned is shown the same way as DegreesOnly, with a degrees field alone.
            case DegreesOnly:
            case DegreesSigned:
                ui.ctLatMinutes.getRoot().setVisibility(GONE);
                ui.ctLngMinutes.getRoot().setVisibility(GONE);
                ui.ctLatSeconds.getRoot().setVisibility(GONE);
                ui.ctLngSeconds.getRoot().setVisibility(GONE);
                if (coords!=null){
                    setEditTextsFromCoordsString(ui.ctLatDegrees.etValue, ui.ctLatMinutes.etValue, ui.ctLatSeconds.etValue, oT.Geo.formatLat(Math.abs(coords.lat()), GeoEnum.eCoordsFormats.DegreesOnly));
                    setEditTextsFromCoordsString(ui.ctLngDegrees.etValue, ui.ctLngMinutes.etValue, ui.ctLngSeconds.etValue, oT.Geo.formatLat(Math.abs(coords.lng()), GeoEnum.eCoordsFormats.DegreesOnly));
                }
                break;
            // Minutes get weight 2 here with seconds hidden, and weight 1 when seconds are shown
            // beside them.
            case DegreesMinutes:
            // DegreesMinutes is filled with the DegreesMinutesPrecise text as well.
            case DegreesMinutesPrecise:
                ui.ctLatMinutes.getRoot().setVisibility(VISIBLE);   lpLat.weight = 2;
                ui.ctLngMinutes.getRoot().setVisibility(VISIBLE);   lpLng.weight = 2;
                ui.ctLatSeconds.getRoot().setVisibility(GONE);
                ui.ctLngSeconds.getRoot().setVisibility(GONE);
                if (coords!=null){
                    setEditTextsFromCoordsString(ui.ctLatDegrees.etValue, ui.ctLatMinutes.etValue, ui.ctLatSeconds.etValue, oT.Geo.formatLat(Math.abs(coords.lat()), GeoEnum.eCoordsFormats.DegreesMinutesPrecise));
                    setEditTextsFromCoordsString(ui.ctLngDegrees.etValue, ui.ctLngMinutes.etValue, ui.ctLngSeconds.etValue, oT.Geo.formatLat(Math.abs(coords.lng()), GeoEnum.eCoordsFormats.DegreesMinutesPrecise));
                }
                break;
            case DegreesMinutesSeconds:
                ui.ctLatMinutes.getRoot().setVisibility(VISIBLE);   lpLat.weight = 1;
                ui.ctLngMinutes.getRoot().setVisibility(VISIBLE);   lpLng.weight = 1;
                ui.ctLatSeconds.getRoot().setVisibility(VISIBLE);
                ui.ctLngSeconds.getRoot().setVisibility(VISIBLE);
                if (coords!=null){
                    setEditTextsFromCoordsString(ui.ctLatDegrees.etValue, ui.ctLatMinutes.etValue, ui.ctLatSeconds.etValue, oT.Geo.formatLat(Math.abs(coords.lat()), GeoEnum.eCoordsFormats.DegreesMinutesSeconds));
                    setEditTextsFromCoordsString(ui.ctLngDegrees.etValue, ui.ctLngMinutes.etValue, ui.ctLngSeconds.etValue, oT.Geo.formatLat(Math.abs(coords.lng()), GeoEnum.eCoordsFormats.DegreesMinutesSeconds));
                }
                break;
        }
        // The layout params are set back so that the changed weights are applied.
        ui.ctLatMinutes.getRoot().setLayoutParams(lpLat);
        ui.ctLngMinutes.getRoot().setLayoutParams(lpLng);

        if (coords==null) {
            ui.ctLatDegrees.etValue.setText("");
            ui.ctLatMinutes.etValue.setText("");
            ui.ctLatSeconds.etValue.setText("");
            ui.ctLngDegrees.etValue.setText("");
            ui.ctLngMinutes.etValue.setText("");
            ui.ctLngSeconds.etValue.setText("");

            ui.cbLatDirection.setSelectedValue(defaultNorthSouth == GeoEnum.CardinalDirections.South ? -1 : 1);
            ui.cbLngDirection.setSelectedValue(defaultEastWest == GeoEnum.CardinalDirections.West ? -1 : 1);
        }
        else {
            // Zero counts as North or East, giving 1.
            ui.cbLatDirection.setSelectedValue(coords.lat() >= 0 ? 1 : -1);
            ui.cbLngDirection.setSelectedValue(coords.lng() >= 0 ? 1 : -1);
        }

        // Cleared after the fields are filled, so only later text changes count as user input.
        bChangedUserInput=false;
        return this;
    }

    public Coordinates getValue() {
        double lat;
        double lng;

        //If the user hasn't interacted with the fields, we return the original coords we have been given.
        //However, if no coords were given to us when setCoordsAndFormat is called, then we need to pick up
        //whatever was there in the EditTexts, which could be text initially entered into it.
        if (bChangedUserInput || originalCoords==null) {
            // Each field is read with 0.0 as the fallback value, so an empty field adds nothing.
            lat = oT.cDbl(ui.ctLatDegrees.etValue.getText().toString(), 0.0);
            lng = oT.cDbl(ui.ctLngDegrees.etValue.getText().toString(), 0.0);
            // DegreesMinutesSeconds falls through into the minutes case, e.g. 48, 30 and 36 give
            // 48 + 36/3600 + 30/60 = 48.51; the degrees-only formats match no case and keep the
            // degrees alone.
            switch (coordsFormat) {
                case DegreesMinutesSeconds:
                    lat += oT.cDbl(ui.ctLatSeconds.etValue.getText().toString(), 0.0) / 3600;
                    lng += oT.cDbl(ui.ctLngSeconds.etValue.getText().toString(), 0.0) / 3600;
                case DegreesMinutesPrecise:
                case DegreesMinutes:
                    lat += oT.cDbl(ui.ctLatMinutes.etValue.getText().toString(), 0.0) / 60;
                    lng += oT.cDbl(ui.ctLngMinutes.etValue.getText().toString(), 0.0) / 60;
                    break;
            }
        }
        else{
            // Absolute values are taken because the sign comes from the selectors below.
            lat=Math.abs(originalCoords.lat()); lng=Math.abs(originalCoords.lng());
        }

        // A change of selector alone does not set the edit flag but still applies here, e.g. 48.51
        // with -1 becomes -48.51.
        lat = lat * ui.cbLatDirection.getSelectedValue();
        lng = lng * ui.cbLngDirection.getSelectedValue();

        Coordinates coords = new Coordinates(lat, lng);
        return coords;
    }

    /**
     * Takes the text of all six fields, hidden ones included, together with both selector values.
     */
    public InputHolder getInputHolder () {
        InputHolder outholder = new InputHolder();

        outholder.sLatDeg = ui.ctLatDegrees.etValue.getText().toString();
        outholder.sLatMin = ui.ctLatMinutes.etValue.getText().toString();
        outholder.sLatSec = ui.ctLatSeconds.etValue.getText().toString();
        outholder.iLatDirection = ui.cbLatDirection.getSelectedValue();

        outholder.sLngDeg = ui.ctLngDegrees.etValue.getText().toString();
        outholder.sLngMin = ui.ctLngMinutes.etValue.getText().toString();
        outholder.sLngSec = ui.ctLngSeconds.etValue.getText().toString();
        outholder.iLngDirection = ui.cbLngDirection.getSelectedValue();

        return outholder;
    }

    /**
     * A null holder leaves the view unchanged.
     */
    public CoordsInput setInput (InputHolder holder){
        if (holder!=null) {
            ui.ctLatDegrees.etValue.setText(holder.sLatDeg);
            ui.ctLatMinutes.etValue.setText(holder.sLatMin);
            ui.ctLatSeconds.etValue.setText(holder.sLatSec);
            ui.cbLatDirection.setSelectedValue(holder.iLatDirection);

            ui.ctLngDegrees.etValue.setText(holder.sLngDeg);
            ui.ctLngMinutes.etValue.setText(holder.sLngMin);
            ui.ctLngSeconds.etValue.setText(holder.sLngSec);
            ui.cbLngDirection.setSelectedValue(holder.iLngDirection);
        }

        return this;
    }

    /**
     * Any text in any field counts, hidden fields included; the selectors are not checked.
     */
    public boolean hasInput(){
        return ui.ctLatDegrees.etValue.length() > 0 ||
            ui.ctLatMinutes.etValue.length() > 0 ||
            ui.ctLatSeconds.etValue.length() > 0 ||
            ui.ctLngDegrees.etValue.length() > 0 ||
            ui.ctLngMinutes.etValue.length() > 0 ||
            ui.ctLngSeconds.etValue.length() > 0;
    }

    public void showKeyboard() {
        oT.Device.showKeyboard(context, ui.ctLatDegrees.etValue);
    }

    public void hideKeyboard() {
        oT.Device.hideKeyboard(context, ui.ctLatDegrees.etValue);
    }

    /**
     * Splits a formatted string at the degree sign, then at ', then at ''; each part is trimmed
     * and a comma becomes a dot. E.g. 48°30'36'' gives 48, 30 and 36; a missing delimiter leaves
     * that field empty.
     */
    private void setEditTextsFromCoordsString (EditText etDegs, EditText etMins, EditText etSecs, String sCoordsString) {
        String sValue=sCoordsString;
        String sDelimiter = "\u00b0";
        int iPos = sValue.indexOf(sDelimiter);
        if (iPos>=0) {
            etDegs.setText(sValue.substring(0, iPos).trim().replace(",", "."));
            sValue=sValue.substring(iPos+sDelimiter.length());
        }   else
            etDegs.setText("");

        sDelimiter = "'";
        iPos =sValue.indexOf(sDelimiter);
        if (iPos>=0) {
            etMins.setText(sValue.substring(0, iPos).trim().replace(",", "."));
            sValue=sValue.substring(iPos+sDelimiter.length());
        }   else
            etMins.setText("");

        // Searched only in the text left after the minute delimiter has been cut off.
        sDelimiter = "''";
        iPos =sValue.indexOf(sDelimiter);
        if (iPos>=0) {
            etSecs.setText(sValue.substring(0, iPos).trim().replace(",", "."));
        }   else
            etSecs.setText("");
    }


    private final TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // True consumes the action; false lets the keyboard do its default action, such as
            // moving to the next field.
            if (listener != null) {
                listener.OnPerformSearch(thisCoordsInput);
                return true;
            }
            return false;
        }
    };

    private final IMonitoringEditText.OnTextChangedListener textChangedListener = new IMonitoringEditText.OnTextChangedListener() {
        @Override
        public void onTextChanged(String text) {
            // Any text change in any of the six fields makes getValue read the fields instead of
            // the stored coordinates.
            bChangedUserInput=true;
        }
    };
}
