// Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage, not served by any
// registry this build uses): hands out references whose download URL lookup fails, so the
// callers take the file from the app's own data server instead.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        // Any text is accepted, while Firebase throws IllegalArgumentException for a URL that is
        // not a storage location.
        return new StorageReference(fullUrl);
    }
}
