/*
 * Adapts the generic CommonData loader to navaids as point records: the polygon and multi-line
 * hooks all answer false or null, so each navaid is built from exactly one line of the navaid
 * file. readSingleLineItem maps columns 0 to 16 by position onto Navaid fields, with two optional
 * trailing columns. filterByKey and filterByIdent supply the free-text and exact-ident matches.
 */
package co.melvetro.aip.navaid;

import android.content.Context;

import co.melvetro.aip.CommonData;
import co.melvetro.aip.Data;
import co.melvetro.aip.Tools;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

public class NavaidData extends CommonData<Navaid> {

    public NavaidData(Context context, String zonePath) {
        super(context, zonePath);
    }

    @Override
    protected boolean isPolygonDataType() {
        return false;
    }

    @Override
    protected boolean isMultiLineDataType() {
        return false;
    }

    @Override
    protected boolean checkMultiLineItem(Navaid item) {
        return false;
    }

    @Override
    protected String getMultiLineNewItemQualifier() {
        return null;
    }

    @Override
    protected Navaid instantiateNewMultiLineItem() {
        return null;
    }

    @Override
    protected String getFileNameTemplate() {
        return Data.Filenames.navaids(false);
    }

    @Override
    public boolean filterByKey(Navaid pItem, String pKey) {
        // Substring match; the ident is compared as stored while only the name is upper-cased, so
        // a key is only guaranteed to match names when the key is upper case too.
        return (pItem.ident.contains(pKey) ||
                pItem.name.toUpperCase().contains(pKey));
    }

    @Override
    protected boolean filterByIdent(Navaid pItem, String pIdent) {
        // Exact, case-sensitive match on ident only.
        return pItem.ident.equals(pIdent);
    }

    @Override
    protected Navaid readSingleLineItem(Context context, String[] pValues) {
        Navaid navaid = new Navaid();

        navaid.id = Tools.gS(pValues, 0);
        navaid.ident = Tools.gS(pValues, 1);
        navaid.name = Tools.gS(pValues, 2);
        // The one-letter type code is turned into an enum by NavaidTools.getNavaidType, e.g. "W"
        // becomes VOR_DME and any unlisted code becomes Unknown.
        navaid.type = NavaidTools.getNavaidType(Tools.gS(pValues, 3));
        // parse the frequency to an int
        navaid.frequency_khz = oT.cInt(Tools.gS(pValues, 4));
        navaid.coords = new Coordinates(oT.cDbl(Tools.gS(pValues, 5)), oT.cDbl(Tools.gS(pValues, 6)));
        // Elevation and the two variation columns pass -1 and -1000 as the second argument to the
        // converters, unlike the frequency and range columns.
        navaid.elevation_ft = oT.cInt(Tools.gS(pValues, 7), -1);
        navaid.iso_country = Tools.gS(pValues, 8);
        navaid.dme_frequency_khz = oT.cInt(Tools.gS(pValues, 9));
        navaid.dme_channel = Tools.gS(pValues, 10);
        navaid.slaved_variation_deg = oT.cDbl(Tools.gS(pValues, 11), (double) -1000);
        navaid.magnetic_variation_deg = oT.cDbl(Tools.gS(pValues, 12), (double) -1000);
        navaid.usageType = NavaidTools.getUsageType(Tools.gS(pValues, 13));
        navaid.powerType = NavaidTools.getPowerType(Tools.gS(pValues, 14));
        navaid.associated_airport = Tools.gS(pValues, 15);
        navaid.range_m = oT.cInt(Tools.gS(pValues, 16));

        // optional source and edit URL columns
        if (pValues.length>18) {
            navaid.source = Navaid.getSource(Tools.gS(pValues, 17));
            navaid.editURL = Tools.gS(pValues, 18);
        }
        return navaid;
    }

}
