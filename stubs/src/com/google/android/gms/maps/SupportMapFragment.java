// Stand-in for the Google Maps Android API's SupportMapFragment: not a renderer. Its view is a
// plain coloured FrameLayout; its map (a c_2, i.e. a GoogleMap) keeps what the code gives it.
// getMapAsync / a(e) call back on the main thread once the fragment's view exists. Not the real
// library.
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
    private c_2 map;
    private final List<Consumer<c_2>> pending = new ArrayList<Consumer<c_2>>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF);
        if (map == null) map = new c_2(view);
        else map.view = view;
        deliverLater();
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        whenReady(m -> callback.onMapReady(m));
    }

    /** getMapAsync */
    public void a(final e callback) {
        whenReady(m -> callback.a(m));
    }

    private void whenReady(Consumer<c_2> callback) {
        pending.add(callback);
        if (map != null) deliverLater();
    }

    /** Posted, so getView() already answers the view when the callbacks run. */
    private void deliverLater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null || getView() == null) return;
                List<Consumer<c_2>> ready = new ArrayList<Consumer<c_2>>(pending);
                pending.clear();
                for (Consumer<c_2> c : ready) c.accept(map);
            }
        });
    }
}
