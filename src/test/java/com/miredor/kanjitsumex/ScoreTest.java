/*
 * Robolectric tests of ScoreFragment. They cover storing a result, drawing the puzzle number,
 * clock and score as digit images, the score rule at its edges, and which puzzle Next opens. They
 * also cover the bonus words screen, reached from the reward offer or from the score screen's
 * button. showScore adds the fragment under the score fragment tag and waits past the counter's
 * start.
 */
package com.miredor.kanjitsumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ScoreTest extends AppTestBase {

    private ScoreFragment showScore(int index, long time, int rank, int errors, int hints, int count) {
        ScoreFragment fragment = ScoreFragment.newInstance(index, time, rank, errors, hints, count, 49);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, activity.getString(R.string.score_fragment_tag)).commit();
        // The counter starts 50 ms after the screen opens.
        idleFor(100);
        return fragment;
    }

    private int digitAt(int container, int index) {
        ImageView digit = (ImageView) ((ViewGroup) find(container)).getChildAt(index);
        // A digit is identified by the drawable resource its image was created from.
        return shadowOf(digit.getDrawable()).getCreatedFromResId();
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so extra text in the log line does not matter.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theScoreScreenStoresDrawsAndCountsTheWorkedExample() throws Exception {
        start();
        // An empty save file, so the test can see the score screen delete it.
        activity.openFileOutput("1.gamedata", 0).close();
        // In seconds, the same unit as last_update.
        long before = System.currentTimeMillis() / 1000;
        // Puzzle 1, 300 s, rank 1, 2 mistakes, 1 hint, 9 matched.
        showScore(1, 300, 1, 2, 1, 9);
        UserDatabase users = UserDatabase.getInstance(activity);
        assertEquals(380, users.getScore(1));
        assertTrue(lastUpdate(1) >= before);
        assertEquals(300, users.getPlayingTime(1));
        assertEquals(1, users.getFinishState(1));
        assertFalse(FileUtils.fileExists(activity, "1.gamedata"));
        assertTrue(logged("FirebaseAnalytics", "level_end"));
        // Puzzle number 1 is drawn with the white digit set.
        assertEquals(R.drawable.digital_white_1, digitAt(R.id.no_container, 0));
        // 5:00 is drawn right to left: 0, 0, colon, 5, 0.
        assertEquals(5, ((ViewGroup) find(R.id.clock_container)).getChildCount());
        assertEquals(R.drawable.digital_clock_colon, digitAt(R.id.clock_container, 2));
        assertEquals(R.drawable.digital_blue_5, digitAt(R.id.clock_container, 3));
        // Five seconds lets the counter finish. The score is also drawn right to left, so children
        // 0, 8, 3 read as 380.
        idleFor(5000);
        assertEquals(R.drawable.digital_0, digitAt(R.id.score_container, 0));
        assertEquals(R.drawable.digital_8, digitAt(R.id.score_container, 1));
        assertEquals(R.drawable.digital_3, digitAt(R.id.score_container, 2));
    }

    @Test
    public void theScoreRuleHasNoTimeBonusAtZeroTimeAndNeverGoesBelowZero() {
        start();
        // Rank 0: limit 600, base 60; no time, so no bonus; one mistake costs 10.
        showScore(1, 0, 0, 1, 0, 40);
        // Rank 6: limit 600, base 60, and 700 s is over the limit; eight mistakes cost 80.
        showScore(2, 700, 6, 8, 0, 40);
        UserDatabase users = UserDatabase.getInstance(activity);
        // Puzzle 1 scores 60 - 10 = 50.
        assertEquals(50, users.getScore(1));
        // 60 - 80 would be negative, so the score is 0.
        assertEquals(0, users.getScore(2));
    }

    @Test
    public void nextOpensTheFollowingPuzzleWithTheInterstitialAndHomeReturnsToTheMenu() {
        start();
        // Solves puzzle 1 and declines the reward, which reaches the score screen.
        answer(solve(play()), AlertDialog.BUTTON_NEGATIVE);
        click(R.id.next_button);
        idle();
        assertEquals(2, ((GameFragment) top()).getLevelIndex());
        // The interstitial is detected through its log line.
        assertTrue(logged("TAG", "The ad was shown."));

        answer(solve((GameFragment) top()), AlertDialog.BUTTON_NEGATIVE);
        click(R.id.home_button);
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void nextAfterTheLastPuzzleTakesTheLowestUnfinishedOne() {
        start();
        // Puzzle 3 finished first: puzzle 1 is the lowest left.
        showScore(3, 100, 1, 0, 0, 40);
        click(R.id.next_button);
        assertEquals(1, ((GameFragment) top()).getLevelIndex());
    }

    @Test
    public void aReplayedLowerPuzzleGoesOnToTheStoresNext() {
        start();
        // Puzzle 2 is already finished, so Next after puzzle 1 skips it and opens puzzle 3.
        UserDatabase.getInstance(activity).saveResult(100, 100, 0, 0, 1, 2);
        showScore(1, 100, 1, 0, 0, 40);
        click(R.id.next_button);
        assertEquals(3, ((GameFragment) top()).getLevelIndex());
    }

    @Test
    public void withEveryPuzzleFinishedThereIsNoNext() {
        start();
        UserDatabase.getInstance(activity).saveResult(100, 100, 0, 0, 1, 1);
        UserDatabase.getInstance(activity).saveResult(100, 100, 0, 0, 1, 2);
        showScore(3, 100, 1, 0, 0, 40);
        // With puzzles 1 and 2 already stored, finishing 3 leaves none, and Next is hidden but
        // keeps its space.
        assertEquals(View.INVISIBLE, find(R.id.next_button).getVisibility());
    }

    @Test
    public void takingTheRewardShowsTheWordsAndClosingShowsTheScore() {
        start();
        answer(solve(play()), AlertDialog.BUTTON_POSITIVE);
        BonusFragment bonus = (BonusFragment) activity.getSupportFragmentManager().findFragmentByTag("bonusFragmentTag");
        assertNotNull(bonus);
        LinearLayout words = (LinearLayout) find(R.id.bonus_words);
        // Six lines for the puzzle's words, each laid out as kanji, reading and meaning.
        assertEquals(6, words.getChildCount());
        String lines = "";
        for (int i = 0; i < words.getChildCount(); i++) {
            lines += ((TextView) words.getChildAt(i)).getText() + "\n";
        }
        assertTrue(lines.contains("学生  がくせい  student\n"));
        // Taking the reward records the flag for puzzle 1.
        assertTrue(AdDatabase.getInstance(activity).isRewarded(1));

        click(R.id.bonus_close);
        ScoreFragment score = (ScoreFragment) activity.getSupportFragmentManager().findFragmentByTag("scoreFragmentTag");
        assertNotNull(score);
        // Closing the words brings back the score screen that was hidden.
        assertTrue(score.isVisible());
    }

    @Test
    public void theBonusButtonHidesTheScoreUntilTheWordsClose() {
        start();
        ScoreFragment score = showScore(2, 100, 1, 0, 0, 40);
        click(R.id.rewarded_button);
        // The whole score view is hidden while the words show.
        assertEquals(View.INVISIBLE, score.getView().getVisibility());
        assertEquals(6, ((LinearLayout) find(R.id.bonus_words)).getChildCount());
        click(R.id.bonus_close);
        assertEquals(View.VISIBLE, score.getView().getVisibility());
        // Closing removes the bonus fragment from the manager.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("bonusFragmentTag") == null);
    }
}
