/*
 * Gson target for the app ping list: one data object holding four category lists of AppItemBean.
 * Field names must match the JSON keys, since a key that doesn't match leaves that list null.
 */
package com.feisukj.base.bean.ping;

import java.util.List;

/**
 * The stored "app_list" JSON: {"data": {"games": [...], "video": [...], "social": [...],
 * "train_tickets": [...]}}; a missing list stays null.
 */
public class AppListBean {
    /**
     * Null when the JSON has no data object.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<AppItemBean> games;
        private List<AppItemBean> video;
        private List<AppItemBean> social;
        private List<AppItemBean> train_tickets;

        public List<AppItemBean> getGames() {
            return games;
        }

        public List<AppItemBean> getVideo() {
            return video;
        }

        public List<AppItemBean> getSocial() {
            return social;
        }

        public List<AppItemBean> getTrain_tickets() {
            return train_tickets;
        }
    }
}
