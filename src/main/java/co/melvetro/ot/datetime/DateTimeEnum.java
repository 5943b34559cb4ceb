/*
 * Defines two enums: choices for how the time part of a date is shown, and weekdays mapped to
 * java.util.Calendar day constants.
 */
package co.melvetro.ot.datetime;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeEnum
{
    public enum eTimeFormats {
        Military,      // 13:30
        Military_Seconds,      // 13:30:35
        AM_PM,         // 1:30 PM
        AM_PM_short, // 1:30P 
        None}          // no time part

    public enum eWeekDays
    {
       /**
        * Each constant stores its Calendar day value, which getValue returns; the declaration
        * order starts at Monday, so ordinal() does not match these values.
        */
       Monday   (Calendar.MONDAY),
       Tuesday   (Calendar.TUESDAY),
       Wednesday   (Calendar.WEDNESDAY),
       Thursday(Calendar.THURSDAY),
       Friday   (Calendar.FRIDAY),
       Saturday   (Calendar.SATURDAY),
        Sunday (Calendar.SUNDAY);//Sunday:1....Saturday:7

        private final int type;
        eWeekDays(int t){
            type = t;
        }
        public int getValue(){
            return type;
        }
        public static eWeekDays fromString(String day){
            // Matching upper-cases with Locale.ROOT, so "tue" gives Tuesday; unknown text,
            // including full names such as "Tuesday", returns Monday.
            switch (day.toUpperCase(Locale.ROOT)){
                case "MON":
                    return Monday;
                case "TUE":
                    return Tuesday;
                case "WED":
                    return Wednesday;
                case "THU":
                    return Thursday;
                case "FRI":
                    return Friday;
                case "SAT":
                    return Saturday;
                case "SUN":
                    return Sunday;
                default:
                    return Monday;
            }
        }

    }
}
