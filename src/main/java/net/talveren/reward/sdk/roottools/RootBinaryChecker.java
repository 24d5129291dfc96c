/*
 * Checks for an su binary by testing a fixed list of directories for a file named su, returning
 * true if at least one holds it. Every directory is checked even after a hit, and the log calls
 * print nothing.
 */
package net.talveren.reward.sdk.roottools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RootBinaryChecker
{
    private static String logTag = "GreeReward";
    public static boolean rooted = false;

    // Logging is disabled; the message is only checked.
    public static void log(String msg)
    {
        if(msg != null) {
            msg.equals("");
        }
    }

    public static boolean hasSuBinary()
    {
        List result = new ArrayList();
        boolean returnValue = false;
        log("Checking for su");
        log("Trying second method");
        log("Checking for su");

        // Each entry ends with a slash so appending "su" forms the file path, e.g. "/system/xbin/"
        // becomes "/system/xbin/su".
        String knownRootAppsPaths[] = {
            "/sbin/", "/system/bin/", "/system/xbin/", "/system/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/", "/data/local/xbin/", "/data/local/bin/", "/vendor/bin/"
        };
        for(int i = 0; i < knownRootAppsPaths.length; i++)
        {
            String rootPath = knownRootAppsPaths[i];
            // File.exists() also gives false when the file's presence cannot be determined, so
            // such a directory counts as no su.
            boolean fileExists = new File(rootPath + "su").exists();
            if(fileExists)
            {
                log("su was found here: " + rootPath);
                result.add(rootPath);
                returnValue = true;
            } else
            {
                log("su was NOT found here: " + rootPath);
            }
        }

        Collections.reverse(result);

        return returnValue;
    }
}
