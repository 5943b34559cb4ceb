/*
 * Holds the sunrise and sunset result for one place, and its Type tells whether the two Dates are
 * set.
 */
package co.melvetro.ot.datetime;

import co.melvetro.ot.geospatial.Coordinates;

import java.util.Date;

public class Suntimes {
    public Coordinates coords;
    public Type type;
    public Date sunset;
    public Date sunrise;

    public Suntimes( Coordinates coords,Type type,Date acutally_sunset,Date acutally_sunrise) {
        this.coords = coords;
        this.type = type;
        // Only regular keeps the passed times, so for no_sunset and no_sunrise both Date fields
        // stay null.
        if (type==Type.regular) {
            this.sunset = acutally_sunset;
            this.sunrise = acutally_sunrise;
        }
    }
    public enum Type
    {
        regular,
        no_sunset,
        no_sunrise
    }

}
