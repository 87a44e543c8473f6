/*
 * Pairs a byte count and a day timestamp with the strings used to show it. All four are set
 * independently, so changing traffic does not update num or unit.
 */
package com.valrobex.speed.bean;

/**
 * 流量：num + unit 是显示用的数值和单位，traffic 是字节数，time 是所属日期的时间戳
 */
public class TrafficBean {
    private String num;
    private String unit;
    /**
     * A long keeps counts above 2 GB, where an int would overflow past 2,147,483,647.
     */
    private long traffic;
    private long time;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public long getTraffic() {
        return traffic;
    }

    public void setTraffic(long traffic) {
        this.traffic = traffic;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
