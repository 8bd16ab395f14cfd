// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/**
 * Stand-in for Google sign-in's entry point (the real one needs the Google Play services app):
 * only the sign-in result reader that MainFragment calls.
 */
public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
