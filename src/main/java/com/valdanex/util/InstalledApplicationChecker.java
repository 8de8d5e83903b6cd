package com.valdanex.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstalledApplicationChecker {

    /**
     * The second argument is a package name. Returns false only when no such package is found.
     */
    public static boolean isAppInstalled(Context ctx, String uri){
        PackageManager pm = ctx.getPackageManager();
        boolean app_installed = true;
        try{
            pm.getApplicationInfo(uri, 0);
        }catch (PackageManager.NameNotFoundException e){
            app_installed = false;
        }

        return app_installed;
    }
}
