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
     * Sync starts at once if storage write permission is already held. Otherwise the request is
     * kept until the permission result arrives; request code 0.
     */
    static void requestStoragePermission(SignOnActivity activity, String[] macList) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.startSync(macList);
        } else {
            pendingRequest = new PendingPermissionRequest(activity, macList);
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
        private final String[] permissions;

        private PendingPermissionRequest(SignOnActivity activity, String[] permissions) {
            this.activityRef = new WeakReference<>(activity);
            this.permissions = permissions;
        }

        @Override
        public void proceed() {
            SignOnActivity activity = activityRef.get();
            if (activity != null) {
                activity.startSync(permissions);
            }
        }

        @Override
        public void cancel() {
        }
    }
}
