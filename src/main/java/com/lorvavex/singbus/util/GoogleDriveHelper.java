/*
 * Wraps the Google Drive client for the app. init() builds one static Drive client for an account
 * name with the drive.file scope, and connect() probes it on a background thread, sets the shared
 * connected flag and reports the result through the stored listener. search, createFolder,
 * createFile, read, update and trash each check both drive and connected first, and they turn
 * exceptions into a null or false return. search returns ContentValues keyed by TITL, GDID and
 * MIME, which isFolder and the app data helpers read back. writeAppDataFile and
 * readAppDataFileContent chain these calls: they stage content in a cache file, look the file up
 * by title in appDataFolder, and then update it, create it or download it.
 */
package com.lorvavex.singbus.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds one static Drive client shared by all callers. Every operation needs init() and then a
 * successful connect(); until then each returns null or false without calling Drive.
 */
public final class GoogleDriveHelper {

    /**
     * Receives the result of connect(): each attempt that starts its task ends in exactly one of
     * these methods, called from AsyncTask.onPostExecute on the main thread.
     */
    public interface OnConnectListener {

        void onConnect();

        void onError(Exception error);

    }

    /**
     * Keys of the ContentValues that newCVs builds; isFolder reads MIME, and the app data helpers
     * read GDID to reach the file.
     */
    private static final String GDID = "gdid";
    private static final String MIME = "mime";
    private static final String MIME_FLDR = "application/vnd.google-apps.folder";
    private static final String TITL = "titl";

    /**
     * Set by each successful init(). init() does not reset connected, so a flag set true for an
     * earlier client still holds after a new client replaces it.
     */
    private static Drive drive = null;
    /**
     * Cleared at the start of every connect() and by disconnect(). Only connect's background task
     * sets it true.
     */
    private static boolean connected = false;
    /**
     * Stored by init() even when building the client then fails, and called after every connect()
     * attempt.
     */
    private static OnConnectListener listener = null;

    private GoogleDriveHelper() { }

