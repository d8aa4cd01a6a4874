// Stand-in for Firebase Storage's StorageReference (see FirebaseStorage): a slash path to one object,
// which is the file at that path under the storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        StringBuilder normal = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                normal.append(normal.length() > 0 ? "/" : "").append(segment);
            }
        }
        this.path = normal.toString();
    }

    public StorageReference child(String childPath) {
        return new StorageReference(storage, path + "/" + childPath);
    }

    // Copies the file in; an upload to the same path replaces the earlier object.
    public UploadTask putFile(Uri uri) {
        try {
            if (path.isEmpty()) {
                throw new IllegalArgumentException("Cannot upload to the root reference");
            }
            File target = storage.file(path);
            target.getParentFile().mkdirs();
            // The copy is made on the calling thread before putFile returns, unlike Firebase,
            // whose upload runs in the background after the call.
            Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(FirebaseStorage.complete(new UploadTask.TaskSnapshot(), null));
        } catch (Exception e) {
            return new UploadTask(FirebaseStorage.<UploadTask.TaskSnapshot>complete(null, e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        try {
            if (!storage.file(path).isFile()) {
                // A missing object fails with a FileNotFoundException here, whereas Firebase
                // reports it as a StorageException with code ERROR_OBJECT_NOT_FOUND.
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            return FirebaseStorage.complete(Uri.parse(storage.url(path)), null);
        } catch (Exception e) {
            return FirebaseStorage.complete(null, e);
        }
    }

    public Task<Void> delete() {
        try {
            if (!storage.file(path).delete()) {
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            return FirebaseStorage.complete(null, null);
        } catch (Exception e) {
            return FirebaseStorage.complete(null, e);
        }
    }
}
