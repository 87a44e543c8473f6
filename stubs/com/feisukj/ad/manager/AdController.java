/*
 * Stand-in for the ad service's com.feisukj.ad.manager.AdController, outside code that no package
 * registry serves. It shows no ad: the calls are accepted and do nothing.
 */
package com.feisukj.ad.manager;

import android.app.Activity;
import android.view.ViewGroup;

public class AdController {

    private AdController() {
    }

    /**
     * Would show the page's ad in the container; shows nothing.
     */
    public void show() {
    }

    /**
     * Would play the full-screen video ad for key; plays nothing.
     */
    public void showFullVideo(String key) {
    }

    public void destroy() {
    }

    public static class Builder {

        /**
         * activity and page name where the ad would go.
         */
        public Builder(Activity activity, String page) {
        }

        public Builder setContainer(ViewGroup container) {
            return this;
        }

        public AdController create() {
            return new AdController();
        }
    }
}
