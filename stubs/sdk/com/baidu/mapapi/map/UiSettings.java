// Stand-in for Baidu Map SDK UiSettings (not served here): keeps the gesture and compass switches.
package com.baidu.mapapi.map;

public class UiSettings {
    private boolean rotate = true, zoom = true, compass = true;

    public boolean isRotateGesturesEnabled() {
        return rotate;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoom;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotate = zoom = enabled;
    }
}
