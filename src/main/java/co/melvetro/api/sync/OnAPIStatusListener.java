/*
 * Callback for a status call, receiving the server's sync date alongside the locally stored one.
 */
package co.melvetro.api.sync;

import co.melvetro.api.OnAPIFailureListener;

import java.util.Date;

public interface OnAPIStatusListener extends OnAPIFailureListener {

    void onStatusReceived(Date sync_date, Date local_sync_date);
}
