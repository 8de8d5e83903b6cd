package com.valdanex.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reports whether a package with the given name is installed on the device.
 */
public class InstalledApplicationChecker {

    /**
     * Returns false only when no such package is found.
     */
    public static boolean isAppInstalled(Context ctx, String packageName){
        PackageManager pm = ctx.getPackageManager();
        boolean appInstalled = true;
        try{
            // The returned info is unused; only whether the lookup throws matters.
            pm.getApplicationInfo(packageName, 0);
        }catch (PackageManager.NameNotFoundException e){
            appInstalled = false;
        }

        return appInstalled;
    }
}
