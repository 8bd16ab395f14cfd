/*
 * Lists the words of one question, one line each. Every vocab row has three hex-encoded fields
 * that are decoded and joined with two spaces, and a fallback line is added when the question has
 * no words. The close button and a released back key both go to close(). close() removes this
 * fragment, then either re-arms a score screen that is already in the manager or asks each
 * GameFragment there to open one.
 */
package com.miredor.kanjitsumex;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

/**
 * Shows the words of a question from vocab.db: kanji, reading and meaning. Closing it goes on to
 * the score screen.
 */
public class BonusFragment extends Fragment {
    /**
     * The question index taken from the arguments; it selects which vocab rows are listed.
     */
    private int levelIndex;

    public static BonusFragment newInstanceFromScore(int index) {
        BonusFragment fragment = new BonusFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.miredor.indexKey", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments that newInstanceFromScore sets under this key.
        levelIndex = getArguments().getInt("com.miredor.indexKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bonus, container, false);
        LinearLayout words = view.findViewById(R.id.bonus_words);
        VocabDatabase vocabDatabase = VocabDatabase.getInstance(getActivity());
        // The fallback line is added before the entries loop, so when it appears it is the first
        // child.
        if (vocabDatabase.countVocab(levelIndex) == 0) {
            addLine(words, getString(R.string.no_words));
        }
        for (HashMap<String, String> entry : vocabDatabase.getVocabEntries(levelIndex)) {
            addLine(words, decode(entry.get("binaryK")) + "  " + decode(entry.get("binaryY"))
                    + "  " + decode(entry.get("binaryM")));
        }
        view.findViewById(R.id.bonus_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The root view takes focus so that its key listener receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release acts and the press is passed on, so one tap of back calls
                // close() once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    close();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Each stored field is hex text of UTF-8 bytes, turned back into a string by GameFragment's
     * two helpers.
     */
    private static String decode(String hex) {
        return GameFragment.decodeUtf8(GameFragment.hexToBytes(hex));
    }

    private void addLine(LinearLayout words, String text) {
        TextView line = new TextView(getActivity());
        line.setText(text);
        line.setTextColor(Color.BLACK);
        line.setTextSize(18);
        words.addView(line);
    }

    /**
     * Removes this screen and shows the score: the hidden ScoreFragment when one is there,
     * otherwise the GameFragment that offered the reward opens it.
     */
    private void close() {
        FragmentManager manager = getParentFragmentManager();
        manager.beginTransaction().remove(this).commit();
        // A ScoreFragment under its tag means the score screen was opened earlier and only hidden,
        // so it just gets its back-key handling set again.
        ScoreFragment scoreFragment = (ScoreFragment) manager.findFragmentByTag(getString(R.string.score_fragment_tag));
        if (scoreFragment != null) {
            scoreFragment.setBackKeyListener();
            return;
        }
        // Reached only when no score fragment is found; each GameFragment in this manager is asked
        // to open the score screen.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof GameFragment) {
                ((GameFragment) fragment).openScoreScreen();
            }
        }
    }
}
