/*
 * Shows the result screen after a level. It turns the arguments from newInstance (level, elapsed
 * seconds, rank, errors, hints, count) into a score, saves it through UserDatabase, logs it to
 * analytics and broadcasts a leaderboard update. The level number, the time and the score are
 * drawn as rows of digit drawables laid out right to left in three containers. The score row
 * starts as zeros, and a Handler-driven runnable counts it up to the final value. Buttons open a
 * bonus fragment, go home, or start another level, whose index is chosen from the kanji and user
 * databases while the view is built.
 */
package com.miredor.kanjitsumex;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.nend.android.NendAdIconLayout;
import net.nend.android.j0;

public class ScoreFragment extends Fragment {

    /**
     * Created in onCreateView. It runs the delayed counter start and every counter tick, and
     * onDestroyView removes the tick from it.
     */
    private Handler handler;

    private int levelIndex;
    private long time;
    private int rank;
    /**
     * Time limits indexed by rank, so rank must be 0 to 6. For example, rank 0 gives 600, and a
     * tenth of that (60) becomes the base score.
     */
    private int[] levelLimits= new int[]{600,1100,1000,900,800,700,600};
    private int score;
    /**
     * The value the score animation shows next. It is 0 when the count is not running, and it
     * resets to 0 once it passes the absolute score.
     */
    private int counter;

    /**
     * Score digit images from drawScoreDigits; index 0 holds the ones digit, drawn rightmost. The
     * animation rewrites them in place, so there must be one view for each digit of the score.
     */
    private List<ImageView> digitViews = new ArrayList<>();

    private int errors;
    private int hints;

    private Runnable tickRunnable;

    private UserDatabase scoreStore;
    private KanjiDatabase kanjiStore;

    private AdDatabase rewardStore;
    private NendAdIconLayout adIconLayout;

    /**
     * Used by the rewarded button; when it is null, the bonus opens without it.
     */
    private com.google.android.gms.ads.z.a interstitialAd;
    /**
     * Used by each next-level handler after startNextLevel; when it is null, the level starts
     * without it.
     */
    private com.google.android.gms.ads.z.a nextInterstitialAd;
    /**
     * Read from the arguments. It sets the hint divisor 49 - count in the score formula, so each
     * hint costs a larger share as count grows.
     */
    private int count;
    /**
     * The same view that onCreateView returns; the rewarded button hides it once the bonus is
     * shown.
     */
    private View rootView;
    private FirebaseAnalytics analytics;

