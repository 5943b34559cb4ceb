/*
 * Holds one runway of an airport, including its two ends, estimates its memory size, delegates its
 * display strings to RunwayTools, and orders runways by name.
 */
package co.melvetro.aip.airport;

import android.content.Context;

import co.melvetro.aip.DataType;
import co.melvetro.aip.Tools;
import co.melvetro.ot.utilities.SizeOf;

public class Runway extends DataType<String> {
    public String AirportID;
    public String name;
    public int length_ft;
    public int width_ft;
    public Operations operation; //A, T, X
    /**
     * Stays NoRunway until set. AirportFilter's withInfo test treats that value as a runway with
     * no surface information.
     */
    public RunwayTypes surface=Runway.RunwayTypes.NoRunway;//A, R, D, G, C, B, W, I
    public clsRWStartPoint lowerEnd;
    public clsRWStartPoint higherEnd;


    /**
     * Counts 17 fixed units plus 4 per character of AirportID and name, then adds each end that is
     * present. For example, ID "LOWW" and name "11/29" give 17 + 16 + 20 = 53. Both strings must
     * be non-null here.
     */
    @Override
    public int sizeOf() {
        int size = 17
                + AirportID.length() * 4//string
                + name.length() * 4//string
        ;
        if (lowerEnd != null) size += lowerEnd.sizeOf();
        if (higherEnd != null) size += higherEnd.sizeOf();

        return size;
    }

    public enum RunwayTypes {Asphalt, Gravel, Dirt, Grass, Concrete, Brick, Water, Ice, Unknown, NoRunway}

    public String getSurfaceString(Context context) {

        return RunwayTools.getRunwayTypeString(context,surface);
    }

    public enum Operations {Active, TemporarilyClosed, Closed}

    public String getOperationString(Context context) {
        return RunwayTools.getOperationTypeString(context,operation);
    }

    /**
     * Returns false when name is null instead of throwing.
     */
    public boolean isAllWay() {
        return (name != null && name.equals("ALL/WAY"));
    }

    /**
     * Orders runways by case-sensitive String order of name. Any other DataType throws
     * ClassCastException, and a null name throws NullPointerException.
     */
    @Override
    public int compareTo(DataType<?> other) {
        if (!(other instanceof Runway))
            throw new ClassCastException();
        Runway that = (Runway) other;
        return this.name.compareTo(that.name);
    }

    public static class clsRWStartPoint implements SizeOf {

        public String ident;
        public int heading;
        public boolean PAPI;
        public int ILS_freqquency_khz;//used with ILS

        @Override
        public int sizeOf() {
            // 21 fixed units plus 4 per ident character, so ident "09" gives 29. ident must be
            // non-null.
            int size = 21
                    + ident.length() * 4//string
            ;

            return size;
        }

        /**
         * Prefixes "ILS " to the frequency formatted by Tools.getFrequency2Display, which gets the
         * stored kHz value and the flag true.
         */
        public String getILSFrequency2Display() {
            return "ILS " + Tools.getFrequency2Display(ILS_freqquency_khz, true);
        }
    }

}
