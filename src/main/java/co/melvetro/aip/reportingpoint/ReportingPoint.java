/*
 * Represents one reporting point with an ident and a type, which is Mandatory or Optional, on top
 * of inherited point data, and orders points by ident.
 */
package co.melvetro.aip.reportingpoint;

import co.melvetro.aip.DataType;
import co.melvetro.aip.PointDataType;
import co.melvetro.ot.json.JsonFilter;

import com.fasterxml.jackson.annotation.JsonView;

@JsonView(JsonFilter.Ignore.class)
public class ReportingPoint extends PointDataType<String> {

    public enum Types {
        Mandatory, Optional
    }

    public String ident;
    public Types type = Types.Mandatory;

    @Override
    public int sizeOf() {
        // Adds 4 per ident character plus a fixed 4 to the inherited size, so ident must not be
        // null.
        return super.sizeOf() + ident.length() * 4 + 4;
    }

    @Override
    public int compareTo(DataType<?> aThat) {
        // Only another ReportingPoint can be compared; any other DataType, or null, throws
        // ClassCastException.
        if (!(aThat instanceof ReportingPoint))
            throw new ClassCastException();
        final ReportingPoint that = (ReportingPoint) aThat;
        return this.ident.compareTo(that.ident);
    }


}
