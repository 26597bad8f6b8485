/*
 * Starts a ScreenshotAdbTask and returns without waiting for it.
 */
package com.renvirex.xmobile.platform1.util;

public class ScreenshotADB {

    public static void takeScreenshot() {
        new ScreenshotAdbTask().execute();
    }
}
