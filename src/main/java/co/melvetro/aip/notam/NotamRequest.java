/*
 * Records a lookup: its type, queried value and time. isSameRequest compares type and value,
 * isSameTime compares dates, equals needs both; date is mutable so a recorded request can be
 * refreshed.
 */
package co.melvetro.aip.notam;

import java.util.Date;

class NotamRequest {
    public final eType type;
    public final String value;
    public Date date;

    public enum eType { ICAO }

    public NotamRequest(eType type, String value, Date date)
    {
        this.type = type;
        this.value = value;
        this.date = date;
    }

    public boolean isSameRequest(NotamRequest request) {
        return (type == request.type && this.value.equals(request.value));
    }

    public boolean isSameTime(NotamRequest request) {
        return this.date.equals(request.date);
    }

    public boolean equals(NotamRequest request) {
        return (isSameTime(request) && isSameRequest(request));
    }
}
