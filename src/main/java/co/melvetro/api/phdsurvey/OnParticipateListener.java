/*
 * Callback receiving either the new participation id or a failure code.
 */
package co.melvetro.api.phdsurvey;

import android.content.Context;

public interface OnParticipateListener {
    void onParticipated(Context context, long participationId);
    void onFailure(Context context, String code);
}
