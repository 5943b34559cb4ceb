/*
 * Converts numeric values between units of speed, length, volume, density, mass, flow, temperature
 * and pressure, and formats them with an optional unit label. convert first maps a recognised
 * source unit into a base unit (m/s, m, m³, kg/m³, kg, m³/s, kg/s, K, Pa), then maps that base
 * value out to the target unit, so each unit needs only one pair of factors. format wraps convert,
 * rounds through oT.Dbl2String and, when a Context is given, asks getUnit2Display for a localised
 * label. Separate helpers classify units as imperial or by quantity type, and render byte counts.
 */
package co.melvetro.ot.core;

import android.content.Context;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import java.util.Locale;

public class clsConversion {
    /**
     * Uses binary multiples, and each tier has its own precision: GB with two decimals, whole MB
     * from 10 MB up, and one decimal for smaller MB and KB values. For example, 1536 bytes gives
     * 1536/1024 = 1.5, shown as "1.5 KB", and 15,728,640 bytes gives "15 MB". The decimal
     * separator follows the default locale, and negative sizes reach the plain " B" case.
     */
    public String formatDataSizeBytes(long SizeBytes)
    {
        if (SizeBytes >= 1024L * 1024 * 1024)
            return String.format(Locale.getDefault(), "%.2f", SizeBytes / (float)(1024 * 1024 * 1024)) + " GB";
        else if (SizeBytes >= 10L * 1024 * 1024)
            return Math.round(SizeBytes / (float)(1024 * 1024)) + " MB";
        else if (SizeBytes >= 1024 * 1024)
            return String.format(Locale.getDefault(), "%.1f", SizeBytes / (float)(1024 * 1024)) + " MB";
        else if (SizeBytes >= 1024)
            return String.format(Locale.getDefault(), "%.1f", SizeBytes / (float) 1024) + " KB";
        else
            return SizeBytes + " B";
    }
    /**
     * Converts first and then rounds to decimals via oT.Dbl2String. With a Context,
     * getUnit2Display picks the label from the converted value, so singular wording depends on the
     * result rather than the input.
     */
    public String format(Context context, double value, String from,String to,int decimals,boolean Display)
    {
        value = convert(value,from,to);
        String s = oT.Dbl2String(value,decimals);
        if (Display) {
            if (context == null)
                s += " " + to;
            else
                s += " " + getUnit2Display(context,value,to);
        }
        return s;
    }
    /**
     * Defaults Display to true, so a unit label is always appended.
     */
    public String format(Context context, double value, String from,String to,int decimals)
    {
        return format(context,value,from,to,decimals,true);
    }
    /**
     * Passes a null Context, so the target unit string is appended exactly as given, without
     * translation.
     */
    public String format(double value, String from,String to,int decimals)
    {
        return format(null,value,from,to,decimals);
    }
    /**
     * Units are matched case-insensitively, and equal units return the input untouched. An
     * unrecognised source leaves the value unchanged in the first step. An unrecognised target
     * returns whatever the first step produced, so mismatched pairs are not rejected. Example: 10
     * km/h → 10/3.6 = 2.778 m/s → kt: 2.778/1852*3600 = 5.40.
     */
    public double convert(double value, String from, String to)
    {
        String szfrom = from.toLowerCase();
        String szto = to.toLowerCase();

        if (szfrom.equals(szto))
        //same: no conversion
            return value;

        //all convert to base unit
        switch (szfrom)
        {
            //speed
            case "kt":
                // One knot is exactly 1852 m per 3600 s.
                value*=0.514444444444444444444444444444444444444444444444444444444444444;
                break;
            case "m/s":
                break;
            case "km/h":
                value/=3.6;
                break;
            case "mph":
                value*=0.44704;
                break;
            // 0.3048 m per 60 s.
            case "ft/min":
                value*=0.00508;
                break;
            case "in/h":
                // 0.0254 m per 3600 s.
                value*=0.00000705555555555555555555555555555555555555555555555555555555555555555555;
                break;
            case "bft":
                // Beaufort relation v = 0.836·B^1.5 m/s; for example, force 4 gives 0.836·8 = 6.69
                // m/s.
                value = Math.pow(value,1.5)*0.836;
                break;
            //distance
            case "km":
                value*=1000;
                break;
            case "nm":
                value*=1852;
                break;
            case "m":
                break;
            case "ft":
                value*=0.3048;
                break;
            case "in":
                value*=0.0254;
                break;
            case "yd":
                value*=0.9144;
                break;
            case "mi":
                value*=1609.344;
                break;
            //Volume
            case "gal":
                value*=0.00378541;
                break;
            case "l":
                value*=0.001;
                break;
            //mass density
            case "kg/l":
                value*=1000;
                break;
            // Converts pounds to kilograms and gallons to cubic metres, giving kg/m³, the same
            // base that kg/l reaches.
            case "lbs/gal":
                value/=2.20462;
                value/=0.00378541;
                break;
            //mass
            case "kg":
                break;
            case "lbs":
                value/=2.20462;
                break;
            //volume flow
            case "l/s":
                value*=0.001;
                break;
            case "gal/h":
            case "gph":
                value *= 0.00378541/3600;
                break;
            case "l/h":
                value *= 0.001/3600;
                break;
            //mass flow
            case "lbs/h":
                // There is no break here: after the pound-to-kilogram step, control falls into the
                // kg/h case, which divides by 3600 to reach kg/s.
                value/=2.20462;
            case "kg/h":
                value/=3600;
                break;
            case "kg/s":
                break;
            //temperarure
            case "k":
                break;
            case "\u00b0c":
                value+=273.15;
                break;
            case "r":
                // Rankine to kelvin.
                value/=1.8;
                break;
            case "\u00b0f":
                // Goes via Rankine: 32 °F → 491.67 × 5/9 = 273.15 K.
                value+=459.67;
                value = value*5/9;
                break;
            //pressure
            case "pa":
                break;
            case "hpa":
            case "mbar":
                value*=100;
                break;
            case "bar":
                value*=100000;
                break;
            case "psi":
                value*=6894.757293;
                break;
            case "mmhg":
                // One standard atmosphere, 101325 Pa, divided by 760.
                value*=133.322368421052631578947368421052631578947368421052631578947368421; //TOR
                break;
            case "inhg":
                value*=3386.388157894737; //TOR*25.4
            break;
            default:
                break;
        }
        //from base units to requested unit
        switch (szto)
        {
            //speed
            case "kt":
                return value/1852*3600;
            case "m/s":
                return value;
            case "km/h":
                return value*3.6;
            case "mph":
                return value/1609.344*3600;
            case "ft/min":
                return value/0.00508;
            case "in/h":
                return value/0.00000705555555555555555555555555555555555555555555555555555555555555555555;
            case "bft":
                // Yields a whole Beaufort force rather than a continuous value, so round trips
                // through bft are stepwise.
                return MPSToBeaufort(value);
            //distance
            case "km":
                return value/1000;
            case "nm":
                return value/1852;
            case "m":
                return value;
            case "ft":
                return value/0.3048;
            case "in":
                return value/0.0254;
            case "yd":
                return value/0.9144;
            case "mi":
                return value/1609.344;
            //Volume
            case "gal":
                return value/0.00378541;
            case "l":
                return value/0.001;
            //mass density
            case "kg/l":
                return value/1000;
            case "lbs/gal":
                // Inverse of the lbs/gal source factor, 2.20462 × 0.00378541, taking kg/m³ to
                // lbs/gal.
                return value*0.0083453905942;
            //mass
            case "kg":
                return value;
            case "lbs":
                // Breaks instead of returning, so the scaled value leaves through the final
                // return.
                value*=2.20462;
            break;
            case "kg/h":
                return value*3600;
            //volume flow
            case "l/s":
                return value/0.001;
            case "gph":
            case "gal/h":
                return value/0.00378541*3600;
            case "l/h":
                return value/0.001*3600;
            //mass flow
            case "lbs/h":
                return value*2.20462*3600;
            case "kg/s":
                return value;
            //temperature
            case "k":
                // Kelvin is the base unit, so the value leaves through the final return unchanged.
                break;
            case "\u00b0c":
                return value-273.15;
            case "r":
                return value*1.8;
            case "\u00b0f":
                return value*9/5-459.67;
            //pressure
            case "pa":
                return value;
            case "hpa":
            case "mbar":
                return value/100;
            case "bar":
                return value/100000;
            case "psi":
                return value/6894.757293;
            case "mmhg":
                return value/133.322368421052631578947368421052631578947368421052631578947368421; //TOR
        case "inhg":
                return value/133.322368421052631578947368421052631578947368421052631578947368421/25.4; //TOR*25.4
        }
        //not defined or not handled: no conversion
        return value;
    }
    /**
     * Lowercases before matching. Nautical units (nm, kt) and Beaufort count as imperial, and any
     * unlisted or unknown string gives false.
     */
    public boolean ImperialUnit(String SrcUnit) {
        SrcUnit=SrcUnit.toLowerCase();
        return SrcUnit.equals("ft") || SrcUnit.equals("in") || SrcUnit.equals("yd") || SrcUnit.equals("mi") || SrcUnit.equals("nm") ||
                SrcUnit.equals("kt") || SrcUnit.equals("mph") || SrcUnit.equals("bft") || SrcUnit.equals("gal") ||
                SrcUnit.equals("gph") || SrcUnit.equals("gal/h") || SrcUnit.equals("lbs") ||SrcUnit.equals("lbs/h") ||SrcUnit.equals("lbs/gal") ||SrcUnit.equals("inhg") ||
                SrcUnit.equals("psi") ||SrcUnit.equals("\u00b0f") ;
    }
    /**
     * A plain complement of ImperialUnit, so an unrecognised unit counts as metric.
     */
    public boolean MetricUnit(String SrcUnit) {
        return !ImperialUnit(SrcUnit);
    }
    /**
     * Case-insensitive lookup of a unit's quantity. Any unlisted string falls to Length, so the
     * result cannot tell an unknown unit from a real length.
     */
    public oTD.eUnitType UnitType(String SrcUnit)
    {
        SrcUnit=SrcUnit.toLowerCase();
        switch (SrcUnit)
        {
            case "k":
            case "\u00b0c":
            case "\u00b0f":
                return oTD.eUnitType.Temperature;
            case "m":
            case "ft":
            case "in":
            case "yd":
            case "mi":
            case "nm":
            case "km":
                return oTD.eUnitType.Length;
            case "m/s":
            case "kt":
            case "km/h":
            case "mph":
            case "bft":
                return oTD.eUnitType.Speed;
            case "m3":
            case "l":
            case "gal":
            return oTD.eUnitType.Volume;
            case "m3/s":
            case "gal/h":
            case "gph":
            case "l/h":
            return oTD.eUnitType.VolumeFlow;
            case "kg":
            case "lbs":
                return oTD.eUnitType.Mass;
            case "kg/l":
            case "kg/m3":
            case "lbs/gal":
                return oTD.eUnitType.Density;
            case "kg/h":
            case "kg/s":
            case "lbs/h":
                return oTD.eUnitType.MassFlow;
            case "pa":
            case "bar":
            case "psi":
            case "inhg":
            case "mbar":
            case "mmhg":
            case "hpa":
                return oTD.eUnitType.Pressure;
            default:
                return oTD.eUnitType.Length;
        }
    }

