/*
 * Callback receiving the survey settings parsed from the server reply.
 */
package co.melvetro.api.phdsurvey;

import android.content.Context;

public interface OnSurveySettingsListener {
    void onSurveySettingsResponse(Context context, SurveySettings settings);
}
