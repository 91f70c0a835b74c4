// Stand-in for the Firebase Authentication user (com.google.firebase.auth.FirebaseUser).
package com.google.firebase.auth;

/**
 * This holds only a uid, unlike Firebase's abstract user class.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "FirebaseUser(" + uid + ")";
    }
}
