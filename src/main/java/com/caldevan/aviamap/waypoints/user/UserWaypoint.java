/*
 * Represents a user-placed map point: coordinates inherited from Coordinates plus a database uid,
 * a display name, free-text remarks, an icon type and a popup flag. The setters normalize text
 * before storing it, so blank names and remarks are held as null and the getters supply defaults,
 * and the copy constructors let a waypoint keep its identity and text while taking new
 * coordinates.
 */
package com.caldevan.aviamap.waypoints.user;

import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;

import java.util.Objects;

public class UserWaypoint extends Coordinates
{
    /**
     * Upper bound enforced by setName's truncation; the dialog also uses it to cap the name
     * field's input length.
     */
    public static final int NAME_MAX_LENGTH = 25;
    public boolean  bShowPopup = false;
    /**
     * Database id; stays 0 after the first constructor, and the dialog copies in a stored record's
     * id.
     */
    public long  uid;
    private String  name;
    private       String remarks;
    private final eIconType  iconType;


    public UserWaypoint(ICoordinates coords, String sName, eIconType iconType)
    {
        super(coords);

        this.setName(sName);
        this.iconType = iconType;
    }

    public UserWaypoint(UserWaypoint other, ICoordinates coords)
    {
        super(coords);

        uid = other.uid;
        name = other.name;
        iconType = other.iconType;
        remarks = other.remarks;
        bShowPopup = other.bShowPopup;
    }

    public UserWaypoint(UserWaypoint other)
    {
        // Passes the source as its own coordinates as well, yielding a full copy.
        this(other, other);
    }

    /**
     * WARNING! This is not an override of the identical function in ICoordinates (there is an input parameter) To avoid confusion, the explicit type of UserWaypoint is always mentioned in the signature
     */
    public boolean equals(UserWaypoint other)
    {
        if(other == null)
            return false;
        if(uid != other.uid)
            return false;
        if(!super.equals(other))
            return false;
        if(iconType != other.iconType)
            return false;
        if(bShowPopup != other.bShowPopup)
            return false;
        // Null-safe string comparison: two null names match, while one null and one non-null do
        // not.
        if((name != null && !name.equals(other.name)) || (name == null && other.name != null))
            return false;
        if((remarks != null && !remarks.equals(other.remarks)) || (remarks == null && other.remarks != null))
            return false;
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof UserWaypoint)) return false;
        return this.equals((UserWaypoint) o);
    }

    @Override
    public int hashCode() {return Objects.hash(super.hashCode(), uid, name, iconType, remarks, bShowPopup);}


    public boolean isValid()
    {
        return name != null && name.length() > 0;
    }

    public String getRemarks()
    {
        return remarks == null ? "": remarks;
    }

    public UserWaypoint setRemarks(String remarks)
    {
        if(remarks != null)
        {
            // Looped because one replace pass can leave runs: "a" followed by four newlines
            // becomes three newlines after one pass and two after the next, so any blank-line run
            // ends up as at most one empty line.
            while(remarks.contains("\n\n\n"))
                remarks = remarks.replace("\n\n\n", "\n\n");
            remarks = remarks.trim();
            if(remarks.isEmpty())
                remarks = null;
        }
        this.remarks = remarks;
        return this;
    }

    public String getName() {return name;}

    public UserWaypoint setName(String name)
    {
        if(name != null)
        {
            // Trimmed before the length check, so surrounding spaces don't count; a 30-character
            // name keeps its first 25 characters.
            name = name.trim();
            if(name.isEmpty())
                name = null;
            else if(name.length() > NAME_MAX_LENGTH)
                name = name.substring(0, NAME_MAX_LENGTH);
        }
        this.name = name;
        return this;
    }

    public eIconType getIconType()
    {
        // A null icon type, possible through the first constructor, reads as WP.
        return this.iconType != null ? this.iconType : eIconType.WP;
    }

    public enum eIconType
    {
        WP, City, Obstacle, Warning, Star, Pin;

        public static eIconType fromInt(int i)
        {
            // Maps a stored ordinal back to its constant, e.g. 2 gives Obstacle; any out-of-range
            // value such as -1 or 9 falls back to WP.
            for(eIconType it: eIconType.values())
                if(it.ordinal() == i)
                    return it;
            return eIconType.WP;
        }
    }
}
