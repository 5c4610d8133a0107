// Stand-in for Baidu Map SDK DistrictSearchOption (not served here): names the city to look up.
package com.baidu.mapapi.search.district;

public class DistrictSearchOption {
    String cityName;

    public DistrictSearchOption cityName(String cityName) {
        this.cityName = cityName;
        return this;
    }
}
