/*
 * Callback receiving the parsed survey open state, minimum version and required tiles.
 */
package co.melvetro.api.phdsurvey;

import android.content.Context;

public interface OnSurveyOpenListener {
    void onSurveyOpenResponse(Context context, PhDSurveyAPIHandler.SurveyOpenResponse response);
}
