// Stand-in for Firebase, Google's push service, which can't be had here: only the members that the app calls.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
