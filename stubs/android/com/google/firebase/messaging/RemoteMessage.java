// Stand-in for firebase-messaging: a received push message, its data as Intent extras.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtras(data);
        return intent;
    }
}
