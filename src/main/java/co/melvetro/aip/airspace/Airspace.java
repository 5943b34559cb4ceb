/*
 * Holds one airspace parsed from tagged text fields. It adds a name, a class, top and bottom
 * height limits and a radio frequency to the polygon data of its parent type, and estimates its
 * own size.
 */
package co.melvetro.aip.airspace;

import co.melvetro.aip.CommFrequency;
import co.melvetro.aip.PolygonDataType;

public class Airspace extends PolygonDataType {
	public CommFrequency Frequency;

	public enum AirspaceClasses {
		A,
		B,
		C,
		D,
		E,
		F,
		G,
		R,
		Q,
		P,
		GP,
		HP,
		CTR,
		ATZ,
		RMZ,
		TMZ,
		ADIZ,
		NRA,
		W,
		AWY,

		FIR, //Flight Information Regions
		Unknown
	}

	public String Name;
	public Airspace.AirspaceClasses Class;
	public HeightLimit Top;
	public HeightLimit Bottom;

	@Override
	public int sizeOf() {
		// Counts 4 plus 4 per name character on top of the parent size, then adds each limit and
		// the frequency only when set; a null Name throws here.
		int size = super.sizeOf() + 4 + (Name.length() * 4);
		size += (Bottom != null) ? Bottom.sizeOf() : 0;
		size += (Top != null) ? Top.sizeOf() : 0;
		size += (Frequency != null) ? Frequency.sizeOf() : 0;
		return size;
	}


	@Override
	protected void readNonStandardDataField(String Tag, String sValue) {
		switch (Tag) {
			case "AN":
				Name = sValue;
				break;
			case "AC":
				Class = AirspaceTools.getAirspaceClass(sValue);
				break;
			case "AH":
				Top = getHeightLimit(sValue);
				break;
			case "AL":
				Bottom = getHeightLimit(sValue);
				break;
			case "AF":
				Frequency = new CommFrequency(sValue);
				break;
		}
	}


}
