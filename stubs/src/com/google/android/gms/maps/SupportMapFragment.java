// Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps SDK (not served at
// the level the app calls): an androidx Fragment whose view is an empty FrameLayout and which holds
// one stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {
    private static final String ARG_CAMERA = "camera";
    private GoogleMap map;

    /**
     * The start camera goes into the arguments, so a fragment the FragmentManager recreates keeps
     * it.
     */
    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        CameraPosition camera = options.camera;
        if (camera != null) {
            Bundle args = new Bundle();
            args.putDoubleArray(ARG_CAMERA, new double[]{camera.target.latitude, camera.target.longitude,
                    camera.zoom, camera.tilt, camera.bearing});
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Hands this fragment's map to the callback from the main thread, on every call.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(getMap()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        getMap().setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        getMap().setView(null);
        super.onDestroyView();
    }

    private GoogleMap getMap() {
        if (map == null) {
            double[] c = getArguments() != null ? getArguments().getDoubleArray(ARG_CAMERA) : null;
            map = new GoogleMap(c != null
                    ? new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4])
                    : new CameraPosition(new LatLng(0, 0), 2, 0, 0));
        }
        return map;
    }
}
