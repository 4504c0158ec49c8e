/*
 * Base for the tests: subclasses get the controller and its activity already created, started and
 * resumed. idle runs the tasks posted to the main looper, which the ads and sign-in code rely on.
 */
package com.tordalor;

import android.os.Looper;

import cpp.NativeGame;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Each test starts the game as Android does, with the native side's record emptied. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<AppActivity> game;
    protected AppActivity activity;

    @Before
    public void startGame() {
        NativeGame.calls.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup();
        activity = game.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
