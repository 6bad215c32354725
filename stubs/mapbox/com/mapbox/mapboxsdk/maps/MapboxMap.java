/*
 * Stand-in for the Mapbox map renderer's MapboxMap: keeps the markers, the selected ones, the style
 * and the camera, and calls the listeners as the real map would.
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Marker> selected = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnInfoWindowCloseListener onInfoWindowClose;
    private OnMarkerClickListener onMarkerClick;
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private String style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Only keeps the string, while the real map loads the style from it asynchronously; nothing is
     * loaded or drawn here.
     */
    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowClose = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        marker.setMapboxMap(this, mapView);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        selected.remove(marker);
        mapView.invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Selecting a marker shows its info window and closes the others. */
    public void selectMarker(Marker marker) {
        if (selected.contains(marker)) return;
        for (Marker other : new ArrayList<>(selected)) other.hideInfoWindow();
        selected.add(marker);
        marker.showInfoWindow(this, mapView);
    }

    public void deselectMarker(Marker marker) {
        if (selected.remove(marker) && onInfoWindowClose != null) onInfoWindowClose.onInfoWindowClose(marker);
    }

    public List<Marker> getSelectedMarkers() {
        return new ArrayList<>(selected);
    }

    /**
     * Jumps to the new position at once and calls each move listener a single time, while the real
     * map animates over a default duration and calls move listeners repeatedly as it moves.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
        for (OnCameraMoveListener listener : cameraMoveListeners) listener.onCameraMove();
        mapView.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** A tap on a marker: the listener decides, and unless it consumes the tap the marker is selected. */
    void onMarkerTap(Marker marker) {
        if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker)) selectMarker(marker);
    }

    public void onInfoWindowTap(Marker marker) {
        if (onInfoWindowClick == null || !onInfoWindowClick.onInfoWindowClick(marker)) marker.hideInfoWindow();
    }
}
