package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, read and written on the Context's SharedPreferences.
 */
public final class Prefs {

    private static final String LANG_ID = "lang_id";
    private static final String RATED = "rated";
    private static final String PURCHASE_PROMPT_SHOWN = "purchase_prompt_shown";
    private static final String NEXT_RATE_PROMPT_TIME = "next_rate_prompt_time";
    private static final String AUTO_KEYBOARD = "auto_keyboard";
    private static final String FONT_SIZE = "font_size";
    private static final String PURCHASED = "purchased";

    private Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // Every key in this class is kept in the "settings" file.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * 0 is Russian to Vietnamese, the default; 1 is Vietnamese to Russian.
     */
    public static int getLangId(Context context) {
        return prefs(context).getInt(LANG_ID, 0);
    }

    /**
     * Saves the other direction, so the next start opens in it too.
     */
    public static void toggleLanguage(Context context) {
        // Two calls return to the starting direction.
        prefs(context).edit().putInt(LANG_ID, getOppositeLangId(getLangId(context))).apply();
    }

    public static int getOppositeLangId(int langId) {
        // Any id other than 0 maps to 0, so a stray stored value leads back to the default
        // direction.
        return langId == 0 ? 1 : 0;
    }

    /**
     * Whether the input language of the direction langId can be spoken: the speech service speaks
     * both Russian (direction 0) and Vietnamese (direction 1).
     */
    public static boolean isSpeechSupported(int langId) {
        return langId == 0 || langId == 1;
    }

    public static boolean isRated(Context context) {
        return prefs(context).getBoolean(RATED, false);
    }

    public static void setRated(Context context, boolean rated) {
        prefs(context).edit().putBoolean(RATED, rated).apply();
    }

    public static boolean isPurchasePromptShown(Context context) {
        return prefs(context).getBoolean(PURCHASE_PROMPT_SHOWN, false);
    }

    public static void setPurchasePromptShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(PURCHASE_PROMPT_SHOWN, shown).apply();
    }

    /**
     * Epoch seconds before which the rating prompt stays hidden; 0 until set, so it shows on a
     * first start.
     */
    public static long getNextRatePromptTime(Context context) {
        return prefs(context).getLong(NEXT_RATE_PROMPT_TIME, 0);
    }

    public static void setNextRatePromptTime(Context context, long seconds) {
        // In seconds: pass System.currentTimeMillis() / 1000 plus the delay, which is the form the
        // rating test expects.
        prefs(context).edit().putLong(NEXT_RATE_PROMPT_TIME, seconds).apply();
    }

    public static boolean isAutoKeyboardEnabled(Context context) {
        // Defaults to true, so a first start opens the keyboard.
        return prefs(context).getBoolean(AUTO_KEYBOARD, true);
    }

    public static void setAutoKeyboardEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(AUTO_KEYBOARD, enabled).apply();
    }

    /**
     * Text size of the input and output fields, in sp.
     */
    public static int getFontSize(Context context) {
        // The default 18 is one of SettingsActivity's FONT_SIZES, so the settings screen shows it
        // checked.
        return prefs(context).getInt(FONT_SIZE, 18);
    }

    public static void setFontSize(Context context, int sizeSp) {
        // Not checked against FONT_SIZES; any int is stored.
        prefs(context).edit().putInt(FONT_SIZE, sizeSp).apply();
    }

    /**
     * The purchase check. Nothing in the app sets it, so it reads false until a purchase is
     * recorded under its key.
     */
    public static boolean isPurchased(Context context) {
        return prefs(context).getBoolean(PURCHASED, false);
    }
}
