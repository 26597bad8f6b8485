package com.renvirex.xmobile.platform1;

/**
 * Registers a new player through the lobby instead of the game server directly.
 */
public class RegisterLobbyAccountAsyncTask extends RegisterAccountAsyncTask {

    public RegisterLobbyAccountAsyncTask(XmobileActivity activity) {
        super(activity);
    }

    @Override
    protected String registrationUrl(String params) {
        // Uses the same parameter string as the base class, joined with '&' because the query has
        // already begun.
        return activity.getLobbyUrl() + "?action=Register&" + params;
    }
}
