/* Stand-in for the Mapbox map renderer's LatLngBounds: the box around the points included. */
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    public final double south, west, north, east;

    private LatLngBounds(double south, double west, double north, double east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    public LatLng getCenter() {
        return new LatLng((south + north) / 2, (west + east) / 2);
    }

    public static class Builder {
        private double south = 90, west = 180, north = -90, east = -180;
        private int count;

        public Builder include(LatLng point) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
            count++;
            return this;
        }

        /** Like the real builder, it needs at least two points. */
        public LatLngBounds build() {
            // The real builder throws InvalidLatLngBoundsException with this message, while this
            // stub throws IllegalStateException instead.
            if (count < 2) throw new IllegalStateException("Cannot create a LatLngBounds from " + count + " items");
            return new LatLngBounds(south, west, north, east);
        }
    }
}
