// Stand-in for firebase-firestore: a document reference, read as a completed task of an absent document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {
    public Task<DocumentSnapshot> get() {
        return new Task<>(new DocumentSnapshot(null), null);
    }
}
