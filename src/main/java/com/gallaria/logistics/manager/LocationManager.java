/*
 * Keeps one shared AMap location client that reports a fix every 60 seconds. Each successful fix
 * is sent to the server as a GET request. The cached coordinates and address are refreshed when
 * the fix has moved, and every registered listener gets six address strings plus the coordinates.
 * A failed fix passes its error code and detail to the listeners instead. clear stops the client,
 * drops the listeners and zeroes the coordinates; startLocation can then begin again.
 */
package com.gallaria.logistics.manager;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.gallaria.logistics.config.Constant;
import com.gallaria.logistics.listener.LocationChangedListener;
import com.gallaria.logistics.util.HttpUtils;
import com.gallaria.logistics.util.TimeUtils;
import com.gallaria.logistics.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LocationManager implements AMapLocationListener {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static LocationManager insatance;
    //声明mlocationClient对象
    private AMapLocationClient mLocationClient = null;
    /**
     * Address from the last fix whose coordinates differed from the cached ones.
     */
    private String address;//实时位置地址

    /**
     * 0 before the first successful fix and again after clear.
     */
    private double latitude, longitude;

    private List<LocationChangedListener> mLocationChangedListeners = new ArrayList<>();

    /**
     * Filled from getCity of each successful fix, not from getProvince.
     */
    private String province;

    private LocationManager() {
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }


    /**
     * The lock is taken only while no instance exists yet, so later calls return without locking.
     */
    public static LocationManager getInstance() {
        if (insatance == null) {
            synchronized (LocationManager.class) {
                if (insatance == null) {
                    insatance = new LocationManager();
                }
            }
        }
        return insatance;
    }

    /**
     * Does nothing while a client exists, so repeated calls never start a second client. After
     * clear, a new one is built.
     */
    public void startLocation() {
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(Utils.getContext());
            mLocationClient.setLocationOption(getDefaultOption());
            //设置定位监听
            mLocationClient.setLocationListener(this);

            //启动定位
            mLocationClient.startLocation();
        }
    }

    /**
     * Battery-saving mode without GPS priority, a 3000 ms HTTP timeout and repeated fixes every
     * 60000 ms with reverse-geocoded addresses. The protocol setter is static, so it applies to
     * all option objects.
     */
    private AMapLocationClientOption getDefaultOption() {
        //声明mLocationOption对象
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        //可选，设置定位模式
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //可选，设置是否gps优先
        mOption.setGpsFirst(false);
        //可选，设置网络请求超时时间
        mOption.setHttpTimeOut(3000);
        //可选，设置定位间隔
        mOption.setInterval(60000);
        //可选，设置是否返回逆地理地址信息
        mOption.setNeedAddress(true);
        //可选，设置是否单次定位
        mOption.setOnceLocation(false);
        //可选，设置是否等待wifi刷新
        mOption.setOnceLocationLatest(false);
        //可选，设置是否使用传感器
        mOption.setSensorEnable(false);
        //可选，设置定位请求协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);

        return mOption;
    }

    /**
     * Filled once, from the first successful fix, and never refreshed; clear leaves it as is. It
     * stays null until that fix.
     */
    private List<String> locationList;

    public List<String> getLocationList() {
        return locationList;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // Only error code 0 takes the success path; any other code goes to each listener's
            // onLocationFailed.
            if (amapLocation.getErrorCode() == 0) {
                setProvince(amapLocation.getCity());
                //可在其中解析amapLocation获取相应内容。
                post(amapLocation.getLatitude(), amapLocation.getLongitude());
                // The report above goes out on every successful fix. The cache changes only when a
                // coordinate differs by exact double comparison: latitude unchanged but longitude
                // new still updates both values and the address.
                if (latitude != amapLocation.getLatitude() ||
                        longitude != amapLocation.getLongitude()) {
                    latitude = amapLocation.getLatitude();
                    longitude = amapLocation.getLongitude();
                    address = amapLocation.getAddress();
                } else {
                    Log.d("Location", "定位相同,不定位");
                }
                if (locationList == null) {
                    locationList = new ArrayList<>();
                    locationList.add(address);
                    // Entries are concatenated with no separator and run from most to least
                    // specific. For province P, city C and district D, the fourth entry is "PCD".
                    locationList.add(amapLocation.getProvince() + amapLocation.getCity() + amapLocation.getDistrict() + amapLocation.getStreet() + amapLocation.getAoiName());
                    locationList.add(amapLocation.getProvince() + amapLocation.getCity() + amapLocation.getDistrict() + amapLocation.getStreet());
                    locationList.add(amapLocation.getProvince() + amapLocation.getCity() + amapLocation.getDistrict());
                    locationList.add(amapLocation.getProvince() + amapLocation.getCity());
                    locationList.add(amapLocation.getProvince());
                }
                // Each listener gets its own new list, so changing it affects neither other
                // listeners nor locationList. The first entry is the cached address, which may
                // date from an earlier fix when the coordinates did not change.
                for (LocationChangedListener listener : mLocationChangedListeners) {
                    List<String> strings = new ArrayList<>();
                    strings.add(address);
                    strings.add(amapLocation.getProvince() + amapLocation.getCity() + amapLocation.getDistrict() + amapLocation.getStreet() + amapLocation.getAoiName());
                    strings.add(amapLocation.getProvince() + amapLocation.getCity() + amapLocation.getDistrict() + amapLocation.getStreet());
                    strings.add(amapLocation.getProvince() + amapLocation.getCity() + amapLocation.getDistrict());
                    strings.add(amapLocation.getProvince() + amapLocation.getCity());
                    strings.add(amapLocation.getProvince());
                    listener.onLocationChanged(strings, latitude, longitude);
                }
            } else {
                //显示错误信息
                Log.e("Location", "出错消息：" + amapLocation.getErrorInfo() + "\n错误码:" + amapLocation.getErrorCode() + "\n错误的细节" + amapLocation.getLocationDetail());
                for (LocationChangedListener listener : mLocationChangedListeners) {
                    listener.onLocationFailed(amapLocation.getErrorCode(), amapLocation.getLocationDetail());
                }
            }
        }
    }

    public void registerLocationListener(LocationChangedListener listener) {
        // contains uses equals, so the same listener registered twice is kept once.
        if (!mLocationChangedListeners.contains(listener)) {
            mLocationChangedListeners.add(listener);
        }
    }

    public void unregisterLocationListener(LocationChangedListener listener) {
        if (mLocationChangedListeners.contains(listener)) {
            mLocationChangedListeners.remove(listener);
        }
    }

    /**
     * After this, the next fix always counts as moved, unless it is exactly (0, 0).
     */
    public void clear() {
        Log.e("Location", "这里清除定位");
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        if (mLocationChangedListeners.size() > 0) {
            mLocationChangedListeners.clear();
        }
        longitude = 0;
        latitude = 0;
    }

    /**
     * Builds a new OkHttpClient on each call and sends a GET request carrying longitude, latitude
     * and the current time, followed by the HttpUtils.doGet string. It is enqueued asynchronously;
     * a failure is only logged.
     */
    private void post(double latitude, double longitude) {
        //1.创建OKHTTPCLIENT
        OkHttpClient okHttpClient = new OkHttpClient();
        //2. 创建request
        Request request = new Request.Builder().url(Constant.getServerPath() + "/travel/report?longitude=" + longitude + "&latitude=" + latitude + "&reportTime=" + TimeUtils.getNowTimeString() + HttpUtils.doGet())
                .get()
                .build();
        //3. 创建执行体
        Call call = okHttpClient.newCall(request);
        //4.执行
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("", "上传位置信息失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.isSuccessful();
            }
        });
    }
}
