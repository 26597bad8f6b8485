/* Stand-in for Google Sign-In's GoogleSignInResult: the signed-in account, or canceled without one. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public Status getStatus() {
        return new Status(isSuccess() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.CANCELED);
    }
}
