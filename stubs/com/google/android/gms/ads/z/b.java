// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.ads.z;

import com.google.android.gms.ads.l;

/**
 * Stand-in for Google Mobile Ads: what an interstitial load reports.
 */
public abstract class b {
    /** The load failed. */
    public void a(l error) {
    }

    /** The ad loaded. */
    public void b(a ad) {
    }
}
