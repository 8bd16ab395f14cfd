package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: an error in showing an ad.
 */
public class a {
}
