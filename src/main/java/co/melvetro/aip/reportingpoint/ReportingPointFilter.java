/*
 * Decides which reporting points are shown using one flag per ReportingPoint type, and renders the
 * shown and hidden types as localized text. Both flags default to false, so a fresh filter shows
 * no point and reports itself active until the flags are set.
 */
package co.melvetro.aip.reportingpoint;

import android.content.Context;

import co.melvetro.aip.IDataFilter;
import co.melvetro.aip.R;
import co.melvetro.aip.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ReportingPointFilter implements IDataFilter<ReportingPoint> {


    protected boolean bMandatory;
    protected boolean bOptional;

    @Override
    public boolean isItemEnabled(ReportingPoint o) {
        // A point passes only when the flag for its own type is set; a point whose type is null
        // passes neither test.
        return (o.type == ReportingPoint.Types.Mandatory) && (bMandatory )
                || (o.type == ReportingPoint.Types.Optional) && (bOptional);
    }

    @Override
    public boolean isAnyFilterActive() {
        // Active means at least one type is hidden; only with both flags true does every point
        // pass.
        return !bMandatory || !bOptional;
    }

    @Override
    public boolean equals(Object oThat) {
        if (!(oThat instanceof ReportingPointFilter)) return false;
        ReportingPointFilter that = ((ReportingPointFilter) oThat);
        // Equality and hashCode both use exactly the two flags, so equal filters hash alike.
        return this.bMandatory == that.bMandatory &&
                this.bOptional == that.bOptional;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bMandatory,
                bOptional
        );
    }


    @Override
    public String getEnabledFilters(Context context) {
        List<String> filter = new ArrayList<>();
        if (bMandatory) filter.add(context.getString(R.string.ReportingPointType_Mandatory));
        if (bOptional) filter.add(context.getString(R.string.ReportingPointType_Optional));
        return Tools.ListOfFilterTypes2String(context, filter);
    }

    @Override
    public String getDisabledFilters(Context context) {
        List<String> filter = new ArrayList<>();
        if (!bMandatory) filter.add(context.getString(R.string.ReportingPointType_Mandatory));
        if (!bOptional) filter.add(context.getString(R.string.ReportingPointType_Optional));
        return Tools.ListOfFilterTypes2String(context, filter);
    }

}
