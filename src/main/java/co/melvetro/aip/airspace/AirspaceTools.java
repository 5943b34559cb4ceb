/*
 * Converts between airspace class codes and enum values, and orders airspace lists by bottom
 * altitude. Code text maps to a constant and back to the same text, except that Unknown turns into
 * a string resource.
 */
package co.melvetro.aip.airspace;

import android.content.Context;

import co.melvetro.aip.PolygonDataType;
import co.melvetro.aip.R;
import co.melvetro.ot.oTD;

import java.util.ArrayList;
import java.util.List;

public class AirspaceTools{
	public static Airspace.AirspaceClasses getAirspaceClass(String sClass){
		// Matching is exact and case-sensitive, so "ctr" gives Unknown; a null sClass throws
		// NullPointerException from the switch.
		switch (sClass) {
			case "A":
				return Airspace.AirspaceClasses.A;
			case "B":
				return Airspace.AirspaceClasses.B;
			case "C":
				return Airspace.AirspaceClasses.C;
			case "D":
				return Airspace.AirspaceClasses.D;
			case "E":
				return Airspace.AirspaceClasses.E;
			case "F":
				return Airspace.AirspaceClasses.F;
			case "G":
				return Airspace.AirspaceClasses.G;
			case "R":
				return Airspace.AirspaceClasses.R;
			case "Q":
				return Airspace.AirspaceClasses.Q;
			case "P":
				return Airspace.AirspaceClasses.P;
			case "GP":
				return Airspace.AirspaceClasses.GP;
			case "HP":
				return Airspace.AirspaceClasses.HP;
			case "W":
				return Airspace.AirspaceClasses.W;
			case "ATZ":
				return Airspace.AirspaceClasses.ATZ;
			case "CTR":
				return Airspace.AirspaceClasses.CTR;
			case "RMZ":
				return Airspace.AirspaceClasses.RMZ;
			case "TMZ":
				return Airspace.AirspaceClasses.TMZ;
			case "AWY":
				return Airspace.AirspaceClasses.AWY;
			case "FIR":
				return Airspace.AirspaceClasses.FIR;
			case "ADIZ":
				return Airspace.AirspaceClasses.ADIZ;
			case "NRA":
					return Airspace.AirspaceClasses.NRA;
			default:
				return Airspace.AirspaceClasses.Unknown;
		}
	}

	public static String AirspaceClass2String(Context context, Airspace.AirspaceClasses airspaceClass) {
		// Only Unknown reads the context, so context may be null for every other class; a null
		// airspaceClass throws.
		switch (airspaceClass) {
			case A:				return "A";
			case B:				return "B";
			case C:				return "C";
			case D:				return "D";
			case E:				return "E";
			case F:				return "F";
			case G:				return "G";
			case R:				return "R";
			case Q:				return "Q";
			case P:				return "P";
			case GP:			return "GP";
			case HP:			return "HP";
			case W:				return "W";
			case ATZ:			return "ATZ";
			case CTR:			return "CTR";
			case RMZ:			return "RMZ";
			case TMZ:			return "TMZ";
			case AWY:			return "AWY";
			case FIR:			return "FIR";
			case ADIZ:			return "ADIZ";
			case NRA:			return "NRA";
			case Unknown:
			default:
				return context.getString( R.string.sAirspaceClass_Unknown);
		}
	}

	// Selection sort by bottom altitude (FL converted to feet); consumes the input list
	public static List<Airspace> sortAirspaces(List<Airspace> airspaces, oTD.sortDirections direction) {
		int count = airspaces.size();
		List<Airspace> sorted = new ArrayList<>(count);

		for (int i = 0; i < count; i++) {
			// Each pass scans what remains for the highest bottom. value starts at -1, so any
			// altitude of zero or more is picked, and with the strict test ties keep the earliest
			// item.
			int max = -1, value = -1;
			for (int j = 0; j < airspaces.size(); j++)
			{
				int altitude;
                // A missing bottom counts as ground level, 0.
                if (airspaces.get(j).Bottom == null)
					altitude = 0;
				else {
					altitude = airspaces.get(j).Bottom.value;
					if (airspaces.get(j).Bottom.unit == PolygonDataType.HeightLimitUnit.FL)
						altitude = altitude * 100;
				}
				if (altitude > value) {
					max = j;
					value = altitude;
				}
			}
			// Falls back to the first item if no altitude beat -1, as when all are negative.
			if (max == -1)
				max = 0;
			// Items come out highest first: descending appends them and ascending pushes each to
			// the front. Bottoms of 2000 in another unit, FL 50 and none give 2000, 5000 and 0, so
			// descending yields FL 50, 2000, none, and ascending gives the reverse.
			if (direction == oTD.sortDirections.ascending)
				sorted.add(0, airspaces.get(max));
			else
				sorted.add(airspaces.get(max));
			// The inner loop reads the shrinking list's live size while the outer loop runs on the
			// saved count, so the input ends empty.
			airspaces.remove(max);
		}
		return sorted;
	}
}
