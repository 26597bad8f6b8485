package com.renvirex.xmobile.platform1;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Reads key=value settings from the assets; the debug file overrides the config file, and values
 * saved with setConfigValueOverwrite win over both.
 */
public class ConfigReader {

    private final Map<String, String> values = new HashMap<String, String>();
    private final SharedPreferences overwrites;

    public ConfigReader(Context context, String configFile, String debugConfigFile) {
        // Overwrites live in their own preferences file and persist across restarts, apart from
        // the asset values.
        overwrites = context.getSharedPreferences("configOverwrites", Context.MODE_PRIVATE);
        read(context, configFile);
        // Read order matters: a later put replaces an earlier key, so debug values replace config
        // values.
        read(context, debugConfigFile);
    }

    /** A missing file (the debug file is not shipped) is skipped. */
    private void read(Context context, String file) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(file), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' and lines with an empty key. The split is at the
                // first '=', so "a=b=c" gives key "a", value "b=c".
                if (eq > 0) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            in.close();
        } catch (IOException e) {
            Timber.d("Config file %s not read: %s", file, e.getMessage());
        }
    }

    /** Returns "" for an unknown key, never null. */
    public String getConfigValue(String key) {
        String value = values.get(key);
        // A stored overwrite wins even when it is an empty string.
        return overwrites.getString(key, value != null ? value : "");
    }

    public void setConfigValueOverwrite(String key, String value) {
        // commit writes synchronously, so the value is on disk before this returns.
        overwrites.edit().putString(key, value).commit();
    }
}
