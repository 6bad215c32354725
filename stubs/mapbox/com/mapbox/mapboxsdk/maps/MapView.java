/*
 * Stand-in for the Mapbox map renderer's MapView: draws no tiles, only each marker's icon on a plain
 * background around the camera's target, and turns a tap on an icon into a marker click.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.InfoWindow;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4D8);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    /** Like the real view, the map is handed over after the call returns. */
    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    /**
     * Where a point shows on the view, in px: 256 dp * 2^zoom for 360 degrees (the real renderer also
     * measures in density-independent pixels), the target in the middle.
     */
    public PointF toScreenLocation(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        LatLng target = camera.target == null ? point : camera.target;
        double scale = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom) / 360;
        return new PointF((float) (getWidth() / 2.0 + (point.getLongitude() - target.getLongitude()) * scale),
                (float) (getHeight() / 2.0 - (point.getLatitude() - target.getLatitude()) * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.getMarkers()) {
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon == null) continue;
            PointF p = toScreenLocation(marker.getPosition());
            canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        for (Marker marker : map.getMarkers()) {
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            int w = icon == null ? 24 : icon.getWidth(), h = icon == null ? 48 : icon.getHeight();
            PointF p = toScreenLocation(marker.getPosition());
            if (Math.abs(event.getX() - p.x) <= w / 2f && event.getY() <= p.y && event.getY() >= p.y - h) {
                map.onMarkerTap(marker);
                return true;
            }
        }
        return true;
    }

    public void showInfoWindow(InfoWindow window) {
        if (window.getView().getParent() == null) addView(window.getView(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void hideInfoWindow(InfoWindow window) {
        removeView(window.getView());
    }
}
