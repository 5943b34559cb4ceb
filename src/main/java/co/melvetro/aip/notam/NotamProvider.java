/*
 * Source of NOTAMs queried by a list of ICAO codes, reporting asynchronously through a callback
 * with a success flag and the list.
 */
package co.melvetro.aip.notam;

import android.content.Context;

import java.util.List;

public interface NotamProvider {
    String getName();
    void getNotamByICAOs(Context context, List<String> ICAOs, OnRequestFinishedListener listener);

    interface OnRequestFinishedListener {
        void onRequestFinished(boolean result, List<Notam> notams);
    }
}
