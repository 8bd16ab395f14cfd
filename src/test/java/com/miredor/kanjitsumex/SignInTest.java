/*
 * Checks sign-in, sign-out, leaderboard submission and rank display on MainActivity, holding its
 * ActivityController so that a sign-in result can arrive between pause and resume. GoogleSignInApi
 * counts a sign-in as successful only when the result data carries an account extra, and that
 * account is then kept in a static field for the process. LeaderboardsClient logs every submit
 * under the "LeaderboardsClient" tag, which lastSubmitted() reads back, and it keeps each
 * leaderboard's best score, which a rank lookup needs before it succeeds.
 */
package com.miredor.kanjitsumex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends AppTestBase {
    private ActivityController<MainActivity> controller;

    private void startController() {
        // setup() runs the activity through create, start and resume, and this replaces the base
        // class's activity with the controlled one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Taps sign-in and delivers the sign-in screen's result, as the host does on return. */
    private void signIn(Intent data) {
        click(R.id.signin_button);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result is delivered while the activity is paused and followed by a resume, in the
        // order the platform uses on return.
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        controller.resume();
        idle();
    }

    private static Intent player() {
        // The account is granted the default games sign-in scopes, so a permission check for those
        // scopes passes.
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("player@example.com", "com.google"))
                .requestExtraScopes(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray());
        return new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account);
    }

    private static String lastSubmitted() {
        // Keeps only the latest message, or null when nothing has been submitted.
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LeaderboardsClient")) {
            last = item.msg;
        }
        return last;
    }

    @Test
    public void aSignInResultWithAnAccountSignsInSubmitsAndShowsTheRank() {
        startController();
        // Saving a score of 250 first gives sign-in a total to submit, and that submit is what
        // lets the rank lookup succeed and show "Rank 1".
        UserDatabase.getInstance(activity).saveResult(250, 60, 0, 0, 1, 1);
        signIn(player());
        assertEquals(View.GONE, find(R.id.signin_button).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.ranking_button).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.sign_out_button).getVisibility());
        assertEquals("submit leaderboard_totalscore 250", lastSubmitted());
        assertEquals("Rank 1", ((TextView) find(R.id.leaderboard_rank_message)).getText().toString());
        assertEquals(View.VISIBLE, find(R.id.leaderboard_rank_message).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.flag_image_view).getVisibility());

        // Signing out clears the static account, and the rank message is hidden again.
        click(R.id.sign_out_button);
        assertEquals(View.VISIBLE, find(R.id.signin_button).getVisibility());
        assertEquals(View.GONE, find(R.id.sign_out_button).getVisibility());
        assertEquals(View.GONE, find(R.id.leaderboard_rank_message).getVisibility());
    }

    @Test
    public void aSignInResultWithoutAnAccountShowsTheError() {
        startController();
        // Null data yields RESULT_CANCELED, which shows the generic sign-in error dialog and keeps
        // the screen signed out.
        signIn(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.signin_other_error), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, find(R.id.signin_button).getVisibility());
        assertEquals(View.GONE, find(R.id.ranking_button).getVisibility());
    }

    @Test
    public void rankingOpensTheLeaderboardAndItsSignOutResultSignsOut() {
        startController();
        signIn(player());
        click(R.id.ranking_button);
        ShadowActivity.IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD", board.intent.getAction());
        assertEquals("leaderboard_totalscore", board.intent.getStringExtra("leaderboardId"));
        // Result code 10001 from the leaderboard screen puts the screen back into its signed-out
        // state.
        shadowOf(activity).receiveResult(board.intent, 10001, null);
        idle();
        assertEquals(View.VISIBLE, find(R.id.signin_button).getVisibility());
        assertEquals(View.GONE, find(R.id.ranking_button).getVisibility());
    }

    @Test
    public void aFinishedPuzzleSubmitsTheNewTotal() {
        startController();
        signIn(player());
        ScoreFragment score = ScoreFragment.newInstance(1, 300, 1, 2, 1, 9, 49);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, score, activity.getString(R.string.score_fragment_tag)).commit();
        // The score fragment submits the new total once it has been added, and idleFor() gives it
        // time to do so.
        idleFor(100);
        assertEquals("submit leaderboard_totalscore 380", lastSubmitted());
    }
}
