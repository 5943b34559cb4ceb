/*
 * Loads reporting points through CommonData, building one ReportingPoint from each split line, and
 * provides the ident matching used for search and lookup. Every point fits on a single line, so
 * the multi-line hooks return false or null and are inert.
 */
package co.melvetro.aip.reportingpoint;

import android.content.Context;

import co.melvetro.aip.CommonData;
import co.melvetro.aip.Data;
import co.melvetro.aip.Tools;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

public class ReportingPointData extends CommonData<ReportingPoint> {

    public ReportingPointData(Context context, String AIXMfilePath) {
        super(context, AIXMfilePath);
    }

    @Override
    protected String getFileNameTemplate() {
        return Data.Filenames.vrp(false);
    }

    @Override
    protected ReportingPoint readSingleLineItem(Context context, String[] items) {
        ReportingPoint poi = new ReportingPoint();
        poi.id = Tools.gS(items, 0);
        poi.ident = Tools.gS(items, 1);
        // Coordinates come from fields 2 and 3, each parsed as a double.
        poi.coords = new Coordinates(oT.cDbl(Tools.gS(items, 2)), oT.cDbl(Tools.gS(items, 3)));
        // Field 4 is optional: only "O" gives Optional, any other value gives Mandatory, and
        // shorter lines keep the default Mandatory.
        if (items.length > 4) {
            poi.type = Tools.gS(items, 4).equals("O") ? ReportingPoint.Types.Optional : ReportingPoint.Types.Mandatory;
        }
        // Source and edit URL are read only when there are at least seven fields, so a line with
        // exactly six fields ignores field 5.
        if (items.length > 6) {
            poi.source = ReportingPoint.getSource(Tools.gS(items, 5));
            poi.editURL = Tools.gS(items, 6);
        }
        return poi;
    }


    @Override
    protected boolean checkMultiLineItem(ReportingPoint o) {
        return false;
    }

    @Override
    protected String getMultiLineNewItemQualifier() {
        return null;
    }

    @Override
    protected ReportingPoint instantiateNewMultiLineItem() {
        return null;
    }

    @Override
    protected boolean isMultiLineDataType() {
        return false;
    }

    @Override
    public boolean filterByKey(ReportingPoint o, String key) {
        // Only the ident is upper-cased, not the key, so a key containing lower-case letters never
        // matches.
        return o.ident.toUpperCase().contains(key);
    }

    @Override
    protected boolean filterByIdent(ReportingPoint o, String ident) {
        // Exact, case-sensitive comparison, unlike the substring search above.
        return o.ident.equals(ident);
    }

    @Override
    protected boolean isPolygonDataType() {
        return false;
    }
}
