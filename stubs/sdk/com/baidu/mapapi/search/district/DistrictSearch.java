// Stand-in for Baidu Map SDK DistrictSearch (not served here): offline, it knows a coarse boundary (a few points, closed)
// of the regions the seed data names; any other name answers RESULT_NOT_FOUND with no lines. Answers come later on the
// main looper, as the SDK's do.
package com.baidu.mapapi.search.district;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistrictSearch {
    /** Boundary points by region name, as latitude, longitude pairs. */
    private static final Map<String, double[]> BOUNDARIES = new HashMap<>();

    static {
        BOUNDARIES.put("杭州市", new double[]{30.42, 118.95, 30.57, 119.65, 30.40, 120.33, 30.33, 120.72, 30.05, 120.60,
                29.75, 120.20, 29.55, 119.95, 29.19, 119.55, 29.35, 118.60, 29.85, 118.35, 30.20, 118.65});
        BOUNDARIES.put("浙江省", new double[]{31.18, 120.90, 30.85, 121.90, 30.10, 122.40, 29.30, 122.10, 28.50, 121.70,
                27.70, 121.10, 27.05, 120.45, 27.20, 119.60, 27.70, 118.80, 28.30, 118.20, 29.25, 118.05, 30.00, 118.40,
                30.55, 119.20, 31.00, 119.60});
    }

    private OnGetDistricSearchResultListener listener;

    public static DistrictSearch newInstance() {
        return new DistrictSearch();
    }

    public void setOnDistrictSearchListener(OnGetDistricSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchDistrict(DistrictSearchOption option) {
        DistrictResult result = new DistrictResult();
        result.cityName = option.cityName;
        double[] points = option.cityName == null ? null : BOUNDARIES.get(option.cityName);
        if (points == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            List<LatLng> line = new ArrayList<>();
            for (int i = 0; i < points.length; i += 2) line.add(new LatLng(points[i], points[i + 1]));
            line.add(line.get(0));
            result.polylines.add(line);
        }
        OnGetDistricSearchResultListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l != null) l.onGetDistrictResult(result);
        });
        return true;
    }
}
