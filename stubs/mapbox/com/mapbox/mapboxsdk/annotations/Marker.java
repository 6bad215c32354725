/* Stand-in for the Mapbox map renderer's Marker: a point on the map with an icon and an info window. */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {
    private final LatLng position;
    private final String title, snippet;
    private final Icon icon;
    private InfoWindow infoWindow;
    private MapboxMap map;
    private MapView mapView;

    Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Icon getIcon() {
        return icon;
    }

    /** Null until the window is first shown. */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    /** Called by the map that adds the marker. */
    public void setMapboxMap(MapboxMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    public InfoWindow showInfoWindow(MapboxMap map, MapView mapView) {
        if (infoWindow == null) {
            infoWindow = new InfoWindow(this, mapView);
            infoWindow.getView().setOnClickListener(v -> map.onInfoWindowTap(this));
        }
        mapView.showInfoWindow(infoWindow);
        return infoWindow;
    }

    public void hideInfoWindow() {
        if (infoWindow != null && mapView != null) mapView.hideInfoWindow(infoWindow);
        if (map != null) map.deselectMarker(this);
    }

    public void remove() {
        hideInfoWindow();
        if (map != null) map.removeMarker(this);
    }
}
