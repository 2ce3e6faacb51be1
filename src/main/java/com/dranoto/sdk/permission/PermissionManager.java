/*
 * Public entry point for permission checks, backed by a single lazily created
 * DefaultPermissionManager that getInstance returns. The base bodies only throw
 * NullPointerException, and the work happens in that subclass's overrides.
 */
package com.dranoto.sdk.permission;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.util.AppSession;

public class PermissionManager extends AppSession {
    private static class Holder {
        /**
         * Created once, when getInstance first touches Holder.
         */
        private static final PermissionManager instance = new DefaultPermissionManager();
    }

    public static PermissionManager getInstance() {
        return Holder.instance;
    }

    /**
     * Package-private, so only this package can construct or extend it.
     */
    PermissionManager() {
    }

    public void requestPermissions(@NonNull Activity activity, @NonNull BaseFragment.DialogResultCallback callback, @NonNull String... permissions) {
        throw null;
    }

    boolean hasPermissions(@NonNull Activity activity, @NonNull String... permissions) {
        throw null;
    }

    String[] getDeniedPermissions(@NonNull Activity activity, @NonNull String... permissions) {
        throw null;
    }
}
