// Stand-in for Baidu Map SDK MapStatusUpdate (not served here): a change of centre and/or zoom applied to the current status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
    LatLng target;
    float zoom = Float.NaN;
    float zoomBy;
    LatLngBounds bounds;

    MapStatus applyTo(MapStatus current, float minZoom, float maxZoom) {
        LatLng t = target != null ? target : current.target;
        float z = Float.isNaN(zoom) ? current.zoom + zoomBy : zoom;
        if (bounds != null && bounds.northeast != null) {
            t = bounds.getCenter();
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            // No projection here: the zoom is the level at which the span covers about one 256-px tile.
            z = span > 0 ? (float) (Math.log(360 / span) / Math.log(2)) : maxZoom;
        }
        return new MapStatus(t, Math.max(minZoom, Math.min(maxZoom, z)));
    }
}
