/*
 * Loads airport records from a delimited data file through CommonData. readFirstLine inspects the
 * header line and stores its format in eData. Together with iDataVersion, that format decides
 * which columns readSingleLineItem reads and whether it builds a weather block or a map block.
 * Searching depends on the format too: filterByKey uses looser matching for the weather format,
 * and getByAnyIdent treats three-letter references as IATA codes. Map-format files up to version
 * 16 take their runways from a separate RunwayData, which is created on the first record that
 * needs it.
 */
package co.melvetro.aip.airport;

import android.content.Context;

import co.melvetro.aip.CommFrequency;
import co.melvetro.aip.CommonData;
import co.melvetro.aip.Data;
import co.melvetro.aip.Tools;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import java.util.Date;

public class AirportData extends CommonData<Airport> {
	
	@Override
	public int sizeOf() {
		return super.sizeOf()+4;
	}	
private enum eDataType {AviaWeather,AviaMap,unknown} ;
private eDataType eData ; 
private RunwayData runwayData;

	public AirportData(final Context context){
		super(context, Data.Directories.aip(false) + "airports.aip");
		// eData has no field initializer, so a value set while the super constructor runs survives
		// here. Only a still-null format falls back to unknown.
		if(eData==null) eData= eDataType.unknown ;
		runwayData=null ;
	}
	public AirportData(final Context context, final String filename ) 
	{
		super(context, filename);
		if(eData==null) eData= eDataType.unknown ;
		runwayData=null ;
	}
	@Override
	protected String getFileNameTemplate() {
		return Data.Filenames.airports(false);
	}
	@Override
	protected void readFirstLine(final String a_sLine)
	{
		super.readFirstLine(a_sLine);
		// Matching is by prefix; any other header gives unknown, which is parsed with the shared
		// columns only.
		if(a_sLine.startsWith("Avia Map")) eData=eDataType.AviaMap ;
			else if (a_sLine.startsWith("Avia Weather")) eData=eDataType.AviaWeather ;
				else eData=eDataType.unknown ;

	}
	public Date getCycle()       
	{
		// When the file has no cycle, the current UTC time is returned.
		return this.cycle != null ? this.cycle : oT.DateTime.getUTCdatetimeAsDate() ;
	}

	@Override
	public boolean filterByKey(final Airport ad,final String sFilter){
		 // Both the unknown and map formats use the map-style filter.
		 if(eData==eDataType.AviaWeather) return filterByKeyAviaWeather(ad,sFilter);
		 else return filterByKeyAviaMaps(ad,sFilter);
	}
	private boolean filterByKeyAviaMaps(final Airport ad,final String sFilter){
	// The name is upper-cased but icao is not, so the filter is expected in upper case. IATA and
	// national ID must match exactly here.
	return ad.icao.contains(sFilter)||ad.name.toUpperCase().contains(sFilter)||ad.iata.equals(sFilter) || ad.nationalID.equals(sFilter);
	}
	private boolean filterByKeyAviaWeather(final Airport ad,final String sFilter){
		// Every field is a substring match, and ad.weather must be non-null, as it is for records
		// built in the weather format.
		return ad.icao.contains(sFilter)||ad.iata.contains(sFilter) || ad.nationalID.contains(sFilter)||ad.name.toUpperCase().contains(sFilter)||ad.weather.city.toUpperCase().contains(sFilter) ;
	}
	@Override
		protected boolean filterByIdent(Airport a, String sRef) {
			return a.icao.equals(sRef) || a.nationalID.equals(sRef);
		}
	public Airport getByAnyIdent(final String sRef) {
		// A three-character reference is checked against IATA only, so a three-character national
		// ID is never found here. The stream is parallel and unordered, so when several airports
		// match, any one of them may be returned.
		final String sAP = sRef.toUpperCase();
		return getList().parallelStream().unordered().filter(ad ->{
			if (sAP.length() == 3)
				return sAP.equals(ad.iata);
			else
				return filterByIdent(ad, sAP);
		}).findAny().orElse(null);
	}



	@Override
	protected boolean checkMultiLineItem(Airport item) {
		return false ;
	}

