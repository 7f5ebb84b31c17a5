/*
 * Loads remote images for notifications and draws simple icons. drawableFromUrl and iconFromUrl
 * turn a dp size into pixels. They then download the image, decode it at a reduced sample size
 * close to that size and scale it down to fit exactly; any failure gives null. The icon getters
 * each draw one filled circle or square on a new transparent bitmap.
 */
package mobi.zallefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pictures for the notifications: downloaded images scaled for a notification, and the small
 * built-in icons, drawn in code.
 */
public class PAImageUtils {

	/**
	 * Applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT_MS = 15000;
	private static final int THUMBNAIL_DP = 100;
	private static final int ICON_DP = 48;
	/** Built-in icons are drawn at this size in pixels. */
	private static final int ICON_SIZE = 96;
	private static final int ICON_COLOR = Color.rgb(0x55, 0x55, 0x55);

	/**
	 * Downloads an image. The main image is scaled down to the screen width; a thumbnail to
	 * THUMBNAIL_DP on its longer side, first cut to its centre square when cropToSquare is set.
	 * Returns null when the image cannot be had.
	 */
	public static Bitmap drawableFromUrl(Context context, String url, boolean isThumbnail, boolean cropToSquare) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example, at density 2 a thumbnail box is 200 px. A main image uses the screen width,
		// kept at 1 or more so the halving loop in download always ends.
		int maxSide = isThumbnail ? Math.round(THUMBNAIL_DP * metrics.density) : Math.max(metrics.widthPixels, 1);
		Bitmap bitmap = download(url, maxSide);
		if (bitmap == null) {
			return null;
		}
		// Cropping happens before scaling, so a square thumbnail then fits the box on both sides.
		if (isThumbnail && cropToSquare) {
			bitmap = cropCenterSquare(bitmap);
		}
		if (isThumbnail) {
			return scaleToFit(bitmap, maxSide, maxSide);
		}
		// Only the width limits a main image; with the height unbounded, the width ratio sets the
		// scale.
		return scaleToFit(bitmap, maxSide, Integer.MAX_VALUE);
	}

	/**
	 * Downloads an action button icon, scaled to ICON_DP.
	 */
	public static Bitmap iconFromUrl(Context context, String url) {
		int side = Math.round(ICON_DP * context.getResources().getDisplayMetrics().density);
		Bitmap bitmap = download(url, side);
		return bitmap != null ? scaleToFit(bitmap, side, side) : null;
	}

	private static Bitmap download(String url, int wantedSide) {
		if (PAStringUtils.isEmptyString(url)) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			// getResponseCode sends the request. Any status other than 200, including a redirect
			// that was not followed, gives null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				PALogger.log("Image download failed with status " + connection.getResponseCode() + ": " + url);
				return null;
			}
			// The whole body is kept in memory because it is decoded twice, once for its bounds
			// and once for its pixels.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();

			// Decode no larger than needed: halve while both sides stay at least the wanted size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			// For a 1600 x 1200 image and a wanted side of 200: size 2 gives 800 x 600 and size 4
			// gives 400 x 300. Size 8 would give 200 x 150, which is too short, so 4 is used.
			while (options.outWidth / (sampleSize * 2) >= wantedSide && options.outHeight / (sampleSize * 2) >= wantedSide) {
				sampleSize *= 2;
			}
			// New options, so the second pass decodes pixels and not just bounds.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap == null) {
				PALogger.log("Could not decode image: " + url);
			}
			return bitmap;
		} catch (Exception e) {
			PALogger.log("Image download failed: " + url + " " + e.getMessage());
			return null;
		} finally {
			// Runs on every path, including the early returns and failures.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Bitmap cropCenterSquare(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		if (side == bitmap.getWidth() && side == bitmap.getHeight()) {
			return bitmap;
		}
		// A 300 x 200 image gives a 200 x 200 square from x 50, y 0; the original bitmap is left
		// unchanged.
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}

	private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
		// The smaller of the two ratios keeps both sides inside the box. A ratio of 1 or more
		// returns the bitmap as it is, so images are never enlarged: 2160 x 1000 in a 1080-wide
		// box gives 0.5, which is 1080 x 500.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale >= 1f) {
			return bitmap;
		}
		// Each side is kept at 1 pixel or more, because a very thin image could round to 0, which
		// createScaledBitmap rejects.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	// *************** Built-in icons: plain placeholders, one solid shape each ***************

	private static Bitmap solidIcon(int color, boolean round) {
		Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		Canvas canvas = new Canvas(bitmap);
		if (round) {
			// The circle has radius 38.4 px around the centre 48, 48; the square runs from 9.6 to
			// 86.4 px on both axes.
			canvas.drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE * 0.4f, paint);
		} else {
			canvas.drawRect(ICON_SIZE * 0.1f, ICON_SIZE * 0.1f, ICON_SIZE * 0.9f, ICON_SIZE * 0.9f, paint);
		}
		return bitmap;
	}

	public static Bitmap getActionButtonIconShare() {
		return solidIcon(ICON_COLOR, true);
	}

	public static Bitmap getActionButtonIconFacebook() {
		return solidIcon(Color.rgb(0x3B, 0x59, 0x98), false);
	}

	public static Bitmap getActionButtonIconWhatsapp() {
		return solidIcon(Color.rgb(0x25, 0xD3, 0x66), true);
	}

	public static Bitmap getActionButtonIconSms() {
		return solidIcon(Color.rgb(0xF0, 0x90, 0x20), false);
	}

	public static Bitmap getActionButtonIconEmail() {
		return solidIcon(Color.rgb(0xC0, 0x30, 0x30), false);
	}

	public static Bitmap getActionButtonIconCalendar() {
		return solidIcon(Color.rgb(0x80, 0x40, 0xA0), false);
	}

	public static Bitmap getActionButtonIconVideo() {
		return solidIcon(Color.rgb(0x20, 0x80, 0xC0), true);
	}

	public static Bitmap getActionButtonIconUrl() {
		return solidIcon(Color.rgb(0x20, 0xA0, 0xA0), true);
	}

	public static Bitmap getActionButtonIconNavigate() {
		return solidIcon(Color.rgb(0xA0, 0x80, 0x20), true);
	}

	public static Bitmap getDragToExpandImage() {
		return solidIcon(ICON_COLOR, false);
	}

	/** Laid over video thumbnails: half transparent. */
	public static Bitmap getPlayOverVideoImage() {
		return solidIcon(Color.argb(0x99, 0xFF, 0xFF, 0xFF), true);
	}

	public static Bitmap getOutbrainLogo() {
		return solidIcon(Color.rgb(0xE0, 0x60, 0x20), false);
	}
}
