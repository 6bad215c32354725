/*
 * Spherical geometry on a sphere of radius 6371 km: great-circle distance by the law of cosines,
 * and the initial bearing in degrees clockwise from north, with all inputs in degrees.
 */
package by.pelroria.dark123us.vdutils;

public class GeoUtils {
    private static int EARTH_RADIUS_KM = 6371;
    public static int MILLION = 1000000;

    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        double dlon = Math.toRadians(lon2 - lon1);
        // Rounding can push the cosine of a zero angle just above 1, where acos gives NaN.
        double distance = Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dlon)));
        // Angle in radians times the radius gives km, e.g. two equator points 1° of longitude
        // apart: acos(cos 1°) ≈ 0.01745 × 6371 ≈ 111.2 km.
        return distance * EARTH_RADIUS_KM;
    }

    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        double dlon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dlon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlon);
        return radToBearing(Math.atan2(y, x));
    }

    public static double radToBearing(double rad) {
        // atan2 gives -180°..180°; adding 360 and taking the remainder maps it to [0, 360), e.g.
        // -90° becomes 270°.
        return (Math.toDegrees(rad) + 360) % 360;
    }
}
