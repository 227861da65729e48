package nl.evsalio.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Stand-in for the phone's image decoder where Robolectric's lacks a part: decodeFile also
 * reports the file's image type in outMimeType, as BitmapFactory does on a phone.
 */
@Implements(BitmapFactory.class)
public class HostBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeFile(path, options);
        if (options == null) return bitmap;
        options.outMimeType = null;
        try (ImageInputStream stream = ImageIO.createImageInputStream(new File(path))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (readers.hasNext()) options.outMimeType = readers.next().getOriginatingProvider().getMIMETypes()[0];
        } catch (Exception ignored) {
        }
        return bitmap;
    }
}
