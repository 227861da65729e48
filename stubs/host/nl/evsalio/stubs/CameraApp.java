/*
 * Unlike a photo from a real camera, the image written is plain black, because a new BufferedImage
 * starts with every pixel at zero; only its size and EXIF orientation vary.
 */
package nl.evsalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the phone's camera app: it is installed for ACTION_IMAGE_CAPTURE, and shoot()
 * plays the user taking a photo in it: a JPEG of that size with that EXIF orientation is written
 * to the EXTRA_OUTPUT URI the app granted, and RESULT_OK goes back.
 */
public final class CameraApp {
    private static final ComponentName CAMERA = new ComponentName("com.android.camera2", "com.android.camera.CaptureActivity");

    private CameraApp() {}

    static void install(Application application) {
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(application.getPackageManager()).addActivityIfNotPresent(CAMERA);
            shadowOf(application.getPackageManager()).addIntentFilterForActivity(CAMERA, filter);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static void shoot(ActivityController<? extends Activity> controller, int width, int height, int orientation) throws Exception {
        Intent request = Host.started(controller.get(), MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        File photo = File.createTempFile("camera", ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        try (OutputStream stream = controller.get().getContentResolver().openOutputStream(output)) {
            stream.write(Files.readAllBytes(photo.toPath()));
        }
        photo.delete();
        Host.back(controller, request, Activity.RESULT_OK, null);
    }
}
