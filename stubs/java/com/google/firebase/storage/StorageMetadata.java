// Part of the Firebase Storage replacement: metadata of a stored file.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String name;

    StorageMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
