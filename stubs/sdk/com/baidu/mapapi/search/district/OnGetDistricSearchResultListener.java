// Stand-in for Baidu Map SDK OnGetDistricSearchResultListener (not served here): receives a district search result.
package com.baidu.mapapi.search.district;

public interface OnGetDistricSearchResultListener {
    void onGetDistrictResult(DistrictResult result);
}
