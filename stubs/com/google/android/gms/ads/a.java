// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: an error in showing an ad.
 */
public class a {
}
