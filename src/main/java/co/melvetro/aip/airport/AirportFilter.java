/*
 * Decides which airports stay visible. Each boolean flag enables one airport type, or private-only
 * airports, and eRunwayFilter further limits airports by the surface of their longest runway.
 * isItemEnabled tests usage first, then the flag for the airport's type, then the runway rule, and
 * stops at the first failing test. isAnyFilterActive reports whether any setting hides something.
 * getEnabledFilters and getDisabledFilters turn the same flags into localized summaries through
 * AirportTools and Tools.ListOfFilterTypes2String, and equals compares all ten settings.
 */
package co.melvetro.aip.airport;

import android.content.Context;

import co.melvetro.aip.IDataFilter;
import co.melvetro.aip.Tools;
import co.melvetro.aip.airport.Airport.AirportTypes;
import co.melvetro.aip.airport.Airport.UsageTypes;

import java.util.ArrayList;
import java.util.List;

public class AirportFilter implements IDataFilter<co.melvetro.aip.airport.Airport> {

    /**
     * all skips the runway test. withInfo keeps airports whose longest runway has any surface
     * other than NoRunway. paved keeps only surfaces that RunwayTools.isPaved accepts, which are
     * Asphalt and Concrete.
     */
    public enum RunwayFilterTypes {all, withInfo, paved}

    /**
     * A flag set to true means airports of that type are shown. Types with no flag, such as
     * small_airport, medium_airport, large_airport and military, pass the type check without a
     * test.
     */
    protected boolean bType_Closed;
    protected boolean bType_Water;
    protected boolean bType_Glider;
    protected boolean bType_Ultralight;
    protected boolean bType_Balloonport;
    protected boolean bType_Heliport;
    protected boolean bType_HeliClinic;
    protected boolean bType_HeliMilitary;
    /**
     * When false, airports whose map usage is PrivateOnly are hidden whatever their type.
     */
    protected boolean bUsage_ShowPrivate;

    public RunwayFilterTypes eRunwayFilter;

    @Override
    public boolean isAnyFilterActive() {
        return isRunwayTypeFilterActive() || isTypeFilterActive();
    }

    public boolean isRunwayTypeFilterActive() {
        return eRunwayFilter != RunwayFilterTypes.all;
    }

    /**
     * A true flag hides nothing, so the type filter counts as active as soon as any of the nine
     * flags is false.
     */
    public boolean isTypeFilterActive() {
        return !bType_Closed || !bType_Water || !bType_Glider || !bType_Ultralight || !bType_Balloonport || !bType_Heliport || !bType_HeliClinic || !bType_HeliMilitary || !bUsage_ShowPrivate;
    }

    @Override
    public boolean isItemEnabled(co.melvetro.aip.airport.Airport aAirport) {

        // Usage is checked before type, so a PrivateOnly airport is rejected here whenever private
        // airports are hidden.
        if (aAirport.map.usage == Airport.UsageTypes.PrivateOnly && !bUsage_ShowPrivate)
            return false;

        // Only the eight flagged types can be rejected here; any other type falls through to the
        // runway test.
        switch (aAirport.type) {
            case glider:
                if (!bType_Glider)
                    return false;
                break;
            case closed:
                if (!bType_Closed)
                    return false;
                break;
            case ultralight:
                if (!bType_Ultralight)
                    return false;
                break;
            case seaplane:
                if (!bType_Water)
                    return false;
                break;
            case balloonport:
                if (!bType_Balloonport)
                    return false;
                break;
            case heliport:
                if (!bType_Heliport)
                    return false;
                break;
            case heli_clinic:
                if (!bType_HeliClinic)
                    return false;
                break;
            case heli_military:
                if (!bType_HeliMilitary)
                    return false;
                break;
        }
        // the runway filter does not apply to helicopter and balloon sites
        if (eRunwayFilter != RunwayFilterTypes.all && (aAirport.type != co.melvetro.aip.airport.Airport.AirportTypes.heliport && aAirport.type != Airport.AirportTypes.heli_clinic && aAirport.type != Airport.AirportTypes.heli_military && aAirport.type != Airport.AirportTypes.balloonport))
            if (eRunwayFilter == AirportFilter.RunwayFilterTypes.withInfo)
                return aAirport.map.getLongestRunway().surface != Runway.RunwayTypes.NoRunway;
            else
                return RunwayTools.isPaved(aAirport.map.getLongestRunway().surface);

        // Reached only when the runway test was skipped, because the filter is all or the site is
        // a heliport, heli_clinic, heli_military or balloonport. When the test does run, its
        // answer is final. With withInfo a grass strip passes, since Grass differs from NoRunway.
        // With paved the same strip fails.
        return true;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof co.melvetro.aip.airport.AirportFilter))
            return false;
        AirportFilter filter = (AirportFilter) other;

        return this.bType_Closed == filter.bType_Closed
                && this.bType_Water == filter.bType_Water
                && this.bType_Glider == filter.bType_Glider
                && this.bType_Ultralight == filter.bType_Ultralight
                && this.bType_Balloonport == filter.bType_Balloonport
                && this.bType_Heliport == filter.bType_Heliport
                && this.bType_HeliClinic == filter.bType_HeliClinic
                && this.bType_HeliMilitary == filter.bType_HeliMilitary
                && this.eRunwayFilter == filter.eRunwayFilter
                && this.bUsage_ShowPrivate == filter.bUsage_ShowPrivate;
    }


    /**
     * Labels are added in a fixed order for each flag that is true: closed, seaplane, glider,
     * ultralight, balloonport, heliport, heli_clinic, heli_military, then private. The runway
     * filter never appears in this summary.
     */
    @Override
    public String getEnabledFilters(Context aContext) {
        List<String> l = new ArrayList<String>();
        if (bType_Closed) l.add(AirportTools.getAirportTypeString(aContext, Airport.AirportTypes.closed));
        if (bType_Water) l.add(AirportTools.getAirportTypeString(aContext, Airport.AirportTypes.seaplane));
        if (bType_Glider) l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.glider));
        if (bType_Ultralight)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.ultralight));
        if (bType_Balloonport)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.balloonport));
        if (bType_Heliport)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.heliport));
        if (bType_HeliClinic)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.heli_clinic));
        if (bType_HeliMilitary)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.heli_military));
        if (bUsage_ShowPrivate)
            l.add(AirportTools.getUsageTypeString(aContext, UsageTypes.PrivateOnly));
        return Tools.ListOfFilterTypes2String(aContext,l);
    }

    /**
     * Mirrors getEnabledFilters with each flag negated, so every label lands in exactly one of the
     * two summaries.
     */
    @Override
    public String getDisabledFilters(Context aContext) {
        List<String> l = new ArrayList<String>();
        if (!bType_Closed) l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.closed));
        if (!bType_Water) l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.seaplane));
        if (!bType_Glider) l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.glider));
        if (!bType_Ultralight)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.ultralight));
        if (!bType_Balloonport)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.balloonport));
        if (!bType_Heliport)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.heliport));
        if (!bType_HeliClinic)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.heli_clinic));
        if (!bType_HeliMilitary)
            l.add(AirportTools.getAirportTypeString(aContext, AirportTypes.heli_military));
        if (!bUsage_ShowPrivate)
            l.add(AirportTools.getUsageTypeString(aContext, UsageTypes.PrivateOnly));
        return Tools.ListOfFilterTypes2String(aContext,l);
    }
}