	@Override
	protected Airport readSingleLineItem(Context context, String[] sItem){
		// Version-1 files in a non-map format use the fixed-index legacy layout. Every other case
		// reads columns in order, using the running index ci.
		if(eData==eDataType.AviaMap || iDataVersion!=1) {
		final Airport ad = new Airport();


		int ci = 0;
		ad.icao = Tools.gS(sItem, ci++);
		ad.iata = Tools.gS(sItem, ci++);
		ad.type = AirportTools.getAirportType(Tools.gS(sItem, ci++));
		ad.coords = new Coordinates(oT.cDbl(Tools.gS(sItem, ci++)), oT.cDbl(Tools.gS(sItem, ci++)));
		ad.ele_ft = oT.cInt(Tools.gS(sItem, ci++), -1);
		ad.iso_country = Tools.gS(sItem, ci++);
		ad.name = oT.Aviation.normalizeAirForceAbbreviations(Tools.gS(sItem, ci++));

		switch (eData) {
			case unknown:
				break;
			case AviaWeather:
				ad.weather = new Airport.clsWeather();
				ad.weather.city = Tools.gS(sItem, ci++);
				ad.weather.Timezone = Tools.gS(sItem, ci++);
				ad.weather.country = oT.Geo.getCountryByISOCode(context, ad.iso_country);
				// Runways are present only from version 3, and only if the column exists and is
				// non-empty. Runways are separated by §, and fields by $, which is escaped because
				// split takes a regex. Fields 0 to 8 are: name, lower ident, higher ident, length,
				// width, surface, operation, lower heading and higher heading.
				if ((iDataVersion >= 3)&&(sItem.length>ci)&&!sItem[ci].equals("")) {
					String[] sRWYs = sItem[ci].split("§");
					String[] RWYeles;
					for (String sRWY : sRWYs) {
						RWYeles = sRWY.split("\\$");
						final Runway r = new Runway();
						r.name = Tools.gS(RWYeles, 0);
						r.length_ft = oT.cInt(Tools.gS(RWYeles, 3));
						r.width_ft = oT.cInt(Tools.gS(RWYeles, 4));
						r.surface = RunwayTools.getRunwayType(Tools.gS(RWYeles, 5));
						r.operation = RunwayTools.getOperationType(Tools.gS(RWYeles, 6));

						r.lowerEnd = new Runway.clsRWStartPoint();
						r.lowerEnd.ident = Tools.gS(RWYeles, 1); //QFU
						r.lowerEnd.heading = oT.cInt(Tools.gS(RWYeles, 7), -1);

						r.higherEnd = new Runway.clsRWStartPoint();
						r.higherEnd.ident = Tools.gS(RWYeles, 2); //QFU
						r.higherEnd.heading = oT.cInt(Tools.gS(RWYeles, 8), -1);

						ad.weather.runways.add(r);
					}
				}
				break;
			case AviaMap:
				ad.id = Tools.gS(sItem, ci++);
				ad.map = new Airport.clsMap();
				ad.map.sheduled_service = oT.readYN(Tools.gS(sItem, ci++));

				final String sRunwaySEP = "§";
				String sRunwayDATASEP = "\\$";
				// A single RunwayData is built on the first such record and then reused for every
				// later line of this file.
				if (iDataVersion <= 16) {
					if (this.runwayData == null)
						this.runwayData = new RunwayData(context, this.sFileOrIdentifier);
					ad.map.runways.addAll(this.runwayData.getByAirportID(ad.id));
					// runways come from the separate runway data; the next column read is 17
					ci = 17;
				} else if (!sItem[ci].equals("")) {
					// From version 17, runways are stored inline. An empty column still advances
					// ci by one.
					String[] sRWYSs = sItem[ci++].split(sRunwaySEP);
					for (String sRW : sRWYSs) ad.map.runways.add(RunwayData.CsiRunway(sRW.split(sRunwayDATASEP), super.iDataVersion));
				}else ++ci;

				// Comm frequencies
				if ((sItem.length>ci)&&(!sItem[ci].equals(""))) {
					// Before version 13, frequencies are separated by "$$"; from version 13 they
					// share the § separator.
					final String sEleSEP = iDataVersion< 13? "\\$\\$": sRunwaySEP;
					String[] sCommFreqs = sItem[ci++].split(sEleSEP);
					for (String sFreq : sCommFreqs)
						ad.map.frequencies.add(new CommFrequency(sFreq));
				}else ++ci ;

				// National ID
				if (iDataVersion >= 3)
					ad.nationalID = Tools.gS(sItem, ci++);

				// skipped column
				if (iDataVersion >= 4 && iDataVersion<=16) ++ci;

				// Is Weather
				if (iDataVersion >= 5)
					ad.map.bWeatherStation = oT.readYN(Tools.gS(sItem, ci++));

				// Weather ICAO
				if (this.iDataVersion >= 9)
					ad.map.weather_icao = Tools.gS(sItem, ci++);
				else
					ad.map.weather_icao = ad.icao;

				// Usage
				if (this.iDataVersion >= 10)
					ad.map.usage = AirportTools.getUsageType(Tools.gS(sItem,ci++));

				// Source and edit URL
				if (this.iDataVersion >= 13 && (sItem.length>ci+1)){
					// Source and edit URL are read only when at least two columns remain after ci.
					ad.source = Airport.getSource(Tools.gS(sItem, ci++));
					ad.editURL = Tools.gS(sItem, ci++);
				}

			}
			return ad;
		}
		return CsiAviaWeatherV1(context,sItem);
		}

	/**
	 * Unlike the sequential layout, the time zone sits in column 2 and the type in column 3. Only
	 * a weather block is built, and it has no runways.
	 */
	private Airport CsiAviaWeatherV1(final Context context, final String[] sItem){
		final Airport ad = new Airport();
		ad.weather = new Airport.clsWeather();
		ad.icao = Tools.gS(sItem, 0);
		ad.iata = Tools.gS(sItem, 1);
		ad.type = AirportTools.getAirportType(Tools.gS(sItem, 3));
		ad.coords = new Coordinates(oT.cDbl(Tools.gS(sItem, 4)), oT.cDbl(Tools.gS(sItem, 5)));
		ad.ele_ft = oT.cInt(Tools.gS(sItem, 6));
		ad.iso_country = Tools.gS(sItem, 7);
		ad.name = oT.Aviation.normalizeAirForceAbbreviations(Tools.gS(sItem, 8));
		ad.weather.city = Tools.gS(sItem, 9);
		ad.weather.country = oT.Geo.getCountryByISOCode(context, ad.iso_country);
		ad.weather.Timezone = Tools.gS(sItem, 2);
		return ad;
		}

	@Override
	protected String getMultiLineNewItemQualifier() {return null;}

	@Override
	protected Airport instantiateNewMultiLineItem() {return null;}

	@Override
	protected boolean isMultiLineDataType() { return false;}

	@Override
	protected boolean isPolygonDataType() {
		return false;
	}

}
