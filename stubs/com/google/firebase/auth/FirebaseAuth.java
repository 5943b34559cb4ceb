// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not served by any registry
// this build uses): anonymous sign-in completes at once and locally, with a random user id that
// lasts while the process runs.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        // This works without a FirebaseApp, while Firebase's getInstance throws
        // IllegalStateException until the default app is initialized.
        return instance;
    }

    /** The signed-in user, or null before sign-in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) currentUser = new FirebaseUser(UUID.randomUUID().toString());
        final FirebaseUser user = currentUser;
        return Tasks.<AuthResult>forResult(() -> user);
    }
}
