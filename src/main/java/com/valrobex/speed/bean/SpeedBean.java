/*
 * Holds one speed test result as plain fields set one by one. Being Serializable lets the whole
 * object go into an Intent extra, and every field here is a primitive or a String. Speeds are
 * bytes per second: for example, 1,250,000 B/s times 8 is 10,000,000 bits per second, or 10 Mbps.
 */
package com.valrobex.speed.bean;

import java.io.Serializable;

/**
 * 一次测速的结果，保存在数据库中，也整个放进 Intent 传给结果页
 */
public class SpeedBean implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
     * class. Changing it makes objects serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * timestamp and the formatted time string are set independently, so nothing here keeps them in
     * step.
     */
    private long timestamp;
    private String time;
    private int pingTime;
    /** 下载速度，字节/秒 */
    private long downSpeed;
    /** 上传速度，字节/秒 */
    private long upSpeed;
    /** 1 WiFi，0 移动网络 */
    private int type;
    /**
     * linkSpeed and the speeds above use different units, Mbps against bytes per second, so they
     * can't be compared directly.
     */
    private String title;
    /** WiFi 连接速度，Mbps */
    private int linkSpeed;
    private String outIP;
    private String inIP;
    private String operator;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getPingTime() {
        return pingTime;
    }

    public void setPingTime(int pingTime) {
        this.pingTime = pingTime;
    }

    public long getDownSpeed() {
        return downSpeed;
    }

    public void setDownSpeed(long downSpeed) {
        this.downSpeed = downSpeed;
    }

    public long getUpSpeed() {
        return upSpeed;
    }

    public void setUpSpeed(long upSpeed) {
        this.upSpeed = upSpeed;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(int linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public String getOutIP() {
        return outIP;
    }

    public void setOutIP(String outIP) {
        this.outIP = outIP;
    }

    public String getInIP() {
        return inIP;
    }

    public void setInIP(String inIP) {
        this.inIP = inIP;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
