/*
 * Copies a bundled asset into a res folder next to the app's files directory, and can mark a file
 * executable with chmod. copyAsset needs DeviceConfig.appContext to be set first; without it,
 * nothing is copied.
 */
package com.welmerio.sdk.billing.log;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetCopier {
    private static final String TAG = AssetCopier.class.getSimpleName();

    public static boolean copyAsset(String assetName, String saveFile) {
        if (DeviceConfig.appContext == null) {
            return false;
        }
        // Uses the parent of the files dir, so /data/data/pkg/files gives /data/data/pkg/res.
        String saveDir = DeviceConfig.appContext.getFilesDir().getParent() + File.separator + "res";
        File parentFile = new File(saveDir);
        if (!parentFile.exists()) {
            // A failed mkdirs is only logged here. The problem then shows up inside the try as an
            // IOException, and the method returns false.
            if (parentFile.mkdirs()) {
                Log.i(TAG, "create dirs success");
            } else {
                Log.i(TAG, "create dirs failed");
            }
        }
        File saveFileObj = new File(saveDir + File.separator + saveFile);
        if (saveFileObj.exists()) {
            saveFileObj.delete();
        }
        // saveFile may name a subpath such as bin/tool; its extra folder is created here.
        if (!saveFileObj.getParentFile().exists()) {
            saveFileObj.getParentFile().mkdirs();
        }
        try {
            InputStream in = DeviceConfig.appContext.getAssets().open(assetName);
            saveFileObj.createNewFile();
            BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(saveFileObj), 1024 * 1024);
            byte[] buffer = new byte[1024 * 1024];
            int len = in.read(buffer, 0, buffer.length);
            // read returns -1 at end of stream, which ends the loop. The 1 MB buffer moves the
            // asset in chunks of up to 1,048,576 bytes.
            while (len > 0) {
                out.write(buffer, 0, len);
                len = in.read(buffer, 0, buffer.length);
            }
            out.flush();
            in.close();
            out.close();
        } catch (IOException e) {
            Log.i(TAG, saveDir + "/" + assetName + " file error:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs chmod 755 through Runtime.exec without waiting for the process, so the mode may not be
     * set yet when this returns. A missing file is ignored, and exec errors are only printed.
     */
    public static void makeExecutable(File file) {
        if (!file.exists()) {
            return;
        }
        try {
            String command = "chmod 755 " + file.getAbsolutePath();
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
