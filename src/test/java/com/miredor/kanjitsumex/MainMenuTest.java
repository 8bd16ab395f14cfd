package com.miredor.kanjitsumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class MainMenuTest extends AppTestBase {

    @Test
    public void startShowsTheSignedOutMenu() {
        start();
        assertTrue(top() instanceof MainFragment);
        assertEquals(View.VISIBLE, find(R.id.signin_button).getVisibility());
        assertEquals(View.GONE, find(R.id.ranking_button).getVisibility());
        assertEquals(View.GONE, find(R.id.sign_out_button).getVisibility());
        assertEquals(View.GONE, find(R.id.flag_image_view).getVisibility());
        assertEquals(View.GONE, find(R.id.leaderboard_rank_message).getVisibility());
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (100 * density), find(R.id.logoImageView).getLayoutParams().width);
    }
}
