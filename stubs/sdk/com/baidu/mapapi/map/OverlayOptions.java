// Stand-in for Baidu Map SDK OverlayOptions (not served here): describes an overlay for BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay newOverlay();
}
