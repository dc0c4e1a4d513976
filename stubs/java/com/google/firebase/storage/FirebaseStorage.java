// Replacement of the Firebase Storage client: objects are plain files under one folder, named by
// the system property diafilms.storage.dir (default: <files dir>/firebase-storage).
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File root() {
        String dir = System.getProperty("diafilms.storage.dir");
        return dir != null ? new File(dir)
                : new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage");
    }
}
