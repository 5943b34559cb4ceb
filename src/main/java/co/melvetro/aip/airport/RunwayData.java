/*
 * Loads runway records one row at a time through CommonData and groups them by airport when first
 * asked. The constructor points the loader at the runways file next to an airports file. CsiRunway
 * turns one split row into a Runway, and getByAirportID indexes the loaded list lazily. Multi-line
 * and polygon parsing are switched off, so every row stands on its own.
 */
package co.melvetro.aip.airport;

import android.content.Context;

import co.melvetro.aip.CommonData;
import co.melvetro.aip.Data;
import co.melvetro.aip.Tools;
import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runways of the separate runways.aip file (AviaMap data up to version 16; later versions carry
 * the runways inside the airport rows, parsed by CsiRunway as well).
 */
public class RunwayData extends CommonData<Runway> {
	/**
	 * Built on first use; no initialiser, since the list is loaded in the super constructor.
	 */
	private Map<String, List<Runway>> runwaysByAirport;

	/**
	 * @param sFileOrIdentifier the tile identifier, or the airports file whose runways file lies
	 *                          next to it.
	 */
	public RunwayData(final Context context, final String sFileOrIdentifier) {
		// Only a path ending in .aip is rewritten, so .../airports.aip becomes .../runways.aip,
		// while a tile identifier passes through unchanged.
		super(context, sFileOrIdentifier.endsWith(".aip") ? sFileOrIdentifier.replace("airports.aip", "runways.aip") : sFileOrIdentifier);
	}

	/**
	 * Column order, with fields separated by "," (file) or "$" (inside an airport row): up to data
	 * version 16 the airport id comes first (rows of the runways file); then id, name, length ft,
	 * width ft, surface code, operation code, and per runway end (lower, then higher) ident,
	 * heading, PAPI (YN) and ILS frequency kHz. An end without ident is left out.
	 */
	public static Runway CsiRunway(final String[] sItem, final int iDataVersion) {
		final Runway r = new Runway();
		int ci = 0;
		// ci advances only when the airport column is present, so from version 17 on every later
		// column sits one place further left and AirportID stays "".
		r.AirportID = iDataVersion <= 16 ? Tools.gS(sItem, ci++) : "";
		r.id = Tools.gS(sItem, ci++);
		r.name = Tools.gS(sItem, ci++);
		// A missing or unreadable length or width becomes 0.
		r.length_ft = oT.cInt(Tools.gS(sItem, ci++), 0);
		r.width_ft = oT.cInt(Tools.gS(sItem, ci++), 0);
		r.surface = RunwayTools.getRunwayType(Tools.gS(sItem, ci++));
		r.operation = RunwayTools.getOperationType(Tools.gS(sItem, ci++));
		// The lower end's four columns start where ci stopped after the operation column (index 7
		// up to version 16, index 6 after that), and the higher end's start four columns later.
		r.lowerEnd = readStartPoint(sItem, ci);
		r.higherEnd = readStartPoint(sItem, ci + 4);
		return r;
	}

	private static Runway.clsRWStartPoint readStartPoint(final String[] sItem, final int ci) {
		final String ident = Tools.gS(sItem, ci);
		// An empty ident drops the whole end, so lowerEnd or higherEnd can be null.
		if (ident.isEmpty()) return null;
		final Runway.clsRWStartPoint end = new Runway.clsRWStartPoint();
		end.ident = ident;
		// -1 marks a missing heading, as for the weather runways.
		end.heading = oT.cInt(Tools.gS(sItem, ci + 1), -1);
		end.PAPI = oT.readYN(Tools.gS(sItem, ci + 2));
		end.ILS_freqquency_khz = oT.cInt(Tools.gS(sItem, ci + 3), 0);
		return end;
	}

	/**
	 * All runways of the airport; an empty list if it has none.
	 */
	public synchronized List<Runway> getByAirportID(final String airportId) {
		// The index is built once, from the list as it is at that moment; synchronized stops two
		// first callers from building it at the same time.
		if (runwaysByAirport == null) {
			runwaysByAirport = new HashMap<>();
			for (Runway r : getList())
				runwaysByAirport.computeIfAbsent(r.AirportID, k -> new ArrayList<>()).add(r);
		}
		final List<Runway> runways = runwaysByAirport.get(airportId);
		// Unknown ids get a new empty list rather than null, so callers can iterate without
		// checking.
		return runways != null ? runways : new ArrayList<>(0);
	}

	@Override
	protected String getFileNameTemplate() {
		return Data.Filenames.runways(false);
	}

	@Override
	protected Runway readSingleLineItem(Context context, String[] fields) {
		return CsiRunway(fields, iDataVersion);
	}

	@Override
	public boolean filterByKey(Runway item, String key) {
		// Only the name is upper-cased, so the match ignores case only when key is already upper
		// case.
		return item.name.toUpperCase().contains(key);
	}

	@Override
	protected boolean filterByIdent(Runway item, String key) {
		// An exact, case-sensitive match on the runway name or on the ident of either end that
		// exists.
		return item.name.equals(key)
				|| (item.lowerEnd != null && item.lowerEnd.ident.equals(key))
				|| (item.higherEnd != null && item.higherEnd.ident.equals(key));
	}

	@Override
	protected boolean checkMultiLineItem(Runway item) {
		return false;
	}

	@Override
	protected Runway instantiateNewMultiLineItem() {
		return null;
	}

	@Override
	protected String getMultiLineNewItemQualifier() {
		return null;
	}

	@Override
	protected boolean isMultiLineDataType() {
		return false;
	}

	@Override
	protected boolean isPolygonDataType() {
		return false;
	}
}
