/* Stand-in for the Mapbox map renderer's CameraUpdateFactory. */
package com.mapbox.mapboxsdk.camera;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return () -> position;
    }

    /**
     * Centres on the bounds, at the largest whole zoom level at which their wider side still fits
     * the display's width after the padding, both in px (the scale of MapView.toScreenLocation:
     * 256 dp * 2^zoom for 360 degrees).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        double span = Math.max(bounds.north - bounds.south, bounds.east - bounds.west);
        double zoom = span <= 0 ? 20 : Math.floor(Math.log(Math.max(1, display.widthPixels - 2 * padding) * 360
                / (256 * display.density * span)) / Math.log(2));
        return () -> new CameraPosition(bounds.getCenter(), Math.max(0, Math.min(20, zoom)));
    }
}
