/*
 * Stand-in for the ad service's com.feisukj.ad.BackDialog, outside code that no package registry
 * serves. A plain dialog asking whether to leave: "退出" finishes the activity, "取消" closes
 * the dialog.
 */
package com.feisukj.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class BackDialog {

    private final AlertDialog dialog;

    public BackDialog(final Activity activity) {
        dialog = new AlertDialog.Builder(activity)
                .setMessage("确定要退出吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
