// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served by any registry
// this build uses): the local anonymous user made by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** The user lives only on this device, so there is nothing to refresh. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }
}
