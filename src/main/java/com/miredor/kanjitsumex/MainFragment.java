/*
 * Drives the app's main menu: it sizes the logo for the screen density, wires buttons that swap
 * fragments in the shared R.id.container, and keeps a games-services sign-in in step with the
 * visible buttons. Each onResume goes fullscreen and then tries a silent sign-in. A successful
 * sign-in (already held, silent, or interactive through onActivityResult) stores the account
 * field, updates the buttons with updateSignInState and passes the stored total score to
 * submitScore; the silent paths also load the player's leaderboard entry into the rank text and
 * flag image. The account field gates submitScore, and progress, set in onCreate, supplies the
 * total to the sign-in paths and the broadcast receiver. The play button chooses between resuming
 * a saved game, starting a given question, or a review prompt or accomplishment dialog once no
 * question is left.
 */
package com.miredor.kanjitsumex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.NumberFormat;
import java.util.List;

/**
 * Main menu fragment that is also the click listener for its own root view, so a tap on the
 * background closes an open settings overlay.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    /**
     * Request codes that route results back into onActivityResult; the two values must stay distinct or a
     * sign-in result would be taken for a leaderboard result.
     */
    private static final int RC_SIGN_IN = 10;
    private static final int RC_LEADERBOARD_UI = 9004;

    /**
     * Bound in onCreateView; updateSignInState and the leaderboard callbacks write to these views,
     * and those run from onResume or later.
     */
    private Button playButton;
    private Button statButton;
    private Button signInButton;
    private Button signOutButton;
    private Button rankingButton;
    private ImageButton helpButton;
    private ImageButton infoButton;
    private Button settingsButton;

    private ImageView logoImageView;
    private ImageView flagImageView;
    private TextView rankMessageView;
    /**
     * Question id the play button works out; it only carries state between the steps of one click.
     */
    private int currentLevel;
    /**
     * Signed-in account or null; submitScore does nothing while this is null, and each sign-in or
     * sign-out path writes it before calling updateSignInState.
     */
    private GoogleSignInAccount account;
    /**
     * Progress store assigned in onCreate and read for the total score.
     */
    private UserDatabase progress;

    /**
     * ScoreFragment broadcasts after it stores a result; the new total goes to the leaderboard.
     */
    private final BroadcastReceiver totalScoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // progress is already set here because onCreate assigns it before registering this
            // receiver; submitScore drops the total when nobody is signed in.
            submitScore(progress.getTotalScore());
        }
    };

    /**
     * With null the sign-in button shows and ranking, sign-out, flag and rank text hide; with an
     * account sign-in hides and ranking and sign-out show, while the flag and rank text are left
     * for the leaderboard callbacks to show.
     */
    private void updateSignInState(GoogleSignInAccount account) {
        if (account == null) {
            signInButton.setVisibility(View.VISIBLE);
            rankingButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.GONE);
            flagImageView.setVisibility(View.GONE);
            rankMessageView.setVisibility(View.GONE);
        } else {
            signInButton.setVisibility(View.GONE);
            rankingButton.setVisibility(View.VISIBLE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the logo edge in dp from the density bucket; the starting 300 survives only on xlarge
     * layouts in the upper buckets.
     */
    private float getLogoSize() {
        float size = 300;
        float defaultSize = 180;
        float extraSmallSize = 50;
        float largeSize = 100;
        float normalSize = 140;


        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        int size_layout_size = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // Bounds are the DisplayMetrics constants 120, 240, 320, 480 and 640 dpi; for example 240
        // dpi lands here and gives 100 dp, while 320 dpi falls to the next branch and gives 140
        // dp.
        if (densityDpi >= (DisplayMetrics.DENSITY_LOW) && densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            size = largeSize;
        } else if (densityDpi > DisplayMetrics.DENSITY_HIGH && densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            size = normalSize;
        } else if (densityDpi > DisplayMetrics.DENSITY_XHIGH && densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            // At 480 dpi a non-xlarge layout gets 180 dp, but an xlarge layout keeps the 300 dp
            // start value.
            if (size_layout_size != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                size = defaultSize;
            }
        } else if (densityDpi > DisplayMetrics.DENSITY_XXHIGH && densityDpi <= DisplayMetrics.DENSITY_XXXHIGH) {
            if (size_layout_size != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                size = defaultSize;
            }
        } else if (densityDpi <= DisplayMetrics.DENSITY_XXXHIGH) {
            // below low density
            size = extraSmallSize;
        } else {
            // Above 640 dpi the same xlarge rule applies: 180 dp, or 300 dp on xlarge.
            if (size_layout_size != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                size = defaultSize;
            }
        }

        return size;
    }

    /**
     * Scales by the display density; for example 140 dp at density 2.0 gives 280 px, which
     * onCreateView truncates to an int.
     */
    private float dpToPx(float dp) {
        return (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Creates the fragment with no arguments bundle; nothing in this class reads arguments.
     */
    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Tries the market scheme first; when no installed app handles it, startActivity throws
     * ActivityNotFoundException and the same package id is opened as a web page instead.
     */
    private void openPlayStore() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    /**
     * Acts only when the fragment currently in the container is a SettingsFragment; any other
     * fragment there is left alone.
     */
    private void hideSettingsFragment() {
        Fragment fragment = getParentFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof SettingsFragment) {
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.remove(fragment);
                // Commit the transaction
                ft.commit();
                // Popping also drops the entry the settings button pushed with
                // addToBackStack(null), so that entry does not linger on the stack.
                getParentFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Hides the action bar and status bar: below API 16 through window flags, otherwise through
     * system UI visibility flags, and in both cases a listener reapplies fullscreen whenever the
     * system reports the fullscreen bit cleared.
     */
    private void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT < 16) {
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().hide();
            }
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                getActivity().getWindow().setFlags(
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            }
                        }
                    });
            // setFlags takes the mask second, so only FLAG_FULLSCREEN is in the mask and only that
            // bit changes; the LAYOUT_IN_SCREEN bit in the value falls outside the mask.
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().hide();
            }
            final View decorView = getActivity().getWindow().getDecorView();
            // hide the status bar again whenever it becomes visible
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {

                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView
                                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);

                            }
                        }
                    });
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lays content out under the status bar area, so
            // the content does not move when the bar hides or shows.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows a dialog with the accomplished total score.
     *
     */
    private void showAccomplishmentDialog() {
        // Reads the total through UserDatabase.getInstance rather than the progress field.
        UserDatabase userDatabase = UserDatabase.getInstance(getActivity());
        int accomplishment_score = userDatabase.getTotalScore();

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The only button leads to the question list, replacing the menu in the container
                // and recording the step on the back stack.
                Fragment fragment = QuestionListFragment.newInstance();
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                // Replace the container with the new fragment
                ft.replace(R.id.container, fragment);
                // Add the transaction to the back stack, so the user can navigate back
                ft.addToBackStack(fragment.getTag());
                // Commit the transaction
                ft.commit();
            }
        };

        // The total goes through String.format into the accomplishmentTitle string, landing at
        // that string's first format specifier.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK)
                .setTitle(String.format(getString(R.string.accomplishmentTitle), accomplishment_score))
                .setMessage(R.string.accomplishmentMessage)
                .setPositiveButton(R.string.play_individual_game, dialogClickListener)
                .create();
        alertDialog.show();
    }

    /**
     * Requests the leaderboard screen intent for the account last signed in; success opens it
     * under RC_LEADERBOARD_UI, and onActivityResult handles what it returns.
     */
    private void showLeaderboard() {

        // generate an intent to show the leaderboard
        Task<Intent> intentTask =
                Games.a(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                        .getLeaderboardIntent(getString(R.string.leaderboard_totalscore));

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // launch the intent to show the leaderboard
                startActivityForResult(intent, RC_LEADERBOARD_UI);
            }
        });
        intentTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // failed, show the sign-in button again
                Log.d("MainFragment", "onFailed " + e.getLocalizedMessage());
                updateSignInState(null);
            }
        });


    }

    /**
     * If the last signed-in account already has the default games scopes it is used at once;
     * otherwise silentSignIn runs and its completion listener either takes the account or falls
     * back to the signed-out buttons. Both success paths submit the total and then fetch the
     * player's own leaderboard entry for the rank views.
     */
    private void signInSilently() {
        Log.d("MainFragment", "DEBUG: signInSilently");

        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

        // The assignment inside the call stores the last account in the field before the scope
        // check, so the field is written even when the check fails; the else branch overwrites it
        // when silentSignIn completes.
        if (GoogleSignIn.hasPermissions(
                (account = GoogleSignIn.getLastSignedInAccount(getActivity())),
                signInOption.getScopeArray()
        )) {
            // Already signed in.
            // The signed in account is stored in the 'account' variable.
            updateSignInState(account);
            // progress is set in onCreate; this method assumes that has already run.
            int totalScore = progress.getTotalScore();
            Log.d("MainFragment", "totalScore " + totalScore);
            submitScore(totalScore);

            Games.a(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).c(
                    getString(R.string.leaderboard_totalscore), totalScore
            );

            // The player's own entry on the totalscore leaderboard loads asynchronously; the
            // callbacks below run later and either fill or hide the rank views.
            Task<AnnotatedData<LeaderboardScore>> task =
                    Games.a(getActivity(), account).loadCurrentPlayerLeaderboardScore(
                            getString(R.string.leaderboard_totalscore),
                            2,
                            0);
            task.addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                @Override
                public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                    LeaderboardScore mLeaderboardScore = leaderboardScoreAnnotatedData.get();
                    // The player has no score on the leaderboard yet: there is no rank to show.
                    if (mLeaderboardScore == null) {
                        rankMessageView.setVisibility(View.GONE);
                        flagImageView.setVisibility(View.GONE);
                        return;
                    }

                    // The Uri from a0 is loaded into the flag view only when present; the rank
                    // text is still shown without it.
                    Uri uri = mLeaderboardScore.a0();
                    if (uri != null) {
                        ImageManager.create(getActivity()).loadImage(flagImageView, uri);
                    }
                    // The n0 value is grouped with the default locale's NumberFormat, for example
                    // 12345 becomes 12,345 in an English locale, and placed into the
                    // leaderboard_rank_message string.
                    rankMessageView.setText(String.format(getResources().getString(R.string.leaderboard_rank_message), NumberFormat.getInstance().format(mLeaderboardScore.n0())));
                    rankMessageView.setVisibility(View.VISIBLE);
                    flagImageView.setVisibility(View.VISIBLE);
                }
            });
            // Any load failure hides both rank views, so a rank shown on an earlier resume does
            // not stay on screen.
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    rankMessageView.setVisibility(View.GONE);
                    flagImageView.setVisibility(View.GONE);
                }
            });

        } else {
            // Haven't been signed-in before. Try the silent signin first.
            GoogleSignInClient signInClient = GoogleSignIn.getClient(
                    getActivity(), signInOption
            );
            // The listener is registered with the activity, so the Tasks library drops it if the
            // activity stops before silentSignIn finishes.
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            task.addOnCompleteListener(getActivity(), new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        // successfully signed in
                        account = task.getResult();
                        // Same order as the already-signed-in branch: store the account, update
                        // the buttons, submit the total, then load the rank.
                        updateSignInState(account);
                        int totalScore = progress.getTotalScore();
                        submitScore(totalScore);
                        Games.a(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).c(
                                getString(R.string.leaderboard_totalscore), totalScore
                        );

                        // retrieve the leaderboard score
                        Task<AnnotatedData<LeaderboardScore>> accountTask =
                                Games.a(getActivity(), account).loadCurrentPlayerLeaderboardScore(
                                        getString(R.string.leaderboard_totalscore),
                                        2,
                                        0);
                        // Same handling as the first branch: a null score hides the rank views;
                        // otherwise the a0 Uri fills the flag and the formatted n0 value fills the
                        // rank text.
                        accountTask.addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                            @Override
                            public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                                LeaderboardScore mLeaderboardScore = leaderboardScoreAnnotatedData.get();
                                if (mLeaderboardScore == null) {
                                    rankMessageView.setVisibility(View.GONE);
                                    flagImageView.setVisibility(View.GONE);
                                    return;
                                }

                                Uri uri = mLeaderboardScore.a0();
                                if (uri != null) {
                                    ImageManager.create(getActivity()).loadImage(flagImageView, uri);
                                }
                                rankMessageView.setText(String.format(getResources().getString(R.string.leaderboard_rank_message), NumberFormat.getInstance().format(mLeaderboardScore.n0())));
                                rankMessageView.setVisibility(View.VISIBLE);
                                flagImageView.setVisibility(View.VISIBLE);
                            }
                        });
                        accountTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                rankMessageView.setVisibility(View.GONE);
                                flagImageView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Player will need to sign-in explicitly using via UI
                        account = null;
                        Log.d(
                                "MainFragment",
                                "silent sigin is not successful, so interactive signin if user is not set no interest leaderscore google play game service"
                        );
                        // With the field cleared, submitScore and the broadcast receiver send
                        // nothing until an interactive sign-in succeeds.
                        updateSignInState(account);
                    }
                }
            });
        }
    }

    /**
     * The field and buttons are reset in the completion listener whether the task succeeded or
     * not, since onComplete never checks the task.
     */
    private void signOut() {
        GoogleSignIn.getClient(
                getActivity(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
        ).signOut().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                account = null;
                updateSignInState(account);
            }
        });
    }

    /**
     * Starts the interactive sign-in screen for the default games options; the sign-in button is
     * its only caller.
     */
    private void startSignIn() {
        Intent signInIntent = GoogleSignIn.getClient(
                getActivity(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
        ).getSignInIntent();
        // The result arrives in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The field gates the call, but the account handed to Games.a is looked up again with
     * getLastSignedInAccount; the leaderboard id and the total go to c.
     */
    private void submitScore(int totalScore) {
        if (account != null) {

                Games.a(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).c(getString(R.string.leaderboard_totalscore), totalScore);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before signInSilently or onActivityResult call progress.getTotalScore(), since neither
        // checks it for null.
        progress = UserDatabase.getInstance(getActivity());
        // Registered here and removed in onDestroy, so the receiver lasts as long as the fragment
        // instance rather than its view and still gets updates while another fragment covers the
        // menu; the action string must match the sender's exactly.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(totalScoreReceiver,
                new IntentFilter("com.miredor.leaderboardtotalscoreupdate"));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; LocalBroadcastManager keeps receivers until
        // they are unregistered, so without this call onReceive could still run on the destroyed
        // fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(totalScoreReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container,
                false);
        Log.d("MainFragment", "onCreateView");
        // Background clicks reach onClick below, which closes the settings overlay; child buttons
        // with their own listeners consume their clicks.
        rootView.setOnClickListener(this);

        logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);
        // The dp size is converted to px and truncated, then set on the layout params before the
        // view is attached, so no extra layout request is needed.
        int sizeInPx = (int) dpToPx(getLogoSize());
        logoImageView.getLayoutParams().width = sizeInPx;
        logoImageView.getLayoutParams().height = sizeInPx;

        flagImageView = (ImageView) rootView.findViewById(R.id.flag_image_view);
        rankMessageView = (TextView) rootView.findViewById(R.id.leaderboard_rank_message);

        settingsButton = (Button) rootView.findViewById(R.id.settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles settings: if it is showing it is removed and its back stack entry
                // popped, as in hideSettingsFragment; otherwise it is added with add, not replace,
                // so the menu stays underneath it.
                Fragment fragment = getParentFragmentManager().findFragmentById(R.id.container);
                if (fragment != null && fragment instanceof SettingsFragment) {
                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    // Commit the transaction
                    ft.commit();
                    getParentFragmentManager().popBackStack();
                } else {
                    // Create new fragment
                    SettingsFragment newFragment = SettingsFragment.newInstance();
                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    // Add the new fragment to the container
                    ft.add(R.id.container, newFragment);
                    // Add the transaction to the back stack, so the user can navigate back
                    ft.addToBackStack(null);
                    // Commit the transaction
                    ft.commit();
                }
            }
        });
        helpButton = (ImageButton) rootView.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes any open settings overlay and its back stack entry before the help screen
                // replaces the container.
                hideSettingsFragment();

                // Create new fragment
                Fragment newFragment = HelpFragment.newInstance();
                // getTag is still null here because the fragment has not been added yet, so the
                // back stack entry is unnamed; Back still returns to the menu.
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                // Replace the container with the new fragment
                ft.replace(R.id.container, newFragment);
                // Add the transaction to the back stack, so the user can navigate back
                ft.addToBackStack(newFragment.getTag());
                // Commit the transaction
                ft.commit();
            }
        });
        infoButton = (ImageButton) rootView.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same sequence as the help button, with the info screen as the target.
                hideSettingsFragment();

                // Create new fragment
                Fragment newFragment = InfoFragment.newInstance();
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                // Replace the container with the new fragment
                ft.replace(R.id.container, newFragment);
                // Add the transaction to the back stack, so the user can navigate back
                ft.addToBackStack(newFragment.getTag());
                // Commit the transaction
                ft.commit();
            }
        });

        playButton = (Button) rootView.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are closed first, then the next question is chosen from progress and
                // the kanji count; every branch that leaves this listener closes both databases.
                hideSettingsFragment();
                Fragment fragment;
                UserDatabase userDatabase = UserDatabase.getInstance(getActivity());
                // Next question id from progress, compared below with the kanji count: with 100
                // kanji, an id of 101 means the end of the list has been passed.
                currentLevel = userDatabase.getNextQuestionId();

                KanjiDatabase kanjiDatabase = KanjiDatabase.getInstance(getActivity());
                final int level = kanjiDatabase.getKanjiCount();

                // A saved game file named 1.gamedata takes priority: whenever it exists and a game
                // is started, the no-argument newInstance is used.
                boolean saved_file = FileUtils.fileExists(getActivity(), "1.gamedata");
                if (currentLevel > level) {
                    // Only when isBeyondFinishedCount(level) holds are the unfinished ids worked
                    // out, as every row id minus every finished id.
                    if (userDatabase.isBeyondFinishedCount(level)) {
                        List<Integer> finishedQuestionIds = userDatabase
                                .getFinishedQuestionIds();

                        List<Integer> questionIds = kanjiDatabase.getRowIds();
                        // removeAll changes the list returned by getRowIds in place; for example
                        // rows [1, 2, 3, 4] with finished [1, 3] leave [2, 4], and question 2 is
                        // started if no saved file exists.
                        questionIds.removeAll(finishedQuestionIds);
                        if (saved_file) {
                            fragment = GameFragment.newInstance();
                            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                            // Replace the container with the new fragment
                            ft.replace(R.id.container, fragment);
                            // Add the transaction to the back stack, so the user can navigate back
                            ft.addToBackStack(fragment.getTag());
                            // Commit the transaction
                            ft.commit();

                            // close db
                            kanjiDatabase.close();
                            userDatabase.close();
                            return;
                        } else if (questionIds != null && questionIds.size() > 0 && questionIds.get(0) <= level) {
                            currentLevel = questionIds.get(0);

                            fragment = GameFragment.newInstance(currentLevel);
                            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                            // Replace the container with the new fragment
                            ft.replace(R.id.container, fragment);
                            // Add the transaction to the back stack, so the user can navigate back
                            ft.addToBackStack(fragment.getTag());
                            // Commit the transaction
                            ft.commit();

                            // close db
                            kanjiDatabase.close();
                            userDatabase.close();

                            return;
                        }
                    }
                    // no question is left to play: ask for a review or show the accomplishment
                    SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.preferences_key), Context.MODE_PRIVATE);
                    int ask_review_flag = pref.getInt(getString(R.string.preference_ask_review), 0);

                    // Tracing the flag: 0 asks; -5 asks, since its absolute value is not 167 and
                    // it is negative; -167 and 167 skip straight to the accomplishment dialog, as
                    // does any other positive value. Yes stores 167 and No stores -167, so after
                    // either answer the prompt is not shown again.
                    if (ask_review_flag == 0 || (167 != Math.abs(ask_review_flag) && ask_review_flag < 0)) {
                        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.preferences_key), Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putInt(getString(R.string.preference_ask_review), 167);
                                        // commit writes synchronously, so the flag is stored
                                        // before the store page opens.
                                        editor.commit();
                                        openPlayStore();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        SharedPreferences pref2 = getActivity().getSharedPreferences(getString(R.string.preferences_key), Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor2 = pref2.edit();
                                        editor2.putInt(getString(R.string.preference_ask_review), -167);
                                        editor2.commit();
                                        // After No the accomplishment dialog follows at once;
                                        // after Yes only the store page opens.
                                        showAccomplishmentDialog();
                                        break;

                                }
                            }

                        };
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                .setTitle(R.string.title_ask_review)
                                .setMessage(R.string.message_ask_review)
                                .setPositiveButton(R.string.yes, dialogClickListener)
                                .setNegativeButton(R.string.no, dialogClickListener)
                                .create();
                        alertDialog.show();
                    } else {
                        showAccomplishmentDialog();
                    }
                    // The databases close right after show(), before the user answers; the dialog
                    // callbacks read only preferences and, through showAccomplishmentDialog, call
                    // UserDatabase.getInstance again.
                    kanjiDatabase.close();
                    userDatabase.close();
                    return;
                } else if (saved_file || (currentLevel > 0 && currentLevel <= level)) {
                    // the saved game or the current level is played as is
                } else {
                    // Any other id, such as 0 or a negative value, restarts from question 1.
                    currentLevel = 1;
                }

                // When a saved file exists, currentLevel is ignored and the game is built without
                // an id.
                if (saved_file) {
                    fragment = GameFragment.newInstance();
                } else {
                    // Create new fragment
                    fragment = GameFragment.newInstance(currentLevel);
                }
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                // Replace the container with the new fragment
                ft.replace(R.id.container, fragment);
                // Add the transaction to the back stack, so the user can navigate back
                ft.addToBackStack(fragment.getTag());
                // Commit the transaction
                ft.commit();

                // close db
                kanjiDatabase.close();
                userDatabase.close();
            }
        });

        statButton = (Button) rootView.findViewById(R.id.stat_button);
        statButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes settings, then opens the question list the same way the accomplishment
                // dialog does.
                hideSettingsFragment();
                // Create new fragment
                Fragment fragment = QuestionListFragment.newInstance();
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                // Replace the container with the new fragment
                ft.replace(R.id.container, fragment);
                // Add the transaction to the back stack, so the user can navigate back
                ft.addToBackStack(fragment.getTag());
                // Commit the transaction
                ft.commit();
            }
        });

        signInButton = (Button) rootView.findViewById(R.id.signin_button);
        // Visible until updateSignInState runs from signInSilently in onResume.
        signInButton.setVisibility(View.VISIBLE);
        signInButton.setAllCaps(false);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });

        signOutButton = (Button) rootView.findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });

        rankingButton = (Button) rootView.findViewById(R.id.ranking_button);
        rankingButton.setAllCaps(false);
        rankingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeaderboard();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fullscreen is reapplied on every resume, including returns from the sign-in, leaderboard
        // and store screens.
        enterImmersiveMode();

        // Runs on every resume, so returning from an interactive sign-in or the leaderboard
        // refreshes the buttons, submits the total and reloads the rank views.
        signInSilently();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Background taps only close the settings overlay, and do nothing when settings is not the
        // fragment in the container.
        hideSettingsFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Handles the two request codes used by startSignIn and showLeaderboard; any other code
        // only reaches super.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            Log.d("MainFragment", "statusmessage " + result.getStatus().getStatusMessage());
            // Success matches the silent path except that the rank is not loaded here; onResume
            // runs after this and fills the rank views through signInSilently.
            if (result.isSuccess()) {
                // The signed in account is stored in the result.
                account = result.getSignInAccount();
                updateSignInState(account);
                int totalScore = progress.getTotalScore();
                Log.d("MainFragment", "totalScore " + totalScore);
                submitScore(totalScore);

            } else {
                String message = result.getStatus().getStatusMessage();
                // A missing or empty status message falls back to the signin_other_error string so
                // the dialog always has text.
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.signin_other_error);
                }
                updateSignInState(null);
                new AlertDialog.Builder(getActivity()).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null).show();
            }
        } else if (requestCode == RC_LEADERBOARD_UI) {
            // A leaderboard result code of 10001 triggers signOut, which clears the field and
            // shows the sign-in button again.
            Log.d("MainFragment", "resultCode " + resultCode);
            // the games services ask for a new sign-in
            if (resultCode == 10001) {
                signOut();
            }
        }
    }
}
