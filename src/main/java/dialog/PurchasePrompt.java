/*
 * Offers to download the on-device ML Kit translation model for Russian to Vietnamese, and records
 * the outcome in SetupPrefs. The constructor shows the prompt at once unless the done flag is set;
 * it does not read the asked flag. Accepting marks the user as asked and starts the download,
 * while declining only marks asked. The container stays visible while the download runs. Success
 * hides it, shows a success dialog and sets done; cancel or failure hides it, shows a retry dialog
 * and sets done to false.
 */
package dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.mlkit.common.model.DownloadConditions;
import helpers.MessageDialog;
import helpers.SetupPrefs;
import app.R;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

public class PurchasePrompt {

    private final Context context;
    private final LinearLayout container;

    public PurchasePrompt(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
        
        // Only prompt while the setup has not been completed
        if (!SetupPrefs.isDone(context)) {
            show();
        }
    }
    /**
     * The Void parameter matches the success listener's result type, which carries no value for
     * this download.
     */
    private void onDownloadSuccess(Void unused) {
        container.setVisibility(View.GONE);
        showSuccessDialog();
        // The done flag is written after the dialog is shown, so it is set even when the activity
        // is gone and the dialog is skipped.
        SetupPrefs.setDone(context, true); // Mark as done
    }
    private void onAcceptOffer() {
        SetupPrefs.setAsked(context, true); // Mark as already asked
        downloadModel();
    }
    private void onDeclineLater() {
        SetupPrefs.setAsked(context, true); // Mark as already asked
    }

    private void downloadModel() {
        TranslatorOptions options = new TranslatorOptions.Builder()
                .setSourceLanguage("ru")
                .setTargetLanguage("vi")
                .build();
        Translator client = Translation.getClient(options);
        DownloadConditions conditions = new DownloadConditions.Builder().build();
        container.setVisibility(View.VISIBLE);
        // Exactly one of the success, cancel or failure listeners runs for each download task.
        client.downloadModelIfNeeded(conditions)
                .addOnSuccessListener(unused -> onDownloadSuccess(unused))
                .addOnCanceledListener(() -> onDownloadCanceled())
                .addOnFailureListener(this::onDownloadFailed);
    }

    private void onDownloadCanceled() {
        showFailureDialog();
        container.setVisibility(View.GONE);
        SetupPrefs.setDone(context, false); // Mark as not done
    }

    private void onDownloadFailed(Exception e) {
        showFailureDialog();
        SetupPrefs.setDone(context, false); // Mark as not done
        container.setVisibility(View.GONE);
    }

    private void showSuccessDialog() {
        // The callback can arrive after the activity has closed. The dialog is shown only for a
        // live Activity context; any other context shows nothing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                MessageDialog.with(context)
                        .withTitle("✅ " + context.getString(R.string.success_title))
                        .withMessage(context.getString(R.string.success_message))
                        .withOkButton()
                        .show();
            }
        }
    }

    private void showFailureDialog() {
        // Retry reruns downloadModel, which builds a new client and download.
        MessageDialog.with(context)
                .withTitle("❌ " + context.getString(R.string.failure_title))
                .withMessage(context.getString(R.string.failure_message))
                .onRetry(this::downloadModel)
                .withCloseButton()
                .show();
    }

    /**
     * Public, so the prompt can be shown again whatever the stored flags say. It builds a new
     * dialog on each call.
     */
    public void show() {
        MessageDialog.with(context)
                .withTitle("📱 " + context.getString(R.string.prompt_title))
                .withMessage(context.getString(R.string.prompt_message))
                .onConfirm(this::onAcceptOffer)
                .onDecline(this::onDeclineLater)
                .show();
    }
}
