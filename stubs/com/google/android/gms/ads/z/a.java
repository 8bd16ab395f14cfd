// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.ads.z;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.f;
import com.google.android.gms.ads.k;

/**
 * Stand-in for Google Mobile Ads' interstitial: there is no ad server here, so every load hands
 * over an ad, and showing one has no screen: it reports shown, then dismissed.
 */
public class a {
    private k contentCallback;

    /** Loads an ad for the unit and hands it to the callback on the main looper. */
    public static void a(Context context, String adUnitId, f request, final b callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.b(new a());
            }
        });
    }

    /** Sets the callback that hears of showing. */
    public void b(k callback) {
        contentCallback = callback;
    }

    /** Shows the ad. */
    public void d(Activity activity) {
        if (contentCallback != null) {
            contentCallback.e();
            contentCallback.b();
        }
    }
}
