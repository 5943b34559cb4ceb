/*
 * Builds one themed text row in the route drawer for a single leg item. The main constructor wraps
 * the context in the drawer leg-item style and attaches the row to its parent. It then fills a
 * localized template with the item's course, distance and elapsed time. Unknown values become "?",
 * and invalid items turn red. Tapping the row opens a LegItemDialog on the active route, and the
 * UI is refreshed afterwards only when the context is a MainActivity.
 */
package com.caldevan.aviamap.route.mainscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.LegItemDialog;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.util.UnitPrefs;

public class DrawerLegItemView extends AppCompatTextView {
    public DrawerLegItemView(Context context, Leg leg, int nLegItemIndex, ViewGroup parent)
    {
        // The theme wrapper supplies the look from Drawer_legItem_TextView, since no attributes
        // and no default style attribute are passed.
        super(new ContextThemeWrapper(context, R.style.Drawer_legItem_TextView), null, 0);
        init(context, leg, nLegItemIndex, parent);
    }

    public DrawerLegItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a null leg and parent, init returns at once, so a row inflated from XML stays empty
        // and unattached.
        init(context, null, -1, null);
    }

    public DrawerLegItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, -1, null);
    }

    private void init(final Context context, final Leg leg, final int nLegItemIndex, ViewGroup parent) {
        // The row attaches itself during construction, so rows appear in the order they are
        // created.
        if (parent != null)
            parent.addView(this);

        if (leg == null)
            return;

        // nLegItemIndex must be a valid index into the leg; the item's isValid() result drives
        // both the placeholders and the color.
        Leg.LegItem li = leg.getLegItemByIndex(nLegItemIndex);

        String txt = context.getString(R.string.drawer_section_info);

        // In the layout editor the preferences are not read, so the raw template text is shown
        // unformatted.
        if (!isInEditMode()) {
            UnitPrefs unitPrefs = UnitPrefs.getInstance(context);

            txt = txt.replace("{course}", li.isValid() ? oT.Geo.getBearingString(li.getAverageHeadingAC()) : "?");
            // A negative distance counts as unknown and shows "?".
            txt = txt.replace("{distance}", li.stateEnd.distance >= 0.0 ? oT.Conversion.format(context, li.stateEnd.distance, "m", unitPrefs.getUnitDistance(), 0) : "?");
            // Invalid items pass -1 instead of the rounded elapsed seconds.
            txt = txt.replace("{ETE}", oT.DateTime.getTimeStr(context, li.isValid() ? (int) Math.round(li.stateEnd.tElapsed) : -1, unitPrefs.isAlwaysShowSeconds(), true));

            setTextColor(oT.getColor(context, li.isValid() ? co.melvetro.ot.R.color.TextColorDarkGray : co.melvetro.ot.R.color.TextColorRed));
        }

        setText(txt);

        // The listener captures leg and index, so the dialog always edits the item this row was
        // built for.
        setOnClickListener(v -> {
            LegItemDialog.showDialog(context, ActiveRoute.get(context), leg, nLegItemIndex, () -> {
                if (context instanceof MainActivity) {
                    RouteTools.updateUIWithActiveRoute((MainActivity) context);
                }
            });
        });

    }
}
