/*
 * Stand-in for the ad SDK's preferences: keeps the app's first-run flag in SharedPreferences.
 */
package app.fcm;

import android.content.Context;
import android.content.SharedPreferences;

public class GCMPreferences {

    private static final String FIRST_TIME = "first_time";

    private final SharedPreferences preferences;

    public GCMPreferences(Context context) {
        preferences = context.getSharedPreferences("gcm_preferences", Context.MODE_PRIVATE);
    }

    public boolean isFirsttime() {
        return preferences.getBoolean(FIRST_TIME, true);
    }

    public void setFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(FIRST_TIME, firstTime).apply();
    }
}
