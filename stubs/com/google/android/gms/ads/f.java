// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (not served): an ad request, made by its builder f.a.
 */
public class f {

    public static class a {
        /** Builds the request. */
        public f c() {
            return new f();
        }
    }
}
