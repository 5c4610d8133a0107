// Stand-in for Baidu Map SDK DistrictSearch (not served here): holds no district data, so every search answers RESULT_NOT_FOUND with no lines, later on the main looper.
package com.baidu.mapapi.search.district;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class DistrictSearch {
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
        result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        OnGetDistricSearchResultListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l != null) l.onGetDistrictResult(result);
        });
        return true;
    }
}
