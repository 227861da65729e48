/*
 * Fixed limits and stateless checks for the capture flow: camera eligibility from accept types,
 * gallery authorities, context matching, image size, sample size, EXIF orientation and cache file
 * names.
 */
package nl.evsalio.home;

import androidx.exifinterface.media.ExifInterface;

import java.util.Locale;

public final class PhotoCapturePolicy {
	/**
	 * 25 MiB.
	 */
	public static final long RAW_MAX_BYTES = 25L * 1024 * 1024;
	public static final long RAW_MAX_PIXELS = 64_000_000L;
	public static final int RAW_MAX_EDGE = 16_384;
	public static final int OUTPUT_EDGE = 2048;

	private PhotoCapturePolicy() {}

	public static boolean cameraEligible(String[] accepted, boolean single) {
		// The request must be single-selection, with at most 16 groups of at most 512 characters
		// and 32 items in all.
		if (!single || accepted == null || accepted.length == 0 || accepted.length > 16) return false;
		boolean jpeg = false;
		int count = 0;
		for (String group : accepted) {
			if (group == null || group.length() > 512) return false;
			// Splitting with -1 keeps empty entries, and those count toward the 32-item limit.
			for (String value : group.split(",", -1)) {
				if (++count > 32) return false;
				String item = value.trim().toLowerCase(Locale.ROOT);
				if (item.equals("image/*") || item.equals("image/jpeg") || item.equals(".jpg")
						|| item.equals(".jpeg")) jpeg = true;
			}
		}
		return jpeg;
	}

	/**
	 * Rejects the app's own authorities, case-insensitively: for appId nl.evsalio.home,
	 * nl.evsalio.home.camera is rejected and nl.evsalio.homex passes.
	 */
	public static boolean gallerySource(String scheme, String authority, String appId) {
		if (!"content".equals(scheme) || authority == null || !authority.matches("[A-Za-z0-9._-]{1,240}")
				|| appId == null || appId.isEmpty()) return false;
		String provider = authority.toLowerCase(Locale.ROOT);
		String owner = appId.toLowerCase(Locale.ROOT);
		return !provider.equals(owner) && !provider.startsWith(owner + ".");
	}

	public static boolean sameContext(long expectedPage, long actualPage, String expectedUrl,
			String actualUrl, String expectedBinding, String actualBinding) {
		// Requires exact equality on all three pairs. A null expected URL or binding fails.
		return expectedPage == actualPage && expectedUrl != null && expectedUrl.equals(actualUrl)
				&& expectedBinding != null && expectedBinding.equals(actualBinding);
	}

	public static boolean dimensions(int width, int height) {
		// The pixel product is computed as a long. 16384x16384 passes the edge checks but fails at
		// 268,435,456 pixels.
		return width > 0 && height > 0 && width <= RAW_MAX_EDGE && height <= RAW_MAX_EDGE
				&& (long) width * height <= RAW_MAX_PIXELS;
	}

	public static int sample(int width, int height) {
		if (!dimensions(width, height)) throw new IllegalArgumentException("Capture dimensions unavailable");
		int sample = 1;
		while (ceil(width, sample) > OUTPUT_EDGE || ceil(height, sample) > OUTPUT_EDGE) sample *= 2;
		return sample;
	}

	public static int rotation(int orientation) {
		switch (orientation) {
			// Combined with mirrored, transpose is 90 degrees plus a mirror, vertical flip is 180
			// degrees plus a mirror, and transverse is 270 degrees plus a mirror.
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				return 270;
			default:
				return 0;
		}
	}

	public static boolean mirrored(int orientation) {
		return orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
				|| orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
				|| orientation == ExifInterface.ORIENTATION_TRANSPOSE
				|| orientation == ExifInterface.ORIENTATION_TRANSVERSE;
	}

	public static boolean cacheName(String value) {
		// Matches the names that create builds with createTempFile, such as
		// evsalio-snapshot-<random part>.jpg.
		return value != null && value.matches("evsalio-(capture|snapshot|prepared)-[A-Za-z0-9_-]+\\.jpg");
	}

	private static int ceil(int value, int sample) {
		return (value + sample - 1) / sample;
	}
}
