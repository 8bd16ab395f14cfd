// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: an error in loading an ad.
 */
public class l {
    private final String message;

    public l(String message) {
        this.message = message;
    }

    /** The message. */
    public String c() {
        return message;
    }
}
