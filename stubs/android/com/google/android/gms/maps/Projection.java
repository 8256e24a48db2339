// Stand-in for Play services maps: Projection between map coordinates and view pixels, in Web
// Mercator with 256-pixel tiles around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** World x of a longitude at zoom 0, 0..256. */
    static double worldX(double longitude) {
        return 256.0 * (longitude + 180.0) / 360.0;
    }

    /** World y of a latitude at zoom 0, 0..256. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 256.0 * (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI));
    }

    public Point toScreenLocation(LatLng location) {
        double scale = Math.pow(2, camera.zoom);
        double x = (worldX(location.longitude) - worldX(camera.target.longitude)) * scale + width / 2.0;
        double y = (worldY(location.latitude) - worldY(camera.target.latitude)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, camera.zoom);
        double wx = worldX(camera.target.longitude) + (point.x - width / 2.0) / scale;
        double wy = worldY(camera.target.latitude) + (point.y - height / 2.0) / scale;
        double longitude = wx / 256.0 * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * wy / 256.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }
}
