/*
 * Opens settings from the drawer of a running main screen, turns the keyboard switch and picks the
 * largest font size. It then launches the main screen again and checks that both text fields use
 * the new size and that the soft keyboard stays hidden.
 */
package com.altefen.translator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.R;

/**
 * The settings screen, opened from the drawer, and what the next start of the main screen makes
 * of it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void keyboardOffAndLargerFontApplyOnTheNextStart() {
        Context context = RuntimeEnvironment.getApplication();
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        MainActivity main = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
        // Advances the UI clock by 250 ms so that work posted with a delay at start runs first;
        // hiding the keyboard afterwards leaves the final check to reflect only the second start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        keyboard.hideSoftInputFromWindow(main.findViewById(R.id.input_text).getWindowToken(), 0);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.keyboard_switch).performClick();
        RadioGroup sizes = settings.findViewById(R.id.font_size_group);
        // The last radio button is taken as the largest size.
        sizes.getChildAt(sizes.getChildCount() - 1).performClick();

        main = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The expected size is 26 sp in pixels: with a scaledDensity of 2, for example, that is 52
        // px.
        float size = 26 * context.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(size, ((TextView) main.findViewById(R.id.input_text)).getTextSize(), 0.01);
        assertEquals(size, ((TextView) main.findViewById(R.id.output_text)).getTextSize(), 0.01);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