    /**
     * Only exactly "ft", "kt" and "gal/h" are looked up, with no lowercasing; any other unit is
     * returned unchanged. The slash becomes an underscore to form a resource name such as
     * Unit2Display_gal_h.
     */
    public String getUnit2Display(Context context, double iValue, String szUnit)
    {
        //get the displayed unit (translated for singular)
        if (szUnit.equals("ft") || szUnit.equals("kt")| szUnit.equals("gal/h"))
        {
            String szUnitKey = szUnit.replace("/","_");
            int id = -1;
            // Uses the plural form for any value other than exactly 1.0, so 1.00001 still gets the
            // plural.
            if (iValue!=1)
                id = oT.getResId("Unit2Display_" + szUnitKey, R.string.class);
            else {
                id = oT.getResId("Unit2Display_" + szUnitKey+"_singular", R.string.class);
                // A missing singular resource falls back to the general one. An id of -1 is
                // treated as not found, which leaves the raw unit.
                if (id==-1)
                    id = oT.getResId("Unit2Display_" + szUnitKey, R.string.class);
            }
            if (id!=-1)
                return context.getString(id);
        }
        return szUnit;
    }

    /**
     * Counts how many knot thresholds the speed reaches, giving a force from 0 to 12. Example: 10
     * m/s → 19.44 kt, which passes 1, 4, 7, 11 and 16 but not 22, so force 5.
     */
    private double MPSToBeaufort(double dSpeedMPS)
    {
        double dspeed = convert(dSpeedMPS,"m/s","kt");
        double bft = 0;
        if (dspeed>=1) bft++;
        if (dspeed>=4) bft++;
        if (dspeed>=7) bft++;
        if (dspeed>=11) bft++;
        if (dspeed>=16) bft++;
        if (dspeed>=22) bft++;
        if (dspeed>=28) bft++;
        if (dspeed>=34) bft++;
        if (dspeed>=41) bft++;
        if (dspeed>=48) bft++;
        if (dspeed>=56) bft++;
        if (dspeed>=64) bft++;
        return bft;
    }


}
