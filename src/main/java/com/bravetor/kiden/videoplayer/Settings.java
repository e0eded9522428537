/*
 * Holds four constant key strings; the class itself stores or reads no settings.
 */
package com.bravetor.kiden.videoplayer;

public class Settings {
    public static final String USEHARD = "useharddecode";
    public static final String USESOFT = "usesoftdecode";
    public static final String USENUM = "usenum";
    public static final String USESIZE = "usesize";
}
