// Stand-in for Google Play services (maps): a support-library fragment showing one GoogleMap in its own view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap _map = new GoogleMap();
    private final List<OnMapReadyCallback> _callbacks = new ArrayList<>();
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new MapSurface(inflater.getContext(), _map);
        _map._view = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverMap();
    }

    @Override
    public void onDestroyView() {
        _map._view = null;
        super.onDestroyView();
    }

    /** The callback is called once, on the main thread, as soon as the fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here, whereas the real fragment requires getMapAsync to be
        // called on the main thread.
        _callbacks.add(callback);
        if (getView() != null) {
            deliverMap();
        }
    }

    private void deliverMap() {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                while (getView() != null && !_callbacks.isEmpty()) {
                    _callbacks.remove(0).onMapReady(_map);
                }
            }
        });
    }
}
