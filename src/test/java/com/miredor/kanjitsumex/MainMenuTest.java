/*
 * Tests the main menu. On launch it shows the signed-out layout. With every puzzle finished, the
 * play button first asks once for a review, whose answer is kept in the "ask_review" preference,
 * and from then on shows the total score dialog.
 */
package com.miredor.kanjitsumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainMenuTest extends AppTestBase {

    @Test
    public void startShowsTheSignedOutMenu() {
        start();
        assertTrue(top() instanceof MainFragment);
        assertEquals(View.VISIBLE, find(R.id.signin_button).getVisibility());
        // Signed out, only the sign-in button shows; the ranking, sign-out, flag and rank message
        // stay gone.
        assertEquals(View.GONE, find(R.id.ranking_button).getVisibility());
        assertEquals(View.GONE, find(R.id.sign_out_button).getVisibility());
        assertEquals(View.GONE, find(R.id.flag_image_view).getVisibility());
        assertEquals(View.GONE, find(R.id.leaderboard_rank_message).getVisibility());
        float density = activity.getResources().getDisplayMetrics().density;
        // The logo width is 100 dp in pixels, truncated to an int.
        assertEquals((int) (100 * density), find(R.id.logoImageView).getLayoutParams().width);
    }

    private SharedPreferences finishEverything() {
        start();
        UserDatabase users = UserDatabase.getInstance(activity);
        // Stores finished results for puzzles 1 to 3; their first arguments add up to the 600 in
        // the total dialog.
        users.saveResult(100, 60, 0, 0, 1, 1);
        users.saveResult(200, 60, 0, 0, 1, 2);
        users.saveResult(300, 60, 0, 0, 1, 3);
        // With all three puzzles finished, play shows dialogs instead of opening a puzzle.
        click(R.id.play_button);
        return activity.getSharedPreferences(activity.getString(R.string.preferences_key), Context.MODE_PRIVATE);
    }

    @Test
    public void withEveryPuzzleFinishedPlayAsksForAReviewOnceThenShowsTheTotal() {
        SharedPreferences prefs = finishEverything();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying the puzzles?", shadowOf(review).getTitle().toString());
        review.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining stores -167; accepting stores 167, as the next test shows.
        assertEquals(-167, prefs.getInt("ask_review", 0));
        AlertDialog total = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Every puzzle solved! Total score 600", shadowOf(total).getTitle().toString());

        // The second play goes straight to the total; the review question is not asked again.
        click(R.id.play_button);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Every puzzle solved! Total score 600", shadowOf(again).getTitle().toString());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The total dialog's positive button opens the question list.
        assertTrue(top() instanceof QuestionListFragment);
    }

    @Test
    public void yesToTheReviewStoresItAndOpensTheStore() {
        SharedPreferences prefs = finishEverything();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(167, prefs.getInt("ask_review", 0));
        assertEquals("market://details?id=com.miredor.kanjitsumex",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
