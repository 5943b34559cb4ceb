/*
 * Turns one raw NOTAM text into structured fields and builds localized display strings from them.
 * The three-argument constructor trims the text and sets the issue date. It then hands off to one
 * of three decoders: SNOWTAM, ICAO (a Q) line with no leading "!") or FAA (everything else). The
 * decoders fill shared fields such as Name, Location_ICAO, scopes, limits, coordinates, validity
 * dates and reportText. validBegin must be set before the daily-schedule groups are parsed,
 * because clsDailyValidity.parseDailyValidity reads it from the notam it is given. The display
 * methods later read these fields and resolve the {date:millis} placeholders that the SNOWTAM
 * decoder puts into reportText.
 */
package co.melvetro.aip.notam;

import android.content.Context;
import android.util.Log;

import co.melvetro.aip.R;
import co.melvetro.ot.datetime.DateTimeEnum;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Notam
    {

    /**
     * Delimiters that end a single token; used to cut the value that follows a label such as A) or
     * B).
     */
    private static final String[] splitStrings = new String[]  { " ", "\n" };
    /**
     * The D) schedule field ends at the first newline or at the E) label, whichever the search
     * meets.
     */
    private static final String[] splitStringsDailyValidty = new String[]  { "\n", "E)" };
    /**
     * Every SNOWTAM item label; the decoder walks from one label to the next and switches on the
     * two-character label it lands on.
     */
    private static final String[] splitStringsSnowtam = new String[]
            {
            "A)",
            "B)",
            "C)",
            "D)",
            "E)",
            "F)",
            "G)",
            "H)",
            "I)",
            "J)",
            "K)",
            "L)",
            "M)",
            "N)",
            "O)",
            "P)",
            "Q)",
            "R)",
            "S)",
            "T)",
            };

    /**
     * Transforms one SNOWTAM item value before it is appended; returning an empty string makes
     * handleSnowItem skip the item entirely.
     */
    private interface OnSnowItemExtracted
        {
        String decode(String s);

        }

    /**
     * Built by the constructor as "<airport or location>%<Name>", e.g. "ABCD%A1234/20"; the alias
     * lets Jackson also fill it from a "PilotWebID" property.
     */
    @JsonAlias("PilotWebID")
    public String ID;

    /**
     * Trimmed text; when the constructor extracts the issue date, the CREATED: trailer is cut off
     * before any decoder runs.
     */
    public String rawText;
    /**
     * Created only by the three-argument constructor; the no-argument constructor leaves it null,
     * so the request methods need it assigned first.
     */
    List<NotamRequest> requests;

    /**
     * Thrown by decodeFAA for text with fewer than four spaces; the constructor swallows it,
     * leaving format and ID unset instead of marking ERROR.
     */
    public static class InvalidNotamException extends Exception
        {

        }

    /**
     * The ICAO decoder can add several scopes to one NOTAM, e.g. "AE" yields Aerodrome and
     * Enroute.
     */
    public enum eScope
        {
        Aerodrome,
        Enroute,
        NavWarning,
        SNOWTAM,
        Unknown
        }

    /**
     * Date means a firm end, Estimate an end suffixed with EST, Permanent no end (PERM or none
     * given).
     */
    public enum eValidTypes
        {
        Date,
        Estimate,
        Permanent
        }

    /**
     * ERROR is set by the constructor when any decoder throws an unexpected exception.
     */
    public enum eFormat
        {
        FAA,
        ICAO,
        ERROR
        }


    public enum eFlightRules
        {
        VFR,
        IFR,
        Both
        }


    /**
     * Per-NOTAM user state that travels with the object; the copy constructor needs a non-null
     * source.
     */
    public static class clsMetaData
        {
        public boolean markedAsRead = false;

        public clsMetaData()
            {
            this.markedAsRead = false;
            }

        public clsMetaData(clsMetaData metaData)
            {
            this.markedAsRead = metaData.markedAsRead;
            }


        }

    /**
     * One entry of a NOTAM's daily schedule: a day kind (daily, weekday, weekday span, date, date
     * span) plus how its start and end times are expressed.
     */
    public static class clsDailyValidity
        {
        /**
         * Ordered MON to SUN; decodeFAA also uses it to spot schedule tokens in free text.
         */
        private static final String[] splitDays = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };
        private static final List<String> lDays = Arrays.asList(splitDays);
        /**
         * Index in this list equals the Calendar month constant (JAN is 0), so parseDailyValidity
         * can pass it straight to Calendar.MONTH.
         */
        private static final String[] splitMonths = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
        private static final List<String> lMonths = Arrays.asList(splitMonths);



        public enum eType
            {
            Daily,
            WeekDay,
            WeekDaySpan,
            Date,
            DateSpan
            }

        /**
         * Computed on a UTC calendar: the date part comes from the schedule or the first valid
         * day, the time part from parseTime.
         */
        public Date begin;
        public Date end;
        /**
         * Set only for WeekDay and WeekDaySpan entries; other types leave both weekday fields
         * null.
         */
        public DateTimeEnum.eWeekDays beginWeekDay;
        public DateTimeEnum.eWeekDays endWeekDay;
        public eType    type;

        /**
         * NotSet on either side makes getTimeDisplayString return an empty string.
         */
        public eTimeType beginType;
        public eTimeType endType;

        public clsDailyValidity(eTimeType beginType, eTimeType endType)
            {
            this.beginType = beginType;
            this.endType = endType;
            }

        /**
         * Builds the day part of the schedule text. The spans deliberately fall through: DateSpan
         * fills {end} in the span template and then falls into Date, which fills {begin}. A plain
         * Date or WeekDay starts from the bare "{begin}" placeholder. For WeekDaySpan MON-FRI, the
         * calendar is moved to Friday for {end} and then to Monday for {begin}. Each day is
         * formatted as the locale's short day name in the given zone.
         */
        public String getDateDisplayString(Context ctx, String localTimeZoneID)
            {
            Date utc = oT.DateTime.getUTCdatetimeAsDate();
            String s = null;
            // "EE" gives the abbreviated weekday name; the formatter takes the calendar's zone so
            // the name matches the local day.
            SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.getDefault());
            Calendar cal = Calendar.getInstance(oT.DateTime.getTimeZone(localTimeZoneID));
            sdf.setTimeZone(cal.getTimeZone());
            // Starting from begin anchors the calendar in a concrete week; setting DAY_OF_WEEK
            // afterwards only moves within that week.
            cal.setTime(begin); //Important to copy values from "begindate"
            switch(type)
                {
                case Daily:
                    s = ctx.getString(R.string.Notam_DailyValidity_Daily);
                    break;
                case DateSpan:
                    // No break: execution continues into the Date case, which replaces {begin} in
                    // the partly filled template.
                    s = ctx.getString(R.string.Notam_DailyValidity).replace("{end}", oT.DateTime.getDateDiffStr(ctx, end, utc, localTimeZoneID, "", DateTimeEnum.eTimeFormats.None, true, false, true, true));
                case Date:
                    // Only a plain Date entry arrives with s still null; the bare placeholder
                    // makes the result just the begin text.
                    if(s == null) s = "{begin}";
                    return s.replace("{begin}", oT.DateTime.getDateDiffStr(ctx, begin, utc, localTimeZoneID, "", DateTimeEnum.eTimeFormats.None, true, false, true, true)).trim();
                case WeekDaySpan:
                    // The enum's value is passed as the Calendar day-of-week field.
                    cal.set(Calendar.DAY_OF_WEEK, endWeekDay.getValue());
                    s = ctx.getString(R.string.Notam_DailyValidity).replace("{end}", sdf.format(cal.getTime()));
                case WeekDay:
                    if(s == null) s = "{begin}";
                    cal.set(Calendar.DAY_OF_WEEK, beginWeekDay.getValue());
                    return s.replace("{begin}", sdf.format(cal.getTime())).trim();
                }
            // Only the Daily case reaches this return; every other case returns inside the switch.
            return s.trim();
            }

        /**
         * Formats the hours of an entry. All-day entries yield a single label, and entries with an
         * unparsed side yield "". All others fill the span template with the begin and end
         * segments, e.g. "<20:00 local>" to "<06:00 local>".
         */
        private String getTimeDisplayString(Context ctx, String localTimeZoneID, DateTimeEnum.eTimeFormats displayFormat)
            {
            String st1, st2;
            if( beginType == eTimeType.AllDay)
                {
                return getTimeSegmentDisplayString(ctx, beginType, this.begin, localTimeZoneID, displayFormat);
                }
            else if(beginType == eTimeType.NotSet || endType == eTimeType.NotSet )
                return "";
            else
                {
                st1 = getTimeSegmentDisplayString(ctx, beginType, this.begin, localTimeZoneID, displayFormat);
                st2 = getTimeSegmentDisplayString(ctx, endType, this.end, localTimeZoneID, displayFormat);
                return ctx.getString(R.string.Notam_DailyValidity).replace("{begin}", st1).replace("{end}", st2);
                }
            }

        /**
         * A Time segment is formatted as the clock time in the local zone with "Z" passed as
         * suffix; Sunrise, Sunset and AllDay use fixed localized labels; NotSet gives "".
         */
        private String getTimeSegmentDisplayString(Context ctx, eTimeType timeType, Date time, String localTimeZoneID, DateTimeEnum.eTimeFormats displayFormat )
            {
            switch (timeType)
                {
                case Time:
                    return oT.DateTime.getTimeStr(time, localTimeZoneID, "Z", displayFormat);
                case Sunrise:
                    return ctx.getString(R.string.Notam_DailyValidity_Sunrise);
                case Sunset:
                    return ctx.getString(R.string.Notam_DailyValidity_Sunset);
                case AllDay:
                    return ctx.getString(R.string.Notam_DailyValidity_AllDay);
                }
            return "";
            }

        public enum eTimeType
            {
            NotSet,
            Time,
            Sunrise,
            Sunset,
            AllDay
            }

        /**
         * Parses one comma-free schedule group into entries; the last space-separated token is the
         * time range and the others are day tokens. Example "MON-FRI 0800-1600": times 08:00 and
         * 16:00 (Time), one WeekDaySpan MON to FRI. Example "NOV 16-20 2000-0600": the month is
         * set to November, then one DateSpan runs from the 16th 20:00 to the 20th 06:00. Dates
         * start from the later of validBegin and now in UTC, so year and month come from there
         * unless a month is named.
         */
        public static List<clsDailyValidity> parseDailyValidity(Notam notam, String dailyValidityString) throws IllegalArgumentException
            {
            // Normalises a zero typed for the letter O so the month lookup below still finds
            // November.
            dailyValidityString = dailyValidityString.replace("N0V", "NOV"); //Some NOTAMs spell NOV with a zero

            List<clsDailyValidity> lResult = new ArrayList<>();
            // A null validBegin becomes the epoch, so the max below always picks the current time.
            Date notamBegin = (notam.validBegin != null) ? notam.validBegin : new Date(0);
            Date firstValidTime = new Date(Math.max(notamBegin.getTime(), oT.DateTime.getUTCdatetimeAsDate().getTime()));
            Calendar calBegin = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calBegin.setTime(firstValidTime);
            String[] daysFromString = splitString(dailyValidityString, " ");
            // The first token is blanked whenever a month name appears anywhere, but the month is
            // applied only when that first token is itself a month name (indexOf returns -1
            // otherwise).
            if(oT.getIndexOfStrings(dailyValidityString, splitMonths) >= 0)
                {
                //Replace month with nothing
                int d = lMonths.indexOf(daysFromString[0]);
                daysFromString[0] = "";
                if(d >= 0) calBegin.set(Calendar.MONTH, d);
                }
            // Cloned after the month is set so both calendars share year and month; only times and
            // days diverge from here.
            Calendar calEnd = (Calendar) calBegin.clone();
            eTimeType beginTimeType = eTimeType.NotSet;
            eTimeType endTimeType = eTimeType.NotSet;

            String dailyTimes = daysFromString[daysFromString.length - 1];
            // parseTime may throw IllegalArgumentException for an unreadable time (e.g. "20-06");
            // it is not caught here and reaches the caller.
            if (dailyTimes.contains("-"))
                {
                String[] times = dailyTimes.split("-");
                beginTimeType = clsDailyValidity.parseTime(times[0], calBegin);
                endTimeType = clsDailyValidity.parseTime(times[1], calEnd);
                }
            else if (dailyTimes.equals("H24"))
                {
                beginTimeType = eTimeType.AllDay;
                endTimeType = eTimeType.AllDay;
                }

            // The time token is blanked so the day loop below does not mistake it for a day token.
            dailyTimes = "";
            daysFromString[daysFromString.length - 1] = dailyTimes;

            // Without a recognised time range nothing is returned; decodeICAO treats this empty
            // list as a failed group.
            if (beginTimeType == eTimeType.NotSet || endTimeType == eTimeType.NotSet)
                return lResult;


            // Set by a DLY or DAILY token, which adds a Daily entry even when explicit days were
            // also found.
            boolean fAllTimesAreSet = false;
            for (int i = 0; i < daysFromString.length; i++)
                {
                String sDay = daysFromString[i];
                if (sDay.contains("DLY") || sDay.contains("DAILY"))
                    {
                    fAllTimesAreSet = true;
                    }
                else if (sDay.length() == 2 || (sDay.length() == 5))
                    {
                    //Something like 13-19
                    clsDailyValidity dv = new clsDailyValidity(beginTimeType, endTimeType);
                    // Tokens are read by length: 2 chars is a single day of month ("13"), 5 chars
                    // a day span ("13-19"). calBegin and calEnd are reused across tokens, so a
                    // Date entry's end keeps any day set by an earlier span.
                    calBegin.set(Calendar.DAY_OF_MONTH, oT.cInt(sDay.substring(0, 2)));
                    // getTime returns a new Date, so later changes to calBegin do not alter
                    // entries already stored.
                    dv.begin = calBegin.getTime();
                    if (sDay.length() == 2)
                        {
                        dv.type = eType.Date;
                        }
                    else
                        {
                        dv.type = eType.DateSpan;
                        calEnd.set(Calendar.DAY_OF_MONTH, oT.cInt(sDay.substring(3, 5)));
                        }
                    dv.end = calEnd.getTime();
                    lResult.add(dv);
                    }

                else if (sDay.length() == 3 || (sDay.length() == 7))
                    {
                    //Something like WED or MON-FRI
                    clsDailyValidity dv = new clsDailyValidity(beginTimeType, endTimeType);
                    // A 3-char token is one weekday, a 7-char token a weekday span such as
                    // "MON-FRI"; tokens of these lengths that fail the weekday check add no entry.
                    dv.begin = calBegin.getTime();
                    dv.end = calEnd.getTime();
                    if (oT.getIndexOfStrings(sDay, splitDays) >= 0)
                        {
                        dv.beginWeekDay = DateTimeEnum.eWeekDays.fromString(sDay.substring(0, 3));
                        if (sDay.length() == 3)
                            {
                            dv.type = eType.WeekDay;
                            }
                        else
                            {
                            dv.type = eType.WeekDaySpan;
                            dv.endWeekDay = DateTimeEnum.eWeekDays.fromString(sDay.substring(4, 7));
                            }
                        lResult.add(dv);
                        }
                    }
                }

            // A schedule with valid times but no recognised day tokens, e.g. "0800-1600", becomes
            // a single Daily entry.
            if(lResult.isEmpty() || fAllTimesAreSet)
                {
                //No days specified or DLY/DAILY given, means daily validity
                clsDailyValidity dv = new clsDailyValidity(beginTimeType, endTimeType);
                dv.type = eType.Daily;
                dv.begin = calBegin.getTime();
                dv.end = calEnd.getTime();
                lResult.add(dv);
                }

            return lResult;
            }

        /**
         * SR, SS and H24 leave the calendar unchanged; any other token of at least four chars is
         * read as HHMM, e.g. "2000" sets hour 20 and minute 0. Seconds and milliseconds keep the
         * values copied from the first valid time.
         */
        private static eTimeType parseTime(String sTime, Calendar cal) throws IllegalArgumentException
            {
            switch (sTime)
                {
                case "SR":
                    return eTimeType.Sunrise;
                case "SS":
                    return eTimeType.Sunset;
                case "H24":
                    return eTimeType.AllDay;
                default:
                    if (sTime.length() < 4) throw new IllegalArgumentException("Not a valid time.");
                    cal.set(Calendar.HOUR_OF_DAY, oT.cInt(sTime.substring(0, 2)));
                    cal.set(Calendar.MINUTE, oT.cInt(sTime.substring(2, 4)));
                    return eTimeType.Time;
                }
            }
        }

    /**
     * Null when no coordinates were decoded.
     */
    public Coordinates coords;
    /**
     * Radius in meters, -1 when unknown; only the ICAO decoder sets a value.
     */
    public double coords_Radius = -1;

    /**
     * ICAO: first Q) group; FAA: the first token without its "!"; SNOWTAM: the A) aerodrome.
     */
    public String Accountability="";
    public String Name="";
    public String Location_ICAO="";
    public Date dIssued;
    /**
     * The FAA and SNOWTAM decoders each add exactly one scope; the ICAO decoder adds one or more.
     */
    public List<eScope> scopes = new ArrayList<>();
    public eFlightRules flightRulesAffected = eFlightRules.Both;

    /**
     * Meters converted from hundreds of feet; -1 means no limit given or 000/999.
     */
    public double lowerLimit = -1;
    public double upperLimit = -1;
    /**
     * Stays Permanent unless a decoder finds an end date, so isValid returns true for NOTAMs
     * without one.
     */
    public eValidTypes validEndType = eValidTypes.Permanent;


    public Date validBegin;
    public Date validEnd;
    /**
     * Any {date:millis} placeholders inside are resolved only at display time by getReportText.
     */
    private String reportText; //Only the relevant information about the outage (as opposed to rawtext)
    /**
     * Null when the NOTAM has no schedule; DailyValidity null or empty makes
     * getDailyValidityString fall back to showing this raw text.
     */
    public String DailyValidityRaw = null;
    public List<clsDailyValidity> DailyValidity = null;

    /**
     * Left null when the constructor swallows InvalidNotamException.
     */
    public eFormat format;

    public clsMetaData metaData = new clsMetaData();


    /**
     * Leaves every field at its declared default and requests null.
     */
    public Notam()
        {
        }

    /**
     * When issued is null, the text must carry a "CREATED:" trailer followed by a date line, e.g.
     * "CREATED: 30 Dec 2020 00:03:00" and a newline. If the marker or the newline is missing, a
     * substring call throws and the NOTAM ends up marked ERROR. The decoders run after the trailer
     * is cut, so it never leaks into their fields.
     */
    public Notam(String user_airport_id, Date issued, String rawText)
        {
        rawText = rawText.trim();
        this.rawText = rawText;
        this.requests = new ArrayList<>(1);

        try {

            if(issued!=null)
                this.dIssued = issued;
            else {
                int iExtract = rawText.lastIndexOf("CREATED:");
                String createdUnix = rawText.substring(iExtract+8);
                rawText = rawText.substring(0, iExtract).trim();
                this.rawText = rawText;

                String createdUnixDate = createdUnix.substring(0, createdUnix.indexOf("\n")).trim();
                // Month names become two-digit numbers so the numeric "dd MM yyyy HH:mm:ss"
                // pattern can parse the date in UTC.
                createdUnixDate = createdUnixDate
                        .replace("Jan", "01")
                        .replace("Feb", "02")
                        .replace("Mar", "03")
                        .replace("Apr", "04")
                        .replace("May", "05")
                        .replace("Jun", "06")
                        .replace("Jul", "07")
                        .replace("Aug", "08")
                        .replace("Sep", "09")
                        .replace("Oct", "10")
                        .replace("Nov", "11")
                        .replace("Dec", "12");
                //Something like: 30 12 2020 00:03:00

                this.dIssued = oT.DateTime.StringDateToDate(createdUnixDate, "UTC", new clsDateFormat("dd MM yyyy HH:mm:ss"));
                }

            // The SNOWTAM check runs first because SNOWTAM text also contains A) labels. ICAO text
            // needs a Q) line and no leading "!". Anything else is tried as FAA.
            int idxSnowTamDate = rawText.indexOf("SNOWTAM ");
            if(idxSnowTamDate>=0 && rawText.indexOf("A)", idxSnowTamDate)>0) //SNOWTAM also contains A)
                decodeSnowtam();
            else if(!rawText.startsWith("!") && rawText.contains("Q)"))
                {
                //ICAO format
                decodeICAO();
                }
            else
                {
                //FAA format
                decodeFAA(user_airport_id);
                }


            // The caller's airport id wins for the ID; without one, the decoded location is used,
            // e.g. "XYZ%12/345".
            if (user_airport_id==null || user_airport_id.isEmpty())
                user_airport_id=this.Location_ICAO;
            this.ID= user_airport_id + "%" + this.Name;
            }
        catch (Notam.InvalidNotamException ine)
            {

            }
        catch (Exception ex)
            {
            //The Notam does not follow the expected format
            oT.Logging.log(Log.WARN, "Error decoding NOTAM. Raw text: " + rawText);
            oT.Logging.recordException(ex);
            this.format = eFormat.ERROR;
            }

        }

    /**
     * Rebuilds the ID as "<location>%<Name>" and returns true only when it changed. When
     * Location_ICAO is null, or shorter than four chars while the old ID has '%' at index 4, the
     * first four characters of the old ID are reused as the location. Needs a non-null ID.
     */
    public boolean migrateID()
        {
        //If some obsolete IDs exist, make sure they are migrated properly
        String sNewId;
        String sLocation = Location_ICAO;
        if(sLocation==null || (sLocation.length() < 4 && (this.ID.indexOf("%") == 4)))
            sLocation = this.ID.substring(0, 4);
        sNewId = sLocation + "%" + Name;
        if(!this.ID.equals(sNewId))
            {
            this.ID = sNewId;
            return true;
            }
        return false;
        }


    @Override
    public boolean equals(Object obj)
        {
        // Two NOTAMs are equal only when both the ID and the full raw text match.
        if(obj instanceof Notam)
            return this.ID.equals(((Notam) obj).ID) && this.rawText.equals(((Notam) obj).rawText);
        else
            return false;
        }


    /**
     * Linear scan with NotamRequest.isSameRequest; returns the first match's index or -1.
     */
    int getIndexOfSimilarRequest(NotamRequest r)
        {
        for(int i=0;i<requests.size();i++)
            {
            if(requests.get(i).isSameRequest(r))
                return i;
            }
        return -1;
        }

    boolean hasSimilarRequest(NotamRequest r)
        {
        return getIndexOfSimilarRequest(r)>=0;
        }

    /**
     * Returns the request with the greatest date; because the comparison is strictly greater, the
     * earliest-added request wins a tie.
     */
    NotamRequest getLatestRequest()
        {
        if(requests.isEmpty())
            {
            return null;
            }
        else if(requests.size()==1)
            {
            return requests.get(0);
            }
        else
            {
            int i,j;
            i=0;
            for(j=1;j<requests.size();j++)
                if(requests.get(j).date.getTime()>requests.get(i).date.getTime())
                    i=j;
            return requests.get(i);
            }
        }


    /**
     * Each request goes through addRequest, so requests already matched by isSameRequest are
     * skipped.
     */
    void appendListOfRequests(List<NotamRequest> lRequests)
        {
        for(NotamRequest request:lRequests)
            addRequest(request);
        }
    void addRequest(NotamRequest r)
        {
        if(!hasSimilarRequest(r))
            requests.add(r);
        }


    public boolean isValid()
        {
        return isValidByThreshold(0);
        }

    /**
     *
     * @param lMinutes tolerance in minutes applied to the end of validity
     * @return true if the notam is still valid
     */
    public boolean isValidByThreshold(long lMinutes)
        {
        if(this.validEndType==eValidTypes.Permanent)
            return true;
        if(validEnd!=null)
            {
            if(oT.DateTime.getMinutesDiff(oT.DateTime.getUTCdatetimeAsDate(), this.validEnd) > lMinutes)
                {
                return false;
                }
            }
        return true;
        }


    public String getScopeAsString(Context ctx, eScope scope)
        {
        // Null, SNOWTAM and Unknown all fall through to the unknown label.
        if(scope==null)
            scope = eScope.Unknown;
        switch (scope)
            {
            case Aerodrome:
                return ctx.getString(R.string.Notam_Scope_Aerodrome);
            case Enroute:
                return ctx.getString(R.string.Notam_Scope_EnRoute);
            case NavWarning:
                return ctx.getString(R.string.Notam_Scope_NavWarning);
            }
        return ctx.getString(R.string.Notam_Scope_Unknown);
        }

    /**
     * Get the report text to display, with date placeholders resolved
     *
     * @return Returns the reporttext
     */
    public String getReportText(Context ctx, String localTimeZoneID, DateTimeEnum.eTimeFormats displayType)
        {
        if (reportText == null)
            return rawText != null ? rawText : "";


        Date utc = oT.DateTime.getUTCdatetimeAsDate();
        String txt = reportText;

        int i0, i1;
        String tmp;
        String sDisplay;
        while ((i0 = txt.indexOf("{date:")) >= 0)
            {
            i1 = txt.indexOf("}", i0);
            long dt = oT.cLong(txt.substring(i0 + 6, i1));
            if (dt > 0)
                {
                Date date = new Date(dt);
                sDisplay = oT.DateTime.getDateDiffStr(ctx, date, utc, localTimeZoneID, "Z", displayType, true);
                txt = txt.substring(0, i0) + sDisplay + txt.substring(i1 + 1);
                }
            else
                {
                //No valid date, drop the placeholder
                txt = txt.substring(0, i0) + txt.substring(i1 + 1);
                // Dropping an unparseable or non-positive placeholder can leave two adjacent
                // spaces, which are collapsed here.
                txt = txt.replace("  ", " ");
                }
            }
        tmp = txt;
        return tmp;
        }


    /**
     * SNOWTAMs always use their own template; other NOTAMs pick the template by how the end of
     * validity is known.
     */
    public String getValidityStringTemplate(Context ctx)
        {
        if(!this.scopes.contains(eScope.SNOWTAM))
            {
            switch (this.validEndType)
                {
                case Date:
                    return ctx.getString(R.string.Notam_Validity);
                case Estimate:
                    return ctx.getString(R.string.Notam_Validity_Estimate);
                case Permanent:
                    return ctx.getString(R.string.Notam_Validity_Permanent);
                }
            return ctx.getString(R.string.Notam_Validity_Permanent);
            }
        else
            return ctx.getString(R.string.Snowtam_Validity);
        }

    public String getValidityString(Context ctx, String localTimeZoneID, DateTimeEnum.eTimeFormats displayType)
        {
        // Trimming removes the newline when either part is empty.
        return (getOverallValidityString(ctx, localTimeZoneID, displayType) + "\n" + getDailyValidityString(ctx, localTimeZoneID, displayType)).trim();
        }

    /**
     * Returns "" when validBegin is null. Permanent and SNOWTAM NOTAMs fill only {begin}. A Date
     * or Estimate end with a null validEnd shows the library's "unknown" label as the end.
     */
    public String getOverallValidityString(Context ctx, String localTimeZoneID, DateTimeEnum.eTimeFormats displayType)
        {
        String s, valTemplate;

        if(this.validBegin != null)
            {
            valTemplate = getValidityStringTemplate(ctx);
            Date utc = oT.DateTime.getUTCdatetimeAsDate();
            s = oT.DateTime.getDateDiffStr(ctx, this.validBegin, utc, localTimeZoneID, "Z", displayType, true);


            valTemplate = valTemplate.replace("{begin}", s);

            if (this.validEndType == eValidTypes.Permanent || this.scopes.contains(eScope.SNOWTAM))
                {
                return valTemplate;
                }
            else if(this.validEnd != null)
                {
                valTemplate = valTemplate.replace("{end}", oT.DateTime.getDateDiffStr(ctx, this.validEnd, utc, localTimeZoneID, "Z", displayType, true));
                }
            else
                {
                valTemplate = valTemplate.replace("{end}", ctx.getString(co.melvetro.ot.R.string.unknown));
                }
            return valTemplate;
            }
        return "";
        }

    /**
     * Joins the day texts with ", " and prints an entry's hours only when they differ from the
     * next entry's hours. Example: MON 08-16, WED 08-16, SAT 10-12 gives "Mon, Wed <08-16>, Sat
     * <10-12>". An entry with empty hours prints none.
     */
    public String getDailyValidityString(Context ctx, String localTimeZoneID, DateTimeEnum.eTimeFormats displayType)
        {
        if(DailyValidityRaw == null)
            return "";
        if (this.DailyValidity == null || this.DailyValidity.isEmpty())
            {
            return "UTC: " + this.DailyValidityRaw;
            }
        else
            {
            StringBuilder sb = new StringBuilder();
            String sOfficialHours = null;
            for (int i = 0; i < this.DailyValidity.size(); i++)
                {
                if (sb.length() > 0)
                    sb.append(", ");

                sb.append(this.DailyValidity.get(i).getDateDisplayString(ctx, localTimeZoneID));
                // Only the first iteration computes its own hours; later iterations reuse the
                // value fetched as "next" in the previous pass.
                if(sOfficialHours == null)
                    sOfficialHours = DailyValidity.get(i).getTimeDisplayString(ctx, localTimeZoneID, displayType);
                String sNextOfficialHours = "";
                if(i < DailyValidity.size() - 1)
                    sNextOfficialHours = this.DailyValidity.get(i + 1).getTimeDisplayString(ctx, localTimeZoneID, displayType);
                if(!sOfficialHours.isEmpty() && !sOfficialHours.equals(sNextOfficialHours))
                    {
                    sb.append(" ").append(sOfficialHours);
                    }
                sOfficialHours = sNextOfficialHours;
                }
            return sb.toString();
            }
        }



    /**
     * Takes "SW" plus the serial after the SNOWTAM keyword as Name and the A) aerodrome as
     * location. It then walks items B) to T) and writes readable lines into reportText. The latest
     * B) observation becomes validBegin, with an estimated end 24 hours later. I), O) and Q) items
     * match no case and add nothing.
     */
    private void decodeSnowtam()
        {
        this.format = eFormat.ICAO;
        this.flightRulesAffected = eFlightRules.Both;
        this.scopes.add(eScope.SNOWTAM);

        // Skips up to the first space after the keyword, so for "SNOWTAM 0123 A) ..." the Name
        // becomes "SW0123".
        String reportText = this.rawText.substring(this.rawText.indexOf("SNOWTAM")).trim();
        reportText = reportText.substring(reportText.indexOf(" ")).trim();
        this.Name  = "SW" +reportText.substring(0, oT.getIndexOfStrings(reportText, splitStrings));

        reportText = reportText.substring(reportText.indexOf("A)")+2).trim();
        this.Accountability = reportText.substring(0, oT.getIndexOfStrings(reportText, splitStrings)).trim();
        this.Location_ICAO = this.Accountability;
        boolean fFirstLine = false; //Runway follows on the observation line
        boolean fItemAppended = false; //Something was already appended to the current runway line
        boolean fAppendedFurtherClearance = false;
        StringBuilder sbReport = new StringBuilder();
        int iIdx;

        // With newlines gone, items are separated only by their labels; a trailing ")" is dropped
        // so it does not end up in the last item's value.
        reportText = reportText.replace("\n", "").trim();
        if(reportText.endsWith(")"))
            reportText = reportText.substring(0, reportText.length()-1).trim();
        iIdx = oT.getIndexOfStrings(reportText, splitStringsSnowtam);
        while (iIdx >= 0)
            {
            reportText = reportText.substring(iIdx);
            iIdx = oT.getIndexOfStrings(reportText, splitStringsSnowtam, 2, true);
            // A negative iIdx means this is the last item; it takes the rest of the text and the
            // loop ends.
            String plainPart = iIdx > 0 ? reportText.substring(0, iIdx) : reportText;
            plainPart = plainPart.trim();
            // For "C) 09 D) ..." the label is "C)" and the value "09".
            String letter = plainPart.substring(0, 2);
            plainPart = plainPart.substring(2).trim();
            switch (letter)
                {
                case "B)":
                    {//DATE OF OBSERVATION
                    Date date = decodeDate(plainPart);
                    // Several runways can report their own B) dates; only a later one moves
                    // validBegin forward. 86400000 ms is 24 hours.
                    if(this.validBegin == null || date.getTime() > this.validBegin.getTime())
                        {
                        this.validBegin = date;
                        this.validEndType = eValidTypes.Estimate;
                        this.validEnd = new Date(this.validBegin.getTime() + 86400000);
                        }

                    // Each observation starts a new "OBS {date:...}" line; fFirstLine lets the
                    // next C) runway continue on that same line.
                    if(sbReport.length() > 0)
                        sbReport.append("\n");
                    sbReport.append("OBS");
                    sbReport.append(" ").append("{date:").append(date.getTime()).append("}");

                    fFirstLine = true;
                    break;
                    }
                case "C)":
                    {//RUNWAY
                    if(fFirstLine)
                        sbReport.append(" ").append("RWY").append(" ").append(plainPart);
                    else
                        sbReport.append("\n").append("RWY").append(" ").append(plainPart);
                    // A new runway resets fItemAppended so its first item gets no leading comma.
                    fItemAppended = false;
                    fFirstLine = false;
                    break;
                    }
                case "D)":
                    fItemAppended = handleSnowItem(sbReport, plainPart, "CLEARED", ",", fItemAppended, null);
                    break;
                case "E)":
                    // With D) "45" and E) "30" this yields " CLEARED 45, X 30"; without a D) value
                    // it yields " CLEARED WIDTH 30".
                    fItemAppended = handleSnowItem(sbReport, plainPart, fItemAppended ? "X" : "CLEARED WIDTH", ",", fItemAppended, null);
                    break;
                case "F)":
                    fItemAppended = handleSnowItem(sbReport, plainPart, "SURFACE", ",", fItemAppended, this::decodeSnowDeposit);
                    break;
                case "G)":
                    // "XX/XX/XX" means no depth and drops the item; other values get a "mm"
                    // suffix, e.g. "10/20/10 mm".
                    fItemAppended = handleSnowItem(sbReport, plainPart, "DEPTH", ",", fItemAppended, (input) -> {
                                if (input.equals("XX/XX/XX"))
                                    return "";
                                else
                                    return input + " mm";
                            });
                    break;
                case "H)":
                    fItemAppended = handleSnowItem(sbReport, plainPart, "FRICTION", ",", fItemAppended, this::decodeSnowFriction);
                    break;
                case "J)":
                    fItemAppended = handleSnowItem(sbReport, plainPart, "CRITICAL SNOWBANKS", ",", fItemAppended, null);
                    break;
                case "K)":
                    // "YES LR" gives "LEFT AND RIGHT", "YES L" gives "LEFT"; any value without YES
                    // drops the item.
                    fItemAppended = handleSnowItem(sbReport, plainPart, "RWY LIGHTS OBSCURED",  ",", fItemAppended, (input) ->
                            {
                            if (!input.toUpperCase().contains("YES"))
                                return "";
                            String sSides = input.replace("YES", "").trim();
                            if (sSides.equals("LR"))
                                return "LEFT AND RIGHT";
                            return sSides.replace("L", "LEFT").replace("R", "RIGHT");
                            });

                    break;
                case "L)":
                    // The result is kept in its own flag and not in fItemAppended; the M) item
                    // reads it to pick its label and separator.
                    fAppendedFurtherClearance = handleSnowItem(sbReport, plainPart, "FURTHER CLEARENCE", ",", fItemAppended, null);
                    break;
                case "M)":
                    // After an L) value the text reads "FURTHER CLEARENCE <x> EXPECTED BY <time>"
                    // with no comma between them. Without one, a comma precedes the full "FURTHER
                    // CLEARENCE EXPECTED BY" label. The time is rendered like "2021-01-01
                    // 12:00UTC".
                    String actionLabel = (fAppendedFurtherClearance ? "" : "FURTHER CLEARENCE ") + "EXPECTED BY";
                    if(handleSnowItem(sbReport, plainPart, actionLabel,  ",", !fAppendedFurtherClearance, (input) ->
                            {
                            Date date = decodeDate(input);
                            String sTime = oT.DateTime.getDateAsString(date, new clsDateFormat("yyyy-MM-dd HH:mm"));
                            return sTime + "UTC";
                            }))
                        fItemAppended = true;
                    break;
                case "N)":
                    fItemAppended = handleSnowItem(sbReport, plainPart, "TWY",  ",", fItemAppended, (input) ->
                            {
                            if(input.equals("NO"))
                                return "NOT AVAIL";
                            if(input.equals("NIL"))
                                return "";
                            return input;
                            });
                    break;
                case "P)":
                    // The return value is ignored, so a P) item does not change whether the next
                    // item gets a leading comma.
                    handleSnowItem(sbReport, plainPart, "TWY SNOWBANKS",  ",", fItemAppended, (input) ->
                            {
                            if (!input.toUpperCase().contains("YES"))
                                return "";
                            return input.replace("YES", "").trim();
                            });
                    break;
                case "R)":
                    // R), S) and T) pass "\n" as separator with fItemAppended true, so each starts
                    // its own line, e.g. "\nAPRON WET".
                    handleSnowItem(sbReport, plainPart, "APRON", "\n", true, (input) ->
                            {
                            if(input.equals("NIL"))
                                return "";
                            if(input.equals("NO"))
                                return "NOT AVAIL";
                            else
                                return this.decodeSnowDeposit(input);
                            });
                    break;
                case "S)":
                    handleSnowItem(sbReport, plainPart, "NEXT OBSERVATION", "\n", true, (input) ->
                            {
                            Date nextObservationDate = decodeDate(input);
                            if(nextObservationDate != null)
                                {
                                // The next observation time is kept as a placeholder so
                                // getReportText can show it relative to the moment of display.
                                return "{date:" + nextObservationDate.getTime() + "}";
                                }
                            return input;
                            });
                    break;
                case "T)":
                    handleSnowItem(sbReport, plainPart, "REMARKS:", "\n", true, null);
                    break;
                }
            }

        // Trimming removes the leading space or newline left by the first appended item.
        this.reportText = sbReport.toString().trim();
        }


    /**
     * Appends one item as "<separator> <action> <value>"; the space is left out when the separator
     * is a newline. Returns true after appending and otherwise returns the incoming flag
     * unchanged. Example: fItemAppended true, action "DEPTH", value "10 mm" appends ", DEPTH 10
     * mm".
     */
    private boolean handleSnowItem(StringBuilder sb, String item, String action, String separator, boolean fItemAppended, OnSnowItemExtracted e)
        {
        String s;
        if (e != null)
            s = e.decode(item);
        else
            s = item;

        if(!s.isEmpty())
            {
            if(fItemAppended)
                sb.append(separator);
            if(!action.isEmpty())
                {
                if(!separator.endsWith("\n"))
                    sb.append(" ");
                sb.append(action).append(" ");
                }
            else if(!separator.endsWith("\n"))
                    sb.append(" ");

            sb.append(s);
            return true;
            }
        else
            return fItemAppended;
        }

    /**
     * "2/5/NIL" becomes "WET/WET SNOW/CLEAR"; the inserted words contain no digits, so later
     * replacements never touch earlier output.
     */
    private String decodeSnowDeposit(String input)
        {
        if(input.equals("NIL/NIL/NIL"))
            return "CLEAR AND DRY";
        return input.replace("NIL", "CLEAR")
                .replace("1", "DAMP")
                .replace("2", "WET")
                .replace("3", "FROST")
                .replace("4", "DRY SNOW")
                .replace("5", "WET SNOW")
                .replace("6", "SLUSH")
                .replace("7", "ICE")
                .replace("8", "COMPACTED SNOW")
                .replace("9", "FROZEN RIDGES");

        }

    /**
     * Only five-char values of three single-digit codes are translated, e.g. "5/4/3" to
     * "GOOD/MEDIUM-GOOD/MEDIUM"; any other length, such as "40/45/42", is returned unchanged.
     */
    private String decodeSnowFriction(String input)
        {
        if(input.length() == 5)
            return input.replace("5", "GOOD")
                    .replace("4", "MEDIUM-GOOD")
                    .replace("3", "MEDIUM")
                    .replace("2", "MEDIUM-POOR")
                    .replace("1", "POOR")
                    .replace("9", "UNRELIABLE");
        return input;

        }








    /**
     * Reads an ICAO NOTAM: Name is the first token, and the slash groups between Q) and A) give
     * accountability, flight rules, scope, limits and position. Then come A) location, B) begin,
     * optional C) end and optional D) schedule. Example Q) groups:
     * "ABCD/QMRLC/IV/NBO/A/000/999/5003N00834E005". Each label step cuts reportText forward, so
     * the labels are expected in A), B), C), D), E) order.
     */
    private void decodeICAO()
        {
        this.format = eFormat.ICAO;
        reportText = this.rawText.substring(0, this.rawText.indexOf(" "));
        this.Name = reportText;


        reportText = this.rawText.substring(this.rawText.indexOf("Q)")+2).trim();

        int i = reportText.indexOf("A)");
        String AccountabilityInfo = reportText.substring(0, i);
        reportText = reportText.substring(i).trim();

        String[] groups = splitString(AccountabilityInfo, "/");
        //ACCOUNTABILITY
        this.Accountability = groups[0];

        if(groups.length>2)
            {
            if(groups[2].equals("IV"))
                this.flightRulesAffected = eFlightRules.Both;
            else if(groups[2].contains("I"))
                this.flightRulesAffected = eFlightRules.IFR;
            else if(groups[2].contains("V"))
                this.flightRulesAffected = eFlightRules.VFR;
            else
                this.flightRulesAffected = eFlightRules.Both;
            }

        if(groups.length>4)
            {
            if(groups[4].contains("A"))
                this.scopes.add(eScope.Aerodrome);
            if(groups[4].contains("E"))
                this.scopes.add(eScope.Enroute);
            if(groups[4].contains("W"))
                this.scopes.add(eScope.NavWarning);
            // A scope group with none of A, E or W still records Unknown so the list is never
            // empty.
            if(scopes.isEmpty())
                this.scopes.add(eScope.Unknown);
            }

        if(groups.length>6)
            {
            //LOWER AND UPPER LIMIT
            if(groups[5].equals("000") && groups[6].equals("999"))
                {
                //Not consider limits
                this.lowerLimit = -1;
                this.upperLimit = -1;
                }
            else
                {
                // Values are hundreds of feet, e.g. "050" is 5000 ft converted to meters. A
                // non-numeric value defaults to -1, and any negative result is reset to -1.
                this.lowerLimit = oT.Conversion.convert(oT.cInt(groups[5],-1) * 100.0,"ft", "m");
                if(this.lowerLimit<0) this.lowerLimit = -1;
                this.upperLimit = oT.Conversion.convert(oT.cInt(groups[6], -1) * 100.0,"ft", "m");
                if(this.upperLimit<0) this.upperLimit = -1;
                }
            }


        if(groups.length>7)
            {
            //COORDINATES (DDMM(N|S)DDDMM(E|W)) followed by the radius
            String sCoords = groups[7];
            if(sCoords.length() >= 10)
                {
                // For "5003N00834E005": latitude 50 + 3/60 = 50.05 and longitude 8 + 34/60 ≈
                // 8.567; an S or W anywhere in the group makes the value negative.
                double dLat = oT.cInt(sCoords.substring(0, 2)) + (oT.cInt(sCoords.substring(2, 4)) / 60.0);
                dLat *= sCoords.contains("S") ? -1 : 1;
                double dLong = oT.cInt(sCoords.substring(5, 8)) + (oT.cInt(sCoords.substring(8, 10)) / 60.0);
                dLong *= sCoords.contains("W") ? -1 : 1;
                this.coords = new Coordinates(dLat, dLong);
                }
            if(sCoords.length()>=14)
                {
                //RADIUS in NM
                this.coords_Radius = oT.Conversion.convert(oT.cInt(sCoords.substring(11,14), -1), "NM", "m");
                if(this.coords_Radius < 0) this.coords_Radius = -1;
                }
            }


        i = reportText.indexOf("A)");
        reportText = reportText.substring(i+2).trim();
        i = oT.getIndexOfStrings(reportText, splitStrings);
        AccountabilityInfo = reportText.substring(0, i);
        reportText = reportText.substring(i).trim();
        // Only the first four characters are kept, so an A) field that lists several locations
        // keeps the first one.
        if(AccountabilityInfo.length()>=4) Location_ICAO = (AccountabilityInfo.substring(0, 4));


        i = reportText.indexOf("B)");
        reportText = reportText.substring(i+2).trim();
        i = oT.getIndexOfStrings(reportText, splitStrings);
        AccountabilityInfo = reportText.substring(0, i);
        reportText = reportText.substring(i).trim();
        validBegin = decodeDate(AccountabilityInfo);


        // C) is optional; without it validEndType stays Permanent.
        i = reportText.indexOf("C)");
        if(i>=0)
            {
            reportText = reportText.substring(i+2).trim();
            i = oT.getIndexOfStrings(reportText, splitStrings);
            String validEnd = reportText.substring(0, i).trim().toUpperCase();
            reportText = reportText.substring(i).trim();
            if(validEnd.contains("PERM"))
                {
                this.validEnd = null;
                this.validEndType = eValidTypes.Permanent;
                }
            else
                {
                // decodeDate reads only the first ten characters, so "2101011200EST" still parses,
                // and the EST suffix marks the end as an estimate.
                this.validEnd = decodeDate(validEnd);
                if(validEnd.endsWith("EST"))
                    this.validEndType = eValidTypes.Estimate;
                else
                    this.validEndType = eValidTypes.Date;
                }
            }

        // D) groups are separated by commas and parsed one by one; validBegin is already set
        // above, as parseDailyValidity needs it. The first group that yields nothing or throws
        // stops the loop and clears every entry, so only the raw text is shown.
        if (reportText.startsWith("D)"))
            {
            reportText = reportText.substring(2).trim();
            i = oT.getIndexOfStrings(reportText, splitStringsDailyValidty);
            DailyValidityRaw = reportText.substring(0, i).trim();
            reportText = reportText.substring(i).trim();

            //D) NOV 16-05  MON,THU2000-0600
            String[] groupsDaily = splitString(DailyValidityRaw, ",");

            this.DailyValidity = new ArrayList<>(groupsDaily.length);
            boolean fCompleted = true;
            int idx = 0;
            while (idx < groupsDaily.length)
                {
                String s = groupsDaily[idx];
                try
                    {
                    List<clsDailyValidity> lTmp = clsDailyValidity.parseDailyValidity(this, s);
                    if (!lTmp.isEmpty())
                        this.DailyValidity.addAll(lTmp);
                    else
                        fCompleted = false;
                    }
                catch (IllegalArgumentException e)
                    {
                    fCompleted = false;
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    fCompleted = false;
                    }
                if (!fCompleted) break;
                idx++;
                }
            if (!fCompleted) //If something goes wrong, don't show anything, as it may be wrong!
                this.DailyValidity.clear();
            }
        // What remains is everything after E), including any later items.
        i = reportText.indexOf("E)");
        reportText = reportText.substring(i + 2).trim();
        }

    /**
     * Reads an FAA NOTAM such as "!ABC 12/345 XYZ RWY 09/27 CLSD 2101011200-2101021200". Here
     * Accountability is "ABC", Name "12/345", Location_ICAO "XYZ" and the keyword is "RWY". It
     * then extracts coordinates, takes the validity range from the trailing token, and collects
     * trailing schedule tokens. Text with fewer than four spaces is rejected before any field is
     * set.
     */
    private void decodeFAA(String locationID) throws InvalidNotamException
        {
        String AccountabilityInfo;

        this.rawText = this.rawText.trim();
        if(oT.countStringInString(this.rawText, " ") < 4)
            throw new InvalidNotamException();


        this.format = eFormat.FAA;

        int iEndOfAccountability = this.rawText.indexOf(" ");
        this.Accountability =  this.rawText.substring(1, iEndOfAccountability);

        reportText = this.rawText.substring(iEndOfAccountability).trim();
        iEndOfAccountability = reportText.indexOf(" ");
        this.Name = reportText.substring(0, iEndOfAccountability);



        reportText = reportText.substring(iEndOfAccountability).trim();
        iEndOfAccountability = reportText.indexOf(" ");
        this.Location_ICAO = reportText.substring(0, iEndOfAccountability);


        reportText = reportText.substring(iEndOfAccountability).trim();
        iEndOfAccountability = reportText.indexOf(" ");

        // A four-char caller id whose last three letters match the decoded location replaces it,
        // e.g. "XYZ" becomes "KXYZ" when the caller passes "KXYZ".
        if(locationID!=null && locationID.length()==4 && locationID.substring(1,4).equals(Location_ICAO))
            this.Location_ICAO = locationID;

        String sKeyword = reportText.substring(0, iEndOfAccountability).toUpperCase();
        analyzeFAAKeyword(sKeyword);


        //Coordinates
        // * FORMAT A: DDMMSS(N|S)DDDMMSS(W|E)
        // * FORMAT B: DDMMSS.ss(N|S)DDDMMSS.ss(W|E)
        this.lowerLimit = -1;
        this.upperLimit = -1;
        // Format A, e.g. "501530N0083015E", gives latitude 50 + 15/60 + 30/3600 ≈ 50.258. Format B
        // carries decimal seconds, so the longitude fields shift right by three and the seconds
        // are read as decimals.
        AccountabilityInfo = oT.getSubstringByRegex(this.rawText, "\\d{6}(N|S)\\d{7}(W|E)");
        boolean fFormatA = true;
        if(AccountabilityInfo.isEmpty())
            {
            AccountabilityInfo = oT.getSubstringByRegex(this.rawText, "\\d{6}[.]\\d{2}(N|S)\\d{7}[.]\\d{2}(W|E)");
            fFormatA = false;
            }
        this.coords_Radius = -1;
        if(!AccountabilityInfo.isEmpty())
            {
            double dLat, dLong;
            int shift = fFormatA?0:3;
            dLat = oT.cInt(AccountabilityInfo.substring(0,2)) + oT.cInt(AccountabilityInfo.substring(2,4))/60.0;
            dLat += ((fFormatA) ? oT.cInt(AccountabilityInfo.substring(4,6)) : oT.cDbl(AccountabilityInfo.substring(4,9))) / 3600.0;
            dLat = AccountabilityInfo.contains("S") ? -dLat:dLat;
            // Format A reads longitude from "0083015": 8 + 30/60 + 15/3600 ≈ 8.504; in format B,
            // e.g. "0083015.25", the seconds are characters 15 to 19.
            dLong = oT.cInt(AccountabilityInfo.substring(shift + 7, 10 + shift)) + oT.cInt(AccountabilityInfo.substring(shift + 10,12  + +shift))/60.0;
            dLong += ((fFormatA) ? oT.cInt(AccountabilityInfo.substring(12,14)) : oT.cDbl(AccountabilityInfo.substring(15,20))) / 3600.0;
            dLong = AccountabilityInfo.contains("W") ? -dLong:dLong;
            this.coords = new Coordinates(dLat, dLong);
            }
        else
            this.coords = null;


        //Search the validity period (begin-end) from the end of the text
        String sSearchText = this.reportText;
        // Tokens are tested from the end backwards; a token longer than 10 chars containing "-" is
        // taken as "begin-end". It is removed from reportText only when it was the last token; if
        // no token matches, validBegin stays unset.
        boolean fFirstCheck = true;
        boolean fFound = false;
        int j;
        do
            {
            j = oT.getIndexOfStrings(sSearchText, splitStrings, false);
            if(j >= 0)
                {
                String sLastPart = sSearchText.substring(j).trim();

                if(sLastPart.contains("-") && sLastPart.length() > 10) //Field between start and end time
                    {
                    if(fFirstCheck)
                        this.reportText = this.reportText.substring(0, j).trim();
                    String[] st = sLastPart.split("-");
                    validBegin = decodeDate(st[0]);
                    // "PERM" as the end makes the NOTAM permanent; an end ending in EST is an
                    // estimate.
                    if(st[1].equalsIgnoreCase("PERM"))
                        {
                        validEnd = null;
                        this.validEndType = eValidTypes.Permanent;
                        }
                    else
                        {
                        validEnd = decodeDate(st[1]);
                        if(st[1].toUpperCase().endsWith("EST"))
                            this.validEndType = eValidTypes.Estimate;
                        else
                            this.validEndType = eValidTypes.Date;
                        }
                    fFound = true;
                    }
                else
                    {
                    sSearchText = sSearchText.substring(0, j).trim();
                    fFirstCheck = false;
                    }
                }
            } while(j >= 0 && !fFound);

        // Walks backwards from the second-to-last token and collects consecutive tokens with DLY,
        // DAILY or a weekday name. For "... CLSD MON-FRI 0800-1600" the result is "MON-FRI
        // 0800-1600"; the walk stops at the first other token.
        String[] groupsDaily = this.reportText.replace("\n", " ").replace("  ", " ").split(" ");
        if(groupsDaily.length >= 2)
            {
            StringBuilder sb = new StringBuilder();
            for (int i = groupsDaily.length - 2; i >= 0; i--)
                {
                if (groupsDaily[i].contains("DLY") || groupsDaily[i].contains("DAILY") || oT.getIndexOfStrings(groupsDaily[i], clsDailyValidity.splitDays) >= 0)
                    {
                    sb.insert(0, " ").insert(0, groupsDaily[i]);
                    continue;
                    }
                else
                    {
                    break;
                    }
                }
            if (sb.length() > 0)
                DailyValidityRaw = sb.append(" ").append(groupsDaily[groupsDaily.length - 1]).toString();
            }
        if(this.DailyValidityRaw != null)
            {
            // The comma split only sizes the list; the whole raw string is parsed once. An
            // IllegalArgumentException from parsing is not caught here, so the constructor marks
            // the NOTAM ERROR.
            groupsDaily = this.DailyValidityRaw.split(",");
            this.DailyValidity = new ArrayList<>(groupsDaily.length);
            this.DailyValidity.addAll(clsDailyValidity.parseDailyValidity(this, this.DailyValidityRaw));
            }
        }

    /**
     * Adds one scope and sets the flight rules from the FAA keyword; any keyword not listed maps
     * to Unknown and Both.
     */
    private void analyzeFAAKeyword(String sKeyword)
        {
        switch (sKeyword.toUpperCase())
            {
            case "IAP": //Instrument Approach Procedures.
            case "ODP": //Obstacle Departure Procedure.
            case "SID": //Standard Instrument Departures.
            case "STAR": //Standard Terminal Arrivals.
                this.scopes.add(eScope.Aerodrome);
                this.flightRulesAffected = eFlightRules.IFR;
                break;
            case "VFP": //Visual Flight Procedure.
                this.scopes.add(eScope.Aerodrome);
                this.flightRulesAffected = eFlightRules.VFR;
                break;
            case "APRON":// Loading Apron.
            case "RWY": //Runways
            case "TWY": // Taxiways
                this.scopes.add(eScope.Aerodrome);
                this.flightRulesAffected = eFlightRules.Both;
                break;
            case "AIRSPACE":
            case "NAV":
            case "DVA":
            case "ROUTE":
                this.scopes.add(eScope.Enroute);
                this.flightRulesAffected = eFlightRules.Both;
                break;
            case "OBST": // Obstacle
                this.scopes.add(eScope.NavWarning);
                this.flightRulesAffected = eFlightRules.Both;
                break;
            case "COM": //Communication
            case "DATA":
            case "SPECIAL":
            case "SVC":
            case "CHART":
            case "SECURITY":
            default:
                this.scopes.add(eScope.Unknown);
                this.flightRulesAffected = eFlightRules.Both;
                break;
            }
        }

    /**
     * Ten or more characters are read as YYMMDDHHMM with "20" prefixed, e.g. "2101011200" becomes
     * "2021-01-01 12:00:00". Shorter input is read as MMDDHHMM in the current UTC year, and fewer
     * than eight characters throws.
     */
    private Date decodeDate(String s_date)
        {
        String sYear, sMonth, sDay, sTime;
        int iCurrentYear;
        if(s_date.length() >= 10)
            {
            //Format: YYMMDDHHMM
            sYear = "20" + s_date.substring(0,2);
            sMonth = s_date.substring(2,4);
            sDay = s_date.substring(4, 6);
            sTime = s_date.substring(6, 8) + ":" + s_date.substring(8, 10) + ":00";
            }
        else
            {
            //Format: MMDDHHMM
            iCurrentYear = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR);
            sYear = "" + iCurrentYear;
            sMonth = s_date.substring(0, 2);
            sDay = s_date.substring(2, 4);
            sTime = s_date.substring(4, 6) + ":" + s_date.substring(6, 8) + ":00";
            }
        return oT.DateTime.StringDateToDate(sYear + "-" + sMonth + "-" + sDay + " " + sTime);
        }


    /**
     * String.split takes a regex; the delimiters used here ("/", ",", " ") have no special meaning
     * in it. Each part is trimmed.
     */
    private static String[] splitString(String s, String delimeter)
        {
        String[] groups = s.split(delimeter);
        for(int i=0;i<groups.length;i++)
            groups[i] = groups[i].trim();
        return groups;
        }

    }
