package com.renvirex.xmobile.platform1;

/**
 * Holds the server settings and the player's login data for the whole app.
 */
public class ServerConnection {

    /**
     * Static, so all screens share these values until the process ends; nothing here persists
     * them.
     */
    private static String baseUrl;
    private static String lobbyUrl;
    private static String installId;
    private static String accessSalt;
    private static String authUser;
    private static String authPass;

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getLobbyUrl() {
        return lobbyUrl;
    }

    public static void setLobbyUrl(String url) {
        lobbyUrl = url;
    }

    public static String getInstallId() {
        return installId;
    }

    public static void setInstallId(String id) {
        installId = id;
    }

    public static String getAccessSalt() {
        return accessSalt;
    }

    public static void setAccessSalt(String salt) {
        accessSalt = salt;
    }

    public static String getAuthUser() {
        return authUser;
    }

    public static String getAuthPass() {
        return authPass;
    }

    /** HTTP auth credentials; an empty user means none. */
    public static void setAuth(String user, String pass) {
        authUser = user;
        authPass = pass;
    }

    public static boolean authNeeded() {
        // Both null and "" mean no auth.
        return authUser != null && authUser.length() > 0;
    }

    /** Appends deviceId and accessHash (the salt itself is never sent), plus silent=1 when silent. */
    public static String addLoginParametersToUrl(String url, boolean silent) {
        // Joins with '&' when a query exists: "x?a=1" gets "&deviceId=…", "x" gets "?deviceId=…".
        // Values are not URL-encoded. Before the ids are set they appear as the text "null". The
        // hash is over the id followed by the salt: id "d1" and salt "s1" hash "d1s1".
        return url + (url.contains("?") ? "&" : "?") + "deviceId=" + installId
                + "&accessHash=" + HashUtil.md5(installId + accessSalt) + (silent ? "&silent=1" : "");
    }
}
