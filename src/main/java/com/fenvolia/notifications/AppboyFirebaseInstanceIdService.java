/*
 * When Firebase refreshes the instance ID, fetches an FCM token for the project number in string
 * resources and registers it with Appboy for push messages. Any exception is logged through
 * Native.log and not rethrown.
 */
package com.fenvolia.notifications;

import com.appboy.Appboy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.fenvolia.fenvolia.Native;
import com.fenvolia.zgi.R;

public class AppboyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        try {
          String firebase_project_number = getString(R.string.firebase_project_number);
          String token = FirebaseInstanceId.getInstance().getToken(firebase_project_number, "FCM");
          Appboy.getInstance(getApplicationContext()).registerAppboyPushMessages(token);
        } catch (Exception e) {
            Native.log("Exception while automatically registering Firebase token with Appboy: " + e);
        }
    }
}
