// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

/**
 * Stand-in for Google Play Games: the current player's entry on a leaderboard.
 */
public interface LeaderboardScore {
    /** The player's icon, or null. */
    Uri a0();

    /** The player's rank. */
    long n0();
}
