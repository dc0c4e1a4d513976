// Part of the Firebase Storage replacement: storing a local file.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot {
    }
}
