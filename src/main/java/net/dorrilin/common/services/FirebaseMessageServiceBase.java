package net.dorrilin.common.services;

import android.app.Activity;

import com.google.firebase.iid.FirebaseInstanceId;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * Push set-up: registers this device's push token with the server for the signed-in user.
 */
public class FirebaseMessageServiceBase {

    /**
     * The token is sent only when it differs from the one last registered, and is stored once
     * the server has taken it.
     */
    public static void setupPushNotifications(Activity activity) {
        final String token = FirebaseInstanceId.getInstance().getToken();
        // Nothing is sent before sign-in (no auth token), or when the stored token already equals
        // this one.
        if (!PLUtil.validateString(PLUtil.getAuthToken()) || token.equals(SettingsManager.getString(Setting.PushToken))) {
            return;
        }
        Api.PushTokenUpdate(token, new VolleyListener<JSONObject>(activity) {
            @Override
            public void onResponse(JSONObject response) {
                // The base call runs first. The token is stored only on success, so a failed
                // update leaves the old value and the next call sends again.
                super.onResponse(response);
                SettingsManager.setString(Setting.PushToken, token);
            }
        });
    }
}
