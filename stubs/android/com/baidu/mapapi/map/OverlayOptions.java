// Stand-in for the Baidu map SDK's OverlayOptions: the common type of overlay options (MarkerOptions only here).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
