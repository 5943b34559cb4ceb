/*
 * An immutable value for one download: source URL, destination and display name. Equality compares
 * all three fields, so lists can find or remove an equal request, as
 * DownloadReferencesStore.removeRequest does.
 */
package co.melvetro.ot.downloadmanager;

import java.util.Objects;

public class DownloadRequest {
    public final String sUrl, sDestination, sDisplayName;

    public DownloadRequest(String sUrl, String sDestination, String sDisplayName) {
        this.sUrl = sUrl;
        this.sDestination = sDestination;
        this.sDisplayName = sDisplayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DownloadRequest)) return false;
        DownloadRequest rq = (DownloadRequest) obj;
        // Objects.equals lets any field be null, and two nulls count as equal.
        return Objects.equals(sUrl, rq.sUrl)
                && Objects.equals(sDestination, rq.sDestination)
                && Objects.equals(sDisplayName, rq. sDisplayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sUrl, sDestination, sDisplayName);
    }
}
