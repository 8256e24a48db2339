// Stand-in for firebase-iid: hands out a token generated on this device (a random UUID, kept in the app's
// preferences so it stays the same across starts); no messaging backend issues it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            SharedPreferences prefs = null;
            try {
                Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                prefs = context.getSharedPreferences("local.instance.id", Context.MODE_PRIVATE);
                token = prefs.getString("token", null);
            } catch (Exception ignored) {
                // no application: the token lives for this process only
            }
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString("token", token).apply();
                }
            }
        }
        return new Task<>(new InstanceIdResult(token), null);
    }
}
