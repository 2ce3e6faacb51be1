/*
 * Supplies the SDK's theme resources. The default style is resolved once from an app string
 * resource and kept in a static field. PangTheme objects are built on demand from XML and cached
 * per theme id in a singleton. clearCache empties that per-id cache but leaves the resolved
 * default style in place.
 */
package com.dranoto.sdk.theme;

import android.app.Application;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.StyleRes;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.R;
import com.dranoto.sdk.permission.PermissionConfig;
import com.dranoto.sdk.util.Logger;

public class ThemeProvider {
    @StyleRes
    private static int defaultThemeRes = 0;
    private SparseArray<PangTheme> themeCache;

    /**
     * The holder class is initialized on the first getInstance call, and the single instance is
     * created at that moment.
     */
    private static class SingletonHolder {
        private static final ThemeProvider INSTANCE = new ThemeProvider();
    }

    public static ThemeProvider getInstance() {
        return ThemeProvider.SingletonHolder.INSTANCE;
    }

    private ThemeProvider() {
        themeCache = new SparseArray<>();
    }

    /**
     * @return 디폴트 테마
     */
    @StyleRes
    public static int getDefaultTheme() {
        // Zero marks the style as not yet resolved; since Android resource ids are never 0, the
        // lookup runs at most once after it succeeds.
        if (defaultThemeRes == 0) {
            Application application = PangApplication.getApplication();
            if (application == null) {
                defaultThemeRes = R.style.DranoToTheme;
            } else {
                // pangSdkTheme names a style suffix, so "Dark" looks up PangTheme.Dark in the app
                // package. An empty name, a missing style or no application falls back to
                // DranoToTheme.
                String defaultTheme = application.getString(R.string.pangSdkTheme);
                if (TextUtils.isEmpty(defaultTheme)) {
                    defaultThemeRes = R.style.DranoToTheme;
                } else {
                    int theme = application.getResources()
                            .getIdentifier("PangTheme." + defaultTheme, "style", application.getPackageName());
                    if (theme == 0) {
                        defaultThemeRes = R.style.DranoToTheme;
                    } else {
                        defaultThemeRes = theme;
                    }
                }
            }
        }
        return defaultThemeRes;
    }

    public PangTheme getTheme(Resources resources, int themeId) {
        // A stored null reads back the same as a missing entry, so an unknown id or a failed XML
        // load is attempted again on the next call.
        PangTheme theme = themeCache.get(themeId);
        if (theme == null) {
            try {
                theme = createTheme(resources, themeId);
            } catch (Exception e) {
                Logger.debug("PangThemeProvider", "# xml load fail.");
            }
            themeCache.put(themeId, theme);
        }
        return theme;
    }

    /**
     * Only ids 11 and 10 map to XML resources, permission_theme and base_permission_theme
     * respectively, and any other id yields null.
     */
    private PangTheme createTheme(Resources resources, int themeId) {
        switch (themeId) {
            case 11:
                return new PermissionConfig(resources.getXml(R.xml.permission_theme));
            case 10:
                return new PermissionConfig(resources.getXml(R.xml.base_permission_theme));
            default:
                return null;
        }
    }

    public void clearCache() {
        themeCache.clear();
    }
}
