/*
 * Keeps the running game activity in a static for code that has no activity reference, set after
 * super.onCreate returns. It tells the ads helper before the activity is destroyed, so the banner
 * no longer reports visible.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.tordalor.heyzap.HeyzapHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    private static AppActivity instance = null;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    // The engine's main frame, the content view that the ad banner is added to.
    public FrameLayout getMainFrameLayout() {
        return mFrameLayout;
    }

    @Override
    protected void onDestroy() {
        HeyzapHelper.OnActivityDestroy();
        super.onDestroy();
    }
}
