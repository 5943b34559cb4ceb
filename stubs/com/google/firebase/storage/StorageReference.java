// Stand-in for com.google.firebase.storage.StorageReference (Firebase Storage, not served by any
// registry this build uses): a gs:// location. No Google Cloud storage is reachable from this
// build, so the download URL lookup fails and the callers' failure listeners hand the download
// on to the app's own data server.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;

public class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public Task<Uri> getDownloadUrl() {
        return Tasks.forException(new FileNotFoundException(url + " is not served here; use the own data server."));
    }

    @Override
    public String toString() {
        return url;
    }
}
