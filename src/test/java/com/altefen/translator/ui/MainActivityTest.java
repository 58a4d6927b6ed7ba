/*
 * Tests the main screen's jobs end to end in Robolectric. Each test starts the services in
 * @Before, launches MainActivity, clicks views by id and idles the main looper. Because
 * translations run off the main thread, the tests wait for the expected output with
 * TestSupport.waitFor before asserting. Preferences written in a test persist across the launches
 * within it, which lets tests set the direction, font size, rating and purchase state ahead of a
 * launch.
 */
package com.altefen.translator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.AudioPlayer;
import app.R;
import helpers.SetupPrefs;
import util.Prefs;

/**
 * The jobs of the main screen, run as a user runs them against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context; preferences written through it are read by every activity launched
     * in the same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reassigned on each launch or recreate, so the helpers below always read the current screen.
     */
    private MainActivity activity;

    @Before
    public void startServices() throws Exception {
        TestSupport.startServices();
    }

    private MainActivity launch() {
        activity = TestSupport.launch(new Intent(context, MainActivity.class));
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the main-looper tasks the click posted, so the next assertion sees their effect.
        // Work on other threads is not waited for, which is why awaitOutput exists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        // Counts only VISIBLE; GONE and INVISIBLE both read as hidden. Parents are not checked,
        // unlike with isShown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void translate(String input, String expected) throws Exception {
        ((EditText) activity.findViewById(R.id.input_text)).setText(input);
        click(R.id.translate_button);
        awaitOutput(expected);
    }

    private void awaitOutput(String expected) throws Exception {
        // The wait ends only when the output matches and the progress bar is hidden, so assertions
        // that follow run after the translation has finished.
        TestSupport.waitFor(() -> expected.equals(text(R.id.output_text)) && !visible(R.id.progress_bar));
        assertEquals(expected, text(R.id.output_text));
    }

    @Test
    public void startShowsSavedDirectionFontSizeKeyboardAndDrawer() {
        // Direction 1 is Vietnamese to Russian in Prefs; 22 is one of the sizes SettingsActivity
        // offers.
        Prefs.toggleLanguage(context);
        Prefs.setFontSize(context, 22);
        launch();
        // Advances the looper clock by 250 ms so delayed start-up work runs, such as opening the
        // keyboard checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        assertEquals("Vietnamese", text(R.id.lang_one));
        assertEquals("Russian", text(R.id.lang_two));
        assertTrue(visible(R.id.more_button));
        // Converts sp to pixels: 22 sp at a scaledDensity of 1.0 is 22 px. The 0.01 tolerance
        // absorbs float rounding.
        float size = 22 * context.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(size, ((TextView) activity.findViewById(R.id.input_text)).getTextSize(), 0.01);
        assertEquals(size, ((TextView) activity.findViewById(R.id.output_text)).getTextSize(), 0.01);
        assertTrue(shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());
        // The drawer menu must hold five items when the purchase item is shown.
        assertEquals(5, ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());
    }

    @Test
    public void translatesTypedTextInPiecesWithItsButtons() throws Exception {
        launch();
        // In the default direction 0, Russian input becomes Vietnamese output.
        translate("привет друг", "xin chào bạn bè");
        assertTrue(visible(R.id.share_button) && visible(R.id.copy_output_button));
        assertTrue(visible(R.id.speak_input_button) && visible(R.id.speak_output_button));

        // Over 2000 characters: sent in two pieces, shown whole; Enter translates too.
        String input = "спасибо. ".repeat(300);
        ((EditText) activity.findViewById(R.id.input_text)).setText(input);
        // Only the key-down event is sent.
        activity.findViewById(R.id.input_text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The input is 9 × 300 = 2700 characters. With TextSplitter at a limit of 2000, the last
        // space after a '.' below index 2000 is at 1997, so the pieces are 1998 and 702
        // characters. Both end in ". ", and the joined output is the phrase 300 times.
        awaitOutput("cảm ơn. ".repeat(300));

        ((EditText) activity.findViewById(R.id.input_text)).setText("");
        click(R.id.translate_button);
        // With empty input, the translate button starts no work, so the progress bar never
        // appears.
        assertFalse(visible(R.id.progress_bar));
    }

    @Test
    public void barelyChangedOutputOffersTheOtherDirection() throws Exception {
        launch();
        // The output equals the input, so TextSimilarity gives 1. The warning panel then offers
        // the other direction, named by its input language.
        translate("Hà Nội", "Hà Nội");
        assertTrue(visible(R.id.warning_panel));
        assertEquals("Translate as Russian", text(R.id.warning_button));

        // A click switches the saved direction, translates again, and the button then offers the
        // way back.
        click(R.id.warning_panel);
        assertEquals(1, Prefs.getLangId(context));
        awaitOutput("Hà Nội");
        assertEquals("Translate as Vietnamese", text(R.id.warning_button));
    }

    @Test
    public void swapSavesDirectionSwapsLabelsAndTranslatesAgain() throws Exception {
        launch();
        // The more button depends on the direction: hidden in 0, shown in 1.
        assertFalse(visible(R.id.more_button));
        click(R.id.swap_languages_layout);
        assertEquals(1, Prefs.getLangId(context));
        assertEquals("Vietnamese", text(R.id.lang_one));
        assertTrue(visible(R.id.more_button));

        translate("xin chào", "привет");
        // The swap button and the swap layout do the same job: each saves the new direction and
        // translates again.
        click(R.id.swap_button);
        assertEquals(0, Prefs.getLangId(context));
        assertEquals("Russian", text(R.id.lang_one));
        awaitOutput("xin chào");
        assertFalse(visible(R.id.more_button));
    }

    @Test
    public void actionButtonPastesAndTranslatesThenClears() throws Exception {
        launch();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "доброе утро"));
        // With the input empty, the action button pastes the clipboard and translates. With text
        // present, the same button clears the screen.
        click(R.id.action_button);
        assertEquals("доброе утро", text(R.id.input_text));
        awaitOutput("chào buổi sáng");

        click(R.id.action_button);
        assertEquals("", text(R.id.input_text));
        assertEquals("", text(R.id.output_text));
        assertFalse(visible(R.id.share_button));
    }

    @Test
    public void copiesInputAndOutputAndSharesOutput() throws Exception {
        launch();
        translate("кошка", "con mèo");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        click(R.id.copy_input_button);
        assertEquals("кошка", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.copy_output_button);
        assertEquals("con mèo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Only the latest toast is checked; each copy shows the same message.
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        click(R.id.share_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser, which wraps an ACTION_SEND intent of text/plain that
        // holds the output.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("con mèo", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void speaksOutputPieceAfterPieceUntilCleared() throws Exception {
        List<byte[]> played = new ArrayList<>();
        // The provider is called when the player's data source is set, so it records the cache
        // file at that moment. MediaInfo(1000, 0) gives each clip 1000 ms of play and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(readCacheFile());
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        launch();
        // The output is "cảm ơn. " (8 characters) repeated 30 times, which is 240 characters.
        translate("спасибо. ".repeat(30), "cảm ơn. ".repeat(30));
        click(R.id.speak_output_button);

        // 240 characters: two pieces of speech, the second after the first has ended.
        TestSupport.waitFor(() -> {
            // Each poll moves the looper clock 500 ms ahead, so a 1000 ms clip finishes and the
            // completion listener starts the queued piece.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return played.size() == 2;
        });
        assertEquals(2, played.size());
        for (byte[] audio : played) {
            // Every piece must start with the RIFF header of a WAV file.
            assertEquals("RIFF", new String(Arrays.copyOf(audio, 4)));
        }

        click(R.id.speak_input_button);
        TestSupport.waitFor(() -> played.size() == 3);
        click(R.id.action_button);
        // Clearing the screen also stops speech. getInstance returns the same player because the
        // application is unchanged.
        assertFalse(AudioPlayer.getInstance(context).isPlaying());
    }

    private byte[] readCacheFile() {
        try {
            // This is the same file AudioPlayer writes before each play. Every play overwrites it,
            // so it must be read while the data source is being set.
            return java.nio.file.Files.readAllBytes(new java.io.File(context.getCacheDir(), "speech.audio").toPath());
        } catch (java.io.IOException e) {
            // The provider lambda cannot throw a checked exception, so the IOException is wrapped.
            throw new AssertionError(e);
        }
    }

    @Test
    public void voiceInputTranslatesFirstResultOrSaysNoRecognizer() throws Exception {
        launch();
        click(R.id.mic_button);
        Intent recognize = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        // Direction 0 asks the recognizer for Russian.
        assertEquals("ru-RU", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("собака", "кошка")));
        shadowOf(activity).receiveResult(recognize, Activity.RESULT_OK, result);
        // Only the first recognition result is used; the others are ignored.
        assertEquals("собака", text(R.id.input_text));
        awaitOutput("con chó");

        click(R.id.action_button);
        // Now startActivity throws ActivityNotFoundException for intents no activity resolves, so
        // the recognizer cannot start and the screen shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.mic_button);
        assertEquals("Speech recognition is not available on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedAndProcessedTextIsTranslated() throws Exception {
        ActivityController<MainActivity> shared = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Мама и папа")).setup();
        activity = shared.get();
        awaitOutput("Mẹ và bố");
        // Turning the screen keeps the translation instead of translating the share again.
        activity = shared.recreate().get();
        // After recreation, the test waits for any work to settle before checking that the earlier
        // output is still shown.
        TestSupport.waitFor(() -> !visible(R.id.progress_bar));
        assertEquals("Mẹ và bố", text(R.id.output_text));

        activity = TestSupport.launch(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "чай"));
        awaitOutput("trà");
    }

    @Test
    public void ratingPromptSnoozesThenRatesThenOffersFullVersionOnce() {
        // Setup is marked done, and the next prompt time is still 0, so this launch shows the
        // rating prompt.
        SetupPrefs.setDone(context, true);
        launch();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\u2b50 Rate the app", shadowOf(rating).getTitle().toString());
        // The neutral button snoozes: it saves a next prompt time more than 86000 seconds after
        // now, in epoch seconds.
        rating.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.getNextRatePromptTime(context) > System.currentTimeMillis() / 1000 + 86000);
        // An unchanged count after the relaunch means no new dialog was shown.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Resetting the time to 0 makes the prompt due again. Its positive button opens the store
        // listing and saves rated.
        Prefs.setNextRatePromptTime(context, 0);
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.altefen.translator", store.getDataString());
        assertTrue(Prefs.isRated(context));

        // Once the app is rated, a launch offers the full version. After it is dismissed once, it
        // is not shown again.
        launch();
        AlertDialog fullVersion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\ud83d\udeab Full version", shadowOf(fullVersion).getTitle().toString());
        fullVersion.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawerOpensItsItemsAndBackClosesItFirst() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Opens the drawer without animation. The first back press must close the drawer, not
        // finish the activity.
        drawer.openDrawer(GravityCompat.START, false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The drawer's close animation settles only while it is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 40 frames × 16 ms gives 640 ms of looper time, with a draw after each step.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // performIdentifierAction runs the item's selection handler, as a tap would.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_website, 0);
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.nav_purchase, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\ud83d\udcf1 Offline translation",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With the drawer closed, back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // Writes the purchased key directly, because Prefs offers no setter for it. The purchase
        // menu item must then be hidden.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("purchased", true).apply();
        launch();
        assertFalse(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_purchase).isVisible());
    }

    @Test
    public void rotationKeepsTextsDirectionAndButtons() throws Exception {
        // Built through a controller so the test can recreate the screen later.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        activity = controller.get();
        click(R.id.swap_button);
        translate("xin chào", "привет");

        // Recreation must keep the texts, the direction and the buttons. The mic button stays
        // hidden in direction 1.
        activity = controller.recreate().get();
        assertEquals("xin chào", text(R.id.input_text));
        assertEquals("привет", text(R.id.output_text));
        assertEquals("Vietnamese", text(R.id.lang_one));
        assertTrue(visible(R.id.share_button) && visible(R.id.copy_input_button));
        assertFalse(visible(R.id.mic_button));
    }

    @Test
    public void bannerShowsAndInterstitialShowsOnceAtTranslationStart() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        activity = controller.get();
        // Runs the posted ad loading, so the banner view is in the container.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout container = activity.findViewById(R.id.banner_container);
        assertTrue(container.getChildAt(0) instanceof BannerAdView);
        assertTrue(container.getChildAt(0).isShown());

        translate("да", "vâng");
        translate("нет", "không");
        // Two translations log only one "Interstitial ad shown". BannerController shows an
        // interstitial only when one is available, so the second translation finds none.
        assertEquals(1, ShadowLog.getLogsForTag("YandexAds").stream()
                .filter(log -> log.msg.equals("Interstitial ad shown")).count());

        // Pausing hides the banner; resuming loads it again and shows it.
        controller.pause();
        assertFalse(container.getChildAt(0).isShown());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(container.getChildAt(0).isShown());
        // A theme change reaches the screen itself, which loads the banner again.
        controller.pause();
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // The same activity object comes back, so the screen was not recreated. Its
        // onConfigurationChanged loaded the banner again, which shows even though the screen was
        // paused before the change.
        assertTrue(controller.configurationChange(night).get() == activity);
        assertTrue(container.getChildAt(0).isShown());
        controller.stop().destroy();
        // Destroying the screen removes the banner view from its container.
        assertEquals(0, container.getChildCount());
    }
}
