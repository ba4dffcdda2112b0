package com.lorsalix.mamamia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限检查与申请
 */
public class PermissionHelper {

    private final Context context;

    private PermissionHelper(Context context) {
        this.context = context;
    }

    public static PermissionHelper of(Context context) {
        return new PermissionHelper(context);
    }

    /**
     * Asks for the permissions not granted yet; only an Activity can ask, and only with a
     * requestCode >= 0 (the answer comes to its onRequestPermissionsResult).
     * @return true when all are already granted
     */
    public boolean requestPermissions(int requestCode, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        if (requestCode >= 0 && context instanceof Activity)
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
