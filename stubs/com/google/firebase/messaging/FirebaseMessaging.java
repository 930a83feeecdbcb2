// Stand-in for Firebase, Google's push service, which can't be had here: a topic subscription always succeeds.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public Task<Void> subscribeToTopic(String topic) {
        return new Task<Void>(true);
    }
}
