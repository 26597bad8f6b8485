/*
 * Gathers device facts for registration: the model and serial from Build, the default locale in a
 * form such as en_US, and the Android ID read through the context's content resolver.
 */
package com.renvirex.xmobile.platform1;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Device data sent with the registration.
 */
public class Identifikation {

    private final Context context;

    public Identifikation(Context context) {
        this.context = context;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getSerial() {
        return Build.SERIAL;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
