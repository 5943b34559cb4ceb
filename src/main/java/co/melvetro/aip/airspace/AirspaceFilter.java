/*
 * Decides which airspaces to show from per-class flags and an optional bottom-altitude limit, and
 * describes the chosen settings. isItemEnabled needs an item to pass both the altitude test and
 * the class test, and the class test maps each airspace class to its own flag. The same flags feed
 * the active-filter checks, equality, and the lists of shown and hidden class names built through
 * AirspaceTools and Tools. Nothing in this type assigns its fields, so their values come from
 * elsewhere; Java starts them as false and null.
 */
package co.melvetro.aip.airspace;

import android.content.Context;

import co.melvetro.aip.IDataFilter;
import co.melvetro.aip.PolygonDataType;
import co.melvetro.aip.Tools;

import java.util.ArrayList;
import java.util.List;

public class AirspaceFilter implements IDataFilter<Airspace> {
    /**
     * Unit text for airspace labels; equals calls equals on it, so it must be non-null there.
     */
    protected String sAltitudeUnit;
    /**
     * Altitude cut-off; null turns the altitude test off. Only its value is read, never its unit.
     */
    protected PolygonDataType.HeightLimit BottomLimit;
    /**
     * One show flag per airspace class, checked in isAirspaceEnabledByClass; bAirspaceLabels
     * instead toggles labels and counts as an active filter when false.
     */
    protected boolean
            bClass_A, bClass_B, bClass_C, bClass_D, bClass_E, bClass_F, bClass_G,
                    bClass_R, bClass_Q, bClass_P, bClass_GP, bClass_HP,
                    bClass_ATZ, bClass_CTR, bClass_RMZ, bClass_TMZ, bClass_W,
                    bClass_FIR, //Flight Information Regions
                    bClass_ADIZ,
                    bClass_NRA,
                    bClass_AWY,
                    bClass_Unknown,
                    bAirspaceLabels;


    /**
     * Both tests must pass; the altitude test runs first, so the class test is skipped for an item
     * already dropped by altitude.
     */
    public boolean isItemEnabled(Airspace item) {
        return isAirspaceEnabledByAltitude(item) && isAirspaceEnabledByClass(item);
    }


    /**
     * Keeps an airspace only when its bottom lies strictly below the limit; with no limit or no
     * bottom it always passes.
     */
    private boolean isAirspaceEnabledByAltitude(Airspace area) {
        if (BottomLimit != null && area.Bottom != null) {
            // value is a local int copy, so the conversion below never changes the stored bottom.
            int value = area.Bottom.value;
            // Flight levels are hundreds of feet, so FL 65 becomes 6500; any other unit is
            // compared as stored.
            if (area.Bottom.unit == PolygonDataType.HeightLimitUnit.FL)
                value *= 100;
            // Example with a limit value of 5000: bottom FL 65 gives 6500, not below 5000, so it
            // is hidden; a bottom of 3000 in another unit passes; 5000 itself is hidden because
            // the test is strict.
            return value < this.BottomLimit.value;
        }
        return true;
    }

