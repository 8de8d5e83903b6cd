/*
 * Routes two MainActivity actions through a runtime permission check: saving an image needs
 * external-storage write access, and the location callback needs fine location access. Each
 * WithCheck method runs the action at once when the permission is held, otherwise asks for it with
 * its own request code. The activity must forward its results to onRequestPermissionsResult, which
 * maps the code back to the granted or denied callback. Image data waiting on an answer is kept in
 * a static pending request between those two calls.
 */
package com.valdanex.ui.activities;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    /**
     * Holds only the latest save awaiting an answer; a second save before the result replaces the
     * first, and handling a save result clears it.
     */
    private static GrantableRequest PENDING_SAVEIMAGE;

    private static final String[] PERMISSION_SAVEIMAGE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_SAVEIMAGE = 0;

    private static final String[] PERMISSION_LOCATIONPERMISSIONGRANTED = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_LOCATIONPERMISSIONGRANTED = 1;

    private MainActivityPermissionsDispatcher() { }

    static void saveImageWithCheck(MainActivity target, String base64Data) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
            target.saveImage(base64Data);
        } else {
            // The base64 data is stored here because the permission answer arrives later, in a
            // separate call.
            PENDING_SAVEIMAGE = new SaveImagePermissionRequest(target, base64Data);
            ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
        }
    }

    static void locationPermissionGrantedWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONGRANTED)) {
            target.locationPermissionGranted();
        } else {
            // No pending object is kept for location, since locationPermissionGranted takes no
            // arguments.
            ActivityCompat.requestPermissions(target, PERMISSION_LOCATIONPERMISSIONGRANTED, REQUEST_LOCATIONPERMISSIONGRANTED);
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVEIMAGE:
                // For apps targeting below SDK 23, the current permission state is checked
                // directly, and a missing permission counts as denied before grantResults are
                // read.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
                    target.externalStoragePermissionDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // Null when no save was queued in this process, in which case a grant does
                    // nothing.
                    if(PENDING_SAVEIMAGE != null){
                        PENDING_SAVEIMAGE.grant();
                    }
                } else {
                    target.externalStoragePermissionDenied();
                }
                PENDING_SAVEIMAGE = null;
                break;
            case REQUEST_LOCATIONPERMISSIONGRANTED:
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONGRANTED)) {
                    target.locationPermissionDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.locationPermissionGranted();
                } else {
                    target.locationPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class SaveImagePermissionRequest implements GrantableRequest {
        /**
         * Weak, so a pending request does not keep a destroyed activity alive; each callback does
         * nothing once it has been cleared.
         */
        private final WeakReference<MainActivity> weakTarget;
        private final String base64Data;

        private SaveImagePermissionRequest(MainActivity target, String base64Data) {
            this.weakTarget = new WeakReference<MainActivity>(target);
            this.base64Data = base64Data;
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            target.externalStoragePermissionDenied();
        }

        @Override
        public void grant() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            target.saveImage(base64Data);
        }
    }
}
