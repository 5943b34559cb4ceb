package co.melvetro.ot.datetime;

import android.content.Context;

import co.melvetro.ot.R;
import co.melvetro.ot.datetime.DateTimeEnum.eTimeFormats;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/*
    NOTES:
    DATE   : corresponds to the date only without time
    TIME   : corresponds to the time only without date
    DATETIME in OT is always expressed in UTC format, without taking into account the location (lat\lng).
             however it can either be represented as DATE + TIME or time since 1970 (expressed in milliseconds)
    LOCALIZED date TIME: corresponds to the date time in the given timezone, not to the UTC date time
 */
public class clsDateTime {
    public final String DATETIMEFORMAT = "yyyy-MM-dd HH:mm:ss";
    public final String DATEFORMAT = "yyyy-MM-dd";

    public clsDateTime() {
    }

    public Date getUTCdatetimeAsDate() {
        return (new Date());
    }

    public String getUTCdatetimeAsString() {
        return (getDateAsString(getUTCdatetimeAsDate(), new clsDateFormat(DATETIMEFORMAT)));
    }

    public TimeZone getTimeZone(String aTimezoneCode) {
        if ((aTimezoneCode == null) || (aTimezoneCode.isEmpty()))
            return TimeZone.getTimeZone("UTC");//UTC
        else
            return TimeZone.getTimeZone(aTimezoneCode);
    }

    /**
     * A null date gives an empty string; a null timezone formats in UTC.
     */
    public String getDateAsString(Date date,TimeZone timezone, clsDateFormat dateformat){
        if (date==null)
            return("");

        // Get Date
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat.format, Locale.getDefault());

