/*
 * Runs one level of a 7-by-7 tile puzzle: it builds board cells and a shuffled grid of draggable
 * option tiles from a database row, or rebuilds both from the saved-game file, and then lets the
 * player drag option tiles onto free board cells. Drops and resets rewrite the save through
 * saveProgress. Once isSolved reports enough tiles on hidden cells, a fully correct board is
 * flipped row by row and handed to a reward dialog or the score fragment. Otherwise, when the
 * auto-check setting is on, its wrong tiles are wobbled and sent back. A Handler-driven timer
 * counts seconds across pauses, and mainHandler carries the delayed checks that
 * onSaveInstanceState clears and onResume posts again. boardTiles, optionTiles, homePosition and
 * matchedCount are the shared state that the touch handler and the checking methods read and
 * repair.
 */
package com.miredor.kanjitsumex;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GameFragment extends Fragment implements View.OnTouchListener {
  /**
   * Static and rewritten by startNewLevel and restoreSavedGame when height limits the tile size,
   * so a recentred value carries over to every later instance and to the option-grid x positions.
   */
  private static float horizontalMargin = 60.0f;
  /**
   * Used raw as the gap between the board and the option grid, and multiplied by density as the
   * board's top offset.
   */
  private static float verticalMargin = 40.0f;
  
  /**
   * Column count of the option grid; the board itself is hard-coded as 7 by 7 in the loops below.
   */
  private static int columns = 7;
  /**
   * Only feeds the height budget: the spare height is split over optionRows + 7 tile heights.
   */
  private static int optionRows = 4;
  
  private AdDatabase rewardDatabase;
  private SavedGame savedGame;
  
  /**
   * Where the dragged tile sat when the finger went down; animateTileHome returns to it and the
   * three home helpers compare board cells against it.
   */
  private PointF homePosition;
  
  private CellView draggedTile;
  private float optionTileSize;
  /**
   * Set by animateTileHome and by the drop loop; after the loop it decides whether the tile left a
   * board cell for good.
   */
  private boolean tilePlaced;
  
  /**
   * Number of option tiles resting exactly on hidden board cells; isSolved and restoreOptionTiles
   * recount it from positions, while the touch handler and removeWrongTiles adjust it in place.
   */
  private int matchedCount;
  private float boardTileSize;
  
  private List<CellView> optionTiles;
  private List<CellView> boardTiles;
  
  private GestureDetector gestureDetector;
  private Handler timerHandler;
  private Runnable timerRunnable;
  
  private Interpolator interpolator;
  
  private AlertDialog rewardDialog;
  
  private long startSeconds;
  private long pausedSeconds;
  private long elapsedSeconds;
  private TextView timerLabel;
  private TextView levelLabel;
  /**
   * Index of the next board row that revealRunnable flips, running from 0 to 7.
   */
  private int revealRow;
  
  private int fixedCells;
  private int totalCells;
  private int rank;
  private int mistakeCount;
  private int hintCount;
  /**
   * Next option-grid slot handed to a wrong tile when its wobble ends; removeWrongTiles resets it
   * to 0.
   */
  private int returnIndex;
  
  private FirebaseAnalytics analytics;
  
  private String maskText;
  private String answerText;
  private Button replayButton;
  
  /**
   * Static, so it survives between instances; onCreate sets it from the arguments, and
   * onCreateView or restoreSavedGame set it from the saved file.
   */
  private static int levelIndex;
  private KanjiDatabase levelDatabase;
  
  private com.google.android.gms.ads.z.a nextInterstitialAd;
  private com.google.android.gms.ads.z.a interstitialAd;
  
  private boolean adRewarded;
  private Handler mainHandler;
  
  /**
   * Kept in a field so onDestroyView can remove a reveal that is still in progress from
   * mainHandler.
   */
  private Runnable revealRunnable;
  
  public String getAnswerText() {
    return this.answerText;
  }

  
  public float getBoardTileSize() {
    return this.boardTileSize;
  }

  
  public int getFixedCells() {
    return this.fixedCells;
  }

  
  public int getMatchedCount() {
    return this.matchedCount;
  }


  public int getLevelIndex() {
    return levelIndex;
  }

  
  public int getMistakeCount() {
    return this.mistakeCount;
  }
  
  public int getHintCount() {
    return this.hintCount;
  }
  
  public float getOptionTileSize() {
    return this.optionTileSize;
  }

  
  public List<CellView> getOptionTiles() {
    return this.optionTiles;
  }
  
  public String getMaskText() {
    return this.maskText;
  }
  
  public List<CellView> getBoardTiles() {
    return this.boardTiles;
  }
  
  public int getRank() {
    return this.rank;
  }
  
  public int getTotalCells() {
    return this.totalCells;
  }
  
  public long getElapsedSeconds() {
    return this.elapsedSeconds;
  }

  /**
   * Without arguments, onCreate reads the saved-game file instead of a level index.
   */
  public static GameFragment newInstance() {
    GameFragment localGameFragment =  new GameFragment();
    return localGameFragment;
  }
  
  /**
   * Putting the index in the arguments makes onCreate leave savedGame null, so onCreateView starts
   * that level fresh.
   */
  public static GameFragment newInstance(int paramInt) {
    GameFragment localGameFragment = new GameFragment();
    Bundle localBundle = new Bundle();
    localBundle.putInt("com.miredor.indexKey", paramInt);
    localGameFragment.setArguments(localBundle);
    return localGameFragment;
  }


  /**
   * Snaps the dragged tile back to homePosition over 200 ms. If home is a board cell, tilePlaced
   * becomes true so the release code does not treat the tile as having left that cell, and the
   * tile keeps its filled look.
   */
  private void animateTileHome(CellView paramCellView) {
    paramCellView.bringToFront();
    
    if (isHomeOccupied(paramCellView).booleanValue()) {
      tilePlaced =  true;
      paramCellView.setIsOptionBoxFilled(true);
    } else {
      tilePlaced = false;
      paramCellView.setIsOptionBoxFilled(false);
    }
    paramCellView.invalidate();
    
    ObjectAnimator localObjectAnimator1 = ObjectAnimator.ofFloat(paramCellView, "translationY", new float[]{ paramCellView.getY(), homePosition.y });
    ObjectAnimator localObjectAnimator2 = ObjectAnimator.ofFloat(paramCellView, "translationX", new float[]{ paramCellView.getX(), homePosition.x });
    
    AnimatorSet localAnimatorSet = new AnimatorSet();
    // Both axes run together in one set, so the tile travels in a straight line.
    localAnimatorSet.playTogether(new Animator[]{ localObjectAnimator1, localObjectAnimator2 });
    localAnimatorSet.setDuration(200L);
    localAnimatorSet.setInterpolator(interpolator);
    localAnimatorSet.start();
  }
  
  /**
   * DOWN records the home position and, like MOVE, falls through to the gesture detector that
   * moves the tile. UP decides where the tile lands, and every other action is consumed without
   * effect.
   */
  @Override
  public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
    // Raw screen coordinates, to match the getLocationOnScreen bounds used by isPointInView.
    float coordX = paramMotionEvent.getRawX();
    float coordY = paramMotionEvent.getRawY();
    
    CellView localCellView1 = (CellView) paramView;
    
    // Tiles made untouchable, such as ones wobbling after a wrong check, get no drag at all.
    if (!localCellView1.isTouchable())
      return false;
    
    if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      // Finger down.
      homePosition = new PointF(localCellView1.getX(), localCellView1.getY());
      
      // Clears the filled look while dragging; a successful drop or animateTileHome sets it again.
      localCellView1.setIsOptionBoxFilled(false);
      localCellView1.invalidate();
    } else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP) { // Finger taken off screen.
      // Starts false on each release; only a drop onto a free cell, or a return to a home that is
      // a board cell, sets it.
      tilePlaced =  false;

      for (CellView localCellView2 : this.boardTiles) {
        // The first board cell containing the release point wins; the break in each branch stops
        // the scan.
        if (isPointInView(coordX, coordY, localCellView2)) {
          // A free, hidden cell takes the tile, which snaps to its exact x and y. Fixed and
          // exposed cells never accept one.
          if ((!localCellView2.isFilled()) && (!localCellView2.isFixed()) && (!localCellView2.isKanjiExposed())) {
            tilePlaced =  true;
            
            localCellView1.setX(localCellView2.getX());
            localCellView1.setY(localCellView2.getY());
            
            localCellView2.setIsFilled(true);
            
            // clearOtherHome returning true means the tile came from another board cell, which it
            // now frees, so the count stays the same. Only a tile coming from the option area adds
            // one. Example: option tile to cell A gives +1, then A to B gives 0.
            if ((!clearOtherHome(localCellView1).booleanValue()) && (!isHomeOwnedBy(localCellView1).booleanValue()))
              this.matchedCount += 1;
            
            localCellView1.setIsOptionBoxFilled(true);
            localCellView1.invalidate();
            
            // Saved before the solved check, so the file holds the drop even if the delayed check
            // is cleared before it runs.
            saveProgress();
            
            // isSolved also recounts matchedCount from positions, which corrects any drift left by
            // the adjustment above.
            if (isSolved().booleanValue()) {
              if (allTilesCorrect().booleanValue()) {
                // The one-second delay lets the snap be seen before the clock stops and the reveal
                // starts.
                this.mainHandler.postDelayed(new Runnable() {
                  public void run() {
                    pauseTimer();
                    revealRowByRow();
                  }
                }, 1000L);
              } else {
                // Auto-check mistakes setting.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                
                // Defaults to on when the setting has never been written.
                boolean value = prefs.getBoolean("com.miredor.autocheckfuncon", true);
                
                if (value) {
                  // After a second the wrong tiles are wobbled and sent back; matchedCount and
                  // mistakeCount change only then.
                  this.mainHandler.postDelayed(new Runnable() {
                    public void run() {
                      removeWrongTiles();
                    }
                  }, 1000L);
                }
              }
            }
            break;
          } else {
            // Already filled.
            Boolean found = false;
            
            // See if target tile still overlaps the option tile.
            for (CellView cell : optionTiles) {
              // Exact float equality works because placed tiles are given the cell's x and y
              // directly.
              if (cell.getX() == localCellView2.getX() && cell.getY() == localCellView2.getY()) {
                found = true;
                break;
              }
            }
            
            // If not, mark it unfilled.
            if (!found)
              localCellView2.setIsFilled(false);
            
            // The target was taken or locked, so the tile goes back to where the drag began.
            animateTileHome(localCellView1);
            break;
          }
        }
      }
      
      // This is reached when the release point missed every board cell. The tile stays where it
      // was dropped, and if it was lifted from a board cell, that cell is freed and the count
      // drops by one.
      if (!tilePlaced) {
        if (clearOtherHome(localCellView1).booleanValue())
          this.matchedCount -= 1;
        
        saveProgress();
      }
      return true;
    } else if (paramMotionEvent.getAction() != MotionEvent.ACTION_MOVE) {
      return true;
    }
    
    // Finger down or dragging.
    draggedTile = localCellView1;
    
    // DragGestureListener reads draggedTile, so that field must be set before the detector sees
    // the event.
    gestureDetector.onTouchEvent(paramMotionEvent) ;
    
    return true;
  }

  
  /**
   * Chooses between restoring the saved board and building a new level, after wiring the labels,
   * the replay button, the level database and both ad requests.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View localView = inflater.inflate(R.layout.fragment_game, container, false);
    
    // Replay button.
    this.replayButton = ((Button) localView.findViewById(R.id.replay));
    // Any touch on the button sends every tile back to the option grid and saves.
    this.replayButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
        resetLevel();
        return false;
      }
    });
    
    this.timerLabel = ((TextView)localView.findViewById(R.id.timerTextView));
    this.levelLabel = ((TextView)localView.findViewById(R.id.indexView));
    
    // Must be opened before isAnswerCorrect or startNewLevel reads a level row.
    this.levelDatabase = KanjiDatabase.getInstance(getActivity());
    
    // Interstitial ads.
    loadInterstitialAd();
    // Both ad requests start as soon as the view exists; their fields stay null until the load
    // callbacks run.
    loadKanjiInterstitialAd();
    
    // savedGame is null when onCreate received a level index in its arguments.
    if (savedGame == null) {
      // Start new game.
      boardTiles = new ArrayList<CellView>();
      optionTiles = new ArrayList<CellView>();
    } else {
      // Continue from saved progress.
      SavedGame saved = FileUtils.loadGame(getActivity(), "1.gamedata");
      // The level index from the file overrides the static one before the answer check.
      levelIndex = saved.getLevelIndex();
      
      // A save whose answer no longer matches the database row for its level is deleted, and that
      // level starts fresh.
      if (isAnswerCorrect(saved)) {
        restoreSavedGame(localView);
        return localView;
      } else {
        FileUtils.deleteFile(getActivity(), "1.gamedata");
        
        boardTiles = new ArrayList<CellView>();
        optionTiles = new ArrayList<CellView>();
      }
    }
    // Shared path for a fresh level and for a discarded save, using the static levelIndex set
    // earlier.
    startNewLevel(localView, levelIndex);
    return localView;
  }

  
  /**
   * Closes both databases and stops pending timer ticks and reveals before the views go away.
   */
  @Override
  public void onDestroyView() {
    levelDatabase.close();
    rewardDatabase.close();
    
    // Stop timer.
    this.timerHandler.removeCallbacks(this.timerRunnable);
    // Stops a reveal in progress from flipping tiles in a view that is being destroyed.
    this.mainHandler.removeCallbacks(this.revealRunnable);
    
    // Let go of the listener that holds this fragment; the next screen sets its own when it resumes.
    getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    
    super.onDestroyView();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  
  /**
   * Stops the clock so time in the background is not counted.
   */
  @Override
  public void onPause() {
    // Stop timer.
    pauseTimer();
    super.onPause();
    
    Log.d("GameFragment", "onPause");
    
    // The dialog cannot be cancelled, so it is dismissed here. On return, onResume finds the board
    // still solved and replays the reveal, which leads back to the dialog or the score screen.
    if ((this.rewardDialog != null) && (this.rewardDialog.isShowing())) {
      // Dismiss alert.
      this.rewardDialog.dismiss();
    }
  }
  
  
  /**
   * Restores fullscreen, restarts the clock, hooks the back key and, unless an overlay is showing,
   * repeats the solved check that onSaveInstanceState may have cancelled.
   */
  @Override
  public void onResume() {
    super.onResume();
    // Applied again on each resume, because the system can bring its bars back while the fragment
    // is away.
    hideSystemUi();
    
    // Resets startSeconds so the paused span is skipped; pausedSeconds carries the seconds already
    // counted.
    resumeTimer();
    
    // The view must hold focus to receive the back key below.
    getView().setFocusableInTouchMode(true);
    getView().requestFocus();
    
    // Back button pressed.
    getView().setOnKeyListener( new View.OnKeyListener() {
      @Override
      public boolean onKey( View v, int keyCode, KeyEvent event ) {
        // Returning false lets the back press go on to the activity's own handling after progress
        // is saved and any overlay is removed.
        if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
          // Save progress. Pause timer.
          pauseTimer();
          saveProgress();
          
          // Close fragments if visible.
          ScoreFragment scoreFragment = (ScoreFragment) getActivity().getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.score_fragment_tag));
          if (scoreFragment != null && scoreFragment.isVisible())
          {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(scoreFragment);
            transaction.commit();
          }
          
          BonusFragment bonusFragment = (BonusFragment) getActivity().getSupportFragmentManager().findFragmentByTag("bonusFragmentTag");
          if (bonusFragment != null && bonusFragment.isVisible()) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(bonusFragment);
            transaction.commit();
          }
        }
        return false;
      }
    });
    
    // Retrieve score screen. --------------------------------------------------------------------
    ScoreFragment scoreFragment = (ScoreFragment) getActivity().getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.score_fragment_tag));
    BonusFragment bonusFragment = (BonusFragment) getActivity().getSupportFragmentManager().findFragmentByTag("bonusFragmentTag");
    
    // While the score or bonus overlay is up the clock stays stopped. Otherwise a solved board
    // runs the same delayed check as a drop, because any pending one was cleared.
    if ((scoreFragment != null && scoreFragment.isVisible()) || (bonusFragment != null && bonusFragment.isVisible())) {
      pauseTimer();
    } else {
      if (this.isSolved().booleanValue()) {
        // mainHandler is created in startNewLevel or restoreSavedGame; this covers a resume before
        // either has run.
        if (mainHandler == null) {
          mainHandler = new Handler();
        }
        
        if (allTilesCorrect().booleanValue()) {
          this.mainHandler.postDelayed(new Runnable() {
            public void run() {
              pauseTimer();
              revealRowByRow();
            }
          }, 1000L);
        } else {
          // Auto-check mistakes setting.
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
          
          boolean value = prefs.getBoolean("com.miredor.autocheckfuncon", true);
          
          if (value) {
            this.mainHandler.postDelayed(new Runnable() {
              public void run() {
                removeWrongTiles();
              }
            }, 1000L);
          }
        }
      }
    }
  }

  
  /**
   * Clearing every pending runnable keeps a reveal or wrong-tile check from running while state is
   * saved; onResume posts it again if the board is still solved.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);
    Handler localHandler = this.mainHandler;
    if (localHandler != null) {
      // Stop exposing tiles if paused.
      localHandler.removeCallbacksAndMessages((Object) null);
    }
  }
  
  /**
   * Runs before any view exists and decides the source of the level: an index argument, or the
   * saved file.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideSystemUi();
    
    this.rewardDatabase = AdDatabase.getInstance(getActivity());
    analytics = FirebaseAnalytics.getInstance(getActivity());
    
    // One detector serves all option tiles; onTouch sets draggedTile before passing events to it.
    gestureDetector = new GestureDetector(getActivity(), new DragGestureListener());
    
    // Retrieve saved game.
    if (getArguments() != null) {
      // With an index argument the level starts fresh, and savedGame stays null.
      levelIndex = getArguments().getInt("com.miredor.indexKey");
    } else {
      // Without arguments the saved file is the only source. If it cannot be read, the file is
      // deleted and this screen is popped.
      savedGame = FileUtils.loadGame(getActivity(), "1.gamedata");
      
      if (savedGame == null) {
        FileUtils.deleteFile(getActivity(), "1.gamedata");
        getActivity().getSupportFragmentManager().popBackStack();
      }
    }
  }
  
  /**
   * Frees every board cell and animates every option tile back to its grid slot in list order,
   * using the same 7-column spacing as createOptionTiles, then saves. matchedCount is zeroed
   * because no tile remains on the board.
   */
  private void resetLevel() {
    // Move option tiles back to their starting positions.
    int optionCount = optionTiles.size();
    
    for (CellView localCellView1 : boardTiles) {
      localCellView1.setIsFilled(false);
      localCellView1.setIsTouchable(true);
    }
    
    this.matchedCount = 0;
    
    // Index 48 is the last of the 49 board cells, so this is the top of the option grid below the
    // bottom board row.
    float startY = this.boardTiles.get(48).getY() + this.boardTileSize + verticalMargin;
    
    float startX;
    
    int row = 0;
    while (row < (int) Math.ceil((float) optionCount / columns)) {
      startX = horizontalMargin;
      
      int col = 0;
      
      // Simplified, the condition reads row * columns + col < optionCount. Example: 10 option
      // tiles give ceil(10 / 7) = 2 rows, the second holding 3 tiles.
      while ((col < columns) && (-1 + (row * columns + (1 + col)) < optionCount)) {
        CellView localCellView3 = this.optionTiles.get(col + columns * row);
        
        ObjectAnimator localObjectAnimator1 = ObjectAnimator.ofFloat(localCellView3, "translationY", new float[]{localCellView3.getY(), startY});
        ObjectAnimator localObjectAnimator2 = ObjectAnimator.ofFloat(localCellView3, "translationX", new float[]{localCellView3.getX(), startX});
        
        AnimatorSet localAnimatorSet = new AnimatorSet();
        localAnimatorSet.setDuration(200L);
        localAnimatorSet.setInterpolator(interpolator);
        
        localAnimatorSet.playTogether(new Animator[]{ localObjectAnimator1, localObjectAnimator2 });
        localAnimatorSet.start();
        
        localCellView3.setIsTouchable(true);
        localCellView3.setIsOptionBoxFilled(false);
        localCellView3.invalidate();
        
        startX = (float)(startX + (optionTileSize + 4.0F));
        col++;
      }
      
      startY = (float)(startY + (this.optionTileSize + 4.0F));
      row++;
    }
    
    // Update progress.
    saveProgress();
  }
  
  /**
   * The object passed to the b callback is stored in interstitialAd. The a callback clears the
   * field, and so does e on the listener attached to the object.
   */
  private void loadInterstitialAd() {
    com.google.android.gms.ads.f request = new com.google.android.gms.ads.f.a().c();
    
    com.google.android.gms.ads.z.a.a(getActivity(),
                                     this.getResources().getString(R.string.interstitial_ad_unit_id),
                                     request,
                                     new com.google.android.gms.ads.z.b() {
      @Override
      public void a(com.google.android.gms.ads.l adError) {
        Log.d("GameFragment", adError.c());
        interstitialAd = null;
      }

      @Override
      public void b(com.google.android.gms.ads.z.a param1Interstitial) {
        super.b(param1Interstitial);
        interstitialAd = param1Interstitial;
        Log.d("GameFragment", "onAdloaded");
        
        interstitialAd.b(new com.google.android.gms.ads.k() {
          @Override
          public void b() {
            Log.d("TAG", "The ad was dismissed.");
          }

          @Override
          public void c(com.google.android.gms.ads.a paramAnonymous2a) {
            Log.d("TAG", "The ad failed to show.");
          }

          @Override
          public void e() {
            interstitialAd = null;
            Log.d("TAG", "The ad was shown.");
          }
        });
      }
    });
  }
 
  /**
   * Same flow as loadInterstitialAd with another ad unit string, filling nextInterstitialAd, which
   * isRewardAvailable and the reward dialog test.
   */
  private void loadKanjiInterstitialAd() {
    com.google.android.gms.ads.f request = new com.google.android.gms.ads.f.a().c();
    
    com.google.android.gms.ads.z.a.a(getActivity(),
                                     getResources().getString(R.string.kanji_description_interstitial_ad_unit_id),
                                     request,
                                     new com.google.android.gms.ads.z.b() {
      @Override
      public void a(com.google.android.gms.ads.l adError) {
        Log.d("GameFragment", adError.c());
        nextInterstitialAd = null;
      }

      @Override
      public void b(com.google.android.gms.ads.z.a param1Interstitial) {
        nextInterstitialAd = param1Interstitial;
        Log.d("GameFragment", "onAdLoaded");
        
        nextInterstitialAd.b(new com.google.android.gms.ads.k() {
          @Override
          public void b() {

            Log.d("TAG", "The ad was dismissed.");
          }

          @Override
          public void c(com.google.android.gms.ads.a paramAnonymous2a) {
            Log.d("TAG", "The ad failed to show.");
          }

          @Override
          public void e() {
            // Called when ad is shown.
            nextInterstitialAd = null;
            Log.d("TAG", "The ad was shown.");
          }
        });
      }
    });
  }
  
  /**
   * True when homePosition equals the x and y of any board cell, meaning the drag began on the
   * board.
   */
  private Boolean isHomeOccupied(CellView paramcell) {
    Iterator<CellView> iterator = boardTiles.iterator();
    
    while (iterator.hasNext()) {
      CellView cell = iterator.next();
      
      if (homePosition.equals(cell.getX(), cell.getY()))
        return true;
    }
    return false;
  }
  
  /**
   * True only when the drag began on a board cell and the tile is back at that same spot. False
   * when home was in the option area.
   */
  private Boolean isHomeOwnedBy(CellView start) {
    Iterator<CellView> iterator = boardTiles.iterator();
    
    while (iterator.hasNext()) {
      CellView target = iterator.next();
      
      if (homePosition.equals(target.getX(), target.getY()))
        return Boolean.valueOf(homePosition.equals(start.getX(), start.getY()));
    }
    
    return false;
  }
  
  
  /**
   * If the drag began on a board cell and the tile has since moved off it, that cell is marked
   * unfilled and true is returned. At most one cell changes, since the loop returns at the first
   * match.
   */
  private Boolean clearOtherHome(CellView start) {
    Iterator<CellView> iterator = boardTiles.iterator();
    
    while (iterator.hasNext()) {
      CellView target = iterator.next();
      
      if ((homePosition.equals(target.getX(), target.getY())) && (!homePosition.equals(start.getX(), start.getY()))) {
        // The tile left this board cell.
        target.setIsFilled(false);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Counts the option tiles sitting exactly on each hidden board cell, stores the total in
   * matchedCount, and reports solved when it equals totalCells - fixedCells, the number
   * createOptionTiles uses for the option grid. As a side effect, every option tile is made
   * touchable again.
   */
  private Boolean isSolved() {
    int matchedCount = 0;
    
    for (CellView boardTile : boardTiles) {
      if (boardTile.isFixed() || boardTile.isKanjiExposed())
        continue;
      
      for (CellView optionTile : optionTiles) {
        optionTile.setIsTouchable(true);
        
        if (boardTile.getX() == optionTile.getX() && boardTile.getY() == optionTile.getY()) {
          matchedCount += 1;
        }
      }
    }
    
    if (matchedCount != this.matchedCount) {
      this.matchedCount = matchedCount;
    }
    
    // Solved?
    if (this.matchedCount == totalCells - fixedCells)
      return true;
    
    return false;
  }
  
  /**
   * Compares the text of each tile with the board cell it rests on, ignoring case. Free cells and
   * tiles off the board are not checked, so this is meaningful only after isSolved returns true.
   */
  private Boolean allTilesCorrect() {
    for (CellView boardTile : boardTiles) {
      if (!boardTile.isFixed() && !boardTile.isKanjiExposed()) {
        for (CellView optionTile : optionTiles) {
          if (boardTile.getX() == optionTile.getX() && boardTile.getY() == optionTile.getY()) {
            if (!optionTile.getExampleString().equalsIgnoreCase(boardTile.getExampleString()))
              return false;
          }
        }
      }
    }
    
    return true;
  }
  
  
  /**
   * Uses strict bounds, so a point exactly on an edge counts as outside. getLocationOnScreen
   * includes translation, so a moved view is tested where it currently sits.
   */
  public static boolean isPointInView(float paramFloat1, float paramFloat2, View paramView) {
    int[] arrayOfInt = new int[2];
    paramView.getLocationOnScreen(arrayOfInt);
    int i = arrayOfInt[0];
    int j = arrayOfInt[1];
    return (paramFloat1 > i) && (paramFloat1 < i + paramView.getWidth()) && (paramFloat2 > j) && (paramFloat2 < j + paramView.getHeight());
  }
  
  /**
   * Must run before resumeTimer or startTimer, since those reset startSeconds and only
   * pausedSeconds keeps the seconds already counted.
   */
  private void pauseTimer() {
    this.pausedSeconds = this.elapsedSeconds;
    this.timerHandler.removeCallbacks(this.timerRunnable);
  }
  
  private void resumeTimer() {
    // Example: with pausedSeconds 90 and a resume at uptime 1000 s, the tick at 1005 s gives 1005
    // - 1000 + 90 = 95.
    this.startSeconds = (SystemClock.uptimeMillis() / 1000L);
    this.timerHandler.postDelayed(this.timerRunnable, 1000L);
  }
  
  
  /**
   * Formats the elapsedSeconds field; the argument only selects the 0:00 case above 600000.
   * Example: 3725 s gives hours 1, minutes floor(62.08 - 60) = 2 and seconds 3725 - 120 - 3600 =
   * 5, shown as 1:02:05, while 125 s shows as 2:05.
   */
  private String formatTime(long paramLong) {
    // Display time.
    if (600000L < paramLong) {
      return "0:00";
    }
    
    float hours = (float)Math.floor(this.elapsedSeconds / 3600.0);
    float minutes = (float)Math.floor(this.elapsedSeconds / 60.0 - hours * 60.0);
    float seconds = (float)Math.floor((this.elapsedSeconds - 60.0F * minutes) - hours * 60.0 * 60.0);
    
    if (hours > 0.0F) {
      return String.format("%.0f:%02.0f:%02.0f", new Object[] { Float.valueOf(hours), Float.valueOf(minutes), Float.valueOf(seconds) });
    }
    return String.format("%.0f:%02.0f", new Object[] { Float.valueOf(minutes), Float.valueOf(seconds) });
  }
  
  /**
   * Takes the option tiles from the save and attaches the first totalCells - fixedCells of them to
   * the layout in 7-column row order, with touch handling restored. It then recounts matchedCount
   * from positions as isSolved does. No x or y is set here.
   */
  private void restoreOptionTiles(View paramView, SavedGame saved)
  {
    optionTiles = saved.getOptionCells(getActivity());
    optionTileSize = saved.getOptionTileSize();
    
    RelativeLayout localRelativeLayout = (RelativeLayout)paramView.findViewById(R.id.game_layout);
    
    RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams((int) optionTileSize, (int) optionTileSize);
    
    // Example: 10 option tiles need ceil(10 / 7) = 2 rows, and the inner break stops the second
    // row after 3 tiles.
    int i1 = (int) Math.ceil((float) (totalCells - fixedCells) / columns);
    
    for(int i7 = 0; i7 < i1; i7++) {
      // Option matrix row.
      for(int i2 = 0; i2 < columns; i2++) {
        if((i7 * columns + i2) >= (totalCells - fixedCells))
          break;
        
        CellView localCellView2 = optionTiles.get(i2 + i7 * columns);
        localCellView2.setIsTouchable(true);
        localCellView2.setOnTouchListener(this);
        
        localRelativeLayout.addView(localCellView2, localLayoutParams2);
        localCellView2.invalidate();
      }
    }
    
    int matchedCount = 0;
    
    for(CellView localCellView1 : boardTiles){
      if(localCellView1.isFixed() || localCellView1.isKanjiExposed()) {
        continue;
      }
      
      for(CellView localCellView2 : optionTiles) {
        localCellView2.setIsTouchable(true);
        
        if( localCellView1.getX() == localCellView2.getX() && localCellView1.getY() == localCellView2.getY() )
          matchedCount += 1;
      }
    }
    
    if(matchedCount != this.matchedCount)
      this.matchedCount = matchedCount;
  }
  
  
  /**
  Rebuild the board from the saved game.
  */
  private void restoreSavedGame(View paramView)
  {
    // Rebuilds counters, clock, tile sizes and both grids from the file, then restarts the clock
    // from the saved elapsed seconds.
    SavedGame saved = FileUtils.loadGame(getActivity(), "1.gamedata");
    
    DisplayMetrics localDisplayMetrics = getScreenMetrics();
    
    // saveProgress stored these through SavedGame(this), from GameFragment's getters of the same
    // names.
    levelIndex = saved.getLevelIndex();
    levelLabel.setText("No. " + Integer.toString(levelIndex));
    matchedCount = saved.getMatchedCount();
    mistakeCount = saved.getMistakeCount();
    hintCount = saved.getHintCount();
    // The clock resumes from the saved total: pausedSeconds carries it and startSeconds marks now.
    pausedSeconds = saved.getElapsedSeconds();
    elapsedSeconds = pausedSeconds;
    startSeconds = (SystemClock.uptimeMillis() / 1000L);
    
    // Used to display animations from this activity.
    mainHandler = new Handler();
    timerHandler = new Handler();
    
    // Animation transition.
    interpolator = new AccelerateDecelerateInterpolator();
    
    Bundle localBundle = new Bundle();
    localBundle.putLong("level", levelIndex);
    analytics.logEvent("level_start", localBundle);
    
    // Same height budget as startNewLevel. It is recomputed only to see whether the saved tile
    // size was height-bound, in which case horizontalMargin is recentred as it was when the level
    // began.
    float availableHeight = localDisplayMetrics.heightPixels - (4 * (optionRows + 6) + 50 * localDisplayMetrics.density + verticalMargin * localDisplayMetrics.density + verticalMargin);
    
    float heightBoundSize = availableHeight / (optionRows + 7);
    boardTileSize = saved.getBoardTileSize();
    
    if (boardTileSize == heightBoundSize)
      horizontalMargin = ((localDisplayMetrics.widthPixels - boardTileSize * 7.0F - 24.0F) / 2.0F);

    RelativeLayout localRelativeLayout = (RelativeLayout)paramView.findViewById(R.id.game_layout);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)boardTileSize, (int)boardTileSize);
    
    levelDatabase.getKanjiCount();
    
    totalCells = saved.getTotalCells();
    fixedCells = saved.getFixedCells();
    rank = saved.getRank();
    maskText = saved.getMaskText();
    answerText = saved.getAnswerText();
    
    // Cells are added to the layout in saved order; revealRowByRow and the index-48 lookups assume
    // the row-major index i * 7 + j.
    boardTiles= saved.getCells(getActivity());
    
    for (int i = 0; i < 7; i++) {
      for (int j = 0; j < 7; j++) {
        View localCell = boardTiles.get(i * 7 + j);
        
        localCell.setX(localCell.getX());
        localCell.setY(localCell.getY());
        
        localCell.invalidate();
        localRelativeLayout.addView(localCell, layoutParams);
      }
    }
    
    // boardTiles must be filled first, since the recount inside compares option tiles with board
    // cells.
    restoreOptionTiles(paramView, saved);
    
    timerLabel.setText(formatTime(elapsedSeconds));
    
    // Same tick as in startNewLevel: recompute from uptime, stop above 600000 seconds, otherwise
    // format and post again after one second.
    timerRunnable = new Runnable() {
      public void run() {
        elapsedSeconds = (SystemClock.uptimeMillis() / 1000L - startSeconds + pausedSeconds);
        
        if (600000L < elapsedSeconds) {
          timerHandler.removeCallbacks(this);
          timerLabel.setText("0:00");
          return;
        }
        
        float hours = (float)Math.floor(elapsedSeconds / 3600.0);
        float minutes = (float)Math.floor(elapsedSeconds / 60.0 - hours * 60.0);
        float seconds = (float)Math.floor((elapsedSeconds - 60.0F * minutes) - hours * 60.0 * 60.0);
        
        if (hours > 0.0F) {
          timerLabel.setText(String.format("%.0f:%02.0f:%02.0f", new Object[] { Float.valueOf(hours), Float.valueOf(minutes), Float.valueOf(seconds) }));
        } else {
          timerLabel.setText(String.format("%.0f:%02.0f", new Object[] { Float.valueOf(minutes), Float.valueOf(seconds) }));
        }
        
        timerHandler.postDelayed(this, 1000L);
      }
    };
    
    startTimer();
  }

  
  /**
  Show all tiles from top-to-bottom.
  
  Reveal row-by-row in sequence.
  */
  private void revealRowByRow()
  {
    // Groups the 49 board cells into 7 rows of 7, in index order.
    List<List<CellView>> rows = new ArrayList<>();
    
    for (int i = 0; i < 7; i++) {
      List<CellView> row = new ArrayList<>();
      
      for (int j = 0; j < 7; j++) {
        CellView cell = boardTiles.get(i * 7 + j);
        row.add(cell);
      }
      
      rows.add(row);
    }
    
    revealRow = 0;
    // Each run flips one row. A cell with an option tile on it flips that tile, other non-fixed
    // cells flip themselves, and fixed cells are skipped. Rows follow every 150 ms, so the seventh
    // starts at 900 ms, and a second later the reward dialog or the score screen opens.
    revealRunnable = new Runnable() {
      public void run() {
        // Expose each row.
        for (CellView deck : rows.get(revealRow)) {
          if (deck.isFixed()) {
            continue;
          }
          
          Boolean found = false;
          
          for (CellView tile : optionTiles) {
            if (tile.getX() == deck.getX() && tile.getY() == deck.getY()) {
              flipTile(tile);
              found = true;
            }
          }
          
          if (!found)
            flipTile(deck);
        }
        
        revealRow++;
        
        if (revealRow < 7) {
          mainHandler.postDelayed(this, 150);
        } else {
          // Delay before showing score.
          mainHandler.removeCallbacks(this);
          
          if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
              public void run() {
                // If getActivity() returns null by then, the timer is only paused and neither screen opens.
                if (getActivity() == null) {
                  pauseTimer();
                  return;
                }
                
                // The reward dialog is offered only if this level has no reward recorded and
                // nextInterstitialAd has loaded.
                if (isRewardAvailable()) {
                  showRewardDialog();
                } else {
                  showScoreScreen();
                }
              }

            }, 1000);
          }
        }
      }
    };
    
    // The first row runs at once on the calling thread; later rows come from mainHandler.
    this.revealRunnable.run();
  }
  
  /**
   * Used once per fresh or restored start, after the caller has set pausedSeconds.
   */
  private void startTimer() {
    startSeconds = (SystemClock.uptimeMillis() / 1000L);
    
    this.timerHandler.postDelayed(this.timerRunnable, 1000L);
  }
  
  /**
   * Starts four animators on the same view at once: rotationY from 0 to 180 and from -180 to 0
   * over 200 ms each, with alpha fading 1 to 0 and 0 to 1 after a 100 ms delay.
   */
  private void flipTile(CellView paramextView)
  {
    ObjectAnimator localObjectAnimator1 = ObjectAnimator.ofFloat(paramextView, "rotationY", new float[]{ 0f, 180f });
    localObjectAnimator1.setDuration(200L);
    localObjectAnimator1.setInterpolator(interpolator);
    
    ObjectAnimator localObjectAnimator2 = ObjectAnimator.ofFloat(paramextView, "alpha", new float[]{ 1f, 0f });
    localObjectAnimator2.setDuration(200L);
    localObjectAnimator2.setStartDelay(100L);
    
    ObjectAnimator localObjectAnimator3 = ObjectAnimator.ofFloat(paramextView, "rotationY", new float[]{ -180f, 0f });
    localObjectAnimator3.setDuration(200L);
    localObjectAnimator3.setInterpolator(interpolator);
    
    ObjectAnimator localObjectAnimator4 = ObjectAnimator.ofFloat(paramextView, "alpha", new float[]{ 0f, 1f });
    localObjectAnimator4.setDuration(200L);
    localObjectAnimator4.setStartDelay(100L);
    
    localObjectAnimator4.addListener(new Animator.AnimatorListener() {
      public void onAnimationStart(Animator param1Animator) {}
      public void onAnimationEnd(Animator param1Animator) {}
      public void onAnimationCancel(Animator param1Animator) {}
      public void onAnimationRepeat(Animator param1Animator) {}
    });
    
    localObjectAnimator1.start();
    localObjectAnimator2.start();
    localObjectAnimator3.start();
    localObjectAnimator4.start();
  }
  
  /**
   * Called for every size computation and on each scroll step to clamp the dragged tile.
   */
  private DisplayMetrics getScreenMetrics() {
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point screenSize = new Point();
    DisplayMetrics metrics = new DisplayMetrics();
    
    display.getSize(screenSize);
    display.getMetrics(metrics);
    
    return metrics;
  }
  
  /**
   * Reads the bytes as UTF-8 text; if the charset name were rejected, the initial value of str
   * would be returned.
   */
  public static String decodeUtf8(byte[] paramArrayOfByte)
  {
    String str = "";
    try {
      str = new String(paramArrayOfByte, "UTF-8");
    } catch (UnsupportedEncodingException localUnsupportedEncodingException) {}
    return str;
  }
  
  /**
   * Two hex characters make one byte, high digit first, so "4a" gives 0x4A. An odd length makes
   * charAt read past the end and throw.
   */
  public static byte[] hexToBytes(String data) {
    int len = data.length();
    byte[] array = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      array[i / 2] = ((byte) ((Character.digit(data.charAt(i), 16) << 4)
                              + Character.digit(data.charAt(i + 1), 16)));
    }
    return array;
  }
  
  /**
   * Exact float match, used to pair option tiles with the board cells they rest on.
   */
  public static boolean isSamePosition(View paramView1, View paramView2)
  {
    return (paramView1.getX() == paramView2.getX()) && (paramView1.getY() == paramView2.getY());
  }
  
  /**
   * Lays the shuffled strings out as option tiles in a 7-column grid below the board, each the
   * board tile size with 4 px gaps, and appends them to optionTiles in grid order. Ids are 101
   * plus the grid index, so 10 tiles get ids 101 to 110 over rows of 7 and 3. boardTiles must be
   * filled first, since the grid top comes from cell 48.
   */
  private void createOptionTiles(View paramView, ArrayList<String> cellStrings)
  {
    // Touch matrix starts below the main board.
    float startY = this.boardTiles.get(48).getY() + this.boardTileSize + verticalMargin;
    this.optionTileSize = this.boardTileSize;
    
    float startX;
    RelativeLayout localRelativeLayout = (RelativeLayout) paramView.findViewById(R.id.game_layout);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) this.optionTileSize, (int) this.optionTileSize);
    
    int visibleCount = totalCells - fixedCells;
    int rowCount = (int) Math.ceil((float) visibleCount / columns);
    
    for (int i = 0; i < rowCount; i++) {
      startX = horizontalMargin;

      for (int j = 0; (j < columns) && (j + i * columns < visibleCount); j++) {
        // Option row.
        CellView localCellView = new CellView(getActivity(), i * columns + 101 + j);
        localCellView.setX(startX);
        localCellView.setY(startY);
        localCellView.setIsTouchable(true);
        localCellView.setOnTouchListener(this);
        // Text is drawn at 0.6 of the tile size, the same ratio exposed board cells use.
        localCellView.setExampleString((String) cellStrings.get(i * columns + j));
        localCellView.setExampleDimension(0.6f * this.optionTileSize);
        
        localRelativeLayout.addView(localCellView, layoutParams);
        
        startX += this.optionTileSize + 4.0f;

        this.optionTiles.add(localCellView);
      }
      startY += this.optionTileSize + 4.0f;
    }
  }

  /**
   * Hides the action bar, requests fullscreen, and installs a listener that re-applies fullscreen
   * whenever a visibility change arrives without the fullscreen bit. Below API 16 it uses window
   * flags; from 16 on it sets system UI visibility flags on the decor view.
   */
  private void hideSystemUi() {
    // UI options.
    if (Build.VERSION.SDK_INT < 16) {
      if (((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar() != null)
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
      
      getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int flags) {
          if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            getActivity().getWindow().setFlags(
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
          }
        }
      });
      
      getActivity().getWindow().setFlags(
                                      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      if (((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
      }
      
      final View decorView = getActivity().getWindow().getDecorView();
      
      decorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int flags) {
          if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            decorView.setSystemUiVisibility(
                                                   View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                     | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                     | View.SYSTEM_UI_FLAG_FULLSCREEN);
          }
        }
      });
      
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_FULLSCREEN);
      
      ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
    }
  }
  
  /**
   * Swings the tile between 45 and -45 degrees for 200 ms a pass, reversed 4 times, so 5 passes or
   * 1 s. RotationListener then straightens it and sends it back to the option grid.
   */
  void wobbleTile(CellView ex) {
    ObjectAnimator localObjectAnimator = ObjectAnimator.ofFloat(ex, "rotation", new float[]{ 45, -45 });
    localObjectAnimator.setDuration(200L);
    localObjectAnimator.setInterpolator(new LinearInterpolator());
    localObjectAnimator.setRepeatCount(4);
    localObjectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
    localObjectAnimator.setTarget(ex);
    RotationListener localRotationListener = new RotationListener();
    localRotationListener.setTile(ex);
    localObjectAnimator.addListener(localRotationListener);
    localObjectAnimator.start();
  }
  
  /**
   * For each hidden cell whose resting tile has different text, the tile is collected, the cell
   * freed and matchedCount reduced by one, and mistakeCount grows by the number collected.
   * Collected tiles become untouchable and wobble, then return to option-grid slots 0, 1, 2 and
   * on, in the order their wobbles end. Example: two wrong tiles land in the first two slots of
   * the top row.
   */
  private void removeWrongTiles()
  {
    ArrayList<CellView> trash = new ArrayList<>();
    
    for (CellView boardTile : boardTiles) {
      if (boardTile.isFixed() || boardTile.isKanjiExposed())
        continue;
      
      for (CellView optionTile : optionTiles) {
        if ((isSamePosition(optionTile, boardTile)) && (!optionTile.getExampleString().equalsIgnoreCase(boardTile.getExampleString()))) {
          trash.add(optionTile);
          boardTile.setIsFilled(false);
          matchedCount -= 1;
        }
      }
    }
    
    mistakeCount += trash.size();
    returnIndex = 0;
    
    for (CellView optionTile : trash) {
      // 'Shake' wrong tiles that dont match.
      optionTile.setIsTouchable(false);
      optionTile.bringToFront();
      wobbleTile(optionTile);
    }
  }
  
  /**
   * Walks the option grid in row order, adding tile size plus 4 per slot, until it reaches slot
   * index. It then animates the tile there over 200 ms and makes it draggable again. An index at
   * or past optionTiles.size() matches no slot and leaves the tile where it is.
   */
  private void returnTileToRow(CellView tile, int index)
  {
    float f1 = this.boardTiles.get(48).getY() + this.boardTileSize + verticalMargin;
    float f2;

    int visibleTiles = this.optionTiles.size();
    int rowCount = (int) Math.ceil((float) visibleTiles / columns);
    
    for (int i = 0; i < rowCount; i++) {
      f2 = horizontalMargin;
      
      for (int j = 0; (j < columns) && (columns * i + j < visibleTiles); j++) {
        if (columns * i + j != index) {
          f2 = f2 + this.optionTileSize + 4.0F;
        } else {
          // Found location in row.
          ObjectAnimator localObjectAnimator1 = ObjectAnimator.ofFloat(tile, "translationY", new float[]{ tile.getY(), f1 });
          ObjectAnimator localObjectAnimator2 = ObjectAnimator.ofFloat(tile, "translationX", new float[]{ tile.getX(), f2 });
          
          AnimatorSet localAnimatorSet = new AnimatorSet();
          localAnimatorSet.setDuration(200L);
          localAnimatorSet.setInterpolator(this.interpolator);
          localAnimatorSet.playTogether(new Animator[]{ localObjectAnimator1, localObjectAnimator2 });
          localAnimatorSet.start();
          
          tile.setIsTouchable(true);
          tile.setIsOptionBoxFilled(false);
          tile.invalidate();
          return;
        }
      }
      
      f1 += this.optionTileSize + 4.0F;
    }
  }
  
  /**
   * Turns scroll events into translation of draggedTile, holding fixed the finger's offset inside
   * the tile taken at the down event.
   */
  private class DragGestureListener extends GestureDetector.SimpleOnGestureListener  {
    float startX;
    float startY;

    public DragGestureListener() {
    }
    
    @Override
    public boolean onDown(MotionEvent paramMotionEvent)
    {
      // Offset between the finger and the tile's corner, so the tile does not jump under the
      // finger.
      startX = (paramMotionEvent.getRawX() - draggedTile.getX());
      startY = (paramMotionEvent.getRawY() - draggedTile.getY());
      
      draggedTile.bringToFront();
      
      return false;
    }
    
    @Override
    public boolean onDoubleTap(MotionEvent paramMotionEvent) {
      return true;
    }
    
    @Override
    public boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
      float f1 = paramMotionEvent2.getRawX() - startX;
      float f2 = paramMotionEvent2.getRawY() - startY;

      // The clamp keeps the tile on screen: x stays in 0 to width - tile size, and y in 0 to
      // height - tile size - 50 dp. Example: at width 1080 with a 134 px tile, x stops at 946.
      if (f1 < 0.0f) {
        f1 = 0.0f;
      } else if (f1 > getScreenMetrics().widthPixels - optionTileSize) {
        f1 = getScreenMetrics().widthPixels - optionTileSize;
      }
      
      if (f2 < 0.0f) {
        f2 = 0.0f;
      } else if (f2 > getScreenMetrics().heightPixels - 50.0f * getScreenMetrics().density - optionTileSize) {
        f2 = getScreenMetrics().heightPixels - optionTileSize - 50.0f * getScreenMetrics().density;
      }
      
      draggedTile.setTranslationX(f1);
      draggedTile.setTranslationY(f2);
      
      return false;
    }
    
    @Override
    public boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
      return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent paramMotionEvent) {
      return false;
    }
  }
  
  /**
   * Compares the saved answer, ignoring case, with the "a" column of the database row for
   * levelIndex, decoded the way startNewLevel decodes it.
   */
  private boolean isAnswerCorrect(SavedGame save) {
    String answer = save.getAnswerText();
    String check = decodeUtf8(hexToBytes((String) levelDatabase.getKanjiRow(levelIndex).get("a")));
    
    return (answer != null && check != null && answer.equalsIgnoreCase(check));
  }
  
  /**
   * Builds a fresh level: resets the counters and clock, sizes the tiles, reads the level row,
   * creates the 49 board cells and the option tiles, then starts the clock and saves. boardTiles
   * and optionTiles must start empty, since cells are appended and later found by index.
   */
  private void startNewLevel(View view, int index) {
    Bundle localBundle = new Bundle();
    localBundle.putLong("level", index);
    analytics.logEvent("level_start", localBundle);
    
    DisplayMetrics metrics = getScreenMetrics();
      
    levelLabel.setText("No. " + Integer.toString(levelIndex));
    
    matchedCount = 0;
    mistakeCount = 0;
    hintCount = 0;
    pausedSeconds = 0L;
    elapsedSeconds = 0L;
    
    // Used to display animations from this activity.
    mainHandler = new Handler();
    timerHandler = new Handler();
    
    // Animation transition.
    interpolator = new AccelerateDecelerateInterpolator();
    
    startSeconds = (SystemClock.uptimeMillis() / 1000L);
    
    // The width bound is the spare width after the margins and 24 px, split over 7 columns.
    // Example: 1080 px wide with margin 60 gives (1080 - 24 - 120) / 7 = 133.7.
    float i = metrics.widthPixels - 24 - 2 * horizontalMargin;
    i /= 7;
    
    float j = metrics.heightPixels;
    // Height bound: take away 4 px for each of optionRows + 6 gaps, 50 dp, the board's top offset
    // in dp and the raw board-to-grid margin, then split over optionRows + 7 tiles. Example: 1920
    // px at density 3 gives 1920 - (40 + 150 + 120 + 40) = 1570, and 1570 / 11 = 142.7, so the
    // width bound of 133.7 wins.
    j -= (4 * (optionRows + 6) + 50 * metrics.density + verticalMargin * metrics.density + verticalMargin);
    float i2 = j / (optionRows + 7);
    
    if (i < i2) {
      boardTileSize = i;
    } else {
      boardTileSize = i2;
    }
    
    // When height limits the size, the board is recentred horizontally; this also rewrites the
    // static margin for later levels.
    if(boardTileSize == i2)
      horizontalMargin = (metrics.widthPixels - 24 - boardTileSize * 7) / 2;
    
    RelativeLayout localRelativeLayout = (RelativeLayout)view.findViewById(R.id.game_layout);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)boardTileSize, (int)boardTileSize);
    
    levelDatabase.getKanjiCount();
    
    // Load the level row.
    HashMap<String, String> row = levelDatabase.getKanjiRow(levelIndex);
    
    String question = (String) row.get("q");
    String answer = (String) row.get("a");
    String count = (String) row.get("c");
    String complete = (String) row.get("tc");
    String rankText = (String) row.get("r");
    
    // These fields are parsed as integers; a non-numeric value throws NumberFormatException.
    totalCells = Integer.parseInt(complete);
    fixedCells = Integer.parseInt(count);
    rank = Integer.parseInt(rankText);
    // Each board cell reads one character at index row * 7 + col from both decoded strings, so
    // each must hold at least 49 characters.
    maskText = decodeUtf8(hexToBytes(question));
    answerText = decodeUtf8(hexToBytes(answer));
    
    ArrayList<String> visibleCells = new ArrayList<>();
    float startX;
    float startY = verticalMargin * metrics.density;
    
    for (int rowIndex = 0; rowIndex < 7; rowIndex++) {
      // Draw fixed and visible cells.
      startX = horizontalMargin;
      
      for (int col = 0; col < 7; col++) {
        CellView localCell = new CellView(getActivity(), rowIndex * 7 + col);
        localCell.setX(startX);
        localCell.setY(startY);
        
        String puzzle = answerText.substring(col + rowIndex * 7, col + rowIndex * 7 + 1);
        String guess = maskText.substring(col + rowIndex * 7, col + rowIndex * 7 + 1);
        
        // A '.' in the answer makes a fixed cell. Otherwise a '.' in the mask hides the answer
        // character, drawn transparent with a copy sent to the options, and any other character is
        // exposed at 0.6 of the tile size.
        if (puzzle.equalsIgnoreCase(".")) {
          localCell.setIsFixed(true);
        } else {
          Boolean hidden = guess.equalsIgnoreCase(".");
          localCell.setExampleString(puzzle);
          
          if (hidden) {
            localCell.setExampleColor(Color.TRANSPARENT);
            visibleCells.add(puzzle);
          } else {
            localCell.setExampleDimension(boardTileSize * 0.6f);
            localCell.setIsKanjiExposed(true);
          }
        }
        
        localRelativeLayout.addView(localCell, layoutParams);
        
        startX = (float)(startX + boardTileSize + 4.0f);
        boardTiles.add(localCell);
      }
      startY = (float)(startY + boardTileSize + 4.0f);
    }
    
    // Shuffling means an option's grid slot says nothing about its cell; createOptionTiles
    // consumes the list in this order.
    Collections.shuffle(visibleCells);
    // Create option tiles below the board.
    createOptionTiles(view, visibleCells);
    
    timerLabel.setText("0:00");
    timerRunnable = new Runnable() {
      public void run() {
        elapsedSeconds = (SystemClock.uptimeMillis() / 1000L - startSeconds + pausedSeconds);
        
        if (600000L < elapsedSeconds) {
          timerHandler.removeCallbacks(this);
          timerLabel.setText("0:00");
          return;
        }
        
        float hours = (float)Math.floor(elapsedSeconds / 3600.0);
        float minutes = (float)Math.floor(elapsedSeconds / 60.0 - hours * 60.0);
        float seconds = (float)Math.floor((elapsedSeconds - 60.0F * minutes) - hours * 60.0 * 60.0);
        
        if (hours > 0.0F) {
          timerLabel.setText(String.format("%.0f:%02.0f:%02.0f", new Object[] { Float.valueOf(hours), Float.valueOf(minutes), Float.valueOf(seconds) }));
        } else {
          timerLabel.setText(String.format("%.0f:%02.0f", new Object[] { Float.valueOf(minutes), Float.valueOf(seconds) }));
        }
        
        timerHandler.postDelayed(this, 1000L);
      }
    };
    
    startTimer();
    // Saved at once, so leaving before the first move still resumes this level.
    saveProgress();
  }
  
  /**
   * Each wobble gets its own listener, holding the tile that animation moves.
   */
  public class RotationListener implements Animator.AnimatorListener {
    
    CellView tile;
    
    
    public void setTile(CellView ex) {
      tile = ex;
    }
    
    @Override
    public void onAnimationStart(Animator paramAnimator) {
    }
    
    @Override
    public void onAnimationEnd(Animator paramAnimator) {
      // Rotation is cleared before the move back. The 200 ms wait shows the straightened tile
      // first, and returnIndex++ hands out slots in the order the wobbles end.
      tile.setRotation(0.0F);
      mainHandler.postDelayed(new Runnable() {
        public void run() {
          returnTileToRow(tile, returnIndex++);
        }
      }, 200);
    }
    
    @Override
    public void onAnimationCancel(Animator paramAnimator) {
    }
    
    @Override
    public void onAnimationRepeat(Animator paramAnimator) {
    }
  }
  
  /**
   * Writes a new SavedGame built from this fragment over the single file 1.gamedata, so only the
   * latest state is kept.
   */
  private void saveProgress() {
    // Save game.
    SavedGame game = new SavedGame(this);
    game.save(getActivity(), "1.gamedata");
  }
  
  /**
   * Builds a dialog that cannot be cancelled. The negative button goes to the score screen. The
   * positive one, if nextInterstitialAd is loaded, calls d on it, records the level in
   * rewardDatabase and opens the bonus fragment; otherwise it falls back to the score screen.
   * adRewarded records which path ran.
   */
  private void showRewardDialog() {
    String title = getString(R.string.rewarded_alert_title);
    String message = getString(R.string.rewarded_alert_message);
    String cancel = getString(R.string.noThanks);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
    
    rewardDialog = builder.setCancelable(false)
      .setTitle(title)
      .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        adRewarded =  false;
        
        showScoreScreen();
      }
    }).setPositiveButton(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        
        if (nextInterstitialAd != null) {
          nextInterstitialAd.d(getActivity());
          adRewarded =  true;
          rewardDatabase.setRewarded(1, levelIndex);
          
          showBonusFragment();
          
        } else {
          adRewarded =  false;
          
          showScoreScreen();
        }
      }
    })
      .create();
    
    rewardDialog.show();
  }
  
  /**
   * Added on top of this fragment under the tag that onResume and the back key look for.
   */
  private void showBonusFragment() {
    BonusFragment bonusFragment = BonusFragment.newInstanceFromScore(levelIndex);
    
    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.container, bonusFragment, "bonusFragmentTag");
    transaction.commit();
  }
  
  /**
   * Returns false once rewardDatabase reports the level, which the positive dialog button records.
   */
  private boolean isRewardAvailable() {
    if (rewardDatabase.isRewarded(levelIndex))
      return false;
    
    return nextInterstitialAd != null;
  }
  
  /**
   * Same as showScoreScreen, except that it leaves the clock running.
   */
  public void openScoreScreen() {
    ScoreFragment fragment = ScoreFragment.newInstance(levelIndex, elapsedSeconds, rank, mistakeCount, hintCount, fixedCells, totalCells);
    fragment.setNextInterstitialAd(interstitialAd);
    fragment.setInterstitialAd(nextInterstitialAd);
    
    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.container, fragment, getResources().getString(R.string.score_fragment_tag));
    
    transaction.commit();
  }
  
  /**
   * Stops the clock first so the elapsedSeconds passed on is final; the fragment is added over
   * this one under the score tag that onResume checks.
   */
  private void showScoreScreen() {
    pauseTimer();
    
    ScoreFragment fragment = ScoreFragment.newInstance(levelIndex, elapsedSeconds, rank, mistakeCount, hintCount, fixedCells, totalCells);
    fragment.setNextInterstitialAd(interstitialAd);
    fragment.setInterstitialAd(nextInterstitialAd);
    
    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.container, fragment, getResources().getString(R.string.score_fragment_tag));
    transaction.commit();
  }
  
}
