/*
 * Loads traffic patterns through CommonData as multi-line items: "TC" is returned as the qualifier
 * for a new item, each new item is a fresh TrafficPattern, and checkMultiLineItem accepts a
 * pattern only when it holds at least one segment. It also lists the non-arrow patterns of an
 * airport; key and ident filters match nothing.
 */
package co.melvetro.aip.trafficpattern;

import android.content.Context;

import co.melvetro.aip.CommonData;
import co.melvetro.aip.Data;

import java.util.ArrayList;
import java.util.List;

public class TrafficPatternData extends CommonData<TrafficPattern> {


    public TrafficPatternData(Context context, String AIXMfilePath) {
        super(context, AIXMfilePath);
    }

    @Override
    protected String getFileNameTemplate() {
        return Data.Filenames.trafficPatterns(false);
    }

    /**
     * Returns an empty list when no data is loaded. The three arrow classes are skipped, and every
     * remaining pattern must have AssociatedAirportID set, or equals fails on null.
     */
    public List<TrafficPattern> getByAirportID(String ID) {
        List<TrafficPattern> r = new ArrayList<TrafficPattern>();
        if (hasData())
            for (TrafficPattern rwy : getList()) {
                if (rwy.Class == TrafficPattern.eClass.MotorArrow
                        || rwy.Class == TrafficPattern.eClass.GliderArrow
                        || rwy.Class == TrafficPattern.eClass.UltraLightArrow
                ) continue;
                if (rwy.AssociatedAirportID.equals(ID)) r.add(rwy);
            }

        return r;
    }

    @Override
    protected String getMultiLineNewItemQualifier() {
        return "TC";
    }

    @Override
    protected boolean checkMultiLineItem(TrafficPattern tfp) {
        return tfp.Segments.size() > 0;
    }

    @Override
    protected TrafficPattern instantiateNewMultiLineItem() {
        return new TrafficPattern();
    }

    @Override
    protected boolean isMultiLineDataType() {
        return true;
    }

    @Override
    protected TrafficPattern readSingleLineItem(Context context, String[] data) {
        return null;
    }

    @Override
    public boolean filterByKey(TrafficPattern o, String key) {
        return false;
    }

    @Override
    protected boolean filterByIdent(TrafficPattern o, String ident) {
        return false;
    }

    @Override
    protected boolean isPolygonDataType() {
        return true;
    }


}
