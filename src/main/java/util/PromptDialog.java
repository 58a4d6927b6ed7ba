/*
 * Wraps one AlertDialog.Builder. The setters pass their values to it and return this, so calls
 * chain. Button actions are wrapped as click listeners by run. show builds the dialog and displays
 * it.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds and shows an AlertDialog whose buttons run the given actions (a null action only closes
 * the dialog).
 */
public class PromptDialog {

    /**
     * The only state here; every setter writes into it before show is called.
     */
    private final AlertDialog.Builder builder;

    private PromptDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static PromptDialog create(Context context) {
        return new PromptDialog(context);
    }

    public PromptDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public PromptDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public PromptDialog setPositiveButton(String text, Runnable action) {
        builder.setPositiveButton(text, run(action));
        return this;
    }

    public PromptDialog setNeutralButton(String text, Runnable action) {
        builder.setNeutralButton(text, run(action));
        return this;
    }

    public PromptDialog setNegativeButton(String text, Runnable action) {
        builder.setNegativeButton(text, run(action));
        return this;
    }

    /**
     * Runs on every dismissal: after a button, back, or a tap outside.
     */
    public PromptDialog setOnDismissListener(Runnable action) {
        // The action must not be null, because the lambda calls it without a check. It runs on
        // every dismissal, buttons included.
        builder.setOnDismissListener(dialog -> action.run());
        return this;
    }

    public void show() {
        // AlertDialog.Builder.show creates a new dialog on each call, so calling show twice
        // displays two dialogs.
        builder.show();
    }

    /**
     * Ignores which button was pressed. A null action gives a listener that does nothing, and the
     * AlertDialog still closes after the click.
     */
    private static DialogInterface.OnClickListener run(Runnable action) {
        return (dialog, which) -> {
            if (action != null) {
                action.run();
            }
        };
    }
}
