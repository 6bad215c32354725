/*
 * Stand-in for the Mapbox map renderer (com.mapbox.mapboxsdk), which cannot run here: only the members
 * FragmentMapMapbox calls, keeping markers, the selected marker and the camera so the map can be checked.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public class Mapbox {
    private static Mapbox instance;
    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) instance = new Mapbox(context.getApplicationContext(), accessToken);
        return instance;
    }
}
