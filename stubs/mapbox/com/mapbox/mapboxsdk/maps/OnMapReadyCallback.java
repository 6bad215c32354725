/* Stand-in for the Mapbox map renderer's OnMapReadyCallback. */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
