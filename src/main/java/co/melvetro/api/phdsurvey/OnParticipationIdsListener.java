/*
 * Callback receiving the participation id array parsed from the server reply.
 */
package co.melvetro.api.phdsurvey;

import android.content.Context;

public interface OnParticipationIdsListener {
    void onParticipationIdsResponse(Context context, long[] participationIds);
}
