/*
 * Pins rules that other code relies on, each test calling one piece directly. TextSplitter.split
 * must keep every piece within the limit and prefer a sentence end to a space and a space to a
 * hard cut. Joining the pieces must lose nothing. TextSimilarity.similarity runs from 0 to 1.
 * BackgroundTask must run its three steps in order on the right threads and skip the last one once
 * cancelled. f_2's checks must tell denied, granted and app-op-blocked apart.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.core.content.f_2;
import dialog.TextSplitter;

/**
 * The rules the jobs rest on: text splitting, the similarity score, the background task's order
 * and cancellation, and the permission check.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void splitterKeepsLimitPrefersSentenceThenSpaceAndRejoins() {
        assertEquals(List.of(), TextSplitter.split("", 10));
        assertEquals(List.of("Short."), TextSplitter.split("Short.", 10));
        // With a limit of 10, "One. Two " would also fit, but the break goes after the sentence
        // end, giving pieces of 5 and 10 characters.
        assertEquals(List.of("One. ", "Two three."), TextSplitter.split("One. Two three.", 10));
        // With no sentence end, the break goes after the last space within 8 characters, and the
        // space stays with the first piece.
        assertEquals(List.of("abc def ", "ghi"), TextSplitter.split("abc def ghi", 8));
        // With no space at all, the text is cut at exactly 4 characters, leaving 2 at the end.
        assertEquals(List.of("abcd", "efgh", "ij"), TextSplitter.split("abcdefghij", 4));

        String text = "Первое предложение. Второе, подлиннее, предложение! И третье без точки ".repeat(40);
        List<String> pieces = TextSplitter.split(text, 200);
        for (String piece : pieces) {
            assertTrue(piece.length() <= 200);
        }
        assertTrue(pieces.get(0).endsWith("! ") || pieces.get(0).endsWith(". "));
        // Separators stay inside the pieces, so joining them with no glue rebuilds the text
        // exactly.
        assertEquals(text, String.join("", pieces));
    }

    @Test
    public void similarityRunsFromNothingAlikeToEqual() {
        assertEquals(1, TextSimilarity.similarity("Hà Nội", "Hà Nội"), 0);
        assertEquals(1, TextSimilarity.similarity("", ""), 0);
        assertEquals(0, TextSimilarity.similarity("abc", "xyz"), 0);
        assertEquals(0, TextSimilarity.similarity("abc", ""), 0);
        assertEquals(0.75, TextSimilarity.similarity("cats", "cat"), 1e-9);
        assertTrue(TextSimilarity.similarity("привет", "xin chào") < 0.7);
    }

    @Test
    public void taskRunsInOrderAndSkipsItsEndOnceCancelled() throws Exception {
        List<String> steps = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        BackgroundTask task = new BackgroundTask() {
            @Override
            public void onPreExecute() {
                steps.add("pre " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void doInBackground() {
                steps.add("background " + (Looper.myLooper() == Looper.getMainLooper()));
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onPostExecute() {
                steps.add("post " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        task.execute();
        // Read without idling the looper, so onPreExecute must already have run on the main thread
        // inside execute().
        assertEquals("pre true", steps.get(0));
        release.countDown();
        awaitSteps(steps, 3);
        // doInBackground ran off the main thread, and onPostExecute ran back on it through
        // awaitSteps' idling.
        assertEquals(List.of("pre true", "background false", "post true"), steps);

        steps.clear();
        CountDownLatch started = new CountDownLatch(1);
        BackgroundTask cancelled = new BackgroundTask() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                started.countDown();
                // Spins until cancel() is seen, so the cancel lands while the background step is
                // still running.
                while (!isCancelled()) {
                    Thread.onSpinWait();
                }
                steps.add("stopped");
            }

            @Override
            public void onPostExecute() {
                steps.add("post");
            }
        };
        cancelled.execute();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        cancelled.cancel();
        awaitSteps(steps, 1);
        // awaitSteps returns as soon as "stopped" appears; the pause and the idle give any queued
        // onPostExecute time to run before the check.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("stopped"), steps);
    }

    private static void awaitSteps(List<String> steps, int count) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 seconds), and idles the main looper each
        // time. On timeout it returns quietly, and the caller's assertion reports the failure.
        for (int i = 0; i < 500 && steps.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void permissionCheckDeniesGrantsAndRefusesUnknownUid() {
        Context context = RuntimeEnvironment.getApplication();
        // -1 means denied and 0 means granted, Android's standard values.
        assertEquals(-1, f_2.checkSelfPermission(context, Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, f_2.checkSelfPermission(context, Manifest.permission.CAMERA));
        // The same permission asked for an unknown uid is denied even after the grant.
        assertEquals(-1, f_2.checkPermission(context, Manifest.permission.CAMERA, Process.myPid(), 99999, null));
        ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_CAMERA,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Setting the app-op to ignored turns the granted permission into -2, a result distinct
        // from the plain denial.
        assertEquals(-2, f_2.checkSelfPermission(context, Manifest.permission.CAMERA));
    }
}
