package com.feisukj.base.bean.ping;

/**
 * One game of the game ping list: its icon URL, name and the address to ping.
 */
public class GameItemBean {
    private String icon;
    private String title;
    private String address;

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }
}
