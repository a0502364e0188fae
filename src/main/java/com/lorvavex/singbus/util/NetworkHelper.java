/*
 * Runs HTTP GET requests for JSON on background threads and reports the outcome either as a Future
 * of HttpJsonResult or through OnJsonReadyListener callbacks on the main thread. getHttpJson does
 * one request on its own single-thread executor, reads the server's Date header via
 * getReferenceTime and hands it to TimeHelper before parsing the body; asyncHttpGetJson wraps it
 * with one retry. Failures are not thrown to callers but turned into the integer codes NONE to
 * UNEXPECTED_ERROR, carried in HttpJsonResult.error or passed to onError. isNetworkAvailable is a
 * separate connectivity check.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.Configurations;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

// network helper
public final class NetworkHelper {

    // http result
    public static class HttpJsonResult {
        /**
         * Parsed response body; null for error results.
         */
        public final JSONObject json;
        /**
         * Time stamp delivered with a success; getHttpJson fills it from TimeHelper.getCurrentTime
         * after storing the header date, and it is null for error results.
         */
        public final Date referenceTime;
        /**
         * NONE for a success, otherwise one of the error codes below; callers test this before
         * reading json.
         */
        public final int error;
        // success
        public HttpJsonResult(JSONObject json, Date referenceTime) {
            this.json = json;
            this.referenceTime = referenceTime;
            this.error = NONE;
        }
        // error
        public HttpJsonResult(int error) {
            this.error = error;
            this.json = null;
            this.referenceTime = null;
        }
    }

    // interface for async json fetch
    public interface OnJsonReadyListener {
        /**
         * Called on the main thread by asyncHttpGetJson when a request succeeds.
         */
        void onJsonReady(JSONObject json, Date referenceTime);
        /**
         * Called on the main thread with the second attempt's error code, or with CONNECTION_ERROR
         * when the second attempt times out or throws.
         */
        void onError(int error);
    }

    // error codes
    public static final int NONE = 0;
    /**
     * Codes 1 to 4 match the failure points in getHttpJson: IOException, a non-200 status,
     * JSONException and any other exception respectively.
     */
    public static final int CONNECTION_ERROR = 1;
    public static final int SERVER_ERROR = 2;
    public static final int PARSE_JSON_ERROR = 3;
    public static final int UNEXPECTED_ERROR = 4;

    // check if network is connecting
    public static boolean isNetworkAvailable(Context context) {
        // True only when an active network exists and reports connected or connecting; a missing
        // ConnectivityManager gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return null != ni && ni.isConnectedOrConnecting();
        }
        return false;
    }

    // reads the reference time from the http Date header
    private static Date getReferenceTime(Map<String, List<String>> headerFields) {
        // Matches the RFC 1123 form of the HTTP Date header; the English locale keeps day and
        // month names parseable on devices with another default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
        try {
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                // The key comparison is exact and case-sensitive; the null key that
                // HttpURLConnection uses for the status line never matches.
                if ("Date".equals(entry.getKey())) {
                    final List<String> dates = entry.getValue();
                    if (!dates.isEmpty()) {
                        Logger.debug("#: parsing date: %s", dates.get(0));
                        // Only the first value is used; a parse failure is caught below, tracked,
                        // and falls through to the device clock.
                        return dateFormat.parse(dates.get(0));
                    }
                }
            }
        } catch (Exception e) { Analytics.trackException(e); }
        // no date retrieved, use device clock
        return TimeHelper.getCurrentTime();
    }

    // results delivered via ui thread
    public static void asyncHttpGetJson(Context context, String url, Map<String, String> headers, OnJsonReadyListener onJsonReadyListener) {
        // Handler bound to the main looper so every listener call runs on the UI thread, whichever
        // worker finishes.
        Handler handler = new Handler(Looper.getMainLooper()); // ui thread
        ExecutorService executor = Executors.newSingleThreadExecutor(); // background thread
        executor.execute(() -> { // not blocking
            try {
                Future<HttpJsonResult> future1 = NetworkHelper.getHttpJson(context, url, headers);
                // Blocks this worker up to the configured connection timeout; a timeout,
                // interruption or error result all end up in the catch block below, which makes a
                // second attempt.
                HttpJsonResult result = future1.get(Configurations.getConnectionTimeout(), TimeUnit.MILLISECONDS); // timeout
                if (result.error != NONE) {
                    throw new Exception(); // retry second time
                }
                // success
                handler.post(() -> {
                    try {
                        onJsonReadyListener.onJsonReady(result.json, result.referenceTime);
                    } catch (Exception e) { Analytics.trackException(e); }
                });
            } catch (Exception e) {
                try {
                    Future<HttpJsonResult> future2 = NetworkHelper.getHttpJson(context, url, headers);
                    // The retry gets half the timeout, e.g. 10000 ms for the first wait then 5000
                    // ms, so waiting on the two futures takes at most about 15 s before a result
                    // is reported.
                    HttpJsonResult result = future2.get(Configurations.getConnectionTimeout() / 2, TimeUnit.MILLISECONDS); // timeout
                    // pass to ui thread
                    handler.post(() -> {
                        try {
                            // The second attempt's own error code is passed through here, unlike a
                            // timeout or exception from it, which becomes CONNECTION_ERROR.
                            if (result.error == NONE) {
                                onJsonReadyListener.onJsonReady(result.json, result.referenceTime);
                            } else {
                                onJsonReadyListener.onError(result.error);
                            }
                        } catch (Exception exc) { Analytics.trackException(exc); }
                    });
                } catch (Exception exc) {
                    handler.post(() -> {
                        try {
                            onJsonReadyListener.onError(CONNECTION_ERROR);
                        } catch (Exception ex) { Analytics.trackException(ex); }
                    });
                }
            }
        });
        // shutdown lets the already submitted task run to completion, then the worker thread
        // exits; a new executor is made per call.
        executor.shutdown(); // thread ends once the task completes
    }

    // via background thread
    public static Future<HttpJsonResult> getHttpJson(Context context, String url, Map<String, String> headers) {
        // The callable catches every exception and maps it to an error code, so the future
        // normally completes with a result rather than throwing from get.
        FutureTask<HttpJsonResult> future = new FutureTask<>(() -> {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                Logger.debug("#: making query: %s", url);
                // Calls TimeHelper.calibrateTime before the request, with false as its second
                // argument.
                TimeHelper.calibrateTime(context, false);
                URL _url = new URL(url);
                connection = (HttpURLConnection) _url.openConnection();
                connection.setReadTimeout(Configurations.getReadTimeout());
                connection.setConnectTimeout(Configurations.getConnectionTimeout());
                connection.setRequestMethod("GET");
                // update headers
                for (final String key: headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
                // Set after the caller's headers, so it replaces any Accept value they passed.
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoInput(true); // whether to read
                connection.setDoOutput(false); // whether to send
                Logger.debug("#: sending http request: %s",  url);
                connection.connect(); // send http request
                Logger.debug("#: start receiving http response..");
                int response = connection.getResponseCode();
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // returns SERVER_ERROR without reading the body.
                if(response == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    final String EOL = "\n";
                    for (String line; (line = reader.readLine()) != null; ) {
                        // Lines are rejoined with "\n" because readLine strips the original line
                        // endings.
                        builder.append(line).append(EOL);
                    }
                    Date referenceTime = getReferenceTime(connection.getHeaderFields()); // read reference time from http header: Date
                    Logger.debug("#: finishing reading response, reference time: %s, disconnecting..", referenceTime);
                    // The header date is stored in TimeHelper before the body is parsed, so it is
                    // updated even when the JSON then fails to parse.
                    TimeHelper.setReferenceTime(referenceTime); // new reference time freshly loaded
                    // Closing and nulling here releases the connection before parsing and keeps
                    // the finally block from closing them a second time.
                    reader.close(); reader = null;
                    connection.disconnect(); connection = null; // finished to release socket connection
                    Logger.debug("#: parsing response to json object..");
                    // A malformed body throws JSONException and returns PARSE_JSON_ERROR.
                    JSONObject root = new JSONObject(builder.toString());
                    Logger.debug("#: sending json object..");
                    return new HttpJsonResult(root, TimeHelper.getCurrentTime());
                } else {
                    Logger.error("#: http error: code: %d", response);
                    return new HttpJsonResult(SERVER_ERROR); // via background async thread
                }
            } catch (JSONException e) {
                return new HttpJsonResult(PARSE_JSON_ERROR); // via background async thread
            } catch (IOException e) {
                Logger.error("#: io exception: %s", e.getMessage());
                return new HttpJsonResult(CONNECTION_ERROR); // via background async thread
            } catch (Exception e) {
                return new HttpJsonResult(UNEXPECTED_ERROR); // via background async thread
            } finally {
                // Cleanup for the early-exit paths, where reader or connection is still set; close
                // errors are ignored.
                if (null != reader) { try { reader.close(); } catch (Exception ignored) {} }
                if (null != connection) { try { connection.disconnect(); } catch (Exception ignored) {} }
            }
        });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(future); // non blocking
        executor.shutdown(); // thread ends once the task completes
        // The future is returned at once; the caller decides how long to wait on get.
        return future;
    }
}
