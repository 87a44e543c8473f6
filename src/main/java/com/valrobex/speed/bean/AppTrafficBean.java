/*
 * Plain holder for one app's data row: package name, label, uid and a byte count. Each is set
 * separately with no checks, so unset strings stay null and unset numbers stay 0.
 */
package com.valrobex.speed.bean;

/**
 * 单个应用的移动数据用量
 */
public class AppTrafficBean {
    private String packName;
    private String name;
    private int uid;
    /** 接收字节数 */
    private long traffic;

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getTraffic() {
        return traffic;
    }

    public void setTraffic(long traffic) {
        this.traffic = traffic;
    }
}
