/*
 * Holds a radio frequency decoded from a '$'-separated string: kHz value, CSV-encoded type and an
 * optional user type that defaults to Civil.
 */
package co.melvetro.aip;

import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

public class CommFrequency implements SizeOf {
	public String type;
	public int value_khz;
	public eUser user_type;
	
	public enum eUser {
		Civil, Military
	}

	/**
	 * Example: "118500$TWR" gives value_khz 118500, type from oT.decodeCSV("TWR") and user_type
	 * Civil, since there is no third part.
	 */
	public CommFrequency(String encoded){
		String[] parts = encoded.split("\\$");
		value_khz = oT.cInt(parts[0]);
		type 	  = oT.decodeCSV(parts[1]);
		user_type = parts.length>2?Tools.getFrequencyUserType(parts[2]):eUser.Civil;
	}

	public String getDisplayString(){
		return type+" "+Tools.getFrequency2Display(value_khz, true);
	}
	@Override
	public int sizeOf() {
		return type.length()*4+8;
	}
}
