/*
 * Receives cached NOTAMs first, then the online result when flagged pending.
 */
package co.melvetro.aip.notam;

import java.util.List;

public interface OnNotamReceivedListener {
    void onNotamFromCache(List<Notam> list, boolean bOnlineRequestPending);
    void onNotamUpdatedOnline(List<Notam> list);
}
