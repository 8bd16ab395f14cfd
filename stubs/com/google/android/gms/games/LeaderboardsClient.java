// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Games' leaderboards: the best score submitted to each leaderboard is
 * kept for the process, and this player, the only one here, holds rank 1 with no icon.
 */
public class LeaderboardsClient {
    private static final Map<String, Long> bestScores = new HashMap<>();

    LeaderboardsClient() {
    }

    /** Submits a score; a lower one than the kept best is not kept. */
    public void c(String leaderboardId, long score) {
        Log.d("LeaderboardsClient", "submit " + leaderboardId + " " + score);
        Long best = bestScores.get(leaderboardId);
        if (best == null || score > best) {
            bestScores.put(leaderboardId, score);
        }
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        if (!bestScores.containsKey(leaderboardId)) {
            return Tasks.forException(new IllegalStateException("no score on " + leaderboardId));
        }
        return Tasks.forResult(new AnnotatedData<LeaderboardScore>(new LeaderboardScore() {
            @Override
            public Uri a0() {
                return null;
            }

            @Override
            public long n0() {
                return 1;
            }
        }));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId));
    }
}
