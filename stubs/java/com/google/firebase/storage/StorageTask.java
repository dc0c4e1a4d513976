// Part of the Firebase Storage replacement: a Task whose file work runs on a background thread;
// listeners are called on the main looper (the Task default), as with the real client.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Has no progress, pause or resume members, unlike the SDK's StorageTask.
 */
public class StorageTask<T> extends Task<T> {
    private final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    private final Task<T> task = source.getTask();
    private volatile boolean canceled;

    StorageTask<T> start(final Callable<T> work) {
        new Thread(() -> {
            try {
                if (!canceled) source.trySetResult(work.call());
            } catch (Exception e) {
                source.trySetException(e);
            }
        }).start();
        return this;
    }

    public boolean cancel() {
        // Cancelling only fails the task with a plain Exception, and work already started still
        // runs to its end, where the SDK stops the transfer and fails with a StorageException.
        canceled = source.trySetException(new Exception("The operation was cancelled."));
        return canceled;
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return canceled; }
    @Override public T getResult() { return task.getResult(); }
    @Override public <X extends Throwable> T getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }
    @Override public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> l) { task.addOnSuccessListener(l); return this; }
    @Override public StorageTask<T> addOnSuccessListener(Executor e, OnSuccessListener<? super T> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public StorageTask<T> addOnSuccessListener(Activity a, OnSuccessListener<? super T> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public StorageTask<T> addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public StorageTask<T> addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public StorageTask<T> addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
}
