/*
 * Wraps one shared GoogleApiClient for Google Play Games behind static methods that the cocos2d-x
 * game calls for sign-in, scores, achievements and the leaderboard and achievement screens, plus
 * helpers that open Facebook or Twitter pages. The first signIn creates the single instance, which
 * registers for activity results and starts connecting. Asking for a screen while signed out sets
 * a pending flag and connects, and onConnected opens that screen once connected. A failure that
 * has a resolution starts the sign-in UI with request code 9001, and its result comes back through
 * onActivityResult.
 */
package com.tordalor.social;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GooglePlayServices implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PreferenceManager.OnActivityResultListener{
	private static GooglePlayServices instance = null;
	private static GoogleApiClient mGoogleApiClient = null;
	private String mLeaderboardIdOnConnect = "";
	private boolean mOpenLeaderboardsOnConnect = false;
	private boolean mOpenAchievementsOnConnect = false;
	/**
	 * Keeps connect() from being called again while a connection is in flight; onConnected, a
	 * failure without a resolution and a cancelled sign-in clear it.
	 */
	private boolean mConnecting = false;
	
	public static void signIn(){
		// The constructor already calls _signIn, so only an existing instance signs in here, which
		// avoids a second connect on the first call.
		if(instance == null) instance = new GooglePlayServices();
		else instance._signIn();
		
		// A plain sign-in cancels any screen that an earlier show call was waiting to open once
		// connected.
		instance.mOpenLeaderboardsOnConnect = false;
		instance.mOpenAchievementsOnConnect = false;
	}
	
	public static void signOut(){
		if(isSignedIn()) Games.signOut(mGoogleApiClient);
	}
	
	public static boolean isSignedIn(){
		return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
	}
	
	/**
	 * Does nothing until signIn has created the instance. When connected it opens the list of all
	 * leaderboards.
	 */
	public static void showLeaderboard(String leaderboardID){
		if(instance != null){
			if(!isSignedIn()){
				instance.mOpenLeaderboardsOnConnect = true;
				instance._signIn();
			} else {
			    // onActivityResult acts only on 9001, so the result of this screen is ignored.
			    Cocos2dxHelper.getActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), 789789);
			}
		}
	}
	
	/**
	 * When not connected, the score is dropped without notice.
	 */
	public static void submitScore(String leaderboardID, long score){
		if(isSignedIn())
			Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardID, score);
		
	}
	
	public static void showAchievements(){
		if(instance != null){
			if(!isSignedIn()){
				instance.mOpenAchievementsOnConnect = true;
				instance._signIn();
			} else {
				Cocos2dxHelper.getActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 789790);
			}
		}
	}
	
	public static void unlockAchievement(String achievementID){
		Games.Achievements.unlock(mGoogleApiClient, achievementID);
	}
	
	public static void incrementAchievement(String achievementID, int incrementAmount){
		Games.Achievements.increment(mGoogleApiClient, achievementID, incrementAmount);
	}
	
	public static void openFacebookPage(String fb_page_name, String fb_id) {
		try 
		{ 
			Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fb_id)); 
			Cocos2dxHelper.getActivity().startActivity(fb);  
		}  
		catch(Exception e)
		{
			try {
				Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + fb_id)); 
				Cocos2dxHelper.getActivity().startActivity(fb); 
			}
			catch(Exception e2){
				Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + fb_page_name)); 
				Cocos2dxHelper.getActivity().startActivity(fb); 
			}
		}        
	}
	
	public static void openTwitterPage(String twitter_screen_name) {
		try 
		{ 
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitter_screen_name)); 
			Cocos2dxHelper.getActivity().startActivity(in); 
		}  
		catch(Exception e)
		{
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/" + twitter_screen_name)); 
			Cocos2dxHelper.getActivity().startActivity(in); 
		}	        
	}
	
	/**
	 * Registering here lets the sign-in resolution result (request 9001) reach onActivityResult.
	 */
	public GooglePlayServices() {
		Cocos2dxHelper.addOnActivityResultListener(this);
		_signIn();
	}
	
	private void _signIn(){
		// The client is built only once and reused for every later connect.
		if(mGoogleApiClient == null) {
			mConnecting = false;
			mGoogleApiClient = new GoogleApiClient.Builder(Cocos2dxHelper.getActivity())
				.addConnectionCallbacks(this)
	      		.addOnConnectionFailedListener(this)
	      		.addApi(Games.API)
			    .addScope(Games.SCOPE_GAMES)
			    .build();
		}
		if(mGoogleApiClient != null) {
			Log.d("cocos2d-x debug info", "trying to use GoogleApiClient.connect()..");
			if(!mConnecting) {
				mConnecting = true;
				mGoogleApiClient.connect();
			} else {
				Log.d("cocos2d-x debug info", "Can't use GoogleApiClient.connect().. Already connecting..");
			}
		} else {
			mConnecting = false;
			instance.mOpenLeaderboardsOnConnect = false;
			instance.mOpenAchievementsOnConnect = false;
			Log.d("cocos2d-x debug info", "Could not create GoogleApiClient!");
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
		// 9001 is the sign-in resolution request
		if (mGoogleApiClient != null) {
            // Returns true for every request code, including ones it ignores.
            if(requestCode == 9001){
            	if (responseCode == Activity.RESULT_OK) {
            		Log.d("cocos2d-x debug info", "onActivityResult sign in success");
            		// mConnecting is still true from the attempt that led to this resolution, so
            		// it is not set again here.
            		mGoogleApiClient.connect();
            	} else {
            		Log.d("cocos2d-x debug info", "onActivityResult sign in failed");
                    mOpenLeaderboardsOnConnect = false;
                    mOpenAchievementsOnConnect = false;
            		mConnecting = false;
            	}
            }
        }
        return true;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
			Log.d("cocos2d-x debug info", "Trying to sign in to Google Play Game Services");
            try {
                // Opens the account or consent UI. If the intent cannot be sent, the code falls
                // back to a direct connect.
                connectionResult.startResolutionForResult(Cocos2dxHelper.getActivity(), 9001);
            } catch (IntentSender.SendIntentException e) {
                mGoogleApiClient.connect();
            }
        } else {
            Log.d("cocos2d-x debug info", "Failed to connect to Google Play Game Services. ConnectionResult: " + connectionResult.getErrorCode());
            mConnecting = false;
            mOpenLeaderboardsOnConnect = false;
            mOpenAchievementsOnConnect = false;
        }
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d("cocos2d-x debug info", "Successfully connected to Google Play Game Services");
		mConnecting = false;
		// showLeaderboard now sees the client connected and opens the screen directly. A pending
		// leaderboard takes priority over pending achievements.
		if(mOpenLeaderboardsOnConnect){
			showLeaderboard(mLeaderboardIdOnConnect);
		} else if(mOpenAchievementsOnConnect){
			showAchievements();
		}
		mOpenLeaderboardsOnConnect = false;
		mOpenAchievementsOnConnect = false;	
	}

	@Override
	public void onConnectionSuspended(int id) {
		Log.d("cocos2d-x debug info", "Suspended connection to Google Play Game Services. Reconnecting..");
		mGoogleApiClient.connect();
	}
}
