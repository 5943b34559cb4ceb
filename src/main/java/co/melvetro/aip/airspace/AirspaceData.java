/*
 * Loads one country's airspaces as multi-line polygon records, creating a fresh Airspace for the
 * "AC" new-item qualifier and turning its collected points into a Polygon when the item is
 * checked. Single-line reading returns null, and both the key and ident filters match nothing.
 */
package co.melvetro.aip.airspace;

import android.content.Context;

import co.melvetro.aip.CommonData;
import co.melvetro.aip.Data;
import co.melvetro.ot.geometry.Polygon;

public class AirspaceData extends CommonData<Airspace> {

	public AirspaceData(Context context, String sCountry) {
		super(context, sCountry);
	}

	@Override
	protected boolean isPolygonDataType() {return true;}

	@Override
	protected boolean isMultiLineDataType() {return true;}

	@Override
	protected Airspace readSingleLineItem(Context context, String[] parts) {
		return null;
	}

	@Override
	protected String getMultiLineNewItemQualifier() {
		return "AC";
	}

	@Override
	protected Airspace instantiateNewMultiLineItem() {
		return new Airspace();
	}

	@Override
	protected String getFileNameTemplate() {
		return Data.Filenames.airspaces(false);
	}

	@Override
	protected boolean checkMultiLineItem(Airspace Old) {
		try {
            // Three points are the fewest that enclose an area; fewer points, or any exception
            // while building the Polygon, leaves the item rejected with false.
            if (Old.PolygonPoints.size() >= 3) {
                Old.Polygon = new Polygon(Old.PolygonPoints);
                Old.PolygonPoints = null;
                return true;
            }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean filterByKey(Airspace item, String key) {
		return false;
	}

	@Override
	protected boolean filterByIdent(Airspace item, String ICAOCode) {
		return false;
	}

}