    private boolean isAirspaceEnabledByClass(Airspace airspace) {
        // Each enum constant is checked against its own flag. A null Class, as on an item where no
        // AC tag was read, makes the switch throw NullPointerException.
        switch (airspace.Class) {
            case A:
                return bClass_A;
            case B:
                return bClass_B;
            case C:
                return bClass_C;
            case D:
                return bClass_D;
            case E:
                return bClass_E;
            case F:
                return bClass_F;
            case G:
                return bClass_G;
            case R:
                return bClass_R;
            case Q:
                return bClass_Q;
            case P:
                return bClass_P;
            case GP:
                return bClass_GP;
            case HP:
                return bClass_HP;
            case W:
                return bClass_W;
            case ATZ:
                return bClass_ATZ;
            case CTR:
                return bClass_CTR;
            case RMZ:
                return bClass_RMZ;
            case TMZ:
                return bClass_TMZ;
            case AWY:
                return bClass_AWY;
            case FIR:
                return bClass_FIR;
            case ADIZ:
                return bClass_ADIZ;
            case NRA:
                return bClass_NRA;
            default:
                // Every other constant has a case above, so only Unknown lands here.
                return bClass_Unknown;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any object that is not an AirspaceFilter is unequal, and so is null, since instanceof is
        // false for null.
        if (!(obj instanceof AirspaceFilter))
            return false;

        AirspaceFilter other = (AirspaceFilter) obj;

        // All 22 class flags must match one by one.
        boolean bAirspaceClassesEqual = bClass_A == other.bClass_A
                && bClass_B == other.bClass_B
                && bClass_C == other.bClass_C
                && bClass_D == other.bClass_D
                && bClass_E == other.bClass_E
                && bClass_F == other.bClass_F
                && bClass_G == other.bClass_G
                && bClass_R == other.bClass_R
                && bClass_Q == other.bClass_Q
                && bClass_P == other.bClass_P
                && bClass_GP == other.bClass_GP
                && bClass_HP == other.bClass_HP
                && bClass_W == other.bClass_W
                && bClass_ATZ == other.bClass_ATZ
                && bClass_CTR == other.bClass_CTR
                && bClass_RMZ == other.bClass_RMZ
                && bClass_TMZ == other.bClass_TMZ
                && bClass_AWY == other.bClass_AWY
                && bClass_FIR == other.bClass_FIR
                && bClass_ADIZ == other.bClass_ADIZ
                && bClass_NRA == other.bClass_NRA
                && bClass_Unknown == other.bClass_Unknown;

        // Limits match when both are null; this line covers that case only.
        boolean bSameLimits = BottomLimit == other.BottomLimit && BottomLimit == null;
        // Otherwise both limits must be set with the same value; units are not compared, and a
        // null limit against a set one is unequal.
        if (!bSameLimits)
            bSameLimits = BottomLimit != null && other.BottomLimit != null && BottomLimit.value == other.BottomLimit.value;

        // The label flag and the label unit must match; a null sAltitudeUnit on this object throws
        // NullPointerException.
        boolean bSameOptions = bAirspaceLabels == other.bAirspaceLabels
                && sAltitudeUnit.equals(other.sAltitudeUnit);

        return bAirspaceClassesEqual && bSameLimits && bSameOptions;
    }

    @Override
    public boolean isAnyFilterActive() {
        // Turning labels off counts as an active filter, as do any limit and any hidden class.
        return isAltitudeFilterActive()
                || isClassFilterActive()
                || !isAirspaceLabelsEnabled();
    }

    public boolean isClassFilterActive() {
        // True as soon as one of the 22 class flags is false, so a filter that shows every class
        // reports no class filtering.
        boolean anyClassExcluded =
                !bClass_A
                || !bClass_B
                || !bClass_C
                || !bClass_D
                || !bClass_E
                || !bClass_F
                || !bClass_G
                || !bClass_R
                || !bClass_Q
                || !bClass_P
                || !bClass_GP
                || !bClass_HP
                || !bClass_W
                || !bClass_ATZ
                || !bClass_CTR
                || !bClass_RMZ
                || !bClass_TMZ
                || !bClass_AWY
                || !bClass_FIR
                || !bClass_ADIZ
                || !bClass_NRA
                || !bClass_Unknown
                ;


        return anyClassExcluded;
    }

    public boolean isAltitudeFilterActive() {
        // Only the presence of a limit matters; its value is not checked.
        return BottomLimit != null;
    }

    @Override
    public String getEnabledFilters(Context context) {
        // Collects the names of shown classes in a fixed order that differs from the enum (W comes
        // before ATZ), then hands the list to Tools for formatting; Unknown adds the string
        // resource text.
        List<String> enabledFilters = new ArrayList<>();
        if (bClass_A)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.A));
        if (bClass_B)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.B));
        if (bClass_C)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.C));
        if (bClass_D)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.D));
        if (bClass_E)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.E));
        if (bClass_F)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.F));
        if (bClass_G)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.G));
        if (bClass_R)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.R));
        if (bClass_Q)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.Q));
        if (bClass_P)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.P));
        if (bClass_GP)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.GP));
        if (bClass_HP)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.HP));
        if (bClass_W)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.W));
        if (bClass_ATZ)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.ATZ));
        if (bClass_CTR)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.CTR));
        if (bClass_RMZ)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.RMZ));
        if (bClass_TMZ)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.TMZ));
        if (bClass_AWY)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.AWY));
        if (bClass_FIR)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.FIR));
        if (bClass_ADIZ)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.ADIZ));
        if (bClass_NRA)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.NRA));
        if (bClass_Unknown)
            enabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.Unknown));

        // When every class is hidden, the list passed on here is empty.
        return Tools.ListOfFilterTypes2String(context, enabledFilters);
    }

    @Override
    public String getDisabledFilters(Context context) {
        // Mirrors getEnabledFilters for hidden classes, in the same order, so each class lands in
        // exactly one of the two lists.
        List<String> disabledFilters = new ArrayList<>();
        if (!bClass_A)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.A));
        if (!bClass_B)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.B));
        if (!bClass_C)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.C));
        if (!bClass_D)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.D));
        if (!bClass_E)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.E));
        if (!bClass_F)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.F));
        if (!bClass_G)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.G));
        if (!bClass_R)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.R));
        if (!bClass_Q)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.Q));
        if (!bClass_P)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.P));
        if (!bClass_GP)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.GP));
        if (!bClass_HP)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.HP));
        if (!bClass_W)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.W));
        if (!bClass_ATZ)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.ATZ));
        if (!bClass_CTR)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.CTR));
        if (!bClass_RMZ)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.RMZ));
        if (!bClass_TMZ)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.TMZ));
        if (!bClass_AWY)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.AWY));
        if (!bClass_FIR)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.FIR));
        if (!bClass_ADIZ)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.ADIZ));
        if (!bClass_NRA)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.NRA));
        if (!bClass_Unknown)
            disabledFilters.add(AirspaceTools.AirspaceClass2String(context, Airspace.AirspaceClasses.Unknown));

        return Tools.ListOfFilterTypes2String(context, disabledFilters);
    }

    /**
     * Read by isAnyFilterActive, where false means a filter is active.
     */
    public boolean isAirspaceLabelsEnabled() {
        return bAirspaceLabels;
    }

    /**
     * This is the same field that equals compares; nothing here checks it for null.
     */
    public String getAirspaceLabelsAltitudeUnit() {
        return sAltitudeUnit;
    }

}
