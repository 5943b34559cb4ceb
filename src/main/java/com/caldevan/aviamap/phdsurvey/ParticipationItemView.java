/*
 * Renders one survey participation as a list row with no icon and no context-menu actions. The
 * name shows "#id" followed by the part of the email before "@". The info line shows the batch and
 * the formatted date.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.views.ListItemView;

public class ParticipationItemView extends ListItemView<SurveyAnalysisItem> {
    public ParticipationItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ParticipationItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void handleContextMenu(int itemID) {}
    @Override protected int getIconId() {
        return 0;
    }
    @Override protected void init(Context mContext, SurveyAnalysisItem item, Integer contextMenuID)
    {
        super.init(mContext, item, contextMenuID);
        // Hidden after the base init runs, so the 0 returned by getIconId is never shown.
        imgIcon.setVisibility(GONE);
    }
    /**
     * Shows the email up to the "@"; an email without one is shown whole.
     */
    @Override protected String getName() { int at = this.item.userEmail.indexOf("@"); return "#" + this.item.id + " " + (at < 0 ? this.item.userEmail : this.item.userEmail.substring(0, at)); }
    /**
     * For batch 3 the line reads "B3 - " followed by the date in the device display format.
     */
    @Override protected String getInfoText() {
        return "B"+(this.item).getBatch(context).id + " - " + oT.DateTime.getDateAsString(this.item.date, Data.Device.dateTimeFormat2Display);
    }
}
