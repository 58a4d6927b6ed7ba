/*
 * Launches MainActivity the way a user would: from the launcher, or as a text share when -Dtext is
 * set. It waits until the progress bar is no longer visible, then prints what the screen shows:
 * the language labels, the input and output texts, the resource names of the buttons on screen,
 * and the titles of any dialogs still open.
 */
package com.altefen.translator.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.R;

/**
 * The start: runs the stand-in servers and MainActivity in Robolectric, its host here, as the
 * launcher does (or as a share of -Dtext), lets the work settle and prints the main screen.
 * Run with: mvn -q test -Dtest=AppStart [-Dtext="..."]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.startServices();
        // When the property is missing, the launch uses a launcher intent; when it is set, it uses
        // ACTION_SEND with the text as EXTRA_TEXT.
        String text = System.getProperty("text");
        Intent intent = text == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        MainActivity activity = TestSupport.launch(intent);
        View progress = activity.findViewById(R.id.progress_bar);
        // GONE and INVISIBLE both end the wait, so the output is read only after the progress bar
        // stops showing.
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);

        System.out.println("Languages: " + label(activity, R.id.lang_one) + " -> " + label(activity, R.id.lang_two));
        System.out.println("Input:     " + label(activity, R.id.input_text));
        System.out.println("Output:    " + label(activity, R.id.output_text));
        StringBuilder buttons = new StringBuilder();
        for (int id : new int[]{R.id.action_button, R.id.mic_button, R.id.speak_input_button, R.id.copy_input_button,
                R.id.more_button, R.id.translate_button, R.id.copy_output_button, R.id.speak_output_button,
                R.id.share_button, R.id.warning_button}) {
            // isShown also requires every ancestor to be visible, so a button inside a hidden
            // panel is not printed. Names appear as entry names, for example translate_button.
            if (activity.findViewById(id).isShown()) {
                buttons.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println("Buttons:  " + buttons);
        // getShownDialogs lists every dialog shown during the run, including closed ones;
        // isShowing keeps only the ones still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:    " + (dialog instanceof AlertDialog
                        ? shadowOf((AlertDialog) dialog).getTitle() : dialog.getClass().getSimpleName()));
            }
        }
    }

    private static CharSequence label(MainActivity activity, int id) {
        // Each id passed in must be a TextView or a subclass such as EditText, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText();
    }
}
