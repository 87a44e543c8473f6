/*
 * Gson target for the game ping list. Both data and cars are null when their keys are absent.
 */
package com.feisukj.base.bean.ping;

import java.util.List;

/**
 * The stored "game_list" JSON: {"data": {"cars": [...]}}.
 */
public class GameListBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<GameItemBean> cars;

        public List<GameItemBean> getCars() {
            return cars;
        }
    }
}
