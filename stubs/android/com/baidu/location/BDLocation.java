// Stand-in for the Baidu location SDK's BDLocation: the position given by the settings kiden.latitude, kiden.longitude, kiden.city, kiden.cityCode, kiden.address.
package com.baidu.location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK, whose BDLocation carries a measured fix, every value here comes from system
 * properties or fixed defaults, and the type is only TypeGpsLocation or TypeNetWorkLocation,
 * chosen by the option's GPS setting.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private final int locType;
    private final double latitude = Double.parseDouble(System.getProperty("kiden.latitude", "22.566165579"));
    private final double longitude = Double.parseDouble(System.getProperty("kiden.longitude", "113.1265005936"));
    private Address address;
    private String cityCode;
    private List<Poi> poiList;

    BDLocation(LocationClientOption option) {
        locType = option.openGps ? TypeGpsLocation : TypeNetWorkLocation;
        if (option.needAddress) {
            address = new Address();
            address.city = System.getProperty("kiden.city", "江门市");
            address.district = "";
            address.street = System.getProperty("kiden.address", "蓬江区建设路1号");
            address.streetNumber = "";
            cityCode = System.getProperty("kiden.cityCode", "302");
        }
        if (option.needPoiList) {
            poiList = new ArrayList<>();
            for (String row : PoiSearch.PLACES) {
                String[] f = row.split("\\|");
                if (new LatLng(latitude, longitude).distanceTo(new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]))) <= 5000) {
                    poiList.add(new Poi(f[0]));
                }
            }
        }
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Null unless the client's option asked for the address, as are the other address getters. */
    public Address getAddress() {
        return address;
    }

    public String getCity() {
        return address == null ? null : address.city;
    }

    public String getCityCode() {
        return cityCode;
    }

    /** The places of PoiSearch's table within 5 km; null unless the client's option asked for them. */
    public List<Poi> getPoiList() {
        return poiList;
    }

    public String getAddrStr() {
        return address == null ? null : address.city + address.street;
    }
}
