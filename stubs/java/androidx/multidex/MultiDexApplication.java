/** Stand-in for androidx.multidex: a plain Application (the class path here holds a single dex). */
package androidx.multidex;

import android.app.Application;

/**
 * Unlike androidx's MultiDexApplication, this stub never calls MultiDex.install from
 * attachBaseContext.
 */
public class MultiDexApplication extends Application {
}
