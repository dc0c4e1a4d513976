// Part of the Firebase Storage replacement: copying a stored file to a local file.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    final String path;

    FileDownloadTask(String path) {
        this.path = path;
    }

    public static class TaskSnapshot {
    }
}
