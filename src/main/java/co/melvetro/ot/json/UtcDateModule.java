/*
 * Jackson module that writes Date values as UTC text shaped year-MM-ddTHH:mm:ss.SSS, with no zone
 * suffix. UtcDateProblemHandler parses that same shape back when Jackson's own date parse fails on
 * a string. The serializer and the handler share one static UTC Calendar and lock on it around
 * each use.
 */
package co.melvetro.ot.json;

import co.melvetro.ot.oT;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UtcDateModule extends SimpleModule {
	private static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	public UtcDateModule() {
		addSerializer(new UtcSerializer());
	}

	private static class UtcSerializer extends StdSerializer<Date> {
		public UtcSerializer() {
			super(Date.class);
		}

		@Override
		public void serialize(Date pValue, JsonGenerator pGen, SerializerProvider pSerializerProvider)
				throws IOException {
			synchronized (calendar) {
				calendar.setTime(pValue);
				// The month is shifted up from zero-based; each field goes through
				// oT.padStringLeft with width 2 (3 for milliseconds), and the year is written as
				// it is.
				pGen.writeString(new StringBuilder().append(calendar.get(Calendar.YEAR)).append('-')
						.append(oT.padStringLeft(String.valueOf((calendar.get(Calendar.MONTH) + 1)), 2, "0")).append('-')
						.append(oT.padStringLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2, "0")).append('T')
						.append(oT.padStringLeft(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), 2, "0")).append(':')
						.append(oT.padStringLeft(String.valueOf(calendar.get(Calendar.MINUTE)), 2, "0")).append(':')
						.append(oT.padStringLeft(String.valueOf(calendar.get(Calendar.SECOND)), 2, "0")).append('.')
						.append(oT.padStringLeft(String.valueOf(calendar.get(Calendar.MILLISECOND)), 3, "0")).toString());
			}
		}
	}

	static class UtcDateProblemHandler extends DeserializationProblemHandler {
		@Override
		public Object handleWeirdStringValue(DeserializationContext pCtx, Class<?> pTargetType, String pVal,
				String pFailureMsg) throws IOException {
			if (pTargetType != Date.class && pTargetType != ShortDate.class)
				return NOT_HANDLED;
			// Exact counts of '-', ':' and 'T' screen out other formats before any parsing; a
			// negative year adds a dash and so is skipped.
			if (oT.countStringInString(pVal, "-") != 2 || oT.countStringInString(pVal, ":") != 2
					|| oT.countStringInString(pVal, "T") != 1) {
				return NOT_HANDLED;
			}
			try {
				int y, m, d, h, i;
				double s;
				// Each indexOf starts after the previous separator, slicing out year, month, day,
				// hour and minute; everything after the second colon is the seconds, fraction
				// included.
				int idx = pVal.indexOf("-");
				y = oT.cInt(pVal.substring(0, idx), Integer.MIN_VALUE);

				int form = idx + 1;
				idx = pVal.indexOf("-", form);
				m = oT.cInt(pVal.substring(form, idx), -1);

				form = idx + 1;
				idx = pVal.indexOf("T", form);
				d = oT.cInt(pVal.substring(form, idx), -1);

				form = idx + 1;
				idx = pVal.indexOf(":", form);
				h = oT.cInt(pVal.substring(form, idx), -1);

				form = idx + 1;
				idx = pVal.indexOf(":", form);
				i = oT.cInt(pVal.substring(form, idx), -1);

				form = idx + 1;
				s = oT.cDbl(pVal.substring(form), -1.0D);

				// Only lower bounds are checked; larger values go to the Calendar, which is
				// lenient by default and rolls them into the next unit.
				if (y == Integer.MIN_VALUE || m <= 0 || d <= 0 || h < 0 || i < 0 || s < 0D) {
					return NOT_HANDLED;
				}

				synchronized (calendar) {
					calendar.clear();
					calendar.set(Calendar.YEAR, y);
					calendar.set(Calendar.MONTH, m - 1);
					calendar.set(Calendar.DAY_OF_MONTH, d);
					calendar.set(Calendar.HOUR_OF_DAY, h);
					calendar.set(Calendar.MINUTE, i);
					// Seconds text 7.25 gives second 7 and millisecond round(0.25 * 1000) = 250.
					calendar.set(Calendar.SECOND, (int) Math.floor(s));
					calendar.set(Calendar.MILLISECOND, (int) Math.round((s % 1D) * 1000D));
					return new Date(calendar.getTimeInMillis());
				}

			} catch (Exception e) {
				e.printStackTrace();
				return NOT_HANDLED;
			}
		}
	}
}
