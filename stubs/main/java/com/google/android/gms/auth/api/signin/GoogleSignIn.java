/* Stand-in for Google Sign-In's GoogleSignIn: the process-wide signed-in account and its scopes. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;

public final class GoogleSignIn {
    /** String[] extra of the sign-in intent: the requested scope URIs. */
    public static final String EXTRA_SCOPES = "scopes";

    static volatile GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** Grants the scopes and starts the consent screen. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        // The scopes are granted at once; in Play services they are granted only after the user
        // consents.
        account.getGrantedScopes().addAll(Arrays.asList(scopes));
        activity.startActivityForResult(new Intent("com.google.android.gms.auth.REQUEST_PERMISSIONS"), requestCode);
    }
}
