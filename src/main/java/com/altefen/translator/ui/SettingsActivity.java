package com.altefen.translator.ui;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.R;
import util.Prefs;

/**
 * Settings that MainActivity reads on start: whether the keyboard opens, and the text size of the
 * input and output. Each change is saved at once.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * In sp. 18 is also Prefs' default, so a first start has one option checked.
     */
    private static final int[] FONT_SIZES = {14, 18, 22, 26};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        CompoundButton keyboardSwitch = findViewById(R.id.keyboard_switch);
        keyboardSwitch.setChecked(Prefs.isAutoKeyboardEnabled(this));
        // Written on every toggle; there is no save step.
        keyboardSwitch.setOnCheckedChangeListener((button, checked) -> Prefs.setAutoKeyboardEnabled(this, checked));

        // Each option's id is its size in sp, so the checked id is the size to save.
        RadioGroup fontSizes = findViewById(R.id.font_size_group);
        for (int size : FONT_SIZES) {
            RadioButton option = new RadioButton(this);
            option.setId(size);
            option.setText(size + " sp");
            option.setTextSize(size);
            fontSizes.addView(option);
        }
        // A saved size missing from FONT_SIZES leaves every option unchecked.
        fontSizes.check(Prefs.getFontSize(this));
        // Set after check(), so restoring the saved size does not fire a save.
        fontSizes.setOnCheckedChangeListener((group, checkedId) -> Prefs.setFontSize(this, checkedId));
    }
}