    public ScoreFragment() {
    }
    /**
     * Full screen mode
     */
    private void setupFullscreen(){
        if(Build.VERSION.SDK_INT<16){
            if(((AppCompatActivity) getActivity()).getSupportActionBar()!=null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int uiOptions) {
                    if ((uiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            });

            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);


        }else{
            if(getActivity().getActionBar()!=null) {
                getActivity().getActionBar().hide();
            }
            final View decorView = getActivity().getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int uiOptions) {
                    if ((uiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int uiOptions_ = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                       | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                       | View.SYSTEM_UI_FLAG_FULLSCREEN;
                        decorView.setSystemUiVisibility(uiOptions_);
                    }
                }
            });
            int uiOptions_ = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                           | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                           | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions_);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }

    }

    /**
     * Draw paralell score image digits on the background
     */
    private void drawScoreDigits(View view){
        int count =0;

        RelativeLayout layout = view.findViewById(R.id.score_container);
        count = (int) (Math.log10(Math.abs(score))+1);
        if(score==0){
            count=1;
        }

        int uiwidth = (int)dpToPx(21.875f);
        int uiheight = (int)dpToPx(35);
        int offset = getScreenMetrics().widthPixels - 20 - uiwidth;


        for(int i =0; i<count;i++) {
            ImageView image = new ImageView(getActivity());
            image.setImageResource(getResources().getIdentifier("digital_0", "drawable", getActivity().getPackageName()));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(uiwidth, uiheight);
            offset -=(uiwidth+10);
            lp.setMargins(offset,0,0,0);
            image.setLayoutParams(lp);
            layout.addView(image);
            digitViews.add(image);
        }
    }

    /**
     * Draw paralell level no image digits on the background
     */
    private void drawLevelDigits(View view){
        int count =0;
        int digit = 0;
        int _levelIndex = levelIndex;
        RelativeLayout layout = view.findViewById(R.id.no_container);
        count = (int) (Math.log10(Math.abs(levelIndex))+1);


        ImageView image = null;
        int uiwidth = (int)dpToPx(21.875f);
        int uiheight = (int)dpToPx(35);
        int offset = getScreenMetrics().widthPixels - 20 - uiwidth;


        for(int i =0; i<count;i++) {
            image = new ImageView(getActivity());
            digit = levelIndex%10;
            levelIndex = levelIndex/10;
            String res = "digital_white_"+digit;
            image.setImageResource(getResources().getIdentifier(res, "drawable", getActivity().getPackageName()));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(uiwidth, uiheight);
            offset -=(uiwidth+10);
            lp.setMargins(offset,0,0,0);
            image.setLayoutParams(lp);
            layout.addView(image);
        }
     levelIndex =_levelIndex;
    }

    /**
     * Draw paralell time (mm:ss) image digits on the background
     */
    private void drawClockDigits(View view){

        int hour = (int)Math.floor(time/3600.0f);
        int minute = (int)Math.floor(time/60.0 - hour*60);
        int second = (int)Math.floor(time - minute*60 - hour*60*60);


        RelativeLayout layout = view.findViewById(R.id.clock_container);
        int uiwidth = (int)dpToPx(21.875f);
        int uiheight = (int)dpToPx(35);
        int offset = getScreenMetrics().widthPixels - 20 - uiwidth;

        int digit =0;


        for(int i =0; i<2;i++) {
            digit = second%10;
            second = second/10;
            String res = "digital_blue_"+digit;

            ImageView image = new ImageView(getActivity());
            image.setImageResource(getResources().getIdentifier(res, "drawable", getActivity().getPackageName()));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(uiwidth, uiheight);
            offset -=(uiwidth+10);
            lp.setMargins(offset,0,0,0);
            image.setLayoutParams(lp);
            layout.addView(image);
        }

        ImageView image = new ImageView(getActivity());
        image.setImageResource(getResources().getIdentifier("digital_clock_colon", "drawable", getActivity().getPackageName()));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(uiwidth/2, uiheight);
        offset -=(uiwidth/2+10);
        lp.setMargins(offset,0,0,0);
        image.setLayoutParams(lp);
        layout.addView(image);

        for(int i =0; i<2;i++) {
            digit = minute%10;
            minute = minute/10;
            String res = "digital_blue_"+digit;
            image = new ImageView(getActivity());
            image.setImageResource(getResources().getIdentifier(res, "drawable", getActivity().getPackageName()));
            lp = new RelativeLayout.LayoutParams(uiwidth, uiheight);
            offset -=(uiwidth+10);
            lp.setMargins(offset,0,0,0);
            image.setLayoutParams(lp);
            layout.addView(image);
        }

        if(hour>0) {
            image = new ImageView(getActivity());
            image.setImageResource(getResources().getIdentifier("digital_clock_colon", "drawable", getActivity().getPackageName()));
            lp = new RelativeLayout.LayoutParams(uiwidth / 2, uiheight);
            offset -= (uiwidth / 2 + 10);
            lp.setMargins(offset, 0, 0, 0);
            image.setLayoutParams(lp);
            layout.addView(image);
            int count2 =0;
            count2 = (int) (Math.log10(Math.abs(hour))+1);
            for(int i =0;i<count2;i++){
                digit = hour%10;
                hour = hour/10;
                String res = "digital_blue_"+digit;
                image = new ImageView(getActivity());
                image.setImageResource(getResources().getIdentifier(res, "drawable", getActivity().getPackageName()));
                lp = new RelativeLayout.LayoutParams(uiwidth, uiheight);
                offset -=(uiwidth+10);
                lp.setMargins(offset,0,0,0);
                image.setLayoutParams(lp);
                layout.addView(image);
            }
        }

    }

    /**
     * Show bonus frament
     */
    private void showBonusFragment(){
        final BonusFragment fragment = BonusFragment.newInstanceFromScore(levelIndex);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container,fragment,"bonusFragmentTag");
        transaction.commit();
    }

    /**
     * Score counter animation
     */
    private void startCounterAnimation(){
        tickRunnable = new Runnable(){
            @Override
            public void run(){
                if(score!=0) {
                    // On the first tick the count starts at 1, because log10(0) gives no usable
                    // digit count.
                    if(counter==0) {
                        ++counter;
                    }else if(counter>Math.abs(score)){
                        counter = 0;
                        handler.removeCallbacks(this);
                        return;
                    }
                    int tmp = counter;
                    // The digit count of counter never exceeds the size of digitViews, because
                    // counter is at most |score| whenever a tick gets this far.
                    int count = (int) (Math.log10(counter)+1);
                    for(int i =0;i<count;++i){
                        int digit = tmp%10;
                        tmp = tmp/10;
                        String res = "digital_"+digit;
                        int resid = getResources().getIdentifier(res, "drawable", getActivity().getPackageName());
                        digitViews.get(i).setImageResource(resid);
                    }

                    int diff = Math.abs(score) - counter;
                    //speed up counter
                    if(diff>=1111){
                        counter=counter+1000;
                        counter=counter+100;
                        counter=counter+10;
                    }else if(diff<=111) {
                        //stop speedup
                        if(diff>11){
                            counter=counter+10;
                        }
                    }else {
                        counter=counter+100;
                        counter=counter+10;
                    }

                    ++counter;

                    if(counter>Math.abs(score)){
                        counter = 0;
                        handler.removeCallbacks(this);
                    }else{
                        handler.postDelayed(this,50);
                    }
                }else{
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setImageResource(getResources().getIdentifier("digital_0", "drawable", getActivity().getPackageName()));
                    counter = 0;
                    handler.removeCallbacks(this);
                }
            }
        };

        tickRunnable.run();

    }

    /**
     *Close this fragment
     */
    private void closeFragment(){
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(ScoreFragment.this);
        transaction.commit();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Multiplies by the screen density; for example, 35 dp at density 2.0 gives 70 px.
     */
    private float dpToPx(float dp){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return dp * displayMetrics.density;
    }

    /**
     * Returns the default display's metrics; the digit rows use widthPixels as their right edge.
     */
    private DisplayMetrics getScreenMetrics(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getSize(size);
        display.getMetrics(metrics);

        return metrics;
    }

    /**
     *New instance of this fragment
     */
    public static ScoreFragment newInstance(int index, long time, int rank, int errors, int hints, int count,int totalCount) {
        Bundle bundle = new Bundle();

        // These keys must match the ones read in onCreate character for character, including the
        // spelling errosKey.
        bundle.putInt("com.miredor.indexKey", index);
        bundle.putLong("com.miredor.updatetimeKey", time);
        bundle.putInt("com.miredor.rankKey", rank);
        bundle.putInt("com.miredor.errosKey", errors);
        bundle.putInt("com.miredor.hintsKey", hints);
        bundle.putInt("com.miredor.countKey", count);
        bundle.putInt("com.miredor.totalCountKey", totalCount);
        ScoreFragment fragment = new ScoreFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * Start next level
     */
    private void startNextLevel(){
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(ScoreFragment.this);
        transaction.commit();
        getActivity().getSupportFragmentManager().popBackStack();


        transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, GameFragment.newInstance(levelIndex));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Read only when a next button is clicked, so setting it any time before the click takes
     * effect.
     */
    public void setNextInterstitialAd(com.google.android.gms.ads.z.a interstitialAd) {
        this.nextInterstitialAd = interstitialAd;
    }

    public void setInterstitialAd(com.google.android.gms.ads.z.a interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Without arguments every result field keeps its zero default, so rank 0 and zero errors
        // and hints feed the score.
        if(getArguments()!=null) {
            levelIndex = getArguments().getInt("com.miredor.indexKey");
            time = getArguments().getLong("com.miredor.updatetimeKey");
            rank = getArguments().getInt("com.miredor.rankKey");
            hints = getArguments().getInt("com.miredor.hintsKey");
            errors = getArguments().getInt("com.miredor.errosKey");
            count = getArguments().getInt("com.miredor.countKey");
        }
    }

    /**
     * Shows the view and gives it focus so its key listener receives the back key. The close runs
     * only on key release; returning false for other keys leaves them to default handling.
     */
    public void setBackKeyListener(){
        getView().setVisibility(View.VISIBLE);
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if( event.getAction() == KeyEvent.ACTION_UP ) {
                        closeFragment();
                        return true;
                    }
                }
                return false;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_score, container, false);
        rootView  =view;
        FileUtils.deleteFile(getActivity(),"1.gamedata");

        adIconLayout = (NendAdIconLayout) view.findViewById(R.id.nendAdIconLayout);

            adIconLayout.setOnFailedListner(new net.nend.android.l.c_2() {
                @Override
                public void c(j0 adStatusCode) {
                    adIconLayout.e();
                }
            });

        kanjiStore = KanjiDatabase.getInstance(getActivity());
        scoreStore = UserDatabase.getInstance(getActivity());
        rewardStore = AdDatabase.getInstance(getActivity());

        // Score = limit/10 + (limit / time, integer-divided, times 100) - 10 per error - the hint
        // cost. Example with rank 0, time 120, errors 2, hints 1, count 9: 60 + 5*100 - 20 - 14 =
        // 526.
        int limit = levelLimits[rank];
        double limitTime = (double)limit*0.1;
        int penalty = errors*10;
        int timescore = 0;
        if(this.time>0){
            // Both operands are integral, so the division truncates before the * 100: 600/130
            // gives 4, which becomes 400.
            timescore = (int)(limit/this.time)*100;
        }


        // Each hint removes 1/(49 - count) of the first two parts; in the example, 1 * 560 / 40 =
        // 14.
        score = (int) (limitTime + timescore - penalty - ((int)(hints*(limitTime+timescore)/(49-count))));


        Bundle params = new Bundle();
        params.putLong("level",levelIndex );
        // Logged before the clamp to 0 below, so the event can carry a negative score.
        params.putLong("score",score );
        params.putDouble("time",this.time );
        analytics.logEvent("level_end",params);

        handler = new Handler();

        if(score<=0){
            score=0;
        }
        // Saved after the clamp, so the stored score is never negative.
        scoreStore.saveResult(score,(int)this.time,errors,hints,1,levelIndex);
        FileUtils.deleteFile(getActivity(),"1.gamedata");

        // Sent after the result is saved, through LocalBroadcastManager, so only receivers inside
        // this app get it.
        Intent updateIntent = new Intent("com.miredor.leaderboardtotalscoreupdate");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);

        // The score row must exist before the delayed counter start, since the ticks write into
        // digitViews.
        drawLevelDigits(view);
        drawClockDigits(view);
        drawScoreDigits(view);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCounterAnimation();
            }
        },50);

        // currentIndex is the last finished question, next is the one the store proposes, and
        // totalCount is the kanji count; these three choose how the next button behaves below.
        final int currentIndex = scoreStore.getLastFinishedId();
        int next = scoreStore.getNextQuestionId();
        final int totalCount = kanjiStore.getKanjiCount();
        boolean hasRemaining = scoreStore.isBeyondFinishedCount(totalCount);

        Button button = (Button)view.findViewById(R.id.rewarded_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the level is already rewarded or no ad object is set, the bonus simply opens.
                // Otherwise the ad object is called, the bonus opens and the level is marked
                // rewarded, so later clicks for this level take the first path.
                if(rewardStore.isRewarded(levelIndex)||interstitialAd==null) {
                    showBonusFragment();
                    view.setVisibility(View.INVISIBLE);
                }else {
                    interstitialAd.d(getActivity());
                    showBonusFragment();
                    rewardStore.setRewarded(1,levelIndex);
                    rootView.setVisibility(View.INVISIBLE);
                }
            }
        });

        button = (Button) view.findViewById(R.id.home_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        //enable next level button
        if(levelIndex==currentIndex&&levelIndex<totalCount) {
            // The newest finished level was just played and more remain, so next means levelIndex
            // + 1.
            button = (Button) view.findViewById(R.id.next_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ++levelIndex;

                    // startNextLevel runs before the ad object is called, in each of the three
                    // next handlers.
                    if(nextInterstitialAd != null) {
                        startNextLevel();
                        nextInterstitialAd.d(getActivity());

                    }else{
                        startNextLevel();
                    }

                }
            });
        }else if(levelIndex>currentIndex||currentIndex>totalCount||next>totalCount||next<1){
            if(hasRemaining) {
                List<Integer> done = scoreStore.getFinishedQuestionIds();
                List<Integer> total = kanjiStore.getRowIds();

                // Leaves only unfinished row ids; after sorting, the first is the lowest. For
                // example, rows 1–5 with 1, 2 and 4 done leave 3 and 5, so next is 3.
                total.removeAll(done);

                if(!total.isEmpty()) {
                    Collections.sort(total);
                    next = total.get(0);

                }

                if(!total.isEmpty()&&next<=totalCount) {
                    button = (Button) view.findViewById(R.id.next_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The unfinished list is rebuilt at click time, so it reflects the
                            // stores when the button is pressed.
                            List<Integer> done = scoreStore.getFinishedQuestionIds();
                            List<Integer> total = kanjiStore.getRowIds();

                            total.removeAll(done);

                            Collections.sort(total);
                            levelIndex = total.get(0);

                            if(nextInterstitialAd != null) {
                                startNextLevel();
                                nextInterstitialAd.d(getActivity());

                            }else{
                                startNextLevel();
                            }


                        }
                    });
                }else{
                    // With no unfinished id within totalCount, the next button is hidden.
                    button = (Button) view.findViewById(R.id.next_button);
                    button.setVisibility(View.INVISIBLE);
                }

            }else{
                button = (Button) view.findViewById(R.id.next_button);
                button.setVisibility(View.INVISIBLE);
            }

        } else {
            button = (Button) view.findViewById(R.id.next_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In all other cases the level comes from the store's next question id, read
                    // at click time.
                    levelIndex = scoreStore.getNextQuestionId();

                    if(nextInterstitialAd != null) {
                        startNextLevel();
                        nextInterstitialAd.d(getActivity());

                    }else{
                        startNextLevel();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the handles obtained with getInstance in onCreateView.
        kanjiStore.close();
        scoreStore.close();
        rewardStore.close();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending counter tick, so it does not update views after the view is destroyed.
        handler.removeCallbacks(tickRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fullscreen and the back-key listener are applied again on every resume.
        setupFullscreen();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if( event.getAction() == KeyEvent.ACTION_UP ) {
                        closeFragment();
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
