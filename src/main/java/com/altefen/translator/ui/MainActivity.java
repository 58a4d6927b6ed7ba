/*
 * Runs a two-language translator screen. Text comes in by typing, pasting, voice recognition,
 * recognizing text in an image, or a shared or process-text intent, and each path ends in
 * translate. translate cancels the previous BackgroundTask and starts a new one, which sends the
 * text in chunks to OnlineTranslator and appends each translated chunk to the output on the UI
 * thread; for purchased users it falls back to one ML Kit translation when no chunk succeeds. The
 * direction lives in langId, read from Prefs and flipped by the swap controls, and it sets the
 * recognition locale, speech language and translation pair. Speech plays chunk by chunk on a
 * cached executor and stops when a shared counter is raised by a newer request. Lifecycle
 * callbacks save and restore the texts and button visibility, pause and resume the banner, and
 * stop audio.
 */
package com.altefen.translator.ui;

import app.AudioPlayer;
import app.R;

import ads.BannerController;

import util.BackgroundTask;
import util.MainActivityHelper;
import util.Prefs;
import util.PromptDialog;
import util.TextSimilarity;

import dialog.OnlineTranslator;
import dialog.PurchasePrompt;
import dialog.SpeechLoader;
import dialog.TextSplitter;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as its own click, drawer-navigation and image-source listener. One onClick dispatches on
 * view ids, and onSourceSelected receives the bottom sheet's choice codes 1001 and 1002.
 */
