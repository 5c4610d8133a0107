// Stand-in for Baidu Map SDK Overlay (not served here): something added to a BaiduMap; keeps its extra info and can remove itself.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
    BaiduMap map;
    private Bundle extraInfo;

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void remove() {
        if (map != null) map.getOverlays().remove(this);
        map = null;
    }
}
