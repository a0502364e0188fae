// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK (not served at the
// level the app calls). It keeps the markers, the camera and the listeners and draws no map; the
// open info window is the one view it shows, as a child of the map view, and a click on it goes to
// the info-window click listener. Camera moves run on the main thread after the call returns.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void showInfoWindow(Marker marker) {
            if (markers.contains(marker)) {
                closeInfoWindow();
                infoWindowMarker = marker;
                openInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }

        @Override
        public void remove(Marker marker) {
            if (markers.remove(marker) && infoWindowMarker == marker) {
                closeInfoWindow();
            }
        }
    };
    private CameraPosition camera;
    private FrameLayout view;
    private boolean loaded;
    private Marker infoWindowMarker;
    private View infoWindow;
    private CancelableCallback animationCallback;
    private int animation;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapLoadedCallback onMapLoadedCallback;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(CameraPosition camera) {
        this.camera = camera;
    }

    /**
     * Takes the fragment's new view, or null when it goes. The map counts as loaded at the first
     * layout of a view.
     */
    void setView(FrameLayout view) {
        infoWindow = null;
        this.view = view;
        if (view != null) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    v.removeOnLayoutChangeListener(this);
                    if (!loaded) {
                        loaded = true;
                        if (onMapLoadedCallback != null) {
                            onMapLoadedCallback.onMapLoaded();
                        }
                    }
                }
            });
            openInfoWindow();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(owner, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker and closes the info window.
     */
    public void clear() {
        markers.clear();
        closeInfoWindow();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * Cancels a camera animation still running. Then, from the main thread, the camera listeners
     * hear of the move (started, move, idle) and the callback's onFinish is called.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        CancelableCallback cancelled = animationCallback;
        int id = ++animation;
        animationCallback = callback;
        if (cancelled != null) {
            cancelled.onCancel();
        }
        handler.post(() -> {
            if (id == animation) {
                animationCallback = null;
                move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * Fires at once if the map is already loaded (from the main thread), else at its first layout.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(() -> {
                if (onMapLoadedCallback == callback) {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /**
     * Stand-in only, for looking at the map: its markers in the order they were added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Stand-in only, in place of a tap on a marker: what the map does by default, opening the
     * marker's info window and then moving the camera onto it.
     */
    public void performMarkerClick(Marker marker) {
        if (markers.contains(marker)) {
            marker.showInfoWindow();
            CameraUpdate update = CameraUpdateFactory.newLatLng(marker.getPosition());
            handler.post(() -> move(update, OnCameraMoveStartedListener.REASON_API_ANIMATION));
        }
    }

    private void move(CameraUpdate update, int reason) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1;
        CameraPosition to = update.move.apply(camera, width, height, density);
        camera = new CameraPosition(to.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom)), to.tilt, to.bearing);
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    /**
     * Shows infoWindowMarker's window in the map view, if there is a view: the adapter's window,
     * else the adapter's contents, else the marker's title and snippet. With none of these, no
     * window opens.
     */
    private void openInfoWindow() {
        Marker marker = infoWindowMarker;
        if (view == null || marker == null) {
            return;
        }
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            window = text;
        }
        if (window == null) {
            infoWindowMarker = null;
            return;
        }
        window.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = window;
    }

    private void closeInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
        infoWindowMarker = null;
    }
}