public class MainActivity extends AppCompatActivity
        implements
        View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,
        ImageSourceBottomSheet.OnSourceSelectedListener {

    private LinearLayout warningPanel;
    private TextView langOneView;
    private TextView langTwoView;
    private ImageButton swapButton;
    private EditText inputText;
    private ImageButton actionButton;
    private InputMethodManager inputMethodManager;
    private ImageButton speakInputButton;
    private ImageButton copyOutputButton;
    private ImageButton shareButton;
    private ImageButton copyInputButton;
    private ImageButton moreButton;
    /**
     * Not private, so the anonymous translation task reads it directly as act.micButton instead of
     * through one of the static accessors.
     */
    ImageButton micButton;
    private ImageButton speakOutputButton;
    private ImageButton translateButton;
    private ProgressBar progressBar;
    private Button warningButton;
    private PurchasePrompt purchasePrompt;
    private TextView outputText;
    /**
     * Translation direction: 0 means Russian source and Vietnamese target, and any other value
     * means the reverse. It is read from Prefs in onCreate and swapLanguages and overwritten from
     * saved state on recreation.
     */
    private int langId;
    private BannerController bannerController;
    /**
     * Cached pool created in onCreate that runs the speech download-and-play loops. onDestroy
     * shuts it down.
     */
    private ExecutorService executor;
    /**
     * Image to recognize: either the MediaStore entry the camera writes into or the gallery item
     * the user picked. It is kept in the saved state so that onCameraResult still finds it after
     * recreation.
     */
    private Uri imageUri = null;
    /** Raised by each speech request and by the action button, so an older speech loop stops. */
    private final AtomicInteger speechRequest = new AtomicInteger();
    private ActivityResultLauncher<Intent> speechLauncher;
    /**
     * The current translation. Each translate call cancels it and replaces it. Clearing the input
     * and onDestroy also cancel it.
     */
    private BackgroundTask translationTask;
    /**
     * Built in initPermissions. The camera array asks for storage on every version, but only
     * versions below Android 11 check the storage result.
     */
    private String[] cameraPermissions;
    private String[] storagePermissions;

    // Activity Result API launchers
    private final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onCameraResult);

    private final ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onGalleryResult);

    /**
     * Uses the same locale tag in every language extra: ru-RU when langId is 0 and vi-VN
     * otherwise. The recognized text comes back through speechLauncher in onSpeechResult.
     */
    private void startVoiceRecognition() {
        String languageCode = langId == 0 ? "ru-RU" : "vi-VN";
        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voiceIntent.putExtra(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, languageCode);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageCode);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, languageCode);

        try {
            // speechLauncher is assigned in onCreate by registerSpeechLauncher, so this check
            // matters only if this method runs before that point.
            if (speechLauncher != null) {
                speechLauncher.launch(voiceIntent);
            }
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.speech_not_supported));
        }
    }

    /**
     * Flips the stored direction first and re-reads langId, so the retranslation below already
     * uses the new source and target. Non-empty input is translated again; empty input only swaps
     * the labels.
     */
    private void swapLanguages() {
        Prefs.toggleLanguage(this);
        langId = Prefs.getLangId(this);

        String currentInput = inputText.getText().toString();
        if (!currentInput.isEmpty()) {
            translate(currentInput);
        }

        // Анимация левого TextView (уезжает вправо)
        Animation leftAnimation = new TranslateAnimation(0f, 100f, 0f, 0f);
        // Offsets are in pixels: over 150 ms the left label moves 100 to the right and the right
        // label 100 to the left, and setFillAfter holds the end position.
        leftAnimation.setDuration(150);
        leftAnimation.setFillAfter(true);
        langOneView.startAnimation(leftAnimation);

        // Анимация правого TextView (уезжает влево)
        Animation rightAnimation = new TranslateAnimation(0f, -100f, 0f, 0f);
        rightAnimation.setDuration(150);
        rightAnimation.setFillAfter(true);
        langTwoView.startAnimation(rightAnimation);

        // Обмен текстами
        String lang1 = langOneView.getText().toString();
        // The labels swap by reading each other's text rather than by recomputing from langId, so
        // they stay correct only while they already match langId, as onCreate and restored state
        // set them.
        String lang2 = langTwoView.getText().toString();

        // Меняем тексты
        langOneView.setText(lang2);
        langTwoView.setText(lang1);

        // Возвращаем TextViews на место с анимацией
        Animation leftBackAnimation = new TranslateAnimation(100f, 0f, 0f, 0f);
        leftBackAnimation.setDuration(150);
        leftBackAnimation.setFillAfter(true);
        langOneView.startAnimation(leftBackAnimation);

        Animation rightBackAnimation = new TranslateAnimation(-100f, 0f, 0f, 0f);
        rightBackAnimation.setDuration(150);
        rightBackAnimation.setFillAfter(true);
        langTwoView.startAnimation(rightBackAnimation);
    }

    /**
     * Called after each swap and at the end of onCreate. The text watcher and the translation task
     * also change this button, so its final state is set by whichever of them ran last.
     */
    private void updateMoreButtonVisibility() {
        // Кнопка more видна только в режиме "вьетнамский → русский"
        if (langId == 0) { // ru_vi режим
            moreButton.setVisibility(View.GONE);
        } else { // vi_ru режим
            moreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on the clicked view's id. Several branches end in translate or speakText and use
     * the current contents of the two text fields.
     */
    @Override
    public void onClick(View v) {
        if (R.id.copy_output_button == v.getId()) {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is a fixed string; only the output text matters. The toast is shown
            // even when the copied output is empty.
            ClipData clip = ClipData.newPlainText("text label", outputText.getText().toString());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            showToast(getResources().getString(R.string.copied_to_clipboard));
        } else if (R.id.share_button == v.getId()) {
            String shareText = outputText.getText().toString();
            // Empty output is not shared. When there is output, the chooser opens with an empty
            // title.
            if (!shareText.isEmpty()) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sendIntent, ""));
            }
        } else if (R.id.action_button == v.getId()) {
            // Остановить озвучку при клике на кнопку
            speechRequest.incrementAndGet();
            AudioPlayer.getInstance(MainActivity.this).stop();

            // The button works as paste and as clear. With an empty field it pastes the first
            // clipboard item and translates it; otherwise it clears both texts. The text watcher
            // switches its icon between these roles.
            if (TextUtils.isEmpty(inputText.getText())) {
                // Поле пустое: вставляем текст из буфера обмена
                String clipboardText = readClipboardText(this);
                // An empty clipboard, or a clip item that yields empty text, leaves the field
                // unchanged and starts no translation.
                if (!clipboardText.isEmpty()) {
                    inputText.setText(clipboardText);
                    translate(clipboardText);
                }
            } else {
                // При удалении текста отменяем перевод
                hideWarningAndCancelTranslation();

                // Output controls are hidden before the texts are cleared, so none of them stays
                // visible next to an empty output.
                shareButton.setVisibility(View.GONE);
                copyOutputButton.setVisibility(View.GONE);
                speakInputButton.setVisibility(View.GONE);
                speakOutputButton.setVisibility(View.GONE);
                // Clearing the text fires the text watcher, which brings back the paste icon, the
                // microphone and the more button.
                inputText.setText("");
                outputText.setText("");

                // Auto-open keyboard after clearing text
                inputText.requestFocus();
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(inputText, 0);
                }
            }
        } else if (R.id.mic_button == v.getId()) {
            startVoiceRecognition();
        } else if (R.id.speak_input_button == v.getId()) {
            // speakText takes 0 for the input field; any other value speaks the output field.
            speakText(0);
        } else if (R.id.copy_input_button == v.getId()) {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text label", inputText.getText().toString());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            showToast(getResources().getString(R.string.copied_to_clipboard));
        } else if (R.id.speak_output_button == v.getId()) {
            speakText(1);
        } else if (R.id.translate_button == v.getId()) {
            String text = inputText.getText().toString();
            if (!text.isEmpty()) {
                translate(text);
            }
        } else if (R.id.warning_panel == v.getId()) {
            // Tapping the similarity warning swaps the direction and retranslates, the same as the
            // swap button.
            animateSwap();
        } else if (R.id.more_button == v.getId()) {
            showModalSheet();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Уведомляем баннер об изменении конфигурации (смена темы)
        boolean isDarkTheme = (newConfig.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        Log.d("MainActivity", "Configuration changed, dark theme: " + isDarkTheme);
        if (bannerController != null) {
            bannerController.onConfigurationChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A cached pool creates threads on demand, so several speech loops can exist at once. The
        // speechRequest counter lets only the newest one play.
        executor = Executors.newCachedThreadPool();

        inputText = findViewById(R.id.input_text);
        actionButton = findViewById(R.id.action_button);
        micButton = findViewById(R.id.mic_button);
        speakInputButton = findViewById(R.id.speak_input_button);
        outputText = findViewById(R.id.output_text);
        copyOutputButton = findViewById(R.id.copy_output_button);
        speakOutputButton = findViewById(R.id.speak_output_button);
        shareButton = findViewById(R.id.share_button);
        translateButton = findViewById(R.id.translate_button);
        warningButton = findViewById(R.id.warning_button);
        // Adds the underline flag to the button's existing paint flags rather than replacing them.
        warningButton.setPaintFlags(warningButton.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        warningPanel = findViewById(R.id.warning_panel);
        moreButton = findViewById(R.id.more_button);
        progressBar = findViewById(R.id.progress_bar);
        copyInputButton = findViewById(R.id.copy_input_button);
        copyInputButton.setOnClickListener(this);
        langOneView = findViewById(R.id.lang_one);
        langTwoView = findViewById(R.id.lang_two);
        swapButton = findViewById(R.id.swap_button);
        swapButton.setOnClickListener(view -> onSwapButtonClick(view));

        // Дополнительно - кликабельный LinearLayout для смены языков
        LinearLayout swapLanguagesLayout = findViewById(R.id.swap_languages_layout);
        swapLanguagesLayout.setOnClickListener(view -> onSwapLayoutClick(view));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        langId = Prefs.getLangId(this);
        // langId 0 puts Russian on the left label and Vietnamese on the right, matching the
        // translation direction.
        if (langId == 0) {
            langOneView.setText(getLangString("ru"));
            langTwoView.setText(getLangString("vi"));
        } else {
            langOneView.setText(getLangString("vi"));
            langTwoView.setText(getLangString("ru"));
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Output controls start hidden and appear only when a translation result is shown.
        copyOutputButton.setVisibility(View.GONE);

        shareButton.setVisibility(View.GONE);
        speakInputButton.setVisibility(View.GONE);
        speakOutputButton.setVisibility(View.GONE);

        copyOutputButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        speakInputButton.setOnClickListener(this);
        speakOutputButton.setOnClickListener(this);
        translateButton.setOnClickListener(this);
        warningPanel.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // Runs on every edit, including setText calls from code. It switches the controls between
        // the empty state (paste icon, microphone, more button) and the filled state (clear icon,
        // copy-input button). Every edit also hides the similarity warning, so the warning only
        // ever describes the text it was computed for.
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getInputText(MainActivity.this).getText().toString().isEmpty()) {
                    getActionButton(MainActivity.this).setImageResource(R.drawable.ic_paste);
                    getTranslateButton(MainActivity.this).setVisibility(View.VISIBLE);
                    getCopyInputButton(MainActivity.this).setVisibility(View.GONE);
                    getMoreButton(MainActivity.this).setVisibility(View.VISIBLE);
                    micButton.setVisibility(View.VISIBLE);
                } else {
                    getActionButton(MainActivity.this).setImageResource(R.drawable.ic_clear);
                    getTranslateButton(MainActivity.this).setVisibility(View.VISIBLE);
                    getCopyInputButton(MainActivity.this).setVisibility(View.VISIBLE);
                    getMoreButton(MainActivity.this).setVisibility(View.GONE);
                    micButton.setVisibility(View.GONE);
                }
                getWarningPanel(MainActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // An Enter key-down translates non-empty input and is consumed even when the field is
        // empty. Enter key-ups and all other keys return false and get the default handling.
        inputText.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                String inputData = inputText.getText().toString();
                if (!inputData.isEmpty()) {
                    translate(inputData);
                }
                return true;
            }
            return false;
        });

        // Registers during onCreate, which is before the activity starts, as the Activity Result
        // API requires.
        registerSpeechLauncher();

        Intent shareIntent = getIntent();
        String action = shareIntent.getAction();
        String type = shareIntent.getType();

        // Only text/plain shares are handled. Other types open the screen without input. A
        // recreated screen gets its texts back from the saved state instead of translating again.
        if (savedInstanceState == null && Intent.ACTION_SEND.equals(action) && type != null) {
            // Only plain-text shares are translated; other share types open an empty screen.
            if ("text/plain".equals(type)) {
                handleSharedText(shareIntent);
            }
        }

        // Until the app is marked rated, the rating dialog (showRatePrompt) appears whenever its
        // next-show time has passed. Once rated, the purchase dialog (showPurchasePrompt) appears
        // until it has been dismissed once.
        if (!Prefs.isRated(this)) {
            // Compares times in epoch seconds; see shouldShowRatePrompt and snoozeRatePrompt.
            if (shouldShowRatePrompt()) {
                showRatePrompt();
            }
        } else {
            if (!Prefs.isPurchasePromptShown(this)) {
                showPurchasePrompt();
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Инициализация кастомного баннера
        initBanner();

        // The toggle links the toolbar's navigation icon to the drawer. syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Make hamburger icon white
        toggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this, android.R.color.white));

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Auto-open keyboard after app launch
        if (Prefs.isAutoKeyboardEnabled(this)) {
            // Delayed by 200 ms so the field is laid out and attached to the window before focus
            // and the soft keyboard are requested.
            inputText.postDelayed(this::showKeyboard, 200);
        }

        // Apply saved font size
        int fontSize = Prefs.getFontSize(this);
        // The one-argument setTextSize takes scaled pixels, so the stored font size is read as sp.
        inputText.setTextSize(fontSize);
        outputText.setTextSize(fontSize);

        // Handle PROCESS_TEXT Intent for universal text processing, once, as with shared text
        if (savedInstanceState == null) {
            handleProcessText();
        }

        // The helper is built only for the effects of its constructor; no reference to it is kept.
        new MainActivityHelper(this);

        // Setup modern back navigation using OnBackPressedDispatcher
        setupBackHandler();

        // Check if user already purchased the app and hide purchase option
        if (Prefs.isPurchased(this)) {
            // Purchased users do not see the purchase entry in the drawer.
            navigationView.getMenu().findItem(R.id.nav_purchase).setVisible(false);
        }

        // Initialize purchase prompt dialog
        LinearLayout rootContainer = findViewById(R.id.root_container);
        // Created near the end of onCreate; only the purchase item in the drawer shows it.
        purchasePrompt = new PurchasePrompt(this, rootContainer);

        // Initialize more button visibility
        updateMoreButtonVisibility();

        // Builds the permission arrays that the camera and gallery request codes depend on.
        initPermissions();
    }

    private void initBanner() {
        // The banner controller is given this container to place its content in, and later gets
        // pause, resume, configuration and destroy calls from the lifecycle methods.
        FrameLayout adLayout = findViewById(R.id.banner_container);

        // Инициализируем кастомный контроллер баннеров
        bannerController = new BannerController(this, adLayout);
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        // Every toast on this screen is centered.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Picks the text and its language, splits it, then loops over the chunks on the executor:
     * SpeechLoader downloads each chunk's audio, which plays at once or is queued if the player is
     * busy. Example: with langId 0 (Russian to Vietnamese), id 0 speaks the input in ru and id 1
     * speaks the output in vi; with langId 1 both are reversed.
     */
    private void speakText(int id) {
        try {
            String locale = "ru";
            String text =
                    id == 0 ?
                            inputText.getText().toString() :
                            outputText.getText().toString();

            if (id == 0) {
                if (Prefs.getLangId(this) == 1) {
                    locale = "vi";
                }
            } else {
                if (Prefs.getLangId(this) != 1) {
                    locale = "vi";
                }
            }

            // The limit 200 goes to TextSplitter, and each resulting chunk becomes a separate
            // speech download.
            List<String> chunks = TextSplitter.split(text, 200); // Разбиение на части по 200 символов
            // The loop holds the activity only weakly, so a long playback does not keep a
            // destroyed screen reachable.
            WeakReference<Activity> activityRef = new WeakReference<>(this);
            String speechLocale = locale;
            // Taking a new request number here makes any earlier loop stop, because its captured
            // number no longer matches.
            int request = speechRequest.incrementAndGet();

            executor.execute(() -> {
                Activity act = activityRef.get();
                if (act != null && !act.isFinishing()) {
                    // Whatever is playing is stopped once, before the first chunk is fetched.
                    AudioPlayer.getInstance(act).stop();
                }

                for (String chunk : chunks) {
                    act = activityRef.get();
                    // Checked before each download so a stopped request fetches no more audio.
                    if (act == null || act.isFinishing() || request != speechRequest.get()) {
                        break;
                    }

                    // The activity and the request are re-checked after each load because the load
                    // can outlast the screen or the request. A finished activity or a newer request
                    // stops the loop before any further audio is played or requested.
                    byte[] audio = SpeechLoader.load(speechLocale, chunk);
                    act = activityRef.get();
                    if (act != null && !act.isFinishing() && request == speechRequest.get()) {
                        AudioPlayer player = AudioPlayer.getInstance(act);
                        // The first chunk starts playback; each later chunk is queued behind it if
                        // audio is still playing when it arrives.
                        if (player.isPlaying()) {
                            player.enqueue(audio);
                        } else {
                            player.play(audio);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Only errors raised while preparing the request are caught here; the executor task
            // runs outside this try block.
            Log.e("MainActivity", "Error in speakText", e);
        }
    }

    /**
     * Hides the warning and cancels the running task. The chunk loop and showTranslatedChunk check
     * isCancelled and drop any further results.
     */
    private void hideWarningAndCancelTranslation() {
        warningPanel.setVisibility(View.GONE);
        if (translationTask != null) {
            translationTask.cancel();
        }
    }

    /**
     * Finds the label by resource name: code ru reads string lang_ru and vi reads lang_vi. That
     * resource must exist for getString to return a value.
     */
    private String getLangString(String code) {
        String packageName = getPackageName();

        int resId = getResources().getIdentifier("lang_" + code, "string", packageName);

        return getString(resId);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_rate) {
            // openMarket also marks the app as rated. That stops the rate prompt on later launches
            // and makes the purchase prompt eligible.
            openMarket();
        } else if (id == R.id.nav_other_app) {
            openPlayStore();
        } else if (id == R.id.nav_settings) {
            Intent i = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_website) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_url)));
            startActivity(browserIntent);
        } else if (id == R.id.nav_purchase) {
            // Handle purchase menu item click
            purchasePrompt.show();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner controller follows the activity's pause and resume. The null checks cover
        // calls after onDestroy has cleared it.
        if (bannerController != null) {
            bannerController.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerController != null) {
            bannerController.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: the translation is cancelled first so its callbacks drop results. The
        // executor then gets up to one second for speech loops to end before shutdownNow
        // interrupts them. Audio is stopped next, and the banner is released last.
        if (translationTask != null) {
            translationTask.cancel();
            translationTask = null;
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for code further up the stack.
                Thread.currentThread().interrupt();
            }
        }
        AudioPlayer.getInstance(MainActivity.this).stop();
        if (bannerController != null) {
            bannerController.destroy();
            bannerController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Audio stops whenever the screen is no longer visible.
        AudioPlayer.getInstance(MainActivity.this).stop();
    }

    private boolean shouldShowRatePrompt() {
        // True once the stored time in epoch seconds has passed. Example: a stored 1000 with a
        // current time of 1001 s shows the prompt; a stored 1001 at the same moment does not.
        return Prefs.getNextRatePromptTime(this) < (System.currentTimeMillis() / 1000);
    }

    private void snoozeRatePrompt() {
        // Moves the next showing 86,400 seconds (24 hours) ahead. Example: a tap at second 5000
        // stores 91400.
        Prefs.setNextRatePromptTime(this, System.currentTimeMillis() / 1000 + (24 * 60 * 60));
    }

    private void onPurchasePromptDismissed() {
        // Once this flag is set, onCreate no longer shows the purchase prompt, because it shows
        // the prompt only while the flag is false.
        Prefs.setPurchasePromptShown(this, true);
    }

    private void openMarket() {
        // The app is marked rated before anything is launched, so even a failed launch counts. The
        // market scheme is tried first; without a handler for it the web details page is opened,
        // and a failure there is ignored.
        Prefs.setRated(this, true);
        final String appId = getPackageName();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + appId));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            try {
                Intent httpIntent = new Intent(Intent.ACTION_VIEW);
                httpIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
                httpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(httpIntent);
            } catch (Exception ignored) {
            }
        }
    }

    private void openPlayStore() {
        // Opens a fixed store page and also marks the purchase prompt as shown.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.altefen.alles"));
        startActivity(i);
        Prefs.setPurchasePromptShown(this, true);
    }

    private void showRatePrompt() {
        // Three outcomes: rate now opens the store and marks the app rated, later snoozes for one
        // day, and no thanks marks it rated without opening anything.
        PromptDialog.create(this)
                .setTitle("\u2b50 " + getString(R.string.rate_title))
                .setMessage(getString(R.string.rate_message))
                .setPositiveButton(getString(R.string.rate_now), this::openMarket)
                .setNeutralButton(getString(R.string.rate_later), this::snoozeRatePrompt)
                .setNegativeButton(getString(R.string.rate_no_thanks), this::suppressRatePrompt)
                .show();
    }

    private void showPurchasePrompt() {
        // The dismiss listener records the prompt as shown. The positive button records it too,
        // through openPlayStore.
        PromptDialog.create(this)
                .setTitle("\ud83d\udeab " + getString(R.string.purchase_title))
                .setMessage(getString(R.string.purchase_message) + "\n\n" + getString(R.string.purchase_details))
                .setPositiveButton(getString(R.string.purchase_title), this::openPlayStore)
                .setOnDismissListener(this::onPurchasePromptDismissed)
                .show();
    }

    private void suppressRatePrompt() {
        // Treats declining the same as rating: the rate prompt stops, and the purchase prompt
        // becomes eligible on the next launch.
        Prefs.setRated(this, true);
    }

    private void registerSpeechLauncher() {
        speechLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSpeechResult);
    }

    // ==================== PERMISSIONS ====================

    // Initialize permission lists
    private void initPermissions() {
        // CAMERA is first and WRITE_EXTERNAL_STORAGE second; onRequestPermissionsResult reads the
        // grants by these positions.
        cameraPermissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Initialize image text reader
        getTextRecognizer();
    }

    // Get image text reader instance
    private TextRecognizer getTextRecognizer() {
        // Both branches build a client with the default Latin options. translateImage closes every
        // client it gets once processing ends.
        return langId == 0 ?
                TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) :
                TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    // Check if we have camera and storage permissions
    private boolean hasCameraPermissions() {
        // The camera permission is always required. The storage write permission counts only below
        // Android 11 (API 30).
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below Android 11 the storage permission is checked too
            storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return cameraGranted && storageGranted;
    }

    // Check if we have storage permission
    private boolean hasStoragePermission() {
        // From Android 11 the gallery needs no storage grant here, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    // Request camera permissions
    private void requestCameraPermissions() {
        // onRequestPermissionsResult matches request code 100 and continues to the camera.
        ActivityCompat.requestPermissions(this, cameraPermissions, 100);
    }

    // Request storage permissions
    private void requestStoragePermissions() {
        // Request code 101 continues to the gallery in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, storagePermissions, 101);
    }

    // ==================== PERMISSION CALLBACK METHODS ====================

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Resumes the flow that asked for permission: code 100 opens the camera and code 101 the
        // gallery, when the grants allow. An empty result array, which Android returns when the
        // request is interrupted, does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults.length > 0) {
                boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean storageAccepted = true;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Index 1 is the storage grant because cameraPermissions lists
                    // WRITE_EXTERNAL_STORAGE second.
                    storageAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }

                if (cameraAccepted && storageAccepted) {
                    launchCamera();
                } else {
                    showToast(getString(R.string.camera_permission_denied));
                }
            }
        } else if (requestCode == 101) {
            if (grantResults.length > 0) {
                boolean storageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // From Android 11 the gallery opens whatever the storage grant was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || storageAccepted) {
                    launchGallery();
                } else {
                    showToast(getString(R.string.storage_permission_denied));
                }
            }
        }
    }

    // ==================== ACTIVITY RESULT CALLBACK METHODS ====================

    private void onCameraResult(ActivityResult result) {
        // The camera result carries no image data. The photo went to the imageUri set in
        // launchCamera, so that field must survive until now, which is why it is saved in the
        // instance state.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (imageUri != null) {
                translateImage();
            } else {
                showToast(getString(R.string.image_capture_failed));
            }
        }
    }

    private void onGalleryResult(ActivityResult result) {
        // The picked URI replaces imageUri before recognition. A cancelled pick does nothing and
        // shows no toast.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.getData() != null) {
                imageUri = data.getData();
                translateImage();
            } else {
                showToast(getString(R.string.image_pick_failed));
            }
        }
    }

    private void onImageTextResult(Text recognized) {
        // Recognized text follows the same path as typed text: setting it fires the text watcher,
        // and then it is translated.
        String recognizedText = recognized.getText();
        inputText.setText(recognizedText);
        translate(recognizedText);
    }

    private void onSwapButtonClick(View view) {
        animateSwap();
    }

    private void onSwapLayoutClick(View view) {
        animateSwap();
    }

    /**
     * Used by the swap button, the language row and the warning panel: rotates the swap icon,
     * swaps the direction and updates the more button.
     */
    private void animateSwap() {
        // Анимация кнопки swap
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        swapButton.startAnimation(rotateAnimation);

        // Обмен языками в программе
        swapLanguages();

        // Обновляем видимость more button после смены языков
        updateMoreButtonVisibility();
    }

    private void onSpeechResult(ActivityResult result) {
        // Only the first entry of EXTRA_RESULTS is used. A cancelled recognition, missing results
        // or empty text leave the input unchanged.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> thingsYouSaid =
                    result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (thingsYouSaid != null) {
                String text = thingsYouSaid.get(0);

                if (!text.isEmpty()) {
                    inputText.setText(text);
                    translate(text);
                }
            }
        }
    }

    // ==================== CAMERA AND IMAGE PROCESSING ====================

    private void showModalSheet() {
        // The sheet sends the chosen source back through onSourceSelected.
        new ImageSourceBottomSheet().show(getSupportFragmentManager(), "ModalBottomSheet");
    }

    // ==================== CAMERA AND GALLERY OPERATIONS ====================

    @Override
    public void onSourceSelected(int requestCode) {
        // 1001 selects the camera and 1002 the gallery. Each launches at once if permission is
        // held; otherwise it requests permission and continues in onRequestPermissionsResult. Any
        // other code is ignored.
        if (requestCode == 1001) {
            if (hasCameraPermissions()) {
                launchCamera();
            } else {
                requestCameraPermissions();
            }
        } else if (requestCode == 1002) {
            if (hasStoragePermission()) {
                launchGallery();
            } else {
                requestStoragePermissions();
            }
        }
    }

    private void launchCamera() {
        // An empty MediaStore image entry is inserted first so the camera has a content URI to
        // write the photo into. That URI stays in imageUri for onCameraResult.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Sample Title");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Sample description");

        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cameraLauncher.launch(cameraIntent);
    }

    private void launchGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        galleryLauncher.launch(galleryIntent);
    }

    private void translateImage() {
        // Loads the image from imageUri and runs recognition asynchronously. Success fills the
        // input and translates it, failure shows a toast, and the complete listener closes the
        // recognizer either way. If loading the image throws, the recognizer is closed here
        // because no recognition task was started.
        if (imageUri == null) {
            showToast("Image URI is null. Please select an image.");
            return;
        }

        TextRecognizer recognizer = getTextRecognizer();
        try {
            recognizer.process(InputImage.fromFilePath(this, imageUri))
                    .addOnSuccessListener(this::onImageTextResult)
                    .addOnFailureListener(this::showError)
                    .addOnCompleteListener(task -> recognizer.close());
        } catch (IOException e) {
            recognizer.close();
            showToast(getString(R.string.image_load_error) + e.getMessage());
        }
    }

    private void showError(Exception e) {
        showToast(getString(R.string.text_recognition_error) + e.getMessage());
    }

    // ==================== MAIN TRANSLATION LOGIC ====================

    private void translate(
            @NonNull String text) {

        // Cancelling first makes the old task's loop and its posted chunk updates, which check
        // isCancelled, drop their results.
        hideWarningAndCancelTranslation();

        // The task holds the activity weakly and reaches its views through the static accessors.
        // Each callback therefore first checks that the screen still exists and is not finishing.
        translationTask = new BackgroundTask() {
            private final WeakReference<MainActivity> activityRef = new WeakReference<>(MainActivity.this);

            // Resets the screen for a new result: hides the keyboard and the output controls,
            // clears the output and shows the progress bar. The banner is told a translation has
            // started.
            @Override
            public void onPreExecute() {
                MainActivity act = activityRef.get();
                if (act == null || act.isFinishing()) return;

                hideKeyboard(act);
                getShareButton(act).setVisibility(View.GONE);
                getCopyOutputButton(act).setVisibility(View.GONE);
                getSpeakInputButton(act).setVisibility(View.GONE);
                getSpeakOutputButton(act).setVisibility(View.GONE);
                getTranslateButton(act).setVisibility(View.VISIBLE);
                getMoreButton(act).setVisibility(View.GONE);
                act.micButton.setVisibility(View.GONE);
                // The output must be cleared here because showTranslatedChunk appends to whatever
                // text is already there.
                getOutputText(act).setText("");

                getProgressBar(act).setVisibility(View.VISIBLE);
                if (getBannerController(act) != null) {
                    getBannerController(act).onTranslationStarted();
                }
            }

            // Hides the progress bar and recomputes the similarity warning from the current input
            // and output, whether or not any chunk arrived.
            @Override
            public void onPostExecute() {
                MainActivity act = activityRef.get();
                if (act == null || act.isFinishing()) return;

                getProgressBar(act).setVisibility(View.INVISIBLE);
                updateSimilarityWarning(act); // Показываем предупреждение если переведено слишком похоже
            }

            // Reads the direction from langId when it runs: 0 gives ru to vi, and any other value
            // gives vi to ru. The text is split with a limit of 2000, and the chunks go to
            // OnlineTranslator in order. Each result is posted to the UI thread and appended
            // there, so long texts appear piece by piece.
            @Override
            public void doInBackground() {
                MainActivity act = activityRef.get();
                if (act == null || act.isFinishing()) return;

                String sourceLang = "vi";
                String targetLang = "ru";
                if (getLangId(act) == 0) {
                    targetLang = "vi";
                    sourceLang = "ru";
                }

                List<String> chunks = TextSplitter.split(text, 2000); // Разбиение на части по 2000 символов
                boolean hasSuccessfulTranslation = false;

                for (String chunk : chunks) {
                    // Checked before each request so a cancelled task sends nothing more.
                    if (isCancelled() || activityRef.get() == null) {
                        break;
                    }

                    String translated = OnlineTranslator.translate(
                            chunk,
                            sourceLang,
                            targetLang);

                    // Checked again after the request, because cancellation or the screen going
                    // away can happen while the request runs.
                    if (isCancelled() || activityRef.get() == null) {
                        break;
                    }

                    // An empty result counts as a failed chunk and is skipped. That part is then
                    // missing from the output, but later chunks are still appended.
                    if (!translated.isEmpty()) {
                        hasSuccessfulTranslation = true;
                        act = activityRef.get();
                        if (act != null && !act.isFinishing()) {
                            // showTranslatedChunk checks cancellation again when it runs, because
                            // a newer request can cancel this task between posting and running.
                            act.runOnUiThread(() -> showTranslatedChunk(translated));
                        }
                    }
                }

                // If nothing was translated, fall back to the ML Kit translator
                if (!hasSuccessfulTranslation && !isCancelled()) {
                    // The ML Kit fallback runs only when no chunk at all succeeded, the task was
                    // not cancelled by a clear or a newer request, and only for purchased users.
                    // Otherwise the output stays empty once onPostExecute hides the progress bar.
                    act = activityRef.get();
                    if (act != null && Prefs.isPurchased(act)) {
                        // translateInput translates the whole requested text in one go, not the
                        // chunks, and writes through showTranslation, which replaces the output
                        // instead of appending.
                        translateInput(act, text);
                    }
                }
            }

            // Runs on the UI thread once for each translated chunk. It hides the progress bar,
            // shows share and copy, shows each speak button only when Prefs reports speech support
            // for that side's language, and appends the chunk.
            private void showTranslatedChunk(String chunk) {
                MainActivity act = activityRef.get();
                if (act == null || act.isFinishing() || isCancelled()) {
                    return;
                }

                // Скрываем прогресс-бар только при успешном переводе
                getProgressBar(act).setVisibility(View.INVISIBLE);

                // Показываем кнопки
                getShareButton(act).setVisibility(View.VISIBLE);
                getCopyOutputButton(act).setVisibility(View.VISIBLE);

                if (Prefs.isSpeechSupported(getLangId(act))) {
                    getSpeakInputButton(act).setVisibility(View.VISIBLE);
                }

                // The output language is the one opposite langId, so its speech support is checked
                // through getOppositeLangId.
                if (Prefs.isSpeechSupported(Prefs.getOppositeLangId(getLangId(act)))) {
                    getSpeakOutputButton(act).setVisibility(View.VISIBLE);
                }

                // Добавляем переведенную часть к существующему тексту
                String currentText = getOutputText(act).getText().toString();
                // Chunks are joined with nothing between them, so any spacing has to come from the
                // chunk texts themselves.
                String newText = currentText + chunk;

                // Применяем капитализацию первой буквы, если она сохранена в источнике
                if (!TextUtils.isEmpty(getInputText(act).getText())) {
                    String inputFirstChar = getInputText(act).getText().toString().substring(0, 1);
                    if (inputFirstChar.equals(inputFirstChar.toUpperCase(Locale.getDefault()))) {
                        newText = Character.toString(newText.charAt(0)).toUpperCase(Locale.getDefault()) + newText.substring(1);
                    }
                }

                getOutputText(act).setText(newText);
            }
        };
        translationTask.execute();
    }

    private void handleProcessText() {
        // EXTRA_PROCESS_TEXT exists from Android 6 (API 23), so older versions skip this step.
        // Text the user selected in another app is shown and translated at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CharSequence processText = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (processText != null) {
                inputText.setText(processText.toString());
                translate(processText.toString());
            }
        }
    }

    private void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // A share with no EXTRA_TEXT leaves the screen empty.
        if (sharedText != null) {
            inputText.setText(sharedText);
            translate(sharedText);
        }
    }

    /**
     * Lookup order: the item's plain text, then the URI's content read as UTF-8 text, then the URI
     * itself as a string, then the item's Intent as a URI string, and finally "". A URI whose
     * content fails to read yields "", so nothing is pasted.
     */
    private CharSequence readClipItemText(Context context, ClipData.Item item) {
        CharSequence direct = item.getText();
        if (direct != null) return direct;
        Uri uri = item.getUri();
        if (uri != null) {
            // Asks the provider for the content in any text type. try-with-resources closes the
            // descriptor on every path, including the early return.
            try (android.content.res.AssetFileDescriptor afd =
                         context.getContentResolver().openTypedAssetFileDescriptor(uri, "text/*", null)) {
                if (afd != null) {
                    try (FileInputStream is = afd.createInputStream();
                         InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                        StringBuilder sb = new StringBuilder(128);
                        char[] buffer = new char[8192];
                        int len;
                        // Reads in blocks of 8192 chars and appends each block until read reports
                        // the end of the stream.
                        while ((len = reader.read(buffer)) > 0) {
                            sb.append(buffer, 0, len);
                        }
                        return sb.toString();
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                Log.d("ClipDataHelper", "Could not open URI as text: " + uri, e);
                return uri.toString();
            } catch (IOException e) {
                Log.e("ClipDataHelper", "Error reading text from URI: " + uri, e);
                return "";
            }
            // A provider that returns no descriptor also falls back to the URI string.
            return uri.toString();
        }
        Intent intentData = item.getIntent();
        if (intentData != null) {
            return intentData.toUri(Intent.URI_INTENT_SCHEME);
        }
        return "";
    }

    /**
     * Reads only the first clip item. A missing clipboard service, an empty clip or a null item
     * gives an empty string, never null.
     */
    private String readClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return "";
        }
        ClipData cd = cm.getPrimaryClip();
        if (cd == null || cd.getItemCount() == 0) {
            return "";
        }
        ClipData.Item item = cd.getItemAt(0);
        if (item == null) {
            return "";
        }
        CharSequence text = readClipItemText(context, item);
        return text != null ? text.toString() : "";
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        }
    }

    /**
     * On-device ML Kit translation with the same direction rule as the online path. It is reached
     * only from the task's fallback for purchased users, and it replaces the output with the whole
     * result through showTranslation.
     */
    private void translateInput(String inputData) {
        String sourceLang = "vi";
        String targetLang = "ru";
        if (langId == 0) {
            targetLang = "vi";
            sourceLang = "ru";
        }

        TranslatorOptions options =
                new TranslatorOptions.Builder()
                        .setSourceLanguage(sourceLang)
                        .setTargetLanguage(targetLang)
                        .build();
        Translator translator = Translation.getClient(options);
        // Only success is handled here. If ML Kit fails, the output is left as it was. Either way
        // the client is closed once the translation has finished.
        translator.translate(inputData).addOnSuccessListener(this::showTranslation)
                .addOnCompleteListener(task -> translator.close());
    }

    /**
     * Finishes the screen for a one-piece result the way showTranslatedChunk does. It differs in
     * replacing the output instead of appending to it and in skipping the first-letter
     * capitalization.
     */
    private void showTranslation(String translatedText) {
        progressBar.setVisibility(View.INVISIBLE);
        outputText.setText(translatedText);
        shareButton.setVisibility(View.VISIBLE);
        copyOutputButton.setVisibility(View.VISIBLE);
        if (Prefs.isSpeechSupported(langId)) {
            speakInputButton.setVisibility(View.VISIBLE);
        }
        if (Prefs.isSpeechSupported(Prefs.getOppositeLangId(langId))) {
            speakOutputButton.setVisibility(View.VISIBLE);
        }
        // Проверяем похожесть только при успешном переводе
        updateSimilarityWarning();
    }

    private void showKeyboard() {
        // The field is focused before the keyboard is requested, because showSoftInput applies to
        // the view that has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            inputText.requestFocus();
            imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Static bridge so the anonymous translation task can call the private instance method on the
     * activity it holds.
     */
    static void updateSimilarityWarning(MainActivity activity) {
        activity.updateSimilarityWarning();
    }

    /**
     * Shows the warning panel when the output reads too much like the input; tapping the panel
     * swaps the direction. Only the first 100 characters of each side are compared. For example, a
     * 350-character input is cut to 100 before TextSimilarity runs, and a 40-character output is
     * used whole.
     */
    private void updateSimilarityWarning() {
        // Сравниваем только первые 100 символов
        String inputStr = inputText.getText().toString();
        String outputStr = outputText.getText().toString();

        String input = inputStr.length() > 100 ? inputStr.substring(0, 100) : inputStr;
        String output = outputStr.length() > 100 ? outputStr.substring(0, 100) : outputStr;

        double similarity = TextSimilarity.similarity(input, output);

        // A score above 0.7 shows the panel, while exactly 0.7 hides it. The button text adds
        // lang_ru when langId is 0 and lang_vi otherwise.
        if (similarity > 0.7) {
            warningPanel.setVisibility(View.VISIBLE);
            String langName =
                    (langId == 0) ?
                            getString(R.string.translate_as) + " " + getLangString("ru") :
                            getString(R.string.translate_as) + " " + getLangString("vi");
            warningButton.setText(langName);
        } else {
            warningPanel.setVisibility(View.GONE);
        }
    }

    // Setup modern back navigation using OnBackPressedDispatcher
    private void setupBackHandler() {
        // Registered with the activity as lifecycle owner, so the callback lives as long as the
        // activity. Back first closes an open drawer and only otherwise finishes the screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle drawer navigation first
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                    return;
                }

                // Otherwise close the activity
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    // Accessors used by the translation task and the text watcher
    static EditText getInputText(MainActivity activity) {
        return activity.inputText;
    }

    static ImageButton getCopyOutputButton(MainActivity activity) {
        return activity.copyOutputButton;
    }

    static ImageButton getShareButton(MainActivity activity) {
        return activity.shareButton;
    }

    static ImageButton getSpeakInputButton(MainActivity activity) {
        return activity.speakInputButton;
    }

    static ImageButton getSpeakOutputButton(MainActivity activity) {
        return activity.speakOutputButton;
    }

    static ImageButton getTranslateButton(MainActivity activity) {
        return activity.translateButton;
    }

    static ImageButton getMoreButton(MainActivity activity) {
        return activity.moreButton;
    }

    static ImageButton getCopyInputButton(MainActivity activity) {
        return activity.copyInputButton;
    }

    static ProgressBar getProgressBar(MainActivity activity) {
        return activity.progressBar;
    }

    static TextView getOutputText(MainActivity activity) {
        return activity.outputText;
    }

    static LinearLayout getWarningPanel(MainActivity activity) {
        return activity.warningPanel;
    }

    static ImageButton getActionButton(MainActivity activity) {
        return activity.actionButton;
    }

    static int getLangId(MainActivity activity) {
        return activity.langId;
    }

    static BannerController getBannerController(MainActivity activity) {
        return activity.bannerController;
    }

    static void hideKeyboard(MainActivity activity) {
        activity.hideKeyboard();
    }

    /**
     * Static bridge the task's fallback uses to call the private instance method on the activity
     * it holds.
     */
    static void translateInput(MainActivity activity, String text) {
        activity.translateInput(text);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate on recreation, so these values override what onCreate set. onCreate
        // skips shared and process text when saved state exists, and this method restores the
        // previous input and output instead of translating again.
        super.onRestoreInstanceState(savedInstanceState);

        try {
            // Restore text fields
            String savedInputText = savedInstanceState.getString("input_text", "");
            String savedOutputText = savedInstanceState.getString("output_text", "");
            inputText.setText(savedInputText);
            outputText.setText(savedOutputText);

            // Restore language mode
            langId = savedInstanceState.getInt("current_lang_id", 0);
            // The camera may still be writing its photo to this entry when the screen is recreated.
            imageUri = savedInstanceState.getParcelable("image_uri");

            // Restore button visibility states
            int[] buttonVisibility = savedInstanceState.getIntArray("button_visibility");
            // The index order must match the array built in onSaveInstanceState. Arrays shorter
            // than 8 are ignored, so no index goes out of range.
            if (buttonVisibility != null && buttonVisibility.length >= 8) {
                speakInputButton.setVisibility(buttonVisibility[0]);
                translateButton.setVisibility(buttonVisibility[1]);
                copyOutputButton.setVisibility(buttonVisibility[2]);
                speakOutputButton.setVisibility(buttonVisibility[3]);
                shareButton.setVisibility(buttonVisibility[4]);
                copyInputButton.setVisibility(buttonVisibility[5]);
                moreButton.setVisibility(buttonVisibility[6]);
                micButton.setVisibility(buttonVisibility[7]);
            }

            // Restore language selection texts
            String lang1Text = savedInstanceState.getString("lang1_text");
            String lang2Text = savedInstanceState.getString("lang2_text");
            if (lang1Text != null && lang2Text != null) {
                langOneView.setText(lang1Text);
                langTwoView.setText(lang2Text);
            }

            // Update action button state based on input text
            if (!savedInputText.isEmpty()) {
                // Matches the icon to the restored input: clear when there is text and paste when
                // it is empty.
                actionButton.setImageResource(R.drawable.ic_clear);
            } else {
                actionButton.setImageResource(R.drawable.ic_paste);
            }

        } catch (Exception e) {
            // Any failure while restoring is printed and the rest is skipped; whatever was
            // restored before it stays.
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves everything onRestoreInstanceState reads. The keys and the order of the visibility
        // array are shared by the two methods and must change together.
        super.onSaveInstanceState(outState);

        outState.putString("input_text", inputText.getText().toString());
        outState.putString("output_text", outputText.getText().toString());
        outState.putInt("current_lang_id", langId);
        // A pending camera capture keeps its target entry across recreation because the Uri is
        // stored as a Parcelable.
        outState.putParcelable("image_uri", imageUri);

        int[] buttonVisibility = {
                speakInputButton.getVisibility(),
                translateButton.getVisibility(),
                copyOutputButton.getVisibility(),
                speakOutputButton.getVisibility(),
                shareButton.getVisibility(),
                copyInputButton.getVisibility(),
                moreButton.getVisibility(),
                micButton.getVisibility()
        };
        outState.putIntArray("button_visibility", buttonVisibility);

        // Save language selection texts
        outState.putString("lang1_text", langOneView.getText().toString());
        outState.putString("lang2_text", langTwoView.getText().toString());
    }

}
