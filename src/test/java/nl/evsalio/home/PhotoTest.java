/*
 * Tests the photo path behind the page's file chooser: camera capture with rotation and scaling,
 * picked images passed back under their own URI, refusals that answer the page with null, and the
 * pure rules behind these. The first two tests drive the activity through page.chooseFile, the
 * chooser dialog, a camera or document picker and permission results. The others call
 * CapturePolicy, PhotoCapturePolicy and PhotoProbe directly, with reads feeding PhotoProbe a
 * stream in chosen chunk sizes.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import nl.evsalio.stubs.CameraApp;
import nl.evsalio.stubs.DocumentPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Short byte content used for the picked png and as probe input.
     */
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0 };

    @Test
    public void cameraPhotoComesBackCheckedRotatedAndScaledAndPickedImageAsItsOwnUri() throws Exception {
        App app = App.start();
        // Camera permission is granted first, so choosing the camera needs no permission prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Uri[]> taken = app.page.chooseFile("image/*");
        // Item 0 of the chooser dialog starts the camera.
        shadowOf(app.dialog()).clickOnItem(0);
        // A 4100 by 1000 shot tagged as rotated 90 degrees becomes 1000 by 4100 once turned, then
        // each side is cut to a quarter: 250 by 1025.
        CameraApp.shoot(app.controller, 4100, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        app.until(() -> !taken.isEmpty());
        Uri photo = taken.get(0)[0];
        // The result is served under the app's own camera authority, not by the camera app.
        assertEquals("nl.evsalio.home.camera", photo.getAuthority());
        BufferedImage image;
        try (InputStream stream = app.activity.getContentResolver().openInputStream(photo)) { image = ImageIO.read(stream); }
        assertEquals(250, image.getWidth());
        assertEquals(1025, image.getHeight());

        Uri png = DocumentPicker.add("cat.png", "image/png", PNG);
        List<Uri[]> picked = app.page.chooseFile("image/png");
        DocumentPicker.pick(app.controller, png);
        app.until(() -> !picked.isEmpty());
        // A valid picked image goes back unchanged, under the picker's own URI.
        assertArrayEquals(new Uri[] { png }, picked.get(0));
    }

    @Test
    public void wrongTypeOwnSourceCancelledCameraAndRefusedPermissionGiveThePageNothing() throws Exception {
        App app = App.start();
        List<Uri[]> answers = app.page.chooseFile(".png");
        DocumentPicker.pick(app.controller, DocumentPicker.add("notes.pdf", "application/pdf", "%PDF-1.7".getBytes()));
        app.until(() -> answers.size() == 1);
        // A pdf picked for ".png" answers the page with null and shows the valid-choice toast.
        assertNull(answers.get(0));
        assertEquals(app.activity.getString(R.string.photo_choose_valid), app.toast());

        app.page.chooseFile(".png");
        // A URI under the app's own camera authority is refused as a picked source.
        DocumentPicker.pick(app.controller, Uri.parse("content://nl.evsalio.home.camera/evsalio-capture/evsalio-prepared-1.jpg"));
        assertEquals(app.activity.getString(R.string.photo_choose_supported), app.toast());

        List<Uri[]> refused = app.page.chooseFile("image/jpeg");
        shadowOf(app.dialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // Feeds a denial back for the permission request the camera item made.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(app.activity.getString(R.string.photo_camera_denied), app.toast());
        // After the denial, the dialog offers a single item; cancelling it answers null.
        assertEquals(1, shadowOf(app.dialog()).getItems().length);
        app.press(R.string.native_cancel);
        assertNull(refused.get(0));

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Uri[]> left = app.page.chooseFile("image/jpeg");
        shadowOf(app.dialog()).clickOnItem(0);
        // Scripts are cleared so the check below sees only what runs after the camera is left.
        app.page.scripts().clear();
        // Leaving the camera without a result answers null and tells the page through the cancel
        // event.
        DocumentPicker.leave(app.controller, MediaStore.ACTION_IMAGE_CAPTURE);
        assertNull(left.get(0));
        assertTrue(app.page.scripts().contains("window.dispatchEvent(new Event('evsalio:photo-picker-cancelled'));"));
    }

    @Test
    public void pageMediaRequestsAreAudioOrVideoOnceAndOnlyPhotoTypesCount() {
        String[] both = { CapturePolicy.VIDEO, CapturePolicy.AUDIO };
        // Only audio and video, each at most once, are passed through. Any duplicate or other
        // resource empties the result.
        assertArrayEquals(both, CapturePolicy.requested(both));
        assertEquals(0, CapturePolicy.requested(new String[] { CapturePolicy.AUDIO, CapturePolicy.AUDIO }).length);
        assertEquals(0, CapturePolicy.requested(new String[] { CapturePolicy.AUDIO, "android.webkit.resource.MIDI_SYSEX" }).length);
        assertEquals(0, CapturePolicy.requested(new String[] { CapturePolicy.AUDIO, CapturePolicy.VIDEO, CapturePolicy.AUDIO }).length);
        // allowed needs both flags true and at least one requested type.
        assertTrue(CapturePolicy.allowed(both, true, true));
        assertFalse(CapturePolicy.allowed(both, true, false));
        assertFalse(CapturePolicy.allowed(new String[0], true, true));
        // A photo needs the content scheme and an accepted image type: a file URI or a gif is
        // refused.
        assertTrue(CapturePolicy.photo("content", "image/webp"));
        assertFalse(CapturePolicy.photo("file", "image/jpeg"));
        assertFalse(CapturePolicy.photo("content", "image/gif"));
    }

    @Test
    public void cameraIsOfferedForJpegAndTheCaptureIsBoundedRotatedAndScaled() {
        // Accept entries are split at commas and matched without regard to case, so ".JPG" offers
        // the camera. The camera is not offered when only png is accepted, when the flag is false,
        // or when the list has 33 entries.
        assertTrue(PhotoCapturePolicy.cameraEligible(new String[] { "image/png, .JPG" }, true));
        assertFalse(PhotoCapturePolicy.cameraEligible(new String[] { "image/png" }, true));
        assertFalse(PhotoCapturePolicy.cameraEligible(new String[] { "image/*" }, false));
        assertFalse(PhotoCapturePolicy.cameraEligible(new String[] { "image/*" + ",x".repeat(32) }, true));
        // Only the exact own camera authority is refused: a longer name starting with the package
        // passes, while a case-changed camera authority and any file URI are refused.
        assertTrue(PhotoCapturePolicy.gallerySource("content", "nl.evsalio.homex", "nl.evsalio.home"));
        assertFalse(PhotoCapturePolicy.gallerySource("content", "NL.evsalio.home.Camera", "nl.evsalio.home"));
        assertFalse(PhotoCapturePolicy.gallerySource("file", "host.documents", "nl.evsalio.home"));
        // A context differs if any paired value differs, including an empty string against a
        // non-empty one.
        assertFalse(PhotoCapturePolicy.sameContext(1, 1, "https://app.example/me/", "https://app.example/me/", "a", ""));
        assertFalse(PhotoCapturePolicy.sameContext(1, 2, "https://app.example/me/", "https://app.example/me/", "", ""));
        // 8000 by 8000 passes; one more pixel on a side, or a 16385-pixel side, fails.
        assertTrue(PhotoCapturePolicy.dimensions(8000, 8000));
        assertFalse(PhotoCapturePolicy.dimensions(8001, 8000));
        assertFalse(PhotoCapturePolicy.dimensions(16385, 1));
        // The sampling factor is 1 at 2048 by 2048 and 2 at 4000 by 3000. A zero side throws.
        assertEquals(1, PhotoCapturePolicy.sample(2048, 2048));
        assertEquals(2, PhotoCapturePolicy.sample(4000, 3000));
        assertThrows(IllegalArgumentException.class, () -> PhotoCapturePolicy.sample(0, 10));
        // Transverse maps to a 270-degree turn and is mirrored, while a plain 270-degree rotation
        // is not mirrored.
        assertEquals(270, PhotoCapturePolicy.rotation(ExifInterface.ORIENTATION_TRANSVERSE));
        assertTrue(PhotoCapturePolicy.mirrored(ExifInterface.ORIENTATION_TRANSVERSE));
        assertFalse(PhotoCapturePolicy.mirrored(ExifInterface.ORIENTATION_ROTATE_270));
        // Cache names must keep the prepared-file pattern: a path step such as "../" is refused.
        assertTrue(PhotoCapturePolicy.cacheName("evsalio-prepared-123_a.jpg"));
        assertFalse(PhotoCapturePolicy.cacheName("evsalio-prepared-../x.jpg"));
    }

    /** Hands out bytes in the given read sizes, 0 meaning an empty read. */
    private static InputStream reads(byte[] bytes, int... sizes) {
        return new InputStream() {
            // position counts bytes already handed out; step picks the next read size.
            int position, step;
            // Only the bulk read is supported, so the probe is checked to read in chunks.
            @Override public int read() { throw new UnsupportedOperationException(); }
            @Override public int read(byte[] buffer) {
                if (position == bytes.length) return -1;
                // Once the sizes run out, the last one repeats. With sizes 5 and 16384 over 16
                // bytes, the reads return 5, then 11, then -1.
                int count = Math.min(sizes[Math.min(step++, sizes.length - 1)], bytes.length - position);
                System.arraycopy(bytes, position, buffer, 0, count);
                position += count;
                return count;
            }
        };
    }

    @Test
    public void probeChecksTheSignatureOfTheDeclaredTypeAndTheWholeSize() throws IOException {
        // A 16-byte sample in the WebP layout the probe checks.
        byte[] webp = "RIFF\0\0\0\0WEBPVP8 ".getBytes();
        // The chunked reads still pass when the declared size equals the 16 bytes read. A declared
        // 15 fails, so the whole size must match.
        assertTrue(PhotoProbe.inspect(reads(webp, 5, 16384), "image/webp", 16));
        assertFalse(PhotoProbe.inspect(new ByteArrayInputStream(webp), "image/webp", 15));
        // A wrong declared type, an empty stream, or a declared size above MAX_BYTES returns
        // false.
        assertFalse(PhotoProbe.inspect(new ByteArrayInputStream(webp), "image/png", 4096));
        assertFalse(PhotoProbe.inspect(new ByteArrayInputStream(new byte[0]), "image/png", 4096));
        assertFalse(PhotoProbe.inspect(new ByteArrayInputStream(PNG), "image/png", PhotoProbe.MAX_BYTES + 1));
        // A read of zero bytes throws IOException instead of looping forever.
        assertThrows(IOException.class, () -> PhotoProbe.inspect(reads(PNG, 0), "image/png", 4096));
        // matches looks only at the first count bytes: three signature bytes pass, but a count of
        // 2 is too short to match.
        assertTrue(PhotoProbe.matches(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff }, 3, "image/jpeg"));
        assertFalse(PhotoProbe.matches(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff }, 2, "image/jpeg"));
    }
}
