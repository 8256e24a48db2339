// Stand-in for Play services maps: Marker, one marker kept by the map stand-in.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Asked for the info window when showInfoWindow is called. */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);
    }

    private final InfoWindowHost host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final boolean visible;

    public Marker(MarkerOptions options, InfoWindowHost host) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
