/*
 * Tests changing the avatar and cover from the profile tab: a gallery pick for the avatar, a
 * camera shot for the cover, CropPicture run to Done, the files stored on the user record, and the
 * cover deleted. answerAndCrop acts as the outside app: it writes a picture, answers the request
 * Main made, builds CropPicture from the intent Main starts next and feeds its OK result back.
 * saved fetches the current user again from the backend, so assertions see stored fields. The
 * camera part points external storage at the folder of the file ProfileFragment keeps in a static
 * field, so the written picture is the one the app reads.
 */
package io.pid.android.Pidio.app.ProfileEditGroup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.ProfileFragment;
import io.pid.android.Pidio.utils.CharacterDrawable;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Changing my avatar and cover from the profile tab: gallery or camera, then CropPicture saves the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class CropPictureTest {

    /** Writes a 300x200 picture, as a camera or gallery would, answers Main, and runs CropPicture to Done. */
    static void answerAndCrop(Main main, File picture, Intent data) throws Exception {
        // The parent folder may not exist yet, so it is created before writing.
        picture.getParentFile().mkdirs();
        // A blank 300x200 RGB PNG written with the desktop ImageIO library, since tests run on the
        // JVM.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Answers the gallery or camera request the menu started; data is null for the camera.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // Main reacts by starting CropPicture for result.
        Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        CropPicture crop = Robolectric.buildActivity(CropPicture.class, cropIntent).setup().get();
        shadowOf(crop).clickMenuItem(R.id.action_done);
        // Done saves asynchronously, so the test waits for the activity to finish.
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(main).receiveResult(cropIntent, Activity.RESULT_OK, null);
    }

    static ParseUser saved() throws Exception {
        // A fresh fetch by objectId from the _User class.
        return (ParseUser) ParseQuery.getQuery("_User").get(ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void avatarFromGalleryAndCoverFromCameraAreSavedAndShownAndCoverDeleted() throws Exception {
        Backend.newUser("Mia Stone");
        // Granted up front so the menu goes straight to the gallery or camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = Screens.startMain();
        ProfileFragment profile = (ProfileFragment) Screens.tab(main, "profile");
        View page = profile.getView();
        ImageView avatar = (ImageView) page.findViewById(R.id.avatar);

        page.findViewById(R.id.avatar_view).performClick();
        Screens.tapMenu(profile, "Change from image Library");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The gallery answer carries the picked file as its data Uri.
        answerAndCrop(main, picked, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(saved().getParseFile("profilePictureMedium"));
        assertNotNull(saved().getParseFile("profilePictureSmall"));
        // The label that showed an initial is emptied once a picture exists.
        assertEquals("", ((TextView) page.findViewById(R.id.avatar_label)).getText().toString());
        assertFalse(avatar.getDrawable() instanceof CharacterDrawable);

        // Android (not Robolectric) throws for a file:// Uri handed to another app, for targetSdk 24+.
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        // One storage, as on a device: ProfileFragment keeps the file of the first test that loaded it.
        Field tmp = ProfileFragment.class.getDeclaredField("outputFileUriTmp");
        tmp.setAccessible(true);
        // The static field is read with a null receiver; its path is the file the camera must
        // write.
        File shot = new File(((Uri) tmp.get(null)).getPath());
        // External storage becomes that file's grandparent folder, so the app's path resolves to
        // the same file.
        ShadowEnvironment.setExternalStorageDirectory(shot.getParentFile().getParentFile().toPath());
        page.findViewById(R.id.btnChangeBackground).performClick();
        try {
            Screens.tapMenu(profile, "Change from camera");
        } finally {
            // Turned off in finally so later tests are not affected even if the tap throws.
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        }
        // peek leaves the request queued for answerAndCrop to take.
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera gets a FileProvider content Uri, which passes the file Uri check above.
        assertEquals(Uri.parse("content://io.pid.android.Pidio.fileprovider/pictures/tmp.jpg"), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        answerAndCrop(main, shot, null);
        assertNotNull(saved().getParseFile("backgroundPicture"));

        page.findViewById(R.id.btnChangeBackground).performClick();
        Screens.tapMenu(profile, "Delete");
        // The backdrop clears at once, while the stored field is polled until the delete is saved.
        assertNull(((ImageView) page.findViewById(R.id.backdrop)).getDrawable());
        waitFor(() -> {
            try {
                return saved().getParseFile("backgroundPicture") == null;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
