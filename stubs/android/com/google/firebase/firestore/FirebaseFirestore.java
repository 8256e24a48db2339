// Stand-in for firebase-firestore: this app only reads configuration documents that no one writes here,
// so every document reads as absent (getData() is null).
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference();
    }
}
