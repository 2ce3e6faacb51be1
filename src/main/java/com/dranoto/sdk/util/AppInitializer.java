/*
 * Counts started activities across the app to turn per-activity start and stop callbacks into
 * app-wide resume and pause events. The singleton registers itself with the Application once, on
 * the first getInstance call. Listeners hear only about transitions after they register. Only the
 * start and stop callbacks act; the others are empty.
 */
package com.dranoto.sdk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the app's activities and tells the listeners when the app comes to the foreground
 * (first activity started) or goes to the background (last activity stopped).
 */
public final class AppInitializer implements Application.ActivityLifecycleCallbacks {

    public interface AppStateListener {
        void onAppResume();

        void onAppPause();
    }

    private static AppInitializer instance;

    /**
     * Copy-on-write, so a listener may register while a notification loop runs; the loop keeps
     * iterating its old snapshot.
     */
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;

    private AppInitializer() {
    }

    public static void init(Application application) {
        getInstance(application);
    }

    /**
     * The first call registers the activity callbacks on the application.
     */
    public static synchronized AppInitializer getInstance(Application application) {
        // Later calls return the existing instance and ignore their application argument.
        if (instance == null) {
            instance = new AppInitializer();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void registerAppStateListener(AppStateListener listener) {
        // A listener already in the list (by equals) is not added twice, so it gets each event
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old count, so only the step from 0 to 1 fires onAppResume;
        // a second activity starting over the first (1 to 2) fires nothing.
        if (startedActivities++ == 0) {
            for (AppStateListener listener : listeners) {
                listener.onAppResume();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before the callbacks were registered is not counted.
        if (startedActivities > 0 && --startedActivities == 0) {
            for (AppStateListener listener : listeners) {
                listener.onAppPause();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
