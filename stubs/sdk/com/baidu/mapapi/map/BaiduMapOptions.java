// Stand-in for Baidu Map SDK BaiduMapOptions (not served here): options for a map view; nothing is drawn here, so they are not kept.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
    public BaiduMapOptions mapType(int mapType) {
        return this;
    }

    public BaiduMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public BaiduMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public BaiduMapOptions logoPosition(LogoPosition position) {
        return this;
    }
}
