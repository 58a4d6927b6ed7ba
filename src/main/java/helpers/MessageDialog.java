/*
 * Builds a message dialog by chaining calls on one PromptDialog: the title and message setters and
 * the button setters each return the same object, and show displays the result. Confirm and retry
 * both set the positive button, and OK sets it too, so when more than one is called for a side,
 * the last call wins.
 */
package helpers;

import android.content.Context;

import app.R;
import util.PromptDialog;

/**
 * A message dialog on top of PromptDialog: confirm and retry take the positive button, decline and
 * close the negative one. Every button closes the dialog after its action.
 */
public class MessageDialog {

    /**
     * Kept only to read each button's label from the app's resources when that button is set.
     */
    private final Context context;
    private final PromptDialog dialog;

    private MessageDialog(Context context) {
        this.context = context;
        // Created once here, so every later with or on call configures this same dialog.
        this.dialog = PromptDialog.create(context);
    }

    /**
     * Each call starts a new, empty dialog; nothing is shared between dialogs.
     */
    public static MessageDialog with(Context context) {
        return new MessageDialog(context);
    }

    public MessageDialog withTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public MessageDialog withMessage(String message) {
        dialog.setMessage(message);
        return this;
    }

    public MessageDialog withOkButton() {
        // A null action makes a button that only closes the dialog, because PromptDialog's
        // listener skips a null action.
        dialog.setPositiveButton(context.getString(android.R.string.ok), null);
        return this;
    }

    public MessageDialog withCloseButton() {
        dialog.setNegativeButton(context.getString(R.string.dialog_close), null);
        return this;
    }

    public MessageDialog onConfirm(Runnable action) {
        dialog.setPositiveButton(context.getString(R.string.dialog_accept), action);
        return this;
    }

    public MessageDialog onDecline(Runnable action) {
        dialog.setNegativeButton(context.getString(R.string.dialog_later), action);
        return this;
    }

    public MessageDialog onRetry(Runnable action) {
        dialog.setPositiveButton(context.getString(R.string.dialog_retry), action);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
