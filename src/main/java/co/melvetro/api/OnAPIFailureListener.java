/*
 * Callback for a failed API request, given the failure status string.
 */
package co.melvetro.api;

import android.content.Context;

public interface OnAPIFailureListener
{
    void onFailure(Context context, String status);
}
