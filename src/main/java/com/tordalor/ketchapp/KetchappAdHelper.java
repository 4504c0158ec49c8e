/*
 * Finds the host game engine's activity by reflection and hands it to the Ketchapp promotion
 * library, which loads and shows a self-promotion.
 */
package com.tordalor.ketchapp;

import android.app.Activity;
import android.util.Log;

import com.ketchapp.promotion.Promotion;

import java.lang.reflect.Method;

public class KetchappAdHelper {

	private static Activity _activity;

	/**
	 * The cocos2d-x helper is tried first and Unity's static currentActivity second, so the Unity
	 * activity wins when both are present. A failed lookup keeps the earlier value, and null is
	 * returned when neither class can be reached.
	 */
	private static Activity getActivity() {
		Activity activity_ = null;

		// Check for cocos2dx
		try {
			Class<?> activityWrapper = Class
					.forName("org.cocos2dx.lib.Cocos2dxHelper");
			Method getActivity = activityWrapper.getMethod("getActivity");
			activity_ = (Activity) getActivity.invoke(null);
		} catch (Exception e) {
		}

		// Check for Unity
		try {
			Class<?> activityWrapper = Class
					.forName("com.unity3d.player.UnityPlayer");
			java.lang.reflect.Field currentActivity = activityWrapper
					.getField("currentActivity");
			activity_ = (Activity) currentActivity.get(null);
		} catch (Exception e) {
		}
		return activity_;
	}

	public static void ShowInterstitial(String appKey) {
		// The activity is looked up again on every call instead of reusing the stored one.
		_activity = getActivity();
		if (_activity == null) {
			Log.d("Ketchapp", "Could not find the main activity.");
		} else {
			Log.d("Ketchapp", "Trying to show self promo.");
			Promotion.loadAndShow(_activity);
		}
	}
	
}
