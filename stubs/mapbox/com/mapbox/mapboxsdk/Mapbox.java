/*
 * Stand-in for the Mapbox map renderer (com.mapbox.mapboxsdk), which cannot run here: only the members
 * FragmentMapMapbox calls, keeping markers, the selected marker and the camera so the map can be checked.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public class Mapbox {
    private static final Mapbox instance = new Mapbox();

    /** Nothing to set up: the stand-in needs no token and loads no tiles. */
    public static Mapbox getInstance(Context context, String accessToken) {
        return instance;
    }
}
