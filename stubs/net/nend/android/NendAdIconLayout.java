// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package net.nend.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.nend.android.l.c_2;

/**
 * Stand-in for nend's icon ad view: there is no ad server here, so once attached it reports a
 * failed request to its listener.
 */
public class NendAdIconLayout extends LinearLayout {
    private c_2 failedListener;

    public NendAdIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFailedListner(c_2 listener) {
        failedListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (failedListener != null) {
            failedListener.c(j0.FAILED_AD_REQUEST);
        }
    }

    /** Stops loading and hides the view. */
    public void e() {
        setVisibility(GONE);
    }
}
