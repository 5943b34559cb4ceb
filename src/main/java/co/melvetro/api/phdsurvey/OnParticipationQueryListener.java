/*
 * Callback receiving a parsed participation record from a participation query.
 */
package co.melvetro.api.phdsurvey;

import android.content.Context;

public interface OnParticipationQueryListener {
    void onParticipationQueryResponse(Context context, SurveyParticipation participation);
}
