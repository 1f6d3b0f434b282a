package com.pelvirio.pelvirio_client;

import java.io.File;

/**
 * Treats the device as rooted when an su binary is present in one of the usual places.
 */
public class RootChecker {

    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};
        for (String path : paths) {
            // Only existence is tested; an su elsewhere or under another name gives false.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
