/*
 * Stand-in for Google Play Games services (no games service is reached): it keeps each
 * leaderboard's best score, the unlocked achievements and their steps, for a connected client only.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    static boolean connected(GoogleApiClient client) {
        return client != null && client.isConnected();
    }

    public static void signOut(GoogleApiClient client) {
        // Sign-out takes effect at once and forgets the picked account, so the next connect fails
        // with SIGN_IN_REQUIRED; the library's signOut is asynchronous and returns a
        // PendingResult.
        client.connected = false;
        client.accountPicked = false;
    }

    public static class Leaderboards {
        public static final Map<String, Long> bestScores = new HashMap<>();

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            if (!connected(client)) return;
            bestScores.merge(leaderboardId, score, Math::max);
            Log.d("Games", "leaderboard " + leaderboardId + " best score " + bestScores.get(leaderboardId));
        }
    }

    public static class Achievements {
        public static final Set<String> unlocked = new HashSet<>();
        public static final Map<String, Integer> steps = new HashMap<>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String id) {
            if (!connected(client)) return;
            unlocked.add(id);
            Log.d("Games", "achievement " + id + " unlocked");
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            if (!connected(client)) return;
            steps.merge(id, numSteps, Integer::sum);
            Log.d("Games", "achievement " + id + " at " + steps.get(id) + " steps");
        }
    }
}
