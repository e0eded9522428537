// Stand-in for the Baidu map SDK's MyLocationData: the own position shown on a BaiduMap.
package com.baidu.mapapi.map;

public class MyLocationData {
    public float accuracy;
    public double latitude;
    public double longitude;

    public static class Builder {
        private final MyLocationData data = new MyLocationData();

        public Builder accuracy(float accuracy) {
            data.accuracy = accuracy;
            return this;
        }

        public Builder latitude(double latitude) {
            data.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            data.longitude = longitude;
            return this;
        }

        /**
         * build returns one shared object each call; Baidu's SDK makes new ones.
         */
        public MyLocationData build() {
            return data;
        }
    }
}
