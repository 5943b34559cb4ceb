/*
 * Converts the one-letter runway surface and operation codes into Runway enums, and those enums
 * into localized labels. Each label builder appends the same letter the parser reads to a name
 * prefix and resolves it with oT.getResId. isPaved defines which surfaces count as paved for
 * AirportFilter.
 */
package co.melvetro.aip.airport;

import android.content.Context;

import co.melvetro.aip.R;
import co.melvetro.aip.airport.Runway.Operations;
import co.melvetro.aip.airport.Runway.RunwayTypes;
import co.melvetro.ot.oT;

public class RunwayTools {

    /**
     * All three Operations values have a case, for example Closed resolves by "sRunwayOperationX".
     * A null value throws NullPointerException at the switch.
     */
    public static String getOperationTypeString(Context aContext, Runway.Operations aType) {
        String sA_ResName = "sRunwayOperation";
        switch (aType) {
            case Active:
                sA_ResName = sA_ResName + "A";
                break;
            case TemporarilyClosed:
                sA_ResName = sA_ResName + "T";
                break;
            case Closed:
                sA_ResName = sA_ResName + "X";
                break;
        }
        int res = oT.getResId(sA_ResName, R.string.class, R.string.sRunwayOperationA);
        return aContext.getString(res);
    }

    /**
     * Any code other than T or X yields Active.
     */
    public static Runway.Operations getOperationType(String aType) {
        switch (aType) {
            case "A":
                return Runway.Operations.Active;
            case "T":
                return Runway.Operations.TemporarilyClosed;
            case "X":
                return Runway.Operations.Closed;
            default:
                return Operations.Active;
        }
    }

    /**
     * Gravel uses R because G is taken by Grass. Unknown and NoRunway have no case, so the bare
     * name "sRunwayType" is passed on.
     */
    public static String getRunwayTypeString(Context aContext, Runway.RunwayTypes aType) {
        String sA_ResName = "sRunwayType";
        switch (aType) {
            case Asphalt:
                sA_ResName = sA_ResName + "A";
                break;
            case Gravel:
                sA_ResName = sA_ResName + "R";
                break;
            case Dirt:
                sA_ResName = sA_ResName + "D";
                break;
            case Grass:
                sA_ResName = sA_ResName + "G";
                break;
            case Concrete:
                sA_ResName = sA_ResName + "C";
                break;
            case Brick:
                sA_ResName = sA_ResName + "B";
                break;
            case Water:
                sA_ResName = sA_ResName + "W";
                break;
            case Ice:
                sA_ResName = sA_ResName + "I";
                break;
        }
        int res = oT.getResId(sA_ResName, R.string.class, R.string.sRunwayType);
        return aContext.getString(res);
    }

    /**
     * Unrecognised codes map to Unknown, never to NoRunway. NoRunway therefore only comes from
     * Runway's field default.
     */
    public static Runway.RunwayTypes getRunwayType(String aType) {
        switch (aType) {
            case "A":
                return RunwayTypes.Asphalt;
            case "R":
                return RunwayTypes.Gravel;
            case "D":
                return RunwayTypes.Dirt;
            case "G":
                return RunwayTypes.Grass;
            case "C":
                return RunwayTypes.Concrete;
            case "B":
                return RunwayTypes.Brick;
            case "W":
                return RunwayTypes.Water;
            case "I":
                return RunwayTypes.Ice;
            default:
                return RunwayTypes.Unknown;
        }
    }

    /**
     * Only Asphalt and Concrete count as paved. Brick, Ice, Unknown, NoRunway and the rest are
     * treated as unpaved by the paved filter.
     */
    public static boolean isPaved(Runway.RunwayTypes runwayType) {
        return runwayType == Runway.RunwayTypes.Asphalt || runwayType == Runway.RunwayTypes.Concrete;
    }
}
