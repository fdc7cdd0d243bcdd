/*
 * Answers two device questions: is a process with a given name in ActivityManager's running app
 * list, and does PackageManager know a given package.
 */
package com.welmerio.sdk.billing.log;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;

public class AppCheck {
    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        // A null list is read as not running.
        if (procList == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo proc : procList) {
            // Exact, case-sensitive match on the full process name. A null processName never
            // matches, so the method returns false.
            if (proc.processName.equals(processName))
                return true;
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        // A null or empty name skips the lookup and reports not installed.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                // This call either succeeds or throws NameNotFoundException. The
                // GET_UNINSTALLED_PACKAGES flag also lets it find packages that were removed but
                // kept their data.
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                isInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                isInstalled = false;
            }
        }
        return isInstalled;
    }
}
