/*
 * A holder for the geographic enums used for naming compass directions and for choosing the
 * coordinate display format.
 */
package co.melvetro.ot.geospatial;

public class GeoEnum {
    /**
     * The 16 compass points in clockwise order from North, 22.5 degrees apart (clsGeo relies on
     * this order), followed by Unknown.
     */
    public enum CardinalDirections {
        /**
         * The ordinal times 22.5 gives the bearing: East is index 4, so 90 degrees. Unknown at
         * index 16 lies outside that scale.
         */
        North, NorthNorthEast, NorthEast, EastNorthEast,
        East, EastSouthEast, SouthEast, SouthSouthEast,
        South, SouthSouthWest, SouthWest, WestSouthWest,
        West, WestNorthWest, NorthWest, NorthNorthWest,
        Unknown
    }

    /**
     * How finely a bearing is named: 4, 8 or 16 compass points.
     */
    public enum CardinalDirectionResolution {
        /**
         * Listed in the order 4, 8, 16 points.
         */
        MainCardinals, IntermediatePoints8, IntermdiatePoints16
    }

    /**
     * Coordinate display formats; the value is the one stored in the "pref_CoordsFormat"
     * preference.
     */
    public enum eCoordsFormats {
        /**
         * The numbers follow declaration order, so each value equals the ordinal.
         */
        DegreesMinutes(0),
        DegreesMinutesPrecise(1),
        DegreesMinutesSeconds(2),
        DegreesSigned(3),
        DegreesOnly(4);

        private final int value;

        eCoordsFormats(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to DegreesMinutes.
         */
        public static eCoordsFormats fromInt(int value) {
            // A linear search over the five constants: fromInt(7) or fromInt(-1) gives
            // DegreesMinutes.
            for (eCoordsFormats format : values())
                if (format.value == value)
                    return format;
            return DegreesMinutes;
        }
    }
}
