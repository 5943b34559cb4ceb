/*
 * Converts the one-letter codes used in navaid data into Navaid enums, and the enums back into
 * display text. Type names come from fixed strings, while usage and power values are turned back
 * into their letter and used to build a string resource name looked up through the Context. Each
 * decoder sends any unlisted letter to Unknown, and each encoder uses the same letters its decoder
 * reads.
 */
package co.melvetro.aip.navaid;

import android.content.Context;

import co.melvetro.aip.R;
import co.melvetro.ot.oT;

public class NavaidTools {

    public static Navaid.NavaidTypes getNavaidType (String pType)
    {
        // A null code throws NullPointerException from the String switch; an empty or unlisted
        // code gives Unknown. Example: "Y" gives VORTAC.
        switch (pType) {
            case "V":
                return Navaid.NavaidTypes.VOR;
            case "N":
                return Navaid.NavaidTypes.NDB;
            case "W":
                return Navaid.NavaidTypes.VOR_DME;
            case "M":
                return Navaid.NavaidTypes.NDB_DME;
            case "T":
                return Navaid.NavaidTypes.TACAN;
            case "D":
                return Navaid.NavaidTypes.DME;
            case "Y":
                return Navaid.NavaidTypes.VORTAC;
            default:
                return Navaid.NavaidTypes.Unknown;
        }
    }

    public static String NavaidType2String (Navaid.NavaidTypes pType)
    {
        // Example: VOR_DME gives "VOR/DME".
        switch (pType) {
            case VOR:
                return "VOR";
            case DME:
                return "DME";
            case NDB:
                return "NDB";
            case VOR_DME:
                return "VOR/DME";
            case NDB_DME:
                return "NDB/DME";
            case TACAN:
                return "TACAN";
            case VORTAC:
                return "VORTAC";
            // Reached for Unknown, so navaids of unknown type are labelled "VOR".
            default:
                return "VOR";
        }
    }

    public static Navaid.UsageTypes getUsageType (String pType)
    {
        // Letters are per column: "T" here means Terminal, whereas getNavaidType reads "T" as
        // TACAN.
        switch (pType) {
            case "L":
                return Navaid.UsageTypes.Low;
            case "H":
                return Navaid.UsageTypes.High;
            case "R":
                return Navaid.UsageTypes.RNAV;
            case "T":
                return Navaid.UsageTypes.Terminal;
            case "B":
                return Navaid.UsageTypes.Both;
            default:
                return Navaid.UsageTypes.Unknown;
        }
    }

    public static String UsageType2String (Context context, Navaid.UsageTypes pType)
    {
        String usageTypeName = "?";

        // Uses the same letters getUsageType reads, so decoding and then encoding gives back the
        // original letter for every listed code.
        switch (pType) {
            case Low:
                usageTypeName = "L";
                break;
            case High:
                usageTypeName = "H";
                break;
            case RNAV:
                usageTypeName = "R";
                break;
            case Terminal:
                usageTypeName = "T";
                break;
            case Both:
                usageTypeName = "B";
                break;
            case Unknown:
                usageTypeName = "?";
                break;

        }
        return getUsageTypeString(context, usageTypeName);
    }

    public static String getUsageTypeString(Context context, String ut)
    {
        // The resource name is the prefix plus the letter, e.g. Terminal gives
        // "sNavaidUsageTypeT", while "?" adds nothing and gives "sNavaidUsageType";
        // R.string.sAirportType is passed to oT.getResId as the third argument.
        int resIndex = oT.getResId( "sNavaidUsageType" + (ut.equals("?") ? "" : ut),R.string.class,R.string.sAirportType);
        return context.getString(resIndex);
    }

    public static Navaid.PowerTypes getPowerType (String pType)
    {
        // "M" means Medium in this column, unlike getNavaidType where "M" is NDB_DME.
        switch (pType) {
            case "L":
                return Navaid.PowerTypes.Low;
            case "M":
                return Navaid.PowerTypes.Medium;
            case "H":
                return Navaid.PowerTypes.High;
            default:
                return Navaid.PowerTypes.Unknown;
        }
    }

    public static String PowerType2String (Context context, Navaid.PowerTypes pType)
    {
        String powerTypeName = "?";

        // Maps back to the letters getPowerType reads; Unknown, like the initial value, becomes
        // "?".
        switch (pType) {
            case Low:
                powerTypeName = "L";
                break;
            case Medium:
                powerTypeName = "M";
                break;
            case High:
                powerTypeName = "H";
                break;
            case Unknown:
                powerTypeName = "?";
                break;

        }
        return getPowerTypeString(context, powerTypeName);
    }

    public static String getPowerTypeString(Context context, String pt)
    {
        // Example: Medium gives "M", so the resource looked up is "sNavaidPowerTypeM"; Unknown
        // looks up "sNavaidPowerType".
        int resIndex = oT.getResId( "sNavaidPowerType" + (pt.equals("?") ? "" : pt),R.string.class,R.string.sAirportType);
        return context.getString(resIndex);
    }



}
