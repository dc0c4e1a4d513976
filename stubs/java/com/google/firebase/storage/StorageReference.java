// Part of the Firebase Storage replacement: a path under the storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private static final List<FileDownloadTask> downloads = new ArrayList<>();
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    private File file() {
        return new File(FirebaseStorage.root(), path);
    }

    public StorageReference child(String name) {
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    public StorageTask<StorageMetadata> getMetadata() {
        return new StorageTask<StorageMetadata>().start(() -> {
            File f = file();
            // Fails with FileNotFoundException, where the SDK fails with a StorageException.
            if (!f.isFile()) throw new FileNotFoundException("Object does not exist at location: " + path);
            return new StorageMetadata(f.getName());
        });
    }

    public FileDownloadTask getFile(final File destination) {
        FileDownloadTask task = new FileDownloadTask(path);
        synchronized (downloads) {
            downloads.add(task);
        }
        task.start(() -> {
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        });
        return task;
    }

    public UploadTask putFile(final Uri uri) {
        UploadTask task = new UploadTask();
        task.start(() -> {
            File f = file();
            f.getParentFile().mkdirs();
            // Only file paths work: the Uri's path is copied, where the SDK opens any Uri through
            // the content resolver.
            Files.copy(new File(uri.getPath()).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask.TaskSnapshot();
        });
        return task;
    }

    public List<FileDownloadTask> getActiveDownloadTasks() {
        List<FileDownloadTask> list = new ArrayList<>();
        synchronized (downloads) {
            downloads.removeIf(FileDownloadTask::isComplete);
            for (FileDownloadTask t : downloads) if (t.path.equals(path)) list.add(t);
        }
        return list;
    }
}
