// Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
// of google-api-client-android, whose real class gets OAuth tokens from Google's sign-in service
// (play-services-auth, not served here). It takes precedence over the served jar's class. It signs
// nobody in: every request it initialises says "Authorization: Bearer <account name>" and goes to
// the Drive stand-in server at system property singbus.drive.url (default http://127.0.0.1:8732),
// keeping its path and query.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private String accountName;

    private GoogleAccountCredential() {
    }

    /**
     * The scopes are not asked for: the stand-in server grants everything.
     */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public final String getSelectedAccountName() {
        return accountName;
    }

    /**
     * The header and address are set when the request runs, after every change to its URL (media
     * uploads and downloads included).
     */
    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(new HttpExecuteInterceptor() {
            @Override
            public void intercept(HttpRequest request) throws IOException {
                if (accountName != null) {
                    request.getHeaders().setAuthorization("Bearer " + accountName);
                }
                URL server = new URL(System.getProperty("singbus.drive.url", "http://127.0.0.1:8732"));
                GenericUrl url = request.getUrl();
                url.setScheme(server.getProtocol());
                url.setHost(server.getHost());
                url.setPort(server.getPort());
            }
        });
    }
}
