// Stand-in for Baidu Map SDK DistrictResult (not served here): a district's name and boundary lines.
package com.baidu.mapapi.search.district;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class DistrictResult extends SearchResult {
    String cityName;
    List<List<LatLng>> polylines = new ArrayList<>();

    public String getCityName() {
        return cityName;
    }

    public List<List<LatLng>> getPolylines() {
        return polylines;
    }
}
