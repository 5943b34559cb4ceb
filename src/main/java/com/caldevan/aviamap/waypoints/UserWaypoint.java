/*
 * A user-named map waypoint: inherited coordinates plus a database uid, an icon type, a popup flag
 * and free-text remarks. The setters normalise input, so the stored name and remarks are either
 * null or trimmed, non-empty text, and the getters replace null with a default. Equality and
 * hashing cover every field together with the inherited coordinates.
 */
package com.caldevan.aviamap.waypoints;

import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;

import java.util.Objects;

public class UserWaypoint extends Coordinates {
    private String name;
    public long uid;
    /**
     * Can be null if the constructor was given null; getIconType then reports WP.
     */
    private final eIconType iconType;
    public boolean bShowPopup = false;
    private String remarks;

    public static final int NAME_MAX_LENGTH = 25;

    public UserWaypoint(ICoordinates location, String sName, eIconType iconType) {
        super(location);
        // Going through setName means constructor input is trimmed and truncated as well.
        this.setName(sName);
        this.iconType = iconType;
    }

    /**
     * Copies uid, name, icon, remarks and popup flag as they are and takes only the position from
     * newCoords.
     */
    public UserWaypoint(UserWaypoint uwp, ICoordinates newCoords) {
        super(newCoords);
        this.uid = uwp.uid;
        this.name = uwp.name;
        this.iconType = uwp.iconType;
        this.remarks = uwp.remarks;
        this.bShowPopup = uwp.bShowPopup;
    }

    public UserWaypoint(UserWaypoint uwp ) {
        // The waypoint serves as its own coordinates, giving a copy at the same position.
        this(uwp, uwp);
    }

    public boolean equals(UserWaypoint other)
    {
        if (other == null) return false;
        if ( this.uid != other.uid ||
                ! super.equals(other) ||
                this.iconType != other.iconType ||
                this.bShowPopup != other.bShowPopup )
            return false;
        // Null-safe comparison: two null names match, while exactly one null does not.
        if (name != null && ! name.equals(other.name) || name == null && other.name != null ) return false;
        if (remarks != null && ! remarks.equals(other.remarks) || remarks == null && other.remarks != null ) return false;
        return true;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UserWaypoint)) return false;
        return this.equals((UserWaypoint) other);
    }

    public int hashCode() {
        // Hashes the same fields that equals compares, so equal waypoints get equal hashes.
        return Objects.hash(super.hashCode(), uid, name, iconType, remarks, bShowPopup);
    }

    public boolean isValid() {
        // Because setName stores null for blank text, this is also false for names that were empty
        // or only whitespace.
        return name != null && name.length() > 0;
    }

    public String getRemarks() {
        if ( remarks == null) return "";
        return remarks;
    }

    public UserWaypoint setRemarks( String sRemarks ) {
        if ( sRemarks != null )
        {
            while ( sRemarks.contains("\n\n\n")) sRemarks = sRemarks.replace("\n\n\n", "\n\n");
            sRemarks = sRemarks.trim();
            // Blank remarks become null, which getRemarks returns as "".
            if ( sRemarks.isEmpty() ) sRemarks = null;
        }
        remarks = sRemarks;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserWaypoint setName( String sName ) {
        if ( sName != null )
        {
            sName = sName.trim();
            if ( sName.isEmpty() ) sName = null;
            else if (sName.length() > NAME_MAX_LENGTH) sName = sName.substring(0, NAME_MAX_LENGTH);
        }
        name = sName;
        return this;
    }

    public eIconType getIconType() {
        if ( iconType != null ) return iconType;
        else return eIconType.WP;
    }

    public enum eIconType {
        WP, City, Obstacle, Warning, Star, Pin;

        //Maps an ordinal back to its icon type, falling back to WP
        static public eIconType fromInt(int i){
            // An out-of-range ordinal, such as -1 or 6, falls through to WP.
            for (eIconType e : values()) if ( e.ordinal() == i ) return e;
            return WP;
        }
    }
}
