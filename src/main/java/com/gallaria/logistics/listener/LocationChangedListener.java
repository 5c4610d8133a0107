package com.gallaria.logistics.listener;

import java.util.List;

/**
 * Told by LocationManager about each new position or failed fix.
 */
public interface LocationChangedListener {

    /**
     * addrs runs from the full address down to the province alone.
     */
    void onLocationChanged(List<String> addrs, double lat, double lng);

    void onLocationFailed(int code, String detail);
}
