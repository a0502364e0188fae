// Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException
// of google-api-client-android, whose real class wraps an exception of Google's sign-in service
// (play-services-auth, not served here). It takes precedence over the served jar's class.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

public class GoogleAuthIOException extends IOException {
    public GoogleAuthIOException(String message) {
        super(message);
    }
}
