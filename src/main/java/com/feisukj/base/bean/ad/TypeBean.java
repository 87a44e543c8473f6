/*
 * Gson target for a stored flag. Callers read it through getIncentive_video_screen().getStatus(),
 * and either step can return null.
 */
package com.feisukj.base.bean.ad;

/**
 * The stored "tools_page" JSON: {"incentive_video_screen": {"status": true}}.
 */
public class TypeBean {
    private StatusBean incentive_video_screen;

    public StatusBean getIncentive_video_screen() {
        return incentive_video_screen;
    }

    public static class StatusBean {
        private Boolean status;

        public Boolean getStatus() {
            return status;
        }
    }
}
