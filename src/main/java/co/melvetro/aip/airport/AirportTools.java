/*
 * Converts the one-letter airport type and usage codes into Airport enums, and those enums into
 * localized labels. The parsers fall back to a default enum for unknown codes. The label builders
 * append the code letter to a resource-name prefix, resolve it with oT.getResId and read the
 * string from the Context.
 */
package co.melvetro.aip.airport;

import android.content.Context;

import co.melvetro.aip.R;
import co.melvetro.aip.airport.Airport.AirportTypes;
import co.melvetro.aip.airport.Airport.UsageTypes;
import co.melvetro.ot.oT;

public class AirportTools {

    public static AirportTypes getAirportType(String aType) {

        switch (aType) {
            case "S":
                return AirportTypes.small_airport;
            case "M":
                return AirportTypes.medium_airport;
            case "N":
                return AirportTypes.medium_airport;
            case "L":
                return AirportTypes.large_airport;
            case "I":
                return AirportTypes.large_airport;
            case "W":
                return AirportTypes.seaplane;
            case "H":
                return AirportTypes.heliport;
            case "C":
                return AirportTypes.heli_clinic;
            case "E":
                return AirportTypes.heli_military;
            case "G":
                return AirportTypes.glider;
            case "U":
                return AirportTypes.ultralight;
            case "B":
                return AirportTypes.balloonport;
            case "X":
                return AirportTypes.closed;
            case "F":
                return AirportTypes.military;
            default:
                return AirportTypes.small_airport;
        }
    }

    /**
     * The letter appended matches a parse code, for example heli_clinic becomes "sAirportTypeC".
     * Merged types use one letter only: medium_airport always uses M and large_airport always uses
     * L.
     */
    public static String getAirportTypeString(Context context, AirportTypes aType) {
        String sA_ResName = "sAirportType";
        switch (aType) {
            case small_airport:
                sA_ResName = sA_ResName + "S";
                break;
            case medium_airport:
                sA_ResName = sA_ResName + "M";
                break;
            case large_airport:
                sA_ResName = sA_ResName + "L";
                break;
            case seaplane:
                sA_ResName = sA_ResName + "W";
                break;
            case heliport:
                sA_ResName = sA_ResName + "H";
                break;
            case heli_clinic:
                sA_ResName = sA_ResName + "C";
                break;
            case heli_military:
                sA_ResName = sA_ResName + "E";
                break;
            case glider:
                sA_ResName = sA_ResName + "G";
                break;
            case ultralight:
                sA_ResName = sA_ResName + "U";
                break;
            case balloonport:
                sA_ResName = sA_ResName + "B";
                break;
            case closed:
                sA_ResName = sA_ResName + "X";
                break;
            case military:
                sA_ResName = sA_ResName + "F";
                break;
            default:
                sA_ResName = sA_ResName + "S";
                break;
        }

        // The built name is passed with R.string.class and R.string.sAirportType, and the returned
        // id is read through the Context.
        int res = oT.getResId(sA_ResName, R.string.class, R.string.sAirportType);
        return context.getString(res);
    }

    /**
     * Only R yields PrivateOnly. P and every unrecognised code yield Public.
     */
    public static Airport.UsageTypes getUsageType(String aType) {
        switch (aType) {
            case "P":
                return UsageTypes.Public;
            case "R":
                return UsageTypes.PrivateOnly;
            default:
                return UsageTypes.Public;
        }
    }

    /**
     * Mirrors getAirportTypeString. PrivateOnly resolves by the name "sAirportUsageTypeR" and
     * Public by "sAirportUsageTypeP".
     */
    public static String getUsageTypeString(Context context, Airport.UsageTypes aType) {
        String sA_ResName = "sAirportUsageType";
        switch (aType) {
            case Public:
                sA_ResName = sA_ResName + "P";
                break;
            case PrivateOnly:
                sA_ResName = sA_ResName + "R";
                break;
            default:
                sA_ResName = sA_ResName + "P";
                break;
        }
        int res = oT.getResId(sA_ResName, R.string.class, R.string.sAirportUsageType);
        return context.getString(res);
    }
}
