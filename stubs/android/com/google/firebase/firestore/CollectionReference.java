// Stand-in for firebase-firestore: a collection reference.
package com.google.firebase.firestore;

public class CollectionReference {
    public DocumentReference document(String documentPath) {
        return new DocumentReference();
    }
}
