/*
 * A DownloadRequest plus the numeric reference assigned when it is enqueued and its mutable
 * progress: state and byte counts. The manager treats a task as running while its state is Pending
 * or InProgress.
 */
package co.melvetro.ot.downloadmanager;

import java.util.Objects;

public class DownloadTask extends DownloadRequest {
    public final long reference;
    public eDownloadStates state = eDownloadStates.Pending;
    public long bytesTotal = 0, bytesLoaded = 0;

    public DownloadTask(DownloadRequest request, long reference) {
        super(request.sUrl, request.sDestination, request.sDisplayName);
        this.reference = reference;
    }

    @Override
    public boolean equals(Object obj) {
        // Against a plain request, only URL, destination and name count. Against another task, the
        // reference, byte counts and state must match too.
        if (obj instanceof DownloadRequest && !(obj instanceof DownloadTask))
            return super.equals(obj);

        if (!(obj instanceof DownloadTask)) return false;
        if (!super.equals(obj)) return false;

        DownloadTask tk = (DownloadTask) obj;
        return reference == tk.reference
                && bytesTotal == tk.bytesTotal
                && bytesLoaded == tk.bytesLoaded
                && state == tk.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), reference, state, bytesTotal, bytesLoaded);
    }

    public enum eDownloadStates {
        Pending, InProgress, Finished, Failed
    }
}
