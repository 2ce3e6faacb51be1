/*
 * Checks runtime permissions and, when any are missing, hands the full and the missing lists to
 * PermissionFragment, which asks the user and reports back through the callback. Below Android M
 * every permission counts as granted, so the callback gets RESULT_OK at once.
 */
package com.dranoto.sdk.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.fragment.FragmentHelper;

import java.util.ArrayList;

class DefaultPermissionManager extends PermissionManager {
    @Override
    String[] getDeniedPermissions(@NonNull Activity activity, @NonNull String... permissions) {
        // Below API 23 permissions are granted at install time, so null is returned to mean
        // nothing is denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = activity.checkSelfPermission(permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        // Null rather than an empty array signals that nothing is denied, and requestPermissions
        // tests for null; asking for CAMERA and RECORD_AUDIO with only CAMERA granted returns an
        // array holding RECORD_AUDIO.
        if (deniedPermissions.size() == 0) {
            return null;
        }

        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    @Override
    boolean hasPermissions(@NonNull Activity activity, @NonNull String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permission : permissions) {
            int permissionCheck = activity.checkSelfPermission(permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void requestPermissions(@NonNull final Activity activity, @NonNull final BaseFragment.DialogResultCallback callback, @NonNull String... permissions) {
        final String[] deniedPermissions = getDeniedPermissions(activity, permissions);
        // When everything is granted, the callback runs right away on the calling thread and no UI
        // is shown.
        if (deniedPermissions == null) {
            callback.onResult(Activity.RESULT_OK, null);
            return;
        }

        final Bundle args = new Bundle();
        // These keys must match the ones PermissionFragment reads; the full list lets it draw
        // every group and recheck them all later, while only the denied ones are requested.
        args.putStringArray("extra_all_permissions", permissions);
        args.putStringArray("extra_request_permissions", deniedPermissions);

        // The fragment is created and shown on the UI thread, since this method may be called from
        // another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentHelper.create(activity, PermissionFragment.class)
                        .setResultCallback(callback)
                        .show(
                                activity,
                                args);
            }
        });
    }
}
