package mobi.zallefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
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
		int maxSide = isThumbnail ? Math.round(THUMBNAIL_DP * metrics.density) : Math.max(metrics.widthPixels, 1);
		Bitmap bitmap = download(url, maxSide);
		if (bitmap == null) {
			return null;
		}
		if (isThumbnail && cropToSquare) {
			bitmap = cropCenterSquare(bitmap);
		}
		if (isThumbnail) {
			return scaleToFit(bitmap, maxSide, maxSide);
		}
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
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				PALogger.log("Image download failed with status " + connection.getResponseCode() + ": " + url);
				return null;
			}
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
			while (options.outWidth / (sampleSize * 2) >= wantedSide && options.outHeight / (sampleSize * 2) >= wantedSide) {
				sampleSize *= 2;
			}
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
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}

	private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale >= 1f) {
			return bitmap;
		}
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	// *************** Built-in icons ***************

	private static Bitmap newIcon() {
		return Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
	}

	private static Paint fill(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		return paint;
	}

	private static Paint stroke(int color, float width) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(color);
		return paint;
	}

	private static void drawCenteredText(Canvas canvas, String text, float size, int color, float centerX, float centerY) {
		Paint paint = fill(color);
		paint.setTextSize(size);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, centerX, centerY - bounds.exactCenterY(), paint);
	}

	/** Three joined dots. */
	public static Bitmap getActionButtonIconShare() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		Paint line = stroke(ICON_COLOR, 6);
		canvas.drawLine(70, 22, 26, 48, line);
		canvas.drawLine(26, 48, 70, 74, line);
		Paint dot = fill(ICON_COLOR);
		canvas.drawCircle(70, 22, 13, dot);
		canvas.drawCircle(26, 48, 13, dot);
		canvas.drawCircle(70, 74, 13, dot);
		return bitmap;
	}

	/** A white "f" on a blue square. */
	public static Bitmap getActionButtonIconFacebook() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRoundRect(new RectF(8, 8, 88, 88), 12, 12, fill(Color.rgb(0x3B, 0x59, 0x98)));
		drawCenteredText(canvas, "f", 72, Color.WHITE, 52, 52);
		return bitmap;
	}

	/** A green speech bubble with a white receiver. */
	public static Bitmap getActionButtonIconWhatsapp() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		Paint green = fill(Color.rgb(0x25, 0xD3, 0x66));
		canvas.drawCircle(50, 46, 38, green);
		Path tail = new Path();
		tail.moveTo(20, 66);
		tail.lineTo(10, 88);
		tail.lineTo(36, 80);
		tail.close();
		canvas.drawPath(tail, green);
		Paint receiver = stroke(Color.WHITE, 9);
		canvas.drawArc(new RectF(30, 26, 70, 66), 100, 160, false, receiver);
		return bitmap;
	}

	/** A speech bubble with three dots. */
	public static Bitmap getActionButtonIconSms() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		Paint paint = fill(ICON_COLOR);
		canvas.drawRoundRect(new RectF(8, 14, 88, 68), 10, 10, paint);
		Path tail = new Path();
		tail.moveTo(22, 66);
		tail.lineTo(18, 86);
		tail.lineTo(42, 66);
		tail.close();
		canvas.drawPath(tail, paint);
		Paint dot = fill(Color.WHITE);
		canvas.drawCircle(30, 41, 6, dot);
		canvas.drawCircle(48, 41, 6, dot);
		canvas.drawCircle(66, 41, 6, dot);
		return bitmap;
	}

	/** An envelope. */
	public static Bitmap getActionButtonIconEmail() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		Paint paint = stroke(ICON_COLOR, 6);
		canvas.drawRect(10, 22, 86, 74, paint);
		Path flap = new Path();
		flap.moveTo(10, 22);
		flap.lineTo(48, 52);
		flap.lineTo(86, 22);
		canvas.drawPath(flap, paint);
		return bitmap;
	}

	/** A calendar page. */
	public static Bitmap getActionButtonIconCalendar() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		Paint outline = stroke(ICON_COLOR, 6);
		canvas.drawRect(12, 18, 84, 86, outline);
		canvas.drawRect(12, 18, 84, 34, fill(ICON_COLOR));
		canvas.drawLine(30, 8, 30, 24, outline);
		canvas.drawLine(66, 8, 66, 24, outline);
		Paint dot = fill(ICON_COLOR);
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				canvas.drawRect(22 + col * 15, 44 + row * 13, 30 + col * 15, 51 + row * 13, dot);
			}
		}
		return bitmap;
	}

	/** A play triangle in a frame. */
	public static Bitmap getActionButtonIconVideo() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRoundRect(new RectF(8, 18, 88, 78), 10, 10, stroke(ICON_COLOR, 6));
		Path play = new Path();
		play.moveTo(38, 32);
		play.lineTo(64, 48);
		play.lineTo(38, 64);
		play.close();
		canvas.drawPath(play, fill(ICON_COLOR));
		return bitmap;
	}

	/** A globe. */
	public static Bitmap getActionButtonIconUrl() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		Paint paint = stroke(ICON_COLOR, 5);
		canvas.drawCircle(48, 48, 38, paint);
		canvas.drawOval(new RectF(32, 10, 64, 86), paint);
		canvas.drawLine(10, 48, 86, 48, paint);
		canvas.drawLine(48, 10, 48, 86, paint);
		return bitmap;
	}

	/** A map pin. */
	public static Bitmap getActionButtonIconNavigate() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		Paint paint = fill(ICON_COLOR);
		canvas.drawCircle(48, 36, 26, paint);
		Path point = new Path();
		point.moveTo(25, 48);
		point.lineTo(48, 90);
		point.lineTo(71, 48);
		point.close();
		canvas.drawPath(point, paint);
		canvas.drawCircle(48, 36, 10, fill(Color.WHITE));
		return bitmap;
	}

	/** A downward chevron. */
	public static Bitmap getDragToExpandImage() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		Path chevron = new Path();
		chevron.moveTo(20, 36);
		chevron.lineTo(48, 64);
		chevron.lineTo(76, 36);
		canvas.drawPath(chevron, stroke(ICON_COLOR, 10));
		return bitmap;
	}

	/** A white play triangle on a dark round patch, laid over video thumbnails. */
	public static Bitmap getPlayOverVideoImage() {
		Bitmap bitmap = newIcon();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawCircle(48, 48, 44, fill(Color.argb(0x99, 0, 0, 0)));
		canvas.drawCircle(48, 48, 44, stroke(Color.WHITE, 4));
		Path play = new Path();
		play.moveTo(38, 28);
		play.lineTo(70, 48);
		play.lineTo(38, 68);
		play.close();
		canvas.drawPath(play, fill(Color.WHITE));
		return bitmap;
	}

	/** The recommendations provider's name, as a small text label. */
	public static Bitmap getOutbrainLogo() {
		String text = "Outbrain";
		Paint paint = fill(ICON_COLOR);
		paint.setTextSize(36);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)) + 8);
		Bitmap bitmap = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawCenteredText(canvas, text, 36, ICON_COLOR, width / 2f, 24);
		return bitmap;
	}
}
