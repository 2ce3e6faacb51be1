/*
 * Full-screen step that lists the permission groups an app needs, asks the system for the missing
 * ones, and finishes only when all are granted or the game is ended. onCreateContentView reads the
 * full and denied permission lists from the arguments and builds one row per permission group. The
 * button sends the denied list to the system, and onRequestPermissionsResult either finishes with
 * RESULT_OK or opens a denied dialog. From that dialog the user can ask again, go to the app
 * settings (after which onResume rechecks everything) or end the game. canAskAgain and
 * returnedFromSettings carry that state between the callbacks.
 */
package com.dranoto.sdk.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.util.ActivityNavigator;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.theme.ThemeProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PermissionFragment extends BaseFragment {
    /**
     * Container that receives one inflated row for each permission group shown.
     */
    private LinearLayout permissionList;

    /**
     * Every permission passed in, granted or not; used to build the rows and for each later
     * recheck.
     */
    private String[] allPermissions;
    /**
     * Turns false, and stays false, once the system reports that a denied permission will not be
     * asked again, which switches the denied dialog to the settings route.
     */
    private boolean canAskAgain = true;
    /**
     * Set when the settings screen is opened, so that the next onResume rechecks and then clears
     * it.
     */
    private boolean returnedFromSettings;

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_permission, container, false);

        // Without arguments, or without either permission list, the fragment finishes with
        // RESULT_CANCELED and shows no view.
        if (getArguments() == null) {
            finishWithResult(Activity.RESULT_CANCELED);
            return null;
        }

        allPermissions = getArguments().getStringArray("extra_all_permissions");
        final String[] requestPermissions = getArguments().getStringArray("extra_request_permissions");
        if (allPermissions == null || requestPermissions == null) {
            finishWithResult(Activity.RESULT_CANCELED);
            return null;
        }

        // The theme looked up here is cast to PermissionConfig; it supplies the background and the
        // first-choice entry for each row, while LabelResolver holds a second config used as a
        // fallback.
        PermissionConfig config = (PermissionConfig) ThemeProvider.getInstance().getTheme(getHostContext().getResources(), 11);
        if (config != null) {
            // backgroundRes is -1 when unset, so only a positive id is applied.
            if (config.backgroundRes > 0) {
                view.setBackgroundResource(config.backgroundRes);
            }
        }

        permissionList = view.findViewById(R.id.permissionList);

        initPermissionView(config);

        view.findViewById(R.id.buttonPositive).setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                // Only the permissions denied at the start are requested; request code 1200 is the
                // one onRequestPermissionsResult checks for.
                requestPermissions(requestPermissions, 1200);
            }
        });

        return view;
    }

    /**
     * Each row's text and icon come from three sources in order: this fragment's config entry, the
     * system PermissionGroupInfo, then the resolver's config through fillItem, each filling only
     * what is still empty.
     */
    private void initPermissionView(PermissionConfig config) {
        LabelResolver labelResolver;
        // Above API 28 a fixed permission-to-group map is used; on older versions the group comes
        // from the PackageManager.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            labelResolver = new GroupMapResolver(getHostContext().getResources());
        } else {
            labelResolver = new PackageResolver(getHostContext().getResources());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        PackageManager pm = getActivity().getPackageManager();
        HashSet<String> insertedIcons = new HashSet<>();
        for (String permission : allPermissions) {
            String name = labelResolver.resolveGroup(pm, permission);
            if (name == null) {
                continue;
            }
            // Permissions in the same group produce one row: READ_ and WRITE_EXTERNAL_STORAGE both
            // resolve to the storage group, and the second one is skipped here.
            if (insertedIcons.contains(name)) {
                continue;
            }

            // The config key is the text after the last dot, so "android.permission-group.CAMERA"
            // gives "CAMERA"; a name ending in a dot has no key and is skipped.
            int lastDot = name.lastIndexOf(".") + 1;
            if (lastDot >= name.length()) {
                continue;
            }
            String group = name.substring(lastDot);
            PermissionConfig.PermissionEntry entry = config != null ? config.getEntry(group) : null;

            PermissionItem item = new PermissionItem();
            if (entry != null) {
                item.iconRes = entry.getIconRes();
                if (entry.getSubjectRes() > 0) {
                    item.description = labelResolver.getString(entry.getSubjectRes());
                } else {
                    item.description = entry.getSubject();
                }
                if (entry.getDescRes() > 0) {
                    item.summary = labelResolver.getString(entry.getDescRes());
                } else {
                    item.summary = entry.getDescription();
                }
            }

            try {
                PermissionGroupInfo pgi = pm.getPermissionGroupInfo(name, PackageManager.GET_META_DATA);
                // The system icon is loaded only when the config gave no icon resource.
                if (item.iconRes <= 0) {
                    item.icon = pgi.loadIcon(pm);
                }
                if (item.description == null) {
                    // A descriptionRes of 0 gives an empty string through getString, so the
                    // description is no longer null and the row is still shown.
                    item.description = labelResolver.getString(pgi.descriptionRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Fills only what the config entry and system lookup left empty, including the case
            // where the group was unknown to the system.
            labelResolver.fillItem(item, group);

            // Rows without any description are dropped and not added to insertedIcons, so a later
            // permission of the same group may still add the row.
            if (item.description == null) {
                continue;
            }

            View v = getInflater().inflate(R.layout.list_item_permission, permissionList, false);
            ImageView iconView = v.findViewById(R.id.icon);
            // An icon resource takes precedence over a loaded drawable; with neither, the layout's
            // own image stays.
            if (item.iconRes > 0) {
                iconView.setImageResource(item.iconRes);
            } else if (item.icon != null) {
                iconView.setImageDrawable(item.icon);
            }

            TextView nameView = v.findViewById(R.id.name);
            // The row name is the description followed by a small red "required" label, rendered
            // through Html.fromHtml.
            nameView.setText(Html.fromHtml(item.description + " <font color=\"red\"><small><b>" + labelResolver.getString(R.string.required_permission) + "<b></small></font>"));

            TextView descView = v.findViewById(R.id.desc);
            if (item.summary != null) {
                descView.setText(item.summary);
                Log.d("PermissionFragment", "initPermissionView: " + item.summary);
            }
            permissionList.addView(v, params);
            
            insertedIcons.add(name);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose to retry, go to settings, or finish
     * the game.
     */
    private void showDeniedDialog() {
        MessageDialogFragment dialog = DialogHelper.createBuilder();
        if (canAskAgain) {
            dialog.setMessage(R.string.dialog_need_permission)
                    .setPositiveButton(R.string.request_permission);
        } else {
            dialog.setMessage(R.string.dialog_need_permission_setting)
                    .setPositiveButton(R.string.go_settings);
        }

        dialog.setCancelable(false)
            .setNegativeButton(R.string.finish_game)
            .setButtonListener(new DialogInterface.OnClickListener() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (canAskAgain) {
                                // The denied set is recomputed from allPermissions, so permissions
                                // granted in the meantime are not asked for again.
                                String[] deniedPermissions = PermissionManager
                                        .getInstance()
                                        .getDeniedPermissions(getActivity(), allPermissions);
                                if (deniedPermissions != null) {
                                    requestPermissions(deniedPermissions, 1200);
                                }
                            } else {
                                ActivityNavigator.openAppSettings(getActivity());

                                // Marks the trip to settings so that onResume rechecks all
                                // permissions when the user comes back.
                                returnedFromSettings = true;
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            PangSdk.getInstance().gameFinish(getActivity());
                            break;
                    }
                }
            });
        dialog.show(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-check the permissions after the user comes back from the app settings screen
        if (returnedFromSettings) {
            if (PermissionManager.getInstance().hasPermissions(getActivity(), allPermissions)) {
                finishWithResult(Activity.RESULT_OK);
            } else {
                // If permissions are still missing after settings, the denied dialog is shown
                // again after a 50 ms delay posted on the fragment's view.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDeniedDialog();
                    }
                }, 50);
            }

            // Cleared so that ordinary resumes do not trigger a recheck.
            returnedFromSettings = false;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (1200 == requestCode) {
            boolean hasDeniedPermissions = false;
            // Grants and denials are matched by index, and any single denial sets
            // hasDeniedPermissions.
            for (int i = 0, count = permissions.length; i < count; ++i) {
                String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("PermissionFragment", "onRequestPermissionsDenied: " + permission);
                    if (canAskAgain) {
                        // After a denial, a false rationale result means the system will not show
                        // the request again, so the dialog switches to the settings route.
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            Logger.info("PermissionFragment", "onRequestPermissionsResult: isShouldShowRequestPermissionRationale " + permission);
                            canAskAgain = false;
                        }
                    }
                    hasDeniedPermissions = true;
                }
            }

            Logger.info("PermissionFragment", "onRequestPermissionsResult: " + hasDeniedPermissions);
            // With empty result arrays the loop finds nothing denied, and the fragment finishes
            // with RESULT_OK.
            if (hasDeniedPermissions) {
                showDeniedDialog();
            } else {
                finishWithResult(Activity.RESULT_OK);
                closeFragment();
            }
        }

    }

    @Override
    public boolean onBackPressed() {
        // Back press never leaves the screen directly; it opens the game-finish dialog and returns
        // true to consume the event.
        PangSdk.getInstance().showGameFinishDialog(getActivity(), null);
        return true;
    }

    /**
     * Maps a permission to its group name and fills the empty fields of a row from a second
     * config.
     */
    private static abstract class LabelResolver {
        protected PermissionConfig config;
        private Resources resources;

        LabelResolver(Resources resources) {
            this.resources = resources;
            // This theme is looked up under a different key than the fragment's, and it supplies
            // the fallback entries used in fillItem.
            this.config = (PermissionConfig) ThemeProvider.getInstance().getTheme(resources, 10);
        }

        void fillItem(PermissionItem item, String group) {
            PermissionConfig.PermissionEntry entry = config.getEntry(group);
            if (entry == null) {
                return;
            }

            // The icon resource is taken only when neither an icon id nor a system drawable is
            // set, which happens when the system group lookup failed.
            if (item.iconRes <= 0 && item.icon == null) {
                item.iconRes = entry.getIconRes();
            }
            if (item.description == null) {
                if (entry.getSubjectRes() > 0) {
                    item.description = getString(entry.getSubjectRes());
                } else {
                    item.description = entry.getSubject();
                }
            }
            if (item.summary == null) {
                if (entry.getDescRes() > 0) {
                    item.summary = getString(entry.getDescRes());
                } else {
                    item.summary = entry.getDescription();
                }
            }
        }

        abstract String resolveGroup(PackageManager packageManager, String permission);

        String getString(int resId) {
            // Ids of 0 or below, such as the -1 default of unset entries, give an empty string
            // instead of a resource lookup.
            return resId > 0 ? resources.getString(resId) : "";
        }
    }

    // Fixed permission-to-group mapping, used on API levels above 28
    private static final class GroupMapResolver extends LabelResolver {
        private Map<String, String> groupMap;

        GroupMapResolver(Resources resources) {
            super(resources);
            groupMap = buildGroupMap();
        }

        /**
         * Only these ten permissions resolve, and any other permission returns null and gets no
         * row on these API levels; pairs such as READ_CONTACTS and GET_ACCOUNTS share one group
         * and so share one row.
         */
        private Map<String, String> buildGroupMap() {
            Map<String, String> groupMap = new HashMap<>();
            groupMap.put("android.permission.CAMERA", "android.permission-group.CAMERA");
            groupMap.put("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission-group.STORAGE");
            groupMap.put("android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission-group.STORAGE");
            groupMap.put("android.permission.READ_CONTACTS",
                    "android.permission-group.CONTACTS");
            groupMap.put("android.permission.GET_ACCOUNTS",
                    "android.permission-group.CONTACTS");
            groupMap.put("android.permission.ACCESS_FINE_LOCATION",
                    "android.permission-group.LOCATION");
            groupMap.put("android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission-group.LOCATION");
            groupMap.put("android.permission.RECORD_AUDIO",
                    "android.permission-group.MICROPHONE");
            groupMap.put("android.permission.READ_PHONE_STATE",
                    "android.permission-group.PHONE");
            groupMap.put("android.permission.BODY_SENSORS",
                    "android.permission-group.SENSORS");

            return groupMap;
        }

        @Override
        public String resolveGroup(PackageManager packageManager, String permission) {
            return groupMap.get(permission);
        }
    }

    private static final class PackageResolver extends LabelResolver {
        PackageResolver(Resources resources) {
            super(resources);
        }

        @Override
        public String resolveGroup(PackageManager packageManager, String permission) {
            // Returns the group declared for the permission, or null when the permission is
            // unknown or declares no group; either way the permission gets no row.
            try {
                PermissionInfo info = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                return info.group;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            return null;
        }
    }

    /**
     * iconRes stays 0 and the other fields stay null until filled; an iconRes of zero means there
     * is no icon resource.
     */
    private static final class PermissionItem {
        private int iconRes;
        private Drawable icon;
        private String description;
        private String summary;
    }
}
