/*
 * Immutable pair of dates with an inclusive membership test.
 */
package co.melvetro.ot.datetime;

import java.util.Date;

/**
 * Closed time interval from start to end.
 */
public class DateInterval {
    private final Date startDate;
    private final Date endDate;

    public DateInterval(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * True if the date lies within the interval, both ends included.
     */
    public boolean isDateInside(Date date) {
        // The negated before/after tests let both ends count: a date equal to endDate gives !false
        // && !false, which is true. A null date throws NullPointerException.
        return !date.before(startDate) && !date.after(endDate);
    }
}
