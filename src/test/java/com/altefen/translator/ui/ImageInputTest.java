/*
 * Tests image input in the Vietnamese-to-Russian direction. Setup saves that direction before the
 * activity is built. choose opens the more button's bottom sheet and clicks an option. The tests
 * then use Robolectric shadows to deliver the gallery or camera result, and register the image
 * xin_chao.png as the content at the result Uri. awaitTranslation checks both the recognised text
 * and its translation.
 */
package com.altefen.translator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

import app.R;
import util.Prefs;

/**
 * Image input from the Vietnamese-to-Russian direction: more, then gallery or camera, then text
 * recognition, then translation.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageInputTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launchFromVietnamese() throws Exception {
        TestSupport.startServices();
        // This must come before buildActivity so the new activity starts in direction 1. In
        // MainActivityTest, the more button is only visible in that direction.
        Prefs.toggleLanguage(RuntimeEnvironment.getApplication());
        // setup runs the activity through create, start and resume. The controller is kept so the
        // camera test can recreate the screen.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    private void choose(int option) {
        activity.findViewById(R.id.more_button).performClick();
        // Runs the work posted by the click, so the sheet fragment is added before it is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
        // In ImageSourceBottomSheet these option ids pass 1001 or 1002 to the activity and dismiss
        // the sheet. The idle after the click lets both of those run.
        sheet.requireDialog().findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void giveImage(Uri uri) {
        // From now on, whatever reads this Uri through the content resolver gets the test image.
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                getClass().getClassLoader().getResourceAsStream("xin_chao.png"));
    }

    private void awaitTranslation() throws Exception {
        TextView output = activity.findViewById(R.id.output_text);
        // Polls until the translation arrives. The input assertion then confirms that the text
        // recognised from the image was put in the input field.
        TestSupport.waitFor(() -> output.getText().toString().equals("Привет друг"));
        assertEquals("Xin chào bạn bè", ((TextView) activity.findViewById(R.id.input_text)).getText().toString());
        assertEquals("Привет друг", output.getText().toString());
    }

    @Test
    public void galleryImageIsRecognisedAndTranslated() throws Exception {
        choose(R.id.gallery_option);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A cancelled pick must be ignored: no toast, and no attempt to read an image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, ShadowToast.getLatestToast());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        giveImage(picked);
        // A successful gallery pick carries the chosen image's Uri as the result intent's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        awaitTranslation();

        Uri unreadable = Uri.parse("content://media/external/images/media/8");
        // A stream whose first read throws IOException("broken"). The expected toast shows that
        // the exception's message is appended to "Could not load the image: ".
        shadowOf(activity.getContentResolver()).registerInputStream(unreadable, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        });
        choose(R.id.gallery_option);
        // Each choose starts a new pick, so the test fetches the new request before answering it.
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(unreadable));
        assertEquals("Could not load the image: broken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraAsksForPermissionThenTakesThePhoto() throws Exception {
        choose(R.id.camera_option);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The camera option first asks for the camera permission, with request code 100, before
        // starting any capture.
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // The permission is granted in the shadow application before the result is delivered, so
        // any later permission check also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent names an EXTRA_OUTPUT Uri where the camera app writes the photo. The
        // test registers the image at that Uri instead.
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo != null);
        // The screen may be recreated while the camera app is in front.
        activity = controller.recreate().get();
        // The photo Uri is registered only after recreation. The test passes only if the recreated
        // activity still knows which Uri it asked the camera to fill.
        giveImage(photo);
        // The result carries no data. The activity must read the photo from the Uri it sent with
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        awaitTranslation();
    }
}
