// Stand-in for Firebase Authentication: the app only declares a field of this type.
package com.google.firebase.auth;

public class FirebaseAuth {
}
