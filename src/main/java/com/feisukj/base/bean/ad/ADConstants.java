package com.feisukj.base.bean.ad;

/**
 * Keys of the six tool tiles; each names the SPUtil entry that holds the tile's unlock time.
 */
public class ADConstants {
    public static final String cengwang = "cengwang";
    public static final String pingapp = "pingapp";
    public static final String wifitest = "wifitest";
    public static final String trafficjk = "trafficjk";
    public static final String pinggame = "pinggame";
    public static final String netzd = "netzd";
}
