// Stand-in for the Facebook SDK (not served by Maven Central): LoginManager, which signs the user
// in to Facebook with the permissions asked. There is no Facebook login here: like Facebook's
// login dialog it refuses permission names Facebook does not know ("Invalid Scope"), and
// otherwise answers as when the user backs out of the dialog (onCancel). Answers come on the main
// thread, after the call returns, as with the SDK.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LoginManager {

    private static final String TAG = "LoginManager";

    /** Permission names Facebook's login dialog accepts (read and publish). */
    private static final List<String> KNOWN_PERMISSIONS = Arrays.asList(
            "public_profile", "email", "user_friends", "user_likes", "user_about_me", "user_birthday",
            "user_location", "user_photos", "user_posts", "user_status", "user_videos",
            "publish_actions", "publish_pages", "manage_pages");

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(Collection<String> permissions) {
        final FacebookCallback<LoginResult> answer = callback;
        final List<String> unknown = new ArrayList<String>();
        for (String permission : permissions) {
            if (!KNOWN_PERMISSIONS.contains(permission)) {
                unknown.add(permission);
            }
        }
        Log.d(TAG, "Facebook login is not available; permissions asked: " + permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer == null) {
                    return;
                }
                if (!unknown.isEmpty()) {
                    answer.onError(new FacebookException("Invalid Scope: " + unknown.get(0)));
                } else {
                    answer.onCancel();
                }
            }
        });
    }
}
