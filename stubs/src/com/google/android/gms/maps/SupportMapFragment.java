// Stand-in for the Google Maps Android API's SupportMapFragment: not a renderer. Its view is a
// plain coloured FrameLayout; its map keeps what the code gives it. getMapAsync calls back on the
// main thread once the fragment's view exists. Not the real library.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<Consumer<GoogleMap>> pending = new ArrayList<Consumer<GoogleMap>>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF);
        if (map == null) map = new GoogleMap(view);
        else map.view = view;
        deliverLater();
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        whenReady(m -> callback.onMapReady(m));
    }

    private void whenReady(Consumer<GoogleMap> callback) {
        pending.add(callback);
        if (map != null) deliverLater();
    }

    /** Posted, so getView() already answers the view when the callbacks run. */
    private void deliverLater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null || getView() == null) return;
                List<Consumer<GoogleMap>> ready = new ArrayList<Consumer<GoogleMap>>(pending);
                pending.clear();
                for (Consumer<GoogleMap> c : ready) c.accept(map);
            }
        });
    }
}
