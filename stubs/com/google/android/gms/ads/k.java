// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: what a full-screen ad reports while it is shown.
 */
public class k {
    /** Dismissed. */
    public void b() {
    }

    /** Failed to show. */
    public void c(a error) {
    }

    /** Shown. */
    public void e() {
    }
}
