/*
 * Stores a prompt phone number and two boolean flags in the app's default SharedPreferences. The
 * constructor caches a single Editor. Each setter puts its value and commits it synchronously, so
 * the value is stored once the setter returns. Getters read straight from the preferences, with
 * "NA" as the default number and false for both flags.
 */
package com.teltetro.directchat.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MediaPreferences {

    private static final String PROMPT_NUMBER = "prom_number";
    private static final String PROMPT_FINISHED = "promp_finished";
    private static final String PERMISSION_BOOL = "permission_bool";

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;
    public MediaPreferences(Context context) {
        setPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        // One editor is shared by all setters, and each setter commits through it.
        this.editor = getPreferences().edit();
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return preferences;
    }

    private void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setNumberPrompt(final String number) {
        editor.putString(PROMPT_NUMBER, number);
        // commit blocks until written and returns a success flag, which is not checked here.
        editor.commit();
    }

    public String getNumberPrompt() {
        // Returns "NA" when no number has been saved yet.
        return getPreferences().getString(PROMPT_NUMBER, "NA");
    }

    public void setPromptFinish(final boolean promptFinish) {
        editor.putBoolean(PROMPT_FINISHED, promptFinish);
        editor.commit();
    }

    public boolean getPromptFinish() {
        return getPreferences().getBoolean(PROMPT_FINISHED, false);
    }

    public void setPermissionBool(final boolean permissionBool) {
        editor.putBoolean(PERMISSION_BOOL, permissionBool);
        editor.commit();
    }

    public boolean getPermissionBool() {
        return getPreferences().getBoolean(PERMISSION_BOOL, false);
    }
}
