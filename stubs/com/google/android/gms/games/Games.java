// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Google Play Games (not served): gives the leaderboard client of an account.
 */
public final class Games {

    private Games() {
    }

    /** The leaderboard client for the account. */
    public static LeaderboardsClient a(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }
}
