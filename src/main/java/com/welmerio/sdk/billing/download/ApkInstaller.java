/*
 * Opens an APK at a file path with whatever activity views Android package archives, normally the
 * system's package installer.
 */
package com.welmerio.sdk.billing.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkInstaller {

    /**
     * 启动系统安装程序安装该文件
     */
    public static void install(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // The installer starts as a new task instead of joining the caller's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
