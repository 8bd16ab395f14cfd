/*
 * Drives the stats list, settings, help and info screens of the running app and checks what each
 * tap leaves on screen, in storage and in the started intents. Every test calls start() first, and
 * showList() then seeds results into UserDatabase before opening the list. Analytics events are
 * read back from ShadowLog under the "FirebaseAnalytics" tag, and links from the shadow activity's
 * queue of started intents.
 */
package com.miredor.kanjitsumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class ScreensTest extends AppTestBase {

    private ListView showList() {
        UserDatabase users = UserDatabase.getInstance(activity);
        // The 3725 shows up in the finished row as 1:02:05, that is 3600 + 120 + 5 seconds.
        users.saveResult(380, 3725, 2, 0, 1, 2);
        users.saveResult(120, 125, 0, 0, 1, 1);
        // After this reset the header total is 380 rather than 380 + 120, so the reset entry's
        // score no longer counts toward it.
        users.resetQuestion(1, 5);
        click(R.id.stat_button);
        idleFor(100);
        return (ListView) find(android.R.id.list);
    }

    @Test
    public void theListShowsEachPuzzlesResultAndJumpsFromItsIndex() {
        start();
        ListView list = showList();
        assertTrue(top() instanceof QuestionListFragment);
        assertEquals("Total score: 380", ((TextView) find(R.id.totalScoreTitle)).getText().toString());
        assertEquals(3, list.getChildCount());
        View reset = list.getChildAt(0);
        View finished = list.getChildAt(1);
        View blank = list.getChildAt(2);
        // A reset row keeps its score but dims it to 0.3 alpha, and its replay button stays
        // visible.
        assertEquals(0.3f, reset.findViewById(R.id.scoreTextView).getAlpha(), 0f);
        assertEquals(View.VISIBLE, reset.findViewById(R.id.replay_button).getVisibility());
        assertEquals("380", ((TextView) finished.findViewById(R.id.scoreTextView)).getText().toString());
        assertEquals("1:02:05", ((TextView) finished.findViewById(R.id.clcokTextView)).getText().toString());
        // A row with no saved result hides both its score and its replay button, keeping their
        // space with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, blank.findViewById(R.id.scoreTextView).getVisibility());
        assertEquals(View.INVISIBLE, blank.findViewById(R.id.replay_button).getVisibility());

        ViewGroup sideIndex = (ViewGroup) find(R.id.side_index);
        // All three rows share one side-index label, "1"; clicking it from row 2 moves the
        // selection back to row 0, the first row of that group.
        assertEquals(1, sideIndex.getChildCount());
        TextView label = (TextView) sideIndex.getChildAt(0);
        assertEquals("1", label.getText().toString());
        list.setSelection(2);
        label.performClick();
        assertEquals(0, list.getSelectedItemPosition());
    }

    @Test
    public void replayFromTheListResetsThePuzzleAndOpensIt() throws Exception {
        start();
        // An empty save file lets the test check, at the end, that replay rewrote it with the
        // replayed level's index.
        activity.openFileOutput("1.gamedata", 0).close();
        ListView list = showList();
        // Taken in seconds, to match lastUpdate(), as a lower bound for the new timestamp.
        long before = System.currentTimeMillis() / 1000;
        touch(list.getChildAt(1).findViewById(R.id.replay_button));
        assertTrue(top() instanceof GameFragment);
        assertEquals(2, ((GameFragment) top()).getLevelIndex());
        // One tap opens the game once.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(item -> item.msg.startsWith("level_start")).count());
        // Replay clears the finish state of level 2 back to 0.
        assertEquals(0, UserDatabase.getInstance(activity).getFinishState(2));
        assertTrue(lastUpdate(2) >= before);
        assertEquals(2, FileUtils.loadGame(activity, "1.gamedata").getLevelIndex());
    }

    @Test
    public void settingsToggleStoreTheSwitchAndDeleteTheSave() throws Exception {
        start();
        // Without this file the delete button would have nothing to remove.
        activity.openFileOutput("1.gamedata", 0).close();
        click(R.id.settings);
        assertTrue(top() instanceof SettingsFragment);
        Switch autoCheck = (Switch) find(R.id.autoHintswitch);
        assertTrue(autoCheck.isChecked());
        autoCheck.performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default of true for a missing key means false here can only come from the switch's
        // write.
        assertFalse(prefs.getBoolean("com.miredor.autocheckfuncon", true));

        touch(find(R.id.delete_doc));
        assertFalse(FileUtils.fileExists(activity, "1.gamedata"));
        // Once the save is gone the delete control is disabled and its label is dimmed to half
        // alpha.
        assertFalse(find(R.id.delete_doc).isEnabled());
        assertEquals(0.5f, find(R.id.delete_doc_text).getAlpha(), 0f);

        // A second tap on the settings button closes the panel it opened.
        click(R.id.settings);
        assertTrue(top() instanceof MainFragment);
        click(R.id.settings);
        assertTrue(top() instanceof SettingsFragment);
        // A tap on the menu around the panel closes it too.
        activity.getSupportFragmentManager().getFragments().get(0).getView().performClick();
        idle();
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void helpShowsTheRulesAndHowToPlay() {
        start();
        click(R.id.help_button);
        assertTrue(top() instanceof HelpFragment);
        ShadowWebView web = shadowOf((WebView) find(R.id.webView));
        String page = web.getLastLoadDataWithBaseURL().data;
        // The help page is handed over as inline HTML that starts with a style block, and the
        // Rules heading must come before the How to play heading.
        assertTrue(page.startsWith("<html><head><style"));
        assertTrue(page.indexOf("<h1>Rules</h1>") < page.indexOf("<h1>How to play</h1>"));
        assertTrue(page.contains("Drag a tile"));
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns from the queue, so each call reads the intent
        // of the most recent tap.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void infoShowsTheVersionAndEachButtonOpensItsPageAndCloses() {
        start();
        click(R.id.info_button);
        // The same version string reappears in the feedback mail subject.
        assertEquals("Version 1.158", ((TextView) find(R.id.version)).getText().toString());
        click(R.id.reviewButton);
        assertEquals("market://details?id=com.miredor.kanjitsumex", nextStarted().getData().toString());
        assertTrue(top() instanceof MainFragment);

        click(R.id.info_button);
        click(R.id.feedbackButton);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@company.example", mail.getData().toString());
        assertEquals("Feedback on version 1.158", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(top() instanceof MainFragment);

        click(R.id.info_button);
        click(R.id.privacyButton);
        assertEquals("http://www.company.example/privacy", nextStarted().getData().toString());
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void withNoAppForALinkReviewFallsBackToTheWebPageAndFeedbackStillCloses() {
        start();
        click(R.id.info_button);
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // market link fails and only the web store URL registered below can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.miredor.kanjitsumex"));
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, info);
        click(R.id.reviewButton);
        // The review tap falls back to the web store page that a browser was registered for.
        assertEquals(web.getData(), nextStarted().getData());

        click(R.id.info_button);
        click(R.id.feedbackButton);
        // The feedback intent has no handler here, yet the info panel still closes.
        assertTrue(top() instanceof MainFragment);
    }
}