    /**
     * Returns false below API 26, for a null listener or account name, or when building the client
     * throws. No network call happens here, so a true result still needs connect() before any
     * other operation works.
     */
    public static boolean init(Context context, String credential, OnConnectListener listener) {
        if (Build.VERSION.SDK_INT < 26) {
            Logger.warn("#: google drive not supported for sdk version < oreo");
            return false;
        } else {
            if (listener == null || credential == null) {
                return false;
            } else {
                try {
                    Logger.debug("#: using credential: %s", credential);
                    GoogleDriveHelper.listener = listener;
                    GoogleAccountCredential gaCredential = GoogleAccountCredential.usingOAuth2(
                            context,
                            Collections.singletonList(
                                    "https://www.googleapis.com/auth/drive.file"));
                    gaCredential.setSelectedAccountName(credential);
                    drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), gaCredential).build();
                    return true;
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
        return false;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void disconnect() {
        connected = false;
    }

    /**
     * Does nothing until init() has built a client, and then the listener is never called.
     * Otherwise it runs the probe on the thread pool executor rather than the serial default, so
     * other pending AsyncTasks do not hold it up.
     */
    public static void connect() {
        if (drive != null) {
            connected = false;
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... voids) {
                    Exception ex = null;
                    try {
                        Logger.debug("#: connecting..");
                        // Fetching only root's title is a small authenticated request, so it fails
                        // early on missing consent or a network error.
                        drive.files().get("root").setFields("title").execute();
                        connected = true;
                        Logger.debug("#: connect success");
                    } catch (UserRecoverableAuthIOException e) {
                        Logger.error("#: user authorization failure");
                        ex = e;
                    } catch (GoogleAuthIOException e) {
                        Logger.error("#: application authorization failure");
                        ex = e;
                    } catch (IOException e) {
                        if (e instanceof GoogleJsonResponseException) {
                            // A 404 on root still counts as connected, and ex stays null. Any
                            // other JSON error status is passed on to onError.
                            if (404 == ((GoogleJsonResponseException) e).getStatusCode()) {
                                Logger.error("#: file not found but consider connected");
                                connected = true;
                            } else {
                                ex = e;
                            }
                        } else {
                            ex = e;
                        }
                    } catch (Exception e) {
                        Logger.error("#: other error: %s", e.getMessage());
                        ex = e;
                    }
                    return ex;
                }

                @Override
                protected void onPostExecute(Exception exception) {
                    super.onPostExecute(exception);
                    // The flag decides the outcome, not the exception. The 404 case therefore
                    // reaches onConnect, while every other failure reaches onError.
                    if (connected) {
                        listener.onConnect();
                    } else {
                        listener.onError(exception);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Escapes a value for use inside a single-quoted Drive query term */
    private static String quote(String value) {
        // Backslashes are doubled before quotes are escaped, so the escapes added for quotes are
        // not doubled again. For example, it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** Null when the query did not run or failed, so that is not taken for "no such file". */
    public static ArrayList<ContentValues> search(String location, String title, String mime) {
        ArrayList<ContentValues> files = new ArrayList<>();
        if (drive != null && connected) {
            try {
                // Each term ends with " and ", and the last one is cut off below. Passing null for
                // an argument drops its term, so a null location searches every file the user
                // owns.
                String query = "'me' in owners and ";  // change this to edit search criteria
                if (location != null) {
                    query = "'me' in owners and '" + quote(location) + "' in parents and ";
                }
                if (title != null) {
                    query += "title = '" + quote(title) + "' and ";
                }
                if (mime != null) {
                    query += "mimeType = '" + quote(mime) + "' and ";
                }
                // Removes the trailing " and " (5 characters). With only title "a" the query
                // becomes 'me' in owners and title = 'a', and with all arguments null it becomes
                // 'me' in owners.
                query = query.substring(0, query.length() - 5);
                Drive.Files.List request;
                // Only the listed fields come back, so labels/trashed has to be requested for the
                // trashed check below to work.
                request = drive.files().list().setQ(query).setFields(
                        "items(id,mimeType,labels/trashed,title),nextPageToken");
                if (request != null) {
                    String token = null;
                    // Follows nextPageToken from page to page until the token is null or empty,
                    // and collects matches from every page into one list.
                    do {
                        FileList list = request.execute();
                        if (list != null) {
                            for (File file : list.getItems()) {
                                boolean trashed = file.getLabels().getTrashed();
                                // Trashed items are skipped here, because the query has no trashed
                                // term.
                                if (trashed) {
                                    continue;
                                }
                                files.add(newCVs(file.getTitle(), file.getId(), file.getMimeType()));
                            }
                            token = list.getNextPageToken();
                            request.setPageToken(token);
                        }
                    } while (token != null && !token.isEmpty());
                }
                return files;
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return null;
    }

    /**
     * Creates a folder under location, or under root when location is null. Returns the new id, or
     * null when the insert throws or returns no id.
     */
    public static String createFolder(String location, String name) {
        if (drive != null && connected && name != null) {
            String gdid = null;
            File meta, doneFile;
            try {
                meta = new File();
                meta.setParents(Collections.singletonList(new ParentReference().setId(location != null ? location : "root")));
                meta.setTitle(name);
                meta.setMimeType("application/vnd.google-apps.folder");
                doneFile = null;
                try {
                    doneFile = drive.files().insert(meta).execute();
                } catch (Exception e) {
                    Logger.error(e);
                }
                if (doneFile != null && doneFile.getId() != null) {
                    gdid = doneFile.getId();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return gdid;
        }
        return null;
    }

    /**
     * Uploads the local file's bytes, using mime both as the Drive file type and as the upload
     * content type. A null location places the file under root.
     */
    public static String createFile(String location, String name, String mime, java.io.File file) {
        if (drive != null && connected && name != null && mime != null && file != null) {
            File meta, upFile;
            try {
                meta = new File();
                meta.setParents(Collections.singletonList(new ParentReference().setId(location != null ? location : "root")));
                meta.setTitle(name);
                meta.setMimeType(mime);
                upFile = drive.files().insert(meta, new FileContent(mime, file)).execute();
                if (upFile != null) {
                    return upFile.getId();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return null;
    }

    /**
     * Makes two requests: the first fetches the file's downloadUrl, and the second downloads it
     * through the client's own request factory so the same credential is attached. Both an empty
     * body and a failure give null.
     */
    public static byte[] read(String gdid) {
        if (drive != null && connected && gdid != null) {
            File file;
            try {
                file = drive.files().get(gdid).setFields("downloadUrl").execute();
                if (file != null) {
                    String downloadUrl = file.getDownloadUrl();
                    HttpResponse resp = drive.getRequestFactory().buildGetRequest(
                            new GenericUrl(downloadUrl)).execute();
                    InputStream strm = resp.getContent();
                    return is2Bytes(strm);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return null;
    }

    /**
     * Null name, mime and desc are left out of the metadata, so the file keeps those fields.
     * Without a file only the metadata is patched; with one the content is replaced too, uploaded
     * under the given mime. Returns the file id, or null on failure.
     */
    public static String update(String gdid, String name, String mime, String desc, java.io.File file) {
        if (drive != null && connected && gdid != null) {
            File meta, upFile = null;
            try {
                meta = new File();
                if (name != null) {
                    meta.setTitle(name);
                }
                if (mime != null) {
                    meta.setMimeType(mime);
                }
                if (desc != null) {
                    meta.setDescription(desc);
                }
                if (file == null) {
                    upFile = drive.files().patch(gdid, meta).execute();
                } else {
                    upFile = drive.files().update(gdid, meta, new FileContent(mime, file)).execute();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return upFile != null ? upFile.getId() : null;
        }
        return null;
    }

    /**
     * Moves the file to trash rather than deleting it. The search above skips trashed files, so
     * they no longer show up there.
     */
    public static boolean trash(String gdid) {
        if (drive != null && connected && gdid != null) {
            File trashedFile;
            try {
                trashedFile = drive.files().trash(gdid).execute();
            } catch (Exception e) {
                Logger.error(e);
                return false;
            }
            return trashedFile != null;
        }
        return false;
    }

    public static boolean isFolder(ContentValues file) {
        String mime = file.getAsString(MIME);
        // The comparison ignores case, and a missing MIME entry gives false.
        return "application/vnd.google-apps.folder".equalsIgnoreCase(mime);
    }

    /**
     * A null argument leaves its key out, so callers that read a key get null for it.
     */
    private static ContentValues newCVs(String name, String gdid, String mime) {
        ContentValues data = new ContentValues();
        if (name != null) {
            data.put(TITL, name);
        }
        if (gdid != null) {
            data.put(GDID, gdid);
        }
        if (mime != null) {
            data.put(MIME, mime);
        }
        return data;
    }

    /**
     * Builds a path in the app's external cache directory without creating the file. Returns null
     * when external storage gives no cache directory or name is null.
     */
    private static java.io.File cchFile(Context context, String name) {
        java.io.File dir = context.getExternalCacheDir();
        java.io.File file;
        if (dir != null && name != null) {
            file =  new java.io.File(dir.getPath() + java.io.File.separator + name);
        } else {
            file = null;
        }
        return file;
    }

    /**
     * Writes str as UTF-8, replacing any earlier file of the same name. On a write error the
     * partial file is deleted and null is returned, so a caller never uploads truncated content.
     */
    private static java.io.File str2File(Context context, String str, String filename) {
        if (str == null) {
            return null;
        }
        java.io.File file = cchFile(context, filename);
        if (file == null) {
            return null;
        }
        BufferedOutputStream output = null;
        try {
            byte[] buffered = str.getBytes(StandardCharsets.UTF_8);
            output = new BufferedOutputStream(new FileOutputStream(file));  // makes new empty file also
            output.write(buffered);
        } catch (Exception ex) {
            Logger.error(ex);
            file.delete();
            file = null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }
        }
        return file;
    }

    /**
     * Reads 4096-byte blocks until read returns -1. A stream with zero bytes gives null, the same
     * as an error, so callers cannot tell an empty file from a failed download.
     */
    private static byte[] is2Bytes(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        BufferedInputStream stream = null;
        byte[] block = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            stream = new BufferedInputStream(inputStream);
            block = new byte[4096];
            while (true) {
                int n = stream.read(block);
                if (n < 0) {
                    break;
                }
                output.write(block, 0, n);
            }
            return output.size() > 0 ? output.toByteArray() : null;
        } catch (Exception ex) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) { }
            }
        }
    }

    /** For app private file storage in singbus gdrive app data folder */
    public static boolean writeAppDataFile(Context context, String filename, String mime, String content) {
        java.io.File tempFile = null;
        try {
            Logger.debug("#: writing to app data file: %s", filename);
            // Every call stages its content at the same cache file name, tmp, which the finally
            // block removes.
            tempFile = str2File(context, content, "tmp");
            // search returns null when not connected or when the query fails. Calling isEmpty on
            // null then throws, and the catch turns that into false.
            ArrayList<ContentValues> search = search("appDataFolder", filename, mime);
            if (!search.isEmpty()) {
                // Only the first match is used when several files share the title. The update
                // passes null metadata, so that file keeps its title and mime and only its content
                // changes.
                String appdatId = search.get(0).getAsString(GDID);
                Logger.debug("#: updating existing app data file");
                if (update(appdatId, null, null, null, tempFile) == null) {
                    return false;
                }
            } else {
                Logger.debug("#: creating new app data file");
                if (createFile("appDataFolder", filename, mime, tempFile) == null) {
                    return false;
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
            return false;
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return true;
    }

    /**
     * For app private file storage in singbus gdrive app data folder. A missing file reads as "",
     * a failed search or read as null.
     */
    public static String readAppDataFileContent(String filename, String mime) {
        String content = null;
        try {
            Logger.debug("#: reading from app data file: %s", filename);
            ArrayList<ContentValues> search = search("appDataFolder", filename, mime);
            if (!search.isEmpty()) {
                String appdatId = search.get(0).getAsString(GDID);
                byte[] contentAsBytes = read(appdatId);
                // If read returns null, the String constructor throws, and the catch leaves
                // content null. An existing but empty file therefore also reads as null.
                content = new String(contentAsBytes, StandardCharsets.UTF_8);
            } else {
                Logger.warn("#: app data file not found");
                content = "";
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return content;
    }

}
