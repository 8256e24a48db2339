// Stand-in for firebase-firestore: a document reference; get() reads the document held in FirebaseFirestore as a
// completed task, set() replaces it.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return new Task<>(new DocumentSnapshot(firestore.documents.get(path)), null);
    }

    public Task<Void> set(Map<String, Object> data) {
        firestore.documents.put(path, new HashMap<>(data));
        return new Task<>(null, null);
    }
}
