/*
 * A DataType with coordinates, a data source and an edit URL, which exposes its coordinates
 * through ICoordinates by delegating to coords. getSource maps one-letter source codes to
 * eSources, and Source2String maps a source to a localized label. showEditDialog uses both the
 * source and editURL to offer sending a change report by e-mail or opening a web page. Equality
 * and hashing combine the base DataType's with coords.
 */
package co.melvetro.aip;

import android.content.Context;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.json.JsonFilter;
import co.melvetro.ot.oT;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.Objects;

/**
 * a data type with id, coordinates, source, and edit url
 * @param <T> data type id
 */
public abstract class PointDataType<T> extends DataType<T> implements ICoordinates {
    /**
     * Included in JSON output only for views that include JsonFilter.Expose.
     */
    @JsonView({JsonFilter.Expose.class}) public Coordinates coords;
    public eSources source = eSources.Undefined;
    
	public enum eSources{FAA,openAIP,OpenFlightMaps,OurAirports,Welt,VRP_KML,VRP_CSV,Overwrite,Undefined}
    public String editURL = "";

    /**
     * Unknown codes give Undefined, e.g. "O" gives openAIP and "Z" gives Undefined; a null code
     * throws NullPointerException from the string switch.
     */
    public static eSources getSource(String s) {
        switch(s) {
            case "F": return eSources.FAA;
            case "O": return eSources.openAIP;
            case "M": return eSources.OpenFlightMaps;
            case "A": return eSources.OurAirports;
            case "W":return eSources.Welt;
            case "K":return eSources.VRP_KML;
            case "C":return eSources.VRP_CSV;
            case "X":return eSources.Overwrite;
            default:return eSources.Undefined;
        }
    }

    @Override
    public int sizeOf() {
        // Estimates 4 bytes per edit URL character plus 4.
        return editURL.length() * 4 + 4;
    }

    /**
     * Undefined and any unlisted source use the Source__ label.
     */
    public String Source2String(Context c){
        switch(source){
            case Welt: return c.getString(R.string.Source_W);
            case FAA: return c.getString(R.string.Source_F);
            case Overwrite: return c.getString(R.string.Source_X);
            case OpenFlightMaps: return c.getString(R.string.Source_M);
            case VRP_KML: return c.getString(R.string.Source_K);
            case VRP_CSV: return c.getString(R.string.Source_C);
            case openAIP: return c.getString(R.string.Source_O);
            case OurAirports: return c.getString(R.string.Source_A);
            default: return c.getString(R.string.Source__);
        }
    }

    /**
     * Does nothing for a null or empty editURL. A mailto URL ending in "support.example" uses the
     * mail prompt; others use the online prompt with "{source}" filled in. On confirm, a mailto
     * URL sends an e-mail to the address after "mailto:", naming the id for the support address
     * and the coordinates otherwise; any other URL opens in the browser.
     */
    public void showEditDialog(Context c){
        if(editURL==null||editURL.isEmpty())return;
        boolean bIsMailto = editURL.startsWith("mailto");
        boolean bMail = bIsMailto && editURL.endsWith("support.example");
        String sUrl = c.getString(bMail?R.string.reportChange_Mail:R.string.reportChange_Online);
        if(!bMail)sUrl = sUrl.replace("{source}", this.Source2String(c));
        boolean finalBMail = bMail;
        // sUrl is reassigned above, so the lambda needs this final copy.
        String finalSUrl = sUrl;
        oT.Alert.TwoButtons(c,c.getString(R.string.reportChange), finalSUrl, c.getString(R.string.reportChange),c.getString(co.melvetro.ot.R.string.cancel),(dialog,w)->{
            if(bIsMailto) {
                String s =c.getString(R.string.reportChange_Mail_msg).replace("{source}", this.Source2String(c)).replace("{id}", finalBMail ?id.toString():coords.toString());
                oT.Intent.sendEmail(c, editURL.replace("mailto:", ""), c.getString(R.string.reportChange_Mail_subject), s);
            }else {
                oT.Intent.openUrlInBrowser(c, editURL);
            }
        }, null);
    }

    @Override
    public double lat() {
        return coords.lat();
    }
    @Override
    public double lng() {
        return coords.lng();
    }

    @Override
    public Coordinates instance() {
        return (this.coords);
    }
    @Override public Point point() { return (this.coords);}

    /**
     * Equal only when the base DataType parts are equal and the coordinates match; hashCode
     * combines the same two parts, so both stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PointDataType)) return false;
        if (!super.equals(o)) return false;
        PointDataType<?> that = (PointDataType<?>) o;
        return coords.equals(that.coords);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), coords);
    }
}
