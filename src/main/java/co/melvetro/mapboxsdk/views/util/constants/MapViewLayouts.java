package co.melvetro.mapboxsdk.views.util.constants;

/* Positions in a 3x3 layout, numbered row by row:
        1   2   3
        4   5   6
        7   8   9
 */

public interface MapViewLayouts {
    /**
     * Values run 1 to 9 row by row, so row is (n - 1) / 3 and column is (n - 1) % 3.
     */
    int TOP_LEFT = 1;
    int TOP_CENTER = 2;
    int TOP_RIGHT = 3;
    int CENTER_LEFT = 4;
    int CENTER = 5;
    int CENTER_RIGHT = 6;
    int BOTTOM_LEFT = 7;
    int BOTTOM_CENTER = 8;
    int BOTTOM_RIGHT = 9;
}
