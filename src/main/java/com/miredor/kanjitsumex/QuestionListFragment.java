/*
 * Shows a scrollable list of questions, one row per row id in the kanji database. Each row is
 * marked from the user database with its finish state, score and playing time. A heading shows the
 * total score, and a numbered side index jumps through the list. onCreate fetches both database
 * singletons into static fields. onCreateView builds the adapter over a new row-id cursor and
 * fills the side index once the layout has been measured. onDestroyView closes that cursor and
 * onDestroy closes both databases. A replay tap on a played row resets that question's stored
 * result and opens a GameFragment for it.
 */
package com.miredor.kanjitsumex;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class QuestionListFragment extends ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Spacing between side index labels: with 250 questions the labels are 1, 100 and 200.
     */
    private static int INDEX_STEP = 100;
    private ListView listView;
    private QuestionListAdapter adapter;
    /**
     * Static, so the adapter and every instance share the objects set in onCreate; they are the
     * process-wide singletons from getInstance.
     */
    private static KanjiDatabase kanjiDb;
    private static UserDatabase userDb;

    /**
     * Builds one label per INDEX_STEP questions and stacks them evenly down the measured height. A
     * tap scrolls the list to the label's question. The question count must be positive, so that
     * indices is not empty for the division below.
     */
    private void buildSideIndex(RelativeLayout sideIndex, int sideIndexHeight) {
        List<Integer> indices = new ArrayList<>();
        int count = kanjiDb.getKanjiCount();
        for (int i = 0; i < count; i += INDEX_STEP) {
            // Labels are 1-based question numbers, so the first one reads 1 rather than 0; later
            // ones are plain multiples of INDEX_STEP.
            indices.add((i == 0) ? i + 1 : i);
        }
        // Integer division happens before the float widening: a height of 500 with 3 labels gives
        // 166, not 166.67.
        float stepy = sideIndexHeight / indices.size();
        int indexPosition = 0;
        for (Integer index : indices) {
            TextView textView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.side_index_item, null);
            textView.setText(String.valueOf(index));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView clickedIndex = (TextView) v;
                    // The number is read back from the label's own text, so the label text must
                    // stay a plain integer.
                    int position = Integer.valueOf(String.valueOf(clickedIndex.getText()));
                    // Converts the 1-based label to a 0-based list position: label 100 selects row
                    // 99.
                    listView.setSelection(position - 1);
                }
            });
            // With stepy 166, the labels sit at y 0, 166 and 332.
            textView.setY((float) indexPosition * stepy);
            sideIndex.addView(textView);
            indexPosition++;
        }
    }

    public static QuestionListFragment newInstance() {
        return new QuestionListFragment();
    }
    
    /**
     * Hides the action bar and the status bar. Before Jelly Bean this uses window flags; after it,
     * it uses decor view flags. In both branches a listener re-applies full screen whenever the
     * system reports the fullscreen flag cleared, so bars that come back are hidden again.
     */
    private void hideSystemUi() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if(getActivity().getActionBar() != null) {
                getActivity().getActionBar().hide();
            }
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int uiFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                        getActivity().getWindow().setFlags(uiFlag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            });
            int uiFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            getActivity().getWindow().setFlags(uiFlag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().hide();
            }
            final View decorView = getActivity().getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int flags) {
                    if((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                      View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                      View.SYSTEM_UI_FLAG_FULLSCREEN;
                        decorView.setSystemUiVisibility(uiFlags);
                    }
                }
            });
            int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                          View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiFlags);
        }
    }

    public QuestionListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both singletons are built on the application context, so they outlive this fragment's
        // activity.
        kanjiDb = KanjiDatabase.getInstance(getActivity());
        userDb = UserDatabase.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // ListFragment looks for a ListView with android.R.id.list, so the layout must use that
        // id.
        listView = (ListView) view.findViewById(android.R.id.list);

        TextView totalScoreTitle = (TextView) view.findViewById(R.id.totalScoreTitle);
        // The sum of scores over finished questions only, as getTotalScore filters on finish = 1.
        int totalScore = userDb.getTotalScore();
        totalScoreTitle.setText(String.format(getResources().getString(R.string.totalScorePointTitle), totalScore));

        // A new cursor is made for each view, and the adapter holds it until onDestroyView closes
        // it.
        Cursor rowIdCursor = kanjiDb.getRowIdCursor();
        adapter = new QuestionListAdapter(getActivity(), rowIdCursor, userDb);
        listView.setAdapter(adapter);

        final RelativeLayout sideIndex = (RelativeLayout) view.findViewById(R.id.side_index);
        ViewTreeObserver vto = sideIndex.getViewTreeObserver();
        // Before the first layout the height is 0, so the index waits for a pass with a real
        // height. The listener then removes itself so the labels are added only once per view.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int height = sideIndex.getMeasuredHeight();
                if (height > 0) {
                    sideIndex.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    buildSideIndex(sideIndex, height);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter's cursor is made with each view, so it is closed with it.
        adapter.getCursor().close();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // Closes the shared helpers. A later getInstance returns the same objects, which reopen on
        // their next query.
        kanjiDb.close();
        userDb.close();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Run on each resume, since the bars can come back while the fragment is away.
        hideSystemUi();
    }


    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> cursorLoader, Cursor cursor) {

    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> cursorLoader) {

    }

    /**
     * Binds each cursor row to its question number and that question's stored result. It looks up
     * the user database once per bound row.
     */
    private static class QuestionListAdapter extends CursorAdapter {
        UserDatabase userDb;
        /**
         * Read once when the adapter is built, and -1 when nothing is finished. With -1 no row
         * passes the index test in bindView, so every row is drawn as unplayed.
         */
        int lastFinishedId;
        Context context;


        public QuestionListAdapter(Context context, final Cursor cursor, UserDatabase userDb) {
            super(context, cursor, 0);
            this.userDb = userDb;
            this.context = context;
            lastFinishedId = userDb.getLastFinishedId();

        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            TextView indexTextView = (TextView) view.findViewById(R.id.indexLabel);
            // Column 0 of the row-id cursor is taken as the question number, used both for display
            // and for the user database lookups.
            final int index = cursor.getInt(0);
            indexTextView.setText(Integer.toString(index));

            // 1 for finished, 0 for a reset row, -1 when the question has no user row.
            int finishState = userDb.getFinishState(index);

            ImageView scoreImageView = (ImageView) view.findViewById(R.id.scoreImageView);
            ImageView clockImageView = (ImageView) view.findViewById(R.id.clockImageView);

            // Three cases. A finished row shows full detail. An unfinished row at or below the
            // last finished id, such as one reset by replay, is dimmed but still replayable.
            // Anything else hides the detail. With lastFinishedId 5, question 3 with finish 0
            // takes the second case and question 7 the third. CursorAdapter reuses row views, so
            // each case sets visibility itself.
            if (index <= lastFinishedId && finishState == 1) {
                scoreImageView.setAlpha(1.0f);
                clockImageView.setAlpha(1.0f);
                Button replayButton = (Button) view.findViewById(R.id.replay_button);
                // Returns false even on ACTION_UP, so the touch is not consumed here.
                replayButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A tap replays once, when the finger lifts.
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        FileUtils.deleteFile(QuestionListAdapter.this.context, "1.gamedata");

                        // Seconds since 1970, as saveResult stamps last_update.
                        long time = System.currentTimeMillis() / 1000;
                        // resetQuestion nulls the result and sets finish to 0. The row then stays
                        // at or below lastFinishedId with state 0, so it rebinds in the dimmed
                        // case.
                        QuestionListAdapter.this.userDb.resetQuestion(index, time);

                        ((FragmentActivity) QuestionListAdapter.this.context).getSupportFragmentManager().
                                popBackStack();
                        // The top back-stack entry is popped before the game is pushed, so the
                        // game takes its place rather than stacking on it. addToBackStack lets
                        // Back leave the game.
                        FragmentTransaction transaction = ((FragmentActivity) QuestionListAdapter.this.context).getSupportFragmentManager().
                                beginTransaction();
                        transaction.replace(R.id.container, GameFragment.newInstance(index));
                        transaction.addToBackStack(null);
                        transaction.commit();
                        return false;
                    }
                });

                replayButton.setVisibility(View.VISIBLE);
                replayButton.setAlpha(1.0f);

                TextView scoreTextView = (TextView) view.findViewById(R.id.scoreTextView);
                scoreTextView.setVisibility(View.VISIBLE);
                scoreTextView.setAlpha(1.0f);

                int score = userDb.getScore(index);
                scoreTextView.setText(Integer.toString(score));
                TextView clockTextView = (TextView) view.findViewById(R.id.clcokTextView);
                clockTextView.setVisibility(View.VISIBLE);
                clockTextView.setAlpha(1.0f);

                int playingTime = userDb.getPlayingTime(index);
                // Splits seconds into parts. playingTime / 3600 is already integer division, so
                // the floor changes nothing. For 3725: h = 1, m = floor(62.08 - 60) = 2, s = 3725
                // - 120 - 3600 = 5, shown as 1:02:05. For 125, h is 0, so it shows 2:05.
                float h = (float) Math.floor(playingTime / 3600);
                float m = (float) Math.floor(playingTime / 60.0 - h * 60);
                float s = (float) Math.floor(playingTime - m * 60 - h * 60.0 * 60);
                if (h > 0) {
                    clockTextView.setText(String.format("%.0f:%02.0f:%02.0f", h, m, s));
                } else {
                    clockTextView.setText(String.format("%.0f:%02.0f", m, s));
                }
            } else if (index <= lastFinishedId && finishState == 0) {
                scoreImageView.setAlpha(0.3f);
                clockImageView.setAlpha(0.3f);

                Button replayButton = (Button) view.findViewById(R.id.replay_button);
                replayButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        FileUtils.deleteFile(QuestionListAdapter.this.context, "1.gamedata");

                        long time = System.currentTimeMillis() / 1000;
                        QuestionListAdapter.this.userDb.resetQuestion(index, time);

                        ((FragmentActivity) QuestionListAdapter.this.context).getSupportFragmentManager().
                                popBackStack();
                        FragmentTransaction transaction = ((FragmentActivity) QuestionListAdapter.this.context).getSupportFragmentManager().
                                beginTransaction();
                        transaction.replace(R.id.container, GameFragment.newInstance(index));
                        transaction.addToBackStack(null);
                        transaction.commit();
                        return false;
                    }
                });
                replayButton.setVisibility(View.VISIBLE);
                replayButton.setAlpha(1.0f);

                TextView scoreTextView = (TextView) view.findViewById(R.id.scoreTextView);
                scoreTextView.setVisibility(View.VISIBLE);
                scoreTextView.setAlpha(0.3f);

                TextView clockTextView = (TextView) view.findViewById(R.id.clcokTextView);
                clockTextView.setVisibility(View.VISIBLE);
                clockTextView.setAlpha(0.3f);

            } else {
                // INVISIBLE rather than GONE keeps the hidden views' space, so rows of all three
                // kinds line up.
                scoreImageView.setAlpha(0.3f);
                clockImageView.setAlpha(0.3f);
                Button replayButton = (Button) view.findViewById(R.id.replay_button);
                replayButton.setVisibility(View.INVISIBLE);

                TextView scoreTextView = (TextView) view.findViewById(R.id.scoreTextView);
                scoreTextView.setVisibility(View.INVISIBLE);

                TextView clockTextView = (TextView) view.findViewById(R.id.clcokTextView);
                clockTextView.setVisibility(View.INVISIBLE);

            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating against parent without attaching applies the list's layout params;
            // CursorAdapter adds the view itself.
            View v = li.inflate(R.layout.list_view_item, parent, false);

            return v;
        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();
        }
    }
}
