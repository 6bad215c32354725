/* Stand-in for the Mapbox map renderer's CameraUpdate: the camera position a move ends at. */
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
    CameraPosition getCameraPosition();
}
