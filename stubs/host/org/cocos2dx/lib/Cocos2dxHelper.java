/*
 * Stand-in for the cocos2d-x engine's helper (the engine is not rebuilt here): it keeps the
 * running activity and the activity result listeners.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {
    private static Activity sActivity = null;
    private static final Set<PreferenceManager.OnActivityResultListener> onActivityResultListeners = new LinkedHashSet<>();

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        onActivityResultListeners.add(listener);
    }

    public static Set<PreferenceManager.OnActivityResultListener> getOnActivityResultListeners() {
        return onActivityResultListeners;
    }
}
