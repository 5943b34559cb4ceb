/*
 * A Date subtype whose JSON form is only the UTC calendar day, written as day.month.year.
 * ShortDateSerializer writes that text; ShortDateDeserializer and ShortDateProblemHandler both
 * parse it through deserializeDate. ShortDateSerializationModule registers the serializer and the
 * deserializer. All of them share one static UTC Calendar and lock on it around each use, since a
 * Calendar is mutable.
 */
package co.melvetro.ot.json;

import co.melvetro.ot.oT;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A {@link Date} that is serialized as a day only, in the format day.month.year (UTC).
 */
public class ShortDate extends Date {
	public ShortDate() {
	}

	public ShortDate(
			Date p) {
		this(p.getTime());
	}

	public ShortDate(
			long pDate) {
		super(pDate);
	}

	/**
	 * These go to the deprecated Date constructors, so the year counts from 1900, months start at
	 * 0 and the fields are read in local time, not UTC.
	 */
	public ShortDate(
			int pYear,
			int pMonth,
			int pDay) {
		super(pYear, pMonth, pDay);
	}

	public ShortDate(
			int pYear,
			int pMonth,
			int pDay,
			int pHr,
			int pMin) {
		super(pYear, pMonth, pDay, pHr, pMin);
	}

	public ShortDate(
			int pYear,
			int pMonth,
			int pDay,
			int pHr,
			int pMin,
			int pSec) {
		super(pYear, pMonth, pDay, pHr, pMin, pSec);
	}

	public ShortDate(
			String pDate) {
		super(pDate);
	}

	/**
	 * Convenience method
	 * 
	 * @param pDate
	 * @return
	 */
	public static ShortDate upcast(Date pDate) {
		if (pDate instanceof ShortDate) {
			return (ShortDate) pDate;
		}
		return new ShortDate(pDate);
	}

	static ShortDate deserializeDate(String pSpec) throws JsonParseException {
		// Longer input returns null rather than failing, so callers can treat it as another
		// format; the limit is ten characters after trimming.
		if (pSpec.trim().length() > "dd.MM.yyyy".length())
			return null;

		String[] dateSplit = pSpec.split("\\.");
		if (dateSplit.length != 3)
			return null;

		// The fallbacks passed to oT.cInt lie outside the accepted ranges, so a part that yields
		// its fallback is rejected below.
		int day = oT.cInt(dateSplit[0], -1);
		int month = oT.cInt(dateSplit[1], -1);
		int year = oT.cInt(dateSplit[2], Integer.MIN_VALUE);

		// A three-part value with a bad day, month or year throws instead of returning null; only
		// day 1..31 and month 1..12 are checked, not the length of the month.
		if (day <= 0 || day > 31 || month <= 0 || month > 12 || year == Integer.MIN_VALUE) {
			throw new JsonParseException("Cannot parse " + pSpec + " as date with format 'dd.MM.yyyy'.");
		}

		synchronized (calendar) {
			// clear() zeroes the time fields, so the result is midnight UTC of that day; the month
			// is stored zero-based, so text month 3 becomes Calendar.MONTH 2.
			calendar.clear();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			return new ShortDate(calendar.getTimeInMillis());
		}
	}

	private static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	static class ShortDateSerializer extends StdSerializer<ShortDate> {
		ShortDateSerializer() {
			super(ShortDate.class);
		}

		@Override
		public void serialize(ShortDate pValue, JsonGenerator pGen, SerializerProvider pSerializerProvider) throws IOException {
			synchronized (calendar) {
				calendar.setTime(pValue);
				// Fields are not zero-padded: day 5 of month 3 gives "5.3." followed by the year,
				// which deserializeDate reads back.
				pGen.writeString(new StringBuilder().append(calendar.get(Calendar.DATE)).append('.').append(calendar.get(Calendar.MONTH) + 1).append('.').append(calendar.get(Calendar.YEAR)).toString());
			}
		}
	}

	static class ShortDateSerializationModule extends SimpleModule {
		ShortDateSerializationModule() {
			addSerializer(new ShortDateSerializer());
			addDeserializer(ShortDate.class, new ShortDateDeserializer());
		}
	}

	static class ShortDateProblemHandler extends DeserializationProblemHandler {
		@Override
		public Object handleWeirdStringValue(DeserializationContext pCtx, Class<?> pTargetType, String pVal,
				String pFailureMsg) throws IOException {
			// Called when Jackson's own parse of a string fails; a null from deserializeDate hands
			// the failure back to Jackson, but a malformed three-part value throws from here.
			if (pTargetType != Date.class && pTargetType != ShortDate.class)
				return NOT_HANDLED;
			Object ret = deserializeDate(pVal);
			return ret == null ? NOT_HANDLED : ret;
		}
	}

	static class ShortDateDeserializer extends StdDeserializer<ShortDate> {
		ShortDateDeserializer() {
			super(ShortDate.class);
		}

		@Override
		public ShortDate deserialize(com.fasterxml.jackson.core.JsonParser pP, DeserializationContext pCtxt) throws IOException {
			String spec = pP.getValueAsString();
			ShortDate sd = deserializeDate(spec);
			if (sd == null) {
				throw new JsonParseException("Cannot parse " + spec + " as ShortDate with format 'dd.MM.yyyy'.");
			}

			return sd;
		}
	}
}
