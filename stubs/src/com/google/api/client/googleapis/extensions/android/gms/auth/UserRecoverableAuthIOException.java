// Stand-in for
// com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException of
// google-api-client-android, whose real class wraps an exception of Google's sign-in service
// (play-services-auth, not served here). It takes precedence over the served jar's class.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthIOException extends GoogleAuthIOException {
    private final Intent intent;

    /**
     * @param intent what lets the user fix the problem, e.g. a consent screen
     */
    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /**
     * @return a copy of the intent that lets the user fix the problem
     */
    public final Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
