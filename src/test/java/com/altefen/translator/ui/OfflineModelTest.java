package com.altefen.translator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import app.R;
import helpers.SetupPrefs;
import services.OnlineServices;

/**
 * The offline model: its download prompt, and the fallback to it when the online service fails.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineModelTest {

    /**
     * Application context, used to read setup state and to write the "purchased" flag into the
     * "settings" preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServices() throws Exception {
        TestSupport.startServices();
    }

    private static String latestTitle() {
        // Title of the dialog shown most recently.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Accepts the download prompt and waits until the status panel is hidden again.
     */
    private static void acceptDownload(MainActivity activity) throws Exception {
        assertEquals("\ud83d\udcf1 Offline translation", latestTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the click itself: the download may finish as soon as it has started.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // A visible panel right after the click shows that the download has started; waitFor then
        // drains the queue until the panel hides.
        View panel = activity.findViewById(R.id.root_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        TestSupport.waitFor(() -> panel.getVisibility() == View.GONE);
    }

    @Test
    public void acceptedPromptDownloadsTheModelAndIsNotShownAgain() throws Exception {
        MainActivity activity = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
        acceptDownload(activity);
        assertEquals("\u2705 Model ready", latestTitle());
        assertTrue(SetupPrefs.isDone(context));

        // Kept so the test can prove that the second launch opened a new dialog rather than
        // leaving this one as the latest.
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.launch(new Intent(Intent.ACTION_MAIN));
        // The next start shows only the rating prompt, not the download prompt.
        assertEquals("\u2b50 Rate the app", latestTitle());
        assertTrue(success != ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withTheServiceDownOnlyAPurchasedUserGetsTheOfflineTranslation() throws Exception {
        // Starting a server and stopping it at once leaves a URL whose port no longer answers, so
        // online requests fail.
        HttpServer down = OnlineServices.startTranslation();
        down.stop(0);
        System.setProperty("translator.url", OnlineServices.baseUrl(down));

        MainActivity activity = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
        acceptDownload(activity);
        TextView output = activity.findViewById(R.id.output_text);
        View progress = activity.findViewById(R.id.progress_bar);
        ((EditText) activity.findViewById(R.id.input_text)).setText("Спасибо");
        activity.findViewById(R.id.translate_button).performClick();
        // The progress bar hiding marks the end of the attempt; with no purchase the output stays
        // empty.
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals("", output.getText().toString());

        // apply() writes in the background but updates the in-memory preferences at once, so the
        // next click already sees the flag.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("purchased", true).apply();
        activity.findViewById(R.id.translate_button).performClick();
        TestSupport.waitFor(() -> output.getText().length() > 0);
        assertEquals("Cảm ơn", output.getText().toString());

        // Cleared while the service is still answering: the cancelled request does not fall back.
        CountDownLatch asked = new CountDownLatch(1);
        // Holds the handler until after action_button is clicked, so the request is still open at
        // that moment.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        slow.start();
        System.setProperty("translator.url", OnlineServices.baseUrl(slow));
        // Baseline count, so the wait below ends only on a log entry written after this request.
        int failures = ShadowLog.getLogsForTag("OnlineTranslator").size();
        activity.findViewById(R.id.translate_button).performClick();
        // Makes sure the request has reached the server before the button is clicked.
        TestSupport.waitFor(() -> asked.getCount() == 0);
        activity.findViewById(R.id.action_button).performClick();
        answer.countDown();
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("OnlineTranslator").size() > failures);
        // Gives any late fallback time to post its result before the queue is drained and the
        // output checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        slow.stop(0);
        assertEquals("", output.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.share_button).getVisibility());
    }
}
