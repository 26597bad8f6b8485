/* Stand-in for Google Sign-In's GoogleSignInApi: reads the sign-in screen's answer. */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInApi {

    /** Signs in the answer's account with the sign-in intent's scopes. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return new GoogleSignInResult(null);
        }
        Set<Scope> scopes = new HashSet<>();
        for (String uri : data.getStringArrayExtra(GoogleSignIn.EXTRA_SCOPES)) {
            scopes.add(new Scope(uri));
        }
        GoogleSignIn.account = new GoogleSignInAccount(email, scopes);
        return new GoogleSignInResult(GoogleSignIn.account);
    }
}
