// Stand-in for the PushPole push SDK, which no registry serves. It keeps what it is handed in
// HANDED and prints it, so that a run can see it, and does nothing more. The one-letter names
// are the ones the app calls.
package com.pushpole.sdk;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PushPole {
    /** Each hand-off as a list: its name, then what it carried. */
    public static final List<List<Object>> HANDED = Collections.synchronizedList(new ArrayList<>());

    public static void initialize(Context context, boolean showDialog) {
        hand("initialize", showDialog);
    }

    public static FcmHandler k(Context context) {
        return new FcmHandler();
    }

    /** Takes the Firebase messaging service's events. */
    public static final class FcmHandler {
        public void a() {
            hand("deletedMessages");
        }

        public void b(RemoteMessage message) {
            hand("messageReceived", message);
        }

        public void c(String msgId) {
            hand("messageSent", msgId);
        }

        public void d(String token) {
            hand("newToken", token);
        }

        public void e(String msgId, Exception exception) {
            hand("sendError", msgId, exception);
        }
    }

    private static void hand(Object... what) {
        HANDED.add(Arrays.asList(what));
        System.out.println("PushPole: " + Arrays.toString(what));
    }
}
