/* Stand-in for Google Sign-In's GoogleSignInOptions: the scopes a sign-in asks for. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton(Games.SCOPE_GAMES_LITE.getScopeUri()));

    final Set<String> scopeUris;

    private GoogleSignInOptions(Set<String> scopeUris) {
        this.scopeUris = scopeUris;
    }

    /**
     * This Builder has only requestScopes, while the library's builder also offers email, ID-token
     * and other requests.
     */
    public static final class Builder {
        private final Set<String> scopeUris;

        public Builder(GoogleSignInOptions options) {
            scopeUris = new LinkedHashSet<>(options.scopeUris);
        }

        public Builder requestScopes(Scope... scopes) {
            for (Scope scope : scopes) {
                scopeUris.add(scope.getScopeUri());
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopeUris);
        }
    }
}
