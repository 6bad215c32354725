/* Stand-in for the Mapbox map renderer's InfoWindow: a marker's title and snippet shown over the map. */
package com.mapbox.mapboxsdk.annotations;

import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

public class InfoWindow {
    private final Marker marker;
    private final TextView view;

    InfoWindow(Marker marker, MapView mapView) {
        this.marker = marker;
        view = new TextView(mapView.getContext());
        view.setBackgroundColor(0xFFFFFFFF);
        view.setTextColor(0xFF000000);
        update();
    }

    public TextView getView() {
        return view;
    }

    public void update() {
        view.setText(marker.getTitle() + "\n" + marker.getSnippet());
    }
}
