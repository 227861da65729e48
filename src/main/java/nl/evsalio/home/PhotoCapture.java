/*
 * Manages one camera capture through cache files exposed by FileProvider. The constructor makes
 * the raw file and its content Uri, intent hands that Uri to a camera app with read and write
 * grants, and prepare turns what was written into a checked, rotated JPEG at most 2048 px per edge
 * and returns its Uri. Each temp file is tracked per capture and in the shared ACTIVE_FILES set,
 * so cleanOrphans deletes only files no live capture holds. After cancel, or after thread
 * interruption, every check fails. cancel also removes the capture's files.
 */
package nl.evsalio.home;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class PhotoCapture {
	private static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
	/* Paths owned by live captures; cleanOrphans leaves them alone. */
	private static final Set<String> ACTIVE_FILES = new HashSet<>();

	private final Context context;
	private final File directory;
	private final File raw;
	private final Uri output;
	private final ArrayList<File> files = new ArrayList<>();
	/**
	 * volatile so that a cancel from another thread is seen by check() calls in the unsynchronized
	 * prepare.
	 */
	private volatile boolean cancelled;

	private PhotoCapture(Context value) throws IOException {
		context = value.getApplicationContext();
		directory = directory(context);
		raw = create("capture");
		try {
			output = uri(raw);
		} catch (RuntimeException error) {
			// Deletes the raw file just created and untracks it before rethrowing.
			cancel();
			throw new IOException("Camera provider unavailable", error);
		}
	}

	public static PhotoCapture create(Context context) throws IOException {
		return new PhotoCapture(context);
	}

	private static File directory(Context context) throws IOException {
		File cache = context.getCacheDir().getCanonicalFile();
		File directory = new File(cache, "evsalio-capture");
		if (!directory.exists() && !directory.mkdir()) throw new IOException("Camera cache unavailable");
		// The canonical comparison rejects the directory if evsalio-capture resolves somewhere
		// else, for example through a symbolic link.
		if (!directory.isDirectory() || !directory.getCanonicalFile().equals(directory))
			throw new IOException("Camera cache unavailable");
		return directory;
	}

	private synchronized File create(String stage) throws IOException {
		check();
		// check() runs first, so no new file is made after cancel.
		File file = File.createTempFile("evsalio-" + stage + "-", ".jpg", directory);
		files.add(file);
		synchronized (ACTIVE_FILES) {
			ACTIVE_FILES.add(file.getAbsolutePath());
		}
		return file;
	}

	private Uri uri(File file) {
		// getUriForFile throws IllegalArgumentException for a file outside the provider's paths,
		// and the constructor turns that into an IOException.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".camera", file);
	}

	public Uri output() { return output; }

	public Intent intent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
		// The Uri is also set as ClipData so that the grant flags, which cover the intent's data
		// and clip data, reach the camera app.
		intent.setClipData(ClipData.newRawUri("", output));
		return intent.addFlags(GRANTS);
	}

	public void revoke() {
		if (output == null) return;
		// Failures are ignored, so revoke can run on every path, including cancel.
		try { context.revokeUriPermission(output, GRANTS); } catch (RuntimeException ignored) {}
	}

	private void check() throws IOException {
		if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Capture cancelled");
	}

	private synchronized void remove(File file) {
		if (file == null) return;
		// Files outside the capture directory or without a cache name are neither deleted nor
		// untracked.
		if (!file.getParentFile().equals(directory) || !PhotoCapturePolicy.cacheName(file.getName())) return;
		if (file.exists()) file.delete();
		files.remove(file);
		synchronized (ACTIVE_FILES) {
			ACTIVE_FILES.remove(file.getAbsolutePath());
		}
	}

	public synchronized void cancel() {
		cancelled = true;
		revoke();
		// Iterates over a copy because remove changes files.
		for (File file : new ArrayList<>(files)) remove(file);
	}

	public Uri prepare() throws IOException {
		check();
		revoke();
		// The raw file must hold between 1 byte and 25 MiB.
		if (!raw.isFile() || raw.length() < 1 || raw.length() > PhotoCapturePolicy.RAW_MAX_BYTES)
			throw new IOException("Camera output unavailable");
		File snapshot = create("snapshot");
		File prepared = null;
		Bitmap source = null;
		Bitmap output = null;
		boolean sealed = false;
		try {
			// Decoding runs on a private snapshot and the raw file is deleted, so writes through
			// the earlier grant can no longer change the data being checked.
			try (FileInputStream input = new FileInputStream(raw); FileOutputStream out = new FileOutputStream(snapshot)) {
				PhotoCaptureIO.copy(input, out, PhotoCapturePolicy.RAW_MAX_BYTES);
			}
			remove(raw);
			check();
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// The bounds-only decode reads just the header. Images over 16384 px per edge or 64
			// million pixels, and any type other than JPEG, PNG or WebP, are rejected.
			BitmapFactory.decodeFile(snapshot.getAbsolutePath(), bounds);
			if (!PhotoCapturePolicy.dimensions(bounds.outWidth, bounds.outHeight)
					|| !("image/jpeg".equals(bounds.outMimeType) || "image/png".equals(bounds.outMimeType)
					|| "image/webp".equals(bounds.outMimeType))) throw new IOException("Camera image unavailable");
			int orientation = new ExifInterface(snapshot.getAbsolutePath()).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			BitmapFactory.Options decode = new BitmapFactory.Options();
			// Example: 4000x3000 needs sample 2 (2000x1500). The decoder may round the sample, so
			// the decoded size is checked again below.
			decode.inSampleSize = PhotoCapturePolicy.sample(bounds.outWidth, bounds.outHeight);
			decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
			source = BitmapFactory.decodeFile(snapshot.getAbsolutePath(), decode);
			check();
			if (source == null || source.getWidth() > PhotoCapturePolicy.OUTPUT_EDGE
					|| source.getHeight() > PhotoCapturePolicy.OUTPUT_EDGE) throw new IOException("Camera image unavailable");
			Matrix matrix = new Matrix();
			matrix.setRotate(PhotoCapturePolicy.rotation(orientation));
			if (PhotoCapturePolicy.mirrored(orientation)) matrix.postScale(-1, 1);
			// createBitmap may return source itself for an identity transform, which is why the
			// finally block recycles output only when it differs from source.
			output = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			check();
			prepared = create("prepared");
			try (FileOutputStream stream = new FileOutputStream(prepared)) {
				if (!output.compress(Bitmap.CompressFormat.JPEG, 85, stream)) throw new IOException("Camera image unavailable");
			}
			check();
			try (FileInputStream stream = new FileInputStream(prepared)) {
				// The written JPEG is read back and inspected before its Uri is handed out.
				if (!PhotoProbe.inspect(stream, "image/jpeg", PhotoProbe.MAX_BYTES))
					throw new IOException("Prepared camera image unavailable");
			}
			Uri result = uri(prepared);
			check();
			// sealed is set only after the last check. A prepared file returned here stays tracked
			// until cancel.
			sealed = true;
			return result;
		} finally {
			if (output != null && output != source) output.recycle();
			if (source != null) source.recycle();
			remove(snapshot);
			// On the normal path raw was already removed above. This covers a failure during the
			// copy.
			remove(raw);
			if (!sealed || cancelled) remove(prepared);
		}
	}

	/**
	 * Skips names that are not cache names, entries that are not files, entries whose canonical
	 * path differs and files still active. Any grant on a leftover file's Uri is revoked before
	 * the file is deleted. IO and runtime errors end the sweep silently.
	 */
	public static void cleanOrphans(Context context) {
		try {
			File directory = directory(context);
			File[] files = directory.listFiles();
			if (files == null) return;
			for (File file : files) {
				if (!PhotoCapturePolicy.cacheName(file.getName()) || !file.isFile()
						|| !file.getCanonicalFile().equals(file)) continue;
				synchronized (ACTIVE_FILES) {
					if (ACTIVE_FILES.contains(file.getAbsolutePath())) continue;
				}
				try {
					context.revokeUriPermission(FileProvider.getUriForFile(
							context, context.getPackageName() + ".camera", file), GRANTS);
				} catch (RuntimeException ignored) {}
				file.delete();
			}
		} catch (IOException ignored) {
		} catch (RuntimeException ignored) {
		}
	}
}
