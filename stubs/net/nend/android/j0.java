// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package net.nend.android;

/**
 * Stand-in for nend (not served): why an icon ad failed.
 */
public enum j0 {
    FAILED_AD_REQUEST
}
