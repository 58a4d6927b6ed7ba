package helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The offline model's setup state: done once the model is downloaded, asked once the prompt was
 * answered.
 */
public final class SetupPrefs {

    private SetupPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // Its own "setup" file, separate from Prefs' "settings" file.
        return context.getSharedPreferences("setup", Context.MODE_PRIVATE);
    }

    public static boolean isDone(Context context) {
        return prefs(context).getBoolean("done", false);
    }

    public static void setDone(Context context, boolean done) {
        // apply() writes to disk later, but a read right after already sees the new value.
        prefs(context).edit().putBoolean("done", done).apply();
    }

    public static void setAsked(Context context, boolean asked) {
        prefs(context).edit().putBoolean("asked", asked).apply();
    }
}
