package com.feisukj.base.util.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.hjq.permissions.XXPermissions;

/**
 * Runs an action that needs runtime permissions once they are held.
 */
public class PermissionUtils {

    private static final int REQUEST_CODE = 0x5A1;

    private static String[] pendingPermissions;
    private static PermissionCallBack pendingCallBack;

    public interface PermissionCallBack {
        void onGranted();
    }

    /**
     * Runs callBack at once when every permission is held. Otherwise shows reason and, on
     * confirmation, asks for the permissions; callBack then runs once they are granted (the
     * result reaches BaseActivity.onRequestPermissionsResult).
     */
    public static void askPermission(Context context, String reason, final String[] permissions,
                                     final PermissionCallBack callBack) {
        if (XXPermissions.isGranted(context, permissions)) {
            callBack.onGranted();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("权限申请")
                .setMessage(reason)
                .setNegativeButton("取消", null);
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingPermissions = permissions;
                    pendingCallBack = callBack;
                    ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                }
            });
        }
        builder.show();
    }

    /**
     * Called with every permission result; runs the waiting action when its permissions are now
     * held.
     */
    public static void onRequestPermissionsResult(Context context, int requestCode) {
        if (requestCode != REQUEST_CODE || pendingCallBack == null) {
            return;
        }
        PermissionCallBack callBack = pendingCallBack;
        String[] permissions = pendingPermissions;
        pendingCallBack = null;
        pendingPermissions = null;
        if (XXPermissions.isGranted(context, permissions)) {
            callBack.onGranted();
        }
    }
}
