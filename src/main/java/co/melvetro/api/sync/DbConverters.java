/*
 * Converts between Date and a nullable Long of epoch milliseconds so Room can store dates in one
 * column; both methods pass null through unchanged.
 */
package co.melvetro.api.sync;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Room type converters shared by the synced databases: dates are stored as milliseconds since the
 * epoch, null as SQL NULL.
 */
public class DbConverters {

    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date toDate(Long value) {
        return value == null ? null : new Date(value);
    }
}
