package com.feisukj.base.bean.ping;

/**
 * One row of the app ping list: a section title (isTitle true) or an app with the address to
 * ping. An empty address marks the user-defined entry.
 */
public class AppItemBean {
    private String type;
    private String title;
    private String address;
    private String icon;
    private Boolean isTitle;

    public AppItemBean(String type, String title, String address, String icon, Boolean isTitle) {
        this.type = type;
        this.title = title;
        this.address = address;
        this.icon = icon;
        this.isTitle = isTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public Boolean getIsTitle() {
        return isTitle;
    }
}
