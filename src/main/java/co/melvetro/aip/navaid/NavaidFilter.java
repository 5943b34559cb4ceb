/*
 * Holds one on/off flag for each of seven navaid types and answers whether a given navaid should
 * be shown. isItemEnabled picks the flag for the item's type, with DME and Unknown both using the
 * DME flag. The boolean fields start false, so a new instance hides every navaid and reports
 * itself active until its flags are set. The enabled and disabled lists are built in the same
 * fixed type order and handed to Tools.ListOfFilterTypes2String for formatting.
 */
package co.melvetro.aip.navaid;

import android.content.Context;

import co.melvetro.aip.IDataFilter;
import co.melvetro.aip.Tools;

import java.util.ArrayList;
import java.util.List;

public class NavaidFilter implements IDataFilter<Navaid> {

    protected boolean bType_DME;
    protected boolean bType_NDB;
    protected boolean bType_VOR;
    protected boolean bType_NDB_DME;
    protected boolean bType_VOR_DME;
    protected boolean bType_TACAN;
    protected boolean bType_VORTAC;


    @Override
    public boolean isItemEnabled(Navaid item) {
        // A null type makes this enum switch throw NullPointerException; navaids built by
        // NavaidData always get a non-null type.
        switch (item.type) {
            case NDB_DME:
                return bType_NDB_DME;
            case VOR_DME:
                return bType_VOR_DME;
            case TACAN:
                return bType_TACAN;
            case VORTAC:
                return bType_VORTAC;
            case VOR:
                return bType_VOR;
            case NDB:
                return bType_NDB;
            // Reached for DME and for Unknown, so navaids of unknown type are shown or hidden
            // together with DME.
            default:
                return bType_DME;
        }
    }

    @Override
    public boolean isAnyFilterActive()
    {
        // True when at least one type is switched off; false only when all seven flags are on.
        return (!bType_DME)
                || (!bType_NDB)
                || (!bType_VOR)
                || (!bType_NDB_DME)
                || (!bType_VOR_DME)
                || (!bType_TACAN)
                || (!bType_VORTAC);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NavaidFilter))
            return false;
        NavaidFilter nf = (NavaidFilter) o;
        return  bType_DME  == nf.bType_DME
                 && bType_NDB  == nf.bType_NDB
                 && bType_VOR  == nf.bType_VOR
                 && bType_NDB_DME  == nf.bType_NDB_DME
                 && bType_VOR_DME  == nf.bType_VOR_DME
                 && bType_TACAN  == nf.bType_TACAN
                 && bType_VORTAC  == nf.bType_VORTAC;
    }


    @Override
    public String getEnabledFilters(Context context) {
        // Order is DME, NDB, VOR, NDB/DME, VOR/DME, TACAN, VORTAC; with all flags off the list
        // passed on is empty.
        List<String> navaidType = new ArrayList<>();

        if (bType_DME)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.DME));
        if (bType_NDB)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.NDB));
        if (bType_VOR)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.VOR));
        if (bType_NDB_DME)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.NDB_DME));
        if (bType_VOR_DME)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.VOR_DME));
        if (bType_TACAN)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.TACAN));
        if (bType_VORTAC)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.VORTAC));

        return Tools.ListOfFilterTypes2String(context, navaidType);
    }

    @Override
    public String getDisabledFilters(Context context) {
        // Mirror of getEnabledFilters in the same order, so together the two lists always name all
        // seven types exactly once.
        List<String> navaidType = new ArrayList<>();

        if (!bType_DME)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.DME));
        if (!bType_NDB)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.NDB));
        if (!bType_VOR)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.VOR));
        if (!bType_NDB_DME)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.NDB_DME));
        if (!bType_VOR_DME)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.VOR_DME));
        if (!bType_TACAN)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.TACAN));
        if (!bType_VORTAC)
            navaidType.add(NavaidTools.NavaidType2String(Navaid.NavaidTypes.VORTAC));

        return Tools.ListOfFilterTypes2String(context, navaidType);
    }
}
