/*
 * Models one airport as a point data item with its identifiers, type, elevation, country and name.
 * It can also carry one of two optional detail blocks: clsWeather, with city, time zone, country
 * name and runways, or clsMap, with runways, comm frequencies, usage and weather-station flags.
 * sizeOf counts a block only when it is non-null. clsMap caches its pick in getLongestRunway on
 * the first call, so the runway list should be complete before that call.
 */
package co.melvetro.aip.airport;

import android.content.Context;

import co.melvetro.aip.CommFrequency;
import co.melvetro.aip.DataType;
import co.melvetro.aip.PointDataType;
import co.melvetro.ot.json.JsonFilter;
import co.melvetro.ot.utilities.SizeOf;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.List;

@JsonView(JsonFilter.Ignore.class)
public class Airport extends PointDataType<String> {

	public String icao = "";
	public String iata = "";
	public String nationalID = "";
	public AirportTypes type = AirportTypes.small_airport;
	public int ele_ft = 0;
	public String iso_country = "";
	public String name = "";
	public clsWeather weather;
	public clsMap map;

	@Override
	public int sizeOf() {
		// Each string character counts as 4 bytes, plus 8 fixed bytes. For example, icao "ABCD"
		// with every other string empty and both blocks null gives super.sizeOf() + 16 + 8.
		return super.sizeOf() + 4
				* (this.icao.length() + this.iata.length() + this.nationalID.length() + this.iso_country.length()
						+ this.name.length())
				+ 8 + (weather == null ? 0 : weather.sizeOf())+(map ==  null? 0 : map.sizeOf());
	}

	public enum UsageTypes {
		PrivateOnly, Public
	}

	public static class clsMap implements SizeOf {
		public String weather_icao;
		public boolean sheduled_service = false;
		public boolean bWeatherStation = false;
		public final List<Runway> runways = new ArrayList<>();
		public UsageTypes usage = UsageTypes.Public;
		private Runway longestRunway = null;
		public final List<CommFrequency> frequencies = new ArrayList<>();

		public String getMainFrequency2Display() {
			if (frequencies.isEmpty())
				return "";
			if (frequencies.size() == 1)
				return frequencies.get(0).getDisplayString();
			// Normally and if available, tower
			// If No Tower, then info, and finally use the 1st comms
			String[] priorities = new String[] { "TOWER", "TWR", "INFO", "UNICOM" };
			// The priorities form the outer loop, so a TOWER entry anywhere in the list beats an
			// INFO entry earlier in it. Within one priority, the first frequency in list order
			// wins. The match is exact after upper-casing, so "Tower" matches but "TOWER 2" does
			// not.
			for (String prio : priorities) {
				for (CommFrequency freq : frequencies) {
					if (freq.type.toUpperCase().equals(prio))
						return freq.getDisplayString();
				}
			}
			// No frequency type matched any priority, so the first listed frequency is used.
			return frequencies.get(0).getDisplayString();
		}

		@Override
		public int sizeOf() {
			int sz = weather_icao.length() * 4 + 51;
			for (CommFrequency freq : frequencies) {
				sz += freq.sizeOf();
			}
			return sz;
		}

		/**
		 * Status comes first: a non-Closed runway replaces a Closed pick, and an Active one
		 * replaces a TemporarilyClosed pick. At equal status, paved beats unpaved, and then
		 * greater length_ft wins, so a paved 2000 ft runway is chosen over an unpaved 3000 ft one.
		 * A tie in length keeps the earlier runway.
		 */
		public Runway getLongestRunway() {
			// The cached result is never cleared, so runways added or changed after the first call
			// are ignored.
			if (this.longestRunway == null) {
				for (Runway runway : this.runways) {
					if (this.longestRunway == null)
						this.longestRunway = runway;
					else if ((this.longestRunway.operation == Runway.Operations.Closed
							&& runway.operation != Runway.Operations.Closed)
							|| (this.longestRunway.operation == Runway.Operations.TemporarilyClosed
									&& runway.operation == Runway.Operations.Active)) {
						this.longestRunway = runway;
					} else if ((this.longestRunway.operation == Runway.Operations.Closed)
							|| (this.longestRunway.operation == Runway.Operations.TemporarilyClosed
									&& runway.operation != Runway.Operations.Closed)
							|| (this.longestRunway.operation == Runway.Operations.Active
									&& runway.operation == Runway.Operations.Active)) {
						boolean bONpaved = RunwayTools.isPaved(this.longestRunway.surface);
						boolean bPaved = RunwayTools.isPaved(runway.surface);
						if ((!bONpaved && bPaved) || (bONpaved == bPaved && runway.length_ft > this.longestRunway.length_ft))
							this.longestRunway = runway;
					}
				}
				// With an empty runway list, a new default Runway is cached and returned, so
				// callers never receive null.
				if (this.longestRunway == null)
					this.longestRunway = new Runway();
			}
			return this.longestRunway;

		}

		/**
		 * Linear scan that returns the first runway with an equal id, or null when none matches.
		 */
		public Runway getRunwayById(final String id) {
			for (Runway runway : this.runways)
				if (runway.id.equals(id))
					return runway;
			return null;
		}
	}

	

	public static class clsWeather implements SizeOf {
		public String Timezone = "";
		public String city = "";
		public String country = "";
		public final List<Runway> runways = new ArrayList<>();

		@Override
		public int sizeOf() {
			int sz = (this.Timezone.length() + this.city.length() + this.country.length()) * 4;
			for (Runway r : this.runways) {
				sz += r.sizeOf();
			}
			return sz;
		}
	}

	public enum AirportTypes {
		closed, heliport, heli_clinic, heli_military, large_airport, medium_airport, small_airport, seaplane, glider, ultralight, military, balloonport;
		public boolean isHeliport() {
			return (this == heliport || this == heli_clinic || this == heli_military);
		}
	}

	public String getTypeString(final Context context) {
		return AirportTools.getAirportTypeString(context, this.type);
	}

	@Override
	public int compareTo(DataType<?> object) {
		if (!(object instanceof Airport))
			throw new ClassCastException();
		Airport emp = (Airport) object;
		// Airports with an ICAO code sort before those without. Two airports with codes compare by
		// the trimmed "icao name" string, so "ABCD Alpha" sorts before "ABCD Zulu". Two without
		// codes compare by name alone.
		return !this.icao.isEmpty()
				? emp.icao.isEmpty() ? -1
						: (this.icao + " " + this.name).trim().compareTo((emp.icao + " " + emp.name).trim())
				: emp.icao.isEmpty() ? this.name.compareTo(emp.name) : 1;
	}

	/**
	 * Falls back from ICAO to the national ID, and returns null only when both are empty.
	 * hasPseudoICAO tests the same condition.
	 */
	public String getPseudoICAO() {
		if (!icao.isEmpty())
			return icao;
		else if (!nationalID.isEmpty())
			return nationalID;
		else return null;
	}

	public boolean hasPseudoICAO() {
		return (!icao.isEmpty() || !nationalID.isEmpty());
	}
}