        if (timezone==null) // if timezone is null it falls back to UTC
            dateFormatter.setTimeZone(getTimeZone("UTC"));
        else
            dateFormatter.setTimeZone(timezone);
        return(dateFormatter.format(date));

    }
    public String getDateAsString(Date date,clsDateFormat dateformat)
    {
        return getDateAsString(date,null,dateformat);
    }
    public String getDateAsString(Date date){
        return getDateAsString(date,null,new clsDateFormat(DATEFORMAT));
    }
    public String getLocalizedDateAsString(Date date,String timezone, boolean hideyear_if_current,boolean shortmonth){
        // Get Date
        SimpleDateFormat yearDateFormatter = new SimpleDateFormat("yyyy",Locale.getDefault());
        yearDateFormatter.setTimeZone(getTimeZone(timezone));
        SimpleDateFormat dateFormatter;

        if (hideyear_if_current)
        {//si = l'année de la date et today = l'année d'aujourd'hui
            // Both years are formatted in the target timezone, so "current year" means the year
            // where the date is shown.
            String si=yearDateFormatter.format(date);
            String today = yearDateFormatter.format(getUTCdatetimeAsDate());
            if (si.equals(today)) {
                try {
                    // The LONG instance follows the default locale and is cast to
                    // SimpleDateFormat; the cast fails if the platform returns another DateFormat
                    // subclass.
                    dateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG);
                    String pattern = dateFormatter.toPattern();
                    String newPattern = removeYearFromPattern(pattern);
                    dateFormatter.applyPattern(newPattern);
                } catch (Exception e) {
                    e.printStackTrace();
                    dateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG);
                }
            }
            else
                dateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG);

        }
        else
            dateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG);

        if (shortmonth)
        {
            String pattern = dateFormatter.toPattern();
            // Turns the full month name into its short form; a pattern that already uses MMM is
            // left unchanged.
            String newPattern = pattern.replace("MMMM","MMM");
            dateFormatter.applyPattern(newPattern);
        }
        dateFormatter.setTimeZone(getTimeZone(timezone));

        return(dateFormatter.format(date));

    }
    public String getLocalizedDateAsString(Date date,String timezone)
    {
        return getLocalizedDateAsString(date,timezone,false,false);
    }
    /**
     * Strips the year field and the separators around it from a date pattern, skipping quoted
     * literals. Throws IllegalArgumentException when no unquoted y or Y exists.
     */
    public String removeYearFromPattern(String forpattern) {
        int i = 0;
        // Find the index of the first 'y' or 'Y'
        for (; i < forpattern.length(); ++i) {
            char c = forpattern.charAt(i);
            if (c == 'y' || c == 'Y')
                break;
            if (c == '\'') {
                while (++i < forpattern.length()) {
                    if (forpattern.charAt(i) == '\'')
                        break;
                }
            }
        }
        if (i >= forpattern.length())
            throw new IllegalArgumentException("Did not find year in pattern");
        // Find the index of the first delimiter after the year
        int j = i;
        while (j < forpattern.length()) {
            // Scanning stops at the first weekday, month or day letter after the year; otherwise
            // it runs to the end of the pattern.
            if ("EMd".indexOf(forpattern.charAt(j)) != -1) // <-- or whatever characters may surround the year
                break;
            if (j + 1 < forpattern.length() && forpattern.charAt(j + 1) == '\'') { // quoted text follows
                // Skip over the opening quote
                ++j;
                // Now skip over the contents of the quotes, stopping at the closing quote
                while (++j < forpattern.length()) {
                    if (forpattern.charAt(j) == '\'')
                        break;
                }
                continue;
            }
            ++j;
        }
        // If the year region does not reach the end of the pattern, a comma also delimits it
        String endChars = "EMd";
        // A comma counts as a boundary only when the year sits in the middle, so "MMMM d, y" loses
        // ", y" whole and leaves "MMMM d".
        if (j != forpattern.length()) {
            endChars = "EMd," ;
        }
        // Move back to the delimiter before the year
        while (i >= 0) {
            if (endChars.indexOf(forpattern.charAt(i)) != -1)
                break;
            --i;
            if (i >= 0 && forpattern.charAt(i) == '\'') { // quoted text precedes
                // Now skip over the contents of the quotes, stopping at the opening quote
                while (--i >= 0) {
                    if (forpattern.charAt(i) == '\'')
                        break;
                }
            }
        }
        // i + 1 points to the start of the year
        String version = forpattern.substring(i + 1, j);
        // trim the year
        String modifiedPattern = forpattern.replace(version," ").trim();
        return modifiedPattern;
    }
    public Date StringDateToDate(String adatestring,String timezone,clsDateFormat aformat1) {
        // Parsing always uses the German locale whatever the device locale, so month and day names
        // in the input must be German.
        SimpleDateFormat sdf = new SimpleDateFormat(aformat1.format, Locale.GERMANY);
        // A null timezone throws here. An empty one leaves the default device zone rather than
        // UTC, unlike getTimeZone.
        if (!timezone.isEmpty())
            sdf.setTimeZone(getTimeZone(timezone));

        try {
            Date date = sdf.parse(adatestring);
            return (date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Returns null when the text does not match the pattern, so callers must check the
            // result.
            return null;
        }

    }
    public Date StringDateToDate(String adatestring) {
        return StringDateToDate(adatestring,"UTC", new clsDateFormat(DATETIMEFORMAT));
    }
    public Date StringDateToDate(String dateString,String timezone){
        return StringDateToDate(dateString,timezone, new clsDateFormat(DATETIMEFORMAT));
    }
    public Date StringDateToDate(String dateString,clsDateFormat aformat1){
        return StringDateToDate(dateString,"UTC",aformat1);
    }


    public String getTimeStr(Date date, String aTimeZone, String anUTCStr, eTimeFormats timeformat){
        Calendar gd = GregorianCalendar.getInstance();
        gd.setTimeZone(getTimeZone(aTimeZone));
        gd.setTime(date);
        // In 12-hour modes Calendar.HOUR is 0 at midnight and noon, so 0 is shown as 12. Example:
        // 00:05 prints "12:05 AM".
        String hours = ((timeformat == eTimeFormats.Military) || (timeformat == eTimeFormats.Military_Seconds)) ? String.valueOf(gd.get(Calendar.HOUR_OF_DAY)) : String.valueOf(gd.get(Calendar.HOUR)>0 ? gd.get(Calendar.HOUR) : 12);
        String minutes = String.valueOf(gd.get(Calendar.MINUTE));
        minutes = oT.padStringLeft(minutes, 2,"0");
        hours += ":"+minutes;
        if (timeformat == eTimeFormats.Military_Seconds) {
            String seconds = String.valueOf(gd.get(Calendar.SECOND));
            seconds = oT.padStringLeft(seconds, 2,"0");
            hours += ":"+seconds;
        }
        if ((timeformat == eTimeFormats.AM_PM) || (timeformat == eTimeFormats.AM_PM_short)){
            if (gd.get(Calendar.AM_PM)==Calendar.AM)
                hours += (timeformat == eTimeFormats.AM_PM) ? " AM" : "A";
            else
                hours += (timeformat == eTimeFormats.AM_PM) ? " PM" : "P";
        }
        // Only an empty zone string gets the UTC suffix; a null zone makes getTimeZone return UTC
        // but then throws here.
        if (aTimeZone.isEmpty())
            hours +=  " " + anUTCStr;//or GMT

        return hours.trim();
    }
    public String getTimeStr(Date date){
        return (getTimeStr(date,"","UTC",eTimeFormats.Military));
    }
    public String getTimeStr(Date date, String aTimeZone, eTimeFormats timeformat){
        return (getTimeStr(date,aTimeZone,"UTC",timeformat));
    }



    /**
     * Any negative value returns the infinity text, whatever infinity_sign_if_negative holds; that
     * flag only adds the unit text after clock values.
     */
    public String getTimeStr(Context context,long remainingtimeinseconds,boolean clock_format,boolean infinity_sign_if_negative){
        if (remainingtimeinseconds<0) {
            return(context.getString(R.string.infinity));
        }
        int minutes = (int) (remainingtimeinseconds / 60) ;
        long seconds =remainingtimeinseconds-minutes*60L;

        if (!clock_format) {
            // Rounds to the nearest minute outside clock format. Example: 89 s becomes 2 min,
            // while 29 s stays 0 min and is shown as "29 s".
            if (seconds>=30)//round the minutes
                minutes++;
        }
        String timestr="";
        // Seconds are shown on their own only below one minute; after rounding, seconds are not
        // shown with minutes outside clock format.
        if (minutes==0)
        { //totalminutes = 0 --> display the remaining seconds
            timestr=seconds+" s";
        }
        else if (minutes<60) // regular minutes
        {
            timestr = String.valueOf(minutes);
            if (!clock_format)
                timestr += " "+ context.getString(R.string.timeUnit_minutes);
            else
            {
                timestr+=":";
                if (seconds<10)
                    timestr+="0";
                timestr+= String.valueOf(seconds);
                if (infinity_sign_if_negative)
                    timestr += (" "+context.getString(R.string.timeUnit_minutes));
            }

        }
        else // regular hours
        {
            // In clock format a whole number of hours prints ":00:00" even when seconds remain.
            // Example: 3605 s prints "1:00:00".
            if ((minutes % 60)==0) { //exactly hours, no minutes
                timestr =  String.valueOf((minutes) / 60);
                if (!clock_format)
                    timestr +=  " "+context.getString(R.string.timeUnit_hours);
                else
                {
                    timestr += ":00:00";
                    if (infinity_sign_if_negative)
                        timestr += (" "+context.getString(R.string.timeUnit_hours));
                }

            }
            else
            {
                int hour=(minutes) / 60;
                int minute= (minutes) - (hour) * 60;
                String timeinhours = hour+":";
                if (minute<10)
                    timeinhours+="0";
                timeinhours += String.valueOf(minute);

                if (clock_format)
                {
                    timeinhours+=":";
                    if (seconds<10)
                        timeinhours+="0";
                    timeinhours+= String.valueOf(seconds);
                }
                if (infinity_sign_if_negative)
                    timeinhours += (" "+context.getString(R.string.timeUnit_hours));

                timestr =  timeinhours;
            }

        }
        return(timestr.trim());
    }

    /**
     * The relative label depends on whole calendar days between the two dates in aTimeZone; beyond
     * one day, or two with the look-ahead flag, the localized date is shown.
     */
    public String getDateDiffStr(Context context,Date date, Date datebefore, String aTimeZone, String anUTCStr,eTimeFormats aTimeFormat,boolean truealarm_signOnly,boolean twodaysLookAhead_TwoDaysLookBefore,boolean shortmonth,boolean showtoday) {
        //can be today, yesterday, tomorrow, or display the date
        String datediffstr="";
        long lng_yesterdaydiff = getDaysDiff(date,datebefore,aTimeZone);
        if ((lng_yesterdaydiff==-2)&& (twodaysLookAhead_TwoDaysLookBefore)) //2 days before
            datediffstr = context.getString(R.string.Yesterday2);
        else if (lng_yesterdaydiff==-1) // yesterday
            datediffstr = context.getString(R.string.Yesterday);
        else if (lng_yesterdaydiff==0) // today:
        {
            if (showtoday)
                datediffstr = context.getString(R.string.Today);
            else
                datediffstr=""; //Do not display today as a caption
        }
        else if (lng_yesterdaydiff==1) // tomorrow
            datediffstr += context.getString(R.string.Tomorrow);
        else if ((lng_yesterdaydiff==2)&& (twodaysLookAhead_TwoDaysLookBefore))// the day after tomorrow
            datediffstr = context.getString(R.string.Tomorrow2);
        else //display the date in string format
            datediffstr = getLocalizedDateAsString(date,aTimeZone,truealarm_signOnly,shortmonth);

        //HH:MM
        if ((aTimeFormat != eTimeFormats.None) && (!(truealarm_signOnly && (lng_yesterdaydiff<0))))
        {
            String timepart =getTimeStr(date,aTimeZone,anUTCStr,aTimeFormat);
            datediffstr+=(" "+timepart);
        }
        return(datediffstr.trim());
    }
    public String getDateDiffStr(Context context,Date date, Date datebefore, String aTimeZone, String anUTCStr,eTimeFormats aTimeFormat,boolean truealarm_signOnly) {
        return getDateDiffStr(context, date, datebefore, aTimeZone, anUTCStr, aTimeFormat, truealarm_signOnly,false,false,false);
    }
    public String getDateDiffStr(Context context,Date date, Date datebefore,eTimeFormats aTimeFormat) {
        return(getDateDiffStr(context,date,datebefore,"","UTC",aTimeFormat,false));
    }
    public String getDateDiffStr(Context context,Date date, Date datebefore, String aTimeZone,eTimeFormats aTimeFormat) {
        return(getDateDiffStr(context,date,datebefore,aTimeZone,"UTC",aTimeFormat,false));
    }
    public long getDaysDiff(Date date, Date datebefore, String aTimeZone) {
        Calendar gddate = GregorianCalendar.getInstance(); gddate.setTimeZone(getTimeZone(aTimeZone));gddate.setTime(date);
        Calendar gddatebefore = GregorianCalendar.getInstance(); gddatebefore.setTimeZone(getTimeZone(aTimeZone));gddatebefore.setTime(datebefore);

        // Rebuilds local midnight as text and parses it back as UTC, so both instants fall on
        // whole UTC days and the subtraction below counts calendar days. Example: 23:30 and 00:10
        // on the next local day give 1, though only 40 minutes apart.
        Date realyesterday=StringDateToDate(gddate.get(Calendar.YEAR)+"-"+(gddate.get(Calendar.MONTH)+1)+"-"+gddate.get(Calendar.DAY_OF_MONTH)+" 00:00:00");
        Date beforeyesterday=StringDateToDate(gddatebefore.get(Calendar.YEAR)+"-"+(gddatebefore.get(Calendar.MONTH)+1)+"-"+gddatebefore.get(Calendar.DAY_OF_MONTH)+" 00:00:00");
        gddate.setTime(realyesterday); gddatebefore.setTime(beforeyesterday);
        // Integer division truncates toward zero, so a negative result is rounded toward zero too.
        return (((gddate.getTimeInMillis()-gddatebefore.getTimeInMillis())/1000L/60L/60L/24L));
    }

    // Returns the number of minutes between first and second date
//musthave: first not null and second not null
//returns -1 en cas d'erreur
    public long getMinutesDiff(Date first,Date second) {
        if ((first == null) || (second == null))
            return(-1);
        return(((first.getTime()-second.getTime())/1000L/60L));
    }

    /*
    * Julian day since noon of 01-01-2000 (UTC)
    *
    * */
    public double DateToJulianDay2000(Date aDate)
    {
        //milliseconds GMT expressed since noon 01-01-2000
        double micros = aDate.getTime()- Milliseconds2000();
        double Seconds2000 = micros/ 1000;
        double Minutes2000= Seconds2000 / 60;
        double Hours2000 = Minutes2000/60;
        return(Hours2000 / 24);
    }
    public Date JulianDay2000ToDate(double aJulianDay)
    {
        double Hours2000 = aJulianDay*24;
        double Minutes2000 = Hours2000*60;
        double Seconds2000 = Minutes2000*60;
        // Rounded to whole milliseconds, so a round trip with DateToJulianDay2000 can differ by up
        // to half a millisecond.
        long micros = Math.round(Seconds2000 * 1000);
        long micros2000 = Milliseconds2000() + micros;
        Date d = new Date(micros2000);
        return(d);
    }
    private long Milliseconds2000(){
        // Only year to second are set; the millisecond field keeps the current clock value, so
        // this base can shift by up to 999 ms between calls.
        Calendar gd = GregorianCalendar.getInstance(getTimeZone("UTC"));//GMT TIME (AKA UTC)
        gd.set(2000,Calendar.JANUARY,1,12,0,0);//GMT TIME
        return(gd.getTimeInMillis());
    }
    public double JulianDay2000()
    {
        return DateToJulianDay2000(new Date());
    }
    // Julian date
    public double DateToJulianDate(Date aDate)
    {
        // Adds 2451545.0, the Julian Date of noon 01-01-2000, to days since that noon.
        return(DateToJulianDay2000(aDate)+2451545.0);
    }


    public Date JulianDateToDate(double aJulianDate)
    {
        return JulianDay2000ToDate(aJulianDate-2451545.0);
    }

//returns the sun times (sunset and sunrise) for a date and a coordinates
    public Suntimes  getSuntimes(Coordinates aCoords, Date aDay)
    {

        double sunriseTime = 0.0d;
        double sunsetTime = 0.0d;

        double julianDay = DateToJulianDate(aDay);//get the Juliand Date for the current date

        /*
         * Solar calculations with angles in degrees
         *
         */

        double JC = (julianDay - 2451545) / 36525;
        double meanSolarLong = 280.46646 + JC * (36000.76983 + JC * 0.0003032) % 360;
        double meanSolarAnom = 357.52911 + JC * (35999.05029 - 0.0001537 * JC);
        double sunEqCenter = Math.sin(Math.toRadians(meanSolarAnom)) * (1.914602 - JC * (0.004817 + 0.000014 * JC))
                + Math.sin(Math.toRadians(2 * meanSolarAnom)) * (0.019993 - 0.000101 * JC)
                + Math.sin(Math.toRadians(3 * meanSolarAnom)) * 0.000289;
        double sunTrueLong = sunEqCenter + meanSolarLong - 0.00569;
        double omega = 125.04 - 1934.136 * JC;
        double lambda = sunTrueLong - 0.00478 * Math.sin(Math.toRadians(omega));
        double meanObliqElip = 23
                + (26
                + (21.448 - JC
                * (46.815 + JC * (0.00059 - JC * 0.001813))) / 60) / 60;
        double obliqCorr = meanObliqElip + 0.00256 * Math.cos(Math.toRadians(omega));
        // declination in radians
        double sunDeclin = Math.asin(Math.sin(Math.toRadians(obliqCorr)) * Math.sin(Math.toRadians(lambda)));

        // Equation of time
        double earthOrbitEcc = 0.016708634 - JC * (0.000042037 + 0.0000001267 * JC);
        double varY = Math.tan(Math.toRadians(obliqCorr) / 2) * Math.tan(Math.toRadians(obliqCorr) / 2);
        double eqOfTime = 4
                * Math.toDegrees(varY * Math.sin(2 * Math.toRadians(meanSolarLong))
                - 2 * earthOrbitEcc * Math.sin(Math.toRadians(meanSolarAnom))
                + 4 * earthOrbitEcc * varY * Math.sin(Math.toRadians(meanSolarAnom))
                * Math.cos(2 * Math.toRadians(meanSolarLong)) - 0.5 * varY * varY
                * Math.sin(4 * Math.toRadians(meanSolarLong)) - 1.25 * Math.pow(earthOrbitEcc, 2)
                * Math.sin(2 * Math.toRadians(meanSolarAnom)));

        //HA at Sunrise
        double HAsunriseZenithDegree = 90.833;//zenith=90.833 degré = official sunrise angle
        // Hour angle at which the sun sits 0.833 degrees below the horizon. Outside [-1, 1] acos
        // returns NaN, which the check below handles before any time is used.
        double cosHAsunrise = Math.cos(Math.toRadians(HAsunriseZenithDegree)) / (Math.cos(Math.toRadians(aCoords.lat()))
                        * Math.cos(sunDeclin)) - Math.tan(Math.toRadians(aCoords.lat())) * Math.tan(sunDeclin);
        double HAsunrise = Math.toDegrees(Math.acos(cosHAsunrise));


        // Solar noon as a fraction of the UTC day: 720 minutes, less 4 minutes per degree of east
        // longitude, less the equation of time. Example: at longitude 15 with no equation of time,
        // (720 - 60) / 1440 gives 0.458, 11:00 UTC.
        double SolarNoon = (720 - 4 * aCoords.lng() - eqOfTime) / 1440; //Noon time
        sunriseTime = SolarNoon - HAsunrise / 360; //sunrise expressed as a fraction of the day
        sunsetTime = SolarNoon + HAsunrise / 360; //sunset expressed as a fraction of the day

        // Above 1 the sun stays under the horizon all day, below -1 it stays above, so no times
        // are given.
        if (Math.abs(cosHAsunrise) <= 1)
        {
            // the sun rises and sets on this location (on the specified date)
        }
        else if (cosHAsunrise > 1)
        {
            return new Suntimes(aCoords,Suntimes.Type.no_sunrise,null,null); // sun never rises on this location (on the specified date)
        }
        else
        {
            return new Suntimes(aCoords,Suntimes.Type.no_sunset,null,null); // sun never sets on this location (on the specified date)
        }

        //end of calculation.
        return new Suntimes(aCoords,Suntimes.Type.regular,setSuntimeAtDate(aDay,sunsetTime),setSuntimeAtDate(aDay,sunriseTime));


    }
    public Suntimes getSuntimes(Coordinates aCoord)
    {
        return getSuntimes(aCoord,new Date());
    }
    private Date setSuntimeAtDate(Date aDay,double aTime) //gets sun time on the day from the time as a fraction of the day
    {
        Calendar gddate = GregorianCalendar.getInstance(getTimeZone("UTC")); //in utc
        gddate.setTime(aDay);
        Calendar gdsuntime = GregorianCalendar.getInstance(getTimeZone("UTC"));
        // Times are taken from midnight UTC of aDay, so sunrise or sunset may belong to the
        // previous or next local day.
        gdsuntime.set(gddate.get(Calendar.YEAR),gddate.get(Calendar.MONTH),gddate.get(Calendar.DAY_OF_MONTH),0,0,0);

        double realtime = aTime * 24;
        int hour = (int) Math.floor(realtime);
        // The minute is rounded, so it can be 60; Calendar.add then carries it into the next hour.
        int minutes = (int) Math.round(((realtime - hour ) * 60));
        gdsuntime.add(Calendar.HOUR,hour);
        gdsuntime.add(Calendar.MINUTE,minutes);
        return(gdsuntime.getTime());
    }
    public String formatNanoSeconds(long nanosecondtime)
    {
        StringBuilder returnstring = new StringBuilder();
        final long MILLISECOND = 1000000;
        final long SECOND = 1000000000;
        // Up to 1 ms is printed in ns, up to 1 s in whole ms (truncated), beyond that in
        // fractional seconds. Example: 1500000000 prints "1.5 s".
        if (nanosecondtime <= MILLISECOND) {
            returnstring.append(nanosecondtime).append(" ns");
        } else if (nanosecondtime <= SECOND) {
            returnstring.append(nanosecondtime / MILLISECOND).append(" ms");
        } else {
            returnstring.append(nanosecondtime / MILLISECOND / 1000.0).append(" s");
        }
        return(returnstring.toString());
    }
}
