// Stand-in for AMap location SDK AMapLocation (not served here): one fix (position and address parts) or a failure (error code and info).
package com.amap.api.location;

public class AMapLocation {
    private int errorCode;
    private String errorInfo = "";
    private double latitude, longitude;
    private String address = "", province = "", city = "", district = "", street = "", aoiName = "";

    /** A successful fix; the address parts are empty until set. */
    public AMapLocation(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    /** A failed fix. */
    public AMapLocation(int errorCode, String errorInfo) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public void setAddressParts(String province, String city, String district, String street, String aoiName) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
        this.aoiName = aoiName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getLocationDetail() {
        return errorInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAoiName() {
        return aoiName;
    }
}
