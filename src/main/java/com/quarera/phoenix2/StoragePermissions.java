package com.quarera.phoenix2;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class StoragePermissions {

    private static PermissionRequest pendingRequest;
    private static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * The APK download starts at once if storage write permission is already held. Otherwise the
     * request is kept until the permission result arrives; request code 0.
     */
    static void requestStoragePermission(SignOnActivity activity, String[] params) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.startApkDownload(params);
        } else {
            pendingRequest = new PendingPermissionRequest(activity, params);
            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }
    }

    /**
     * Proceeds with the kept request when the permission was granted, drops it otherwise.
     */
    static void onRequestPermissionsResult(SignOnActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 0 && pendingRequest != null) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                pendingRequest.proceed();
            } else {
                pendingRequest.cancel();
            }
            pendingRequest = null;
        }
    }

    /**
     * A deferred permission request.
     */
    private static final class PendingPermissionRequest implements PermissionRequest {

        /**
         * A weak reference, so the pending request does not keep a finished activity alive.
         */
        private final WeakReference<SignOnActivity> activityRef;
        private final String[] params;

        private PendingPermissionRequest(SignOnActivity activity, String[] params) {
            this.activityRef = new WeakReference<>(activity);
            this.params = params;
        }

        @Override
        public void proceed() {
            SignOnActivity activity = activityRef.get();
            if (activity != null) {
                activity.startApkDownload(params);
            }
        }

        @Override
        public void cancel() {
        }
    }
}
