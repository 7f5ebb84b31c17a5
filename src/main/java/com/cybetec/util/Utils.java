/*
 * Static Android helpers for screen metrics, parsing XML attributes, image and video-thumbnail
 * decoding, text measurement, animation inflation, app and device info, text direction, dialogs,
 * search patterns, URLs and the soft keyboard. The dimension parsers multiply by the shared
 * sDimensionScale when they are called, so it must be set before any layout is parsed. Image
 * loading decodes bounds first, picks an inSampleSize, decodes the pixels, and then masks, rotates
 * or resizes in resizeBitmap. The version getters fill static caches on their first call and reuse
 * them for the rest of the process. The animation inflator builds standard animation subclasses
 * that also report each frame to a TransformListener.
 */
package com.cybetec.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetec.LogSystem;
import com.cybetec.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {

    public final static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yy HH:mm");

    /**
     * Factor applied by every parseDimension overload. It stays 1.0 until other code assigns it,
     * so values parsed before then are unscaled. With 1.5, an attribute of 10 gives 15, and 3
     * gives (int)4.5 = 4, because the cast truncates.
     */
    public static float sDimensionScale = 1.0f;

    public static boolean sIsTabletDevice;

    public static boolean sHebrewDirection;

    public static String sDeviceId;

    public static String sAdvertiserId;

    /**
     * Null means the version name has not been loaded yet; getAppVersion fills it on first use.
     */
    private static String sVersion;

    /**
     * -1 means not yet computed; getAppIntVersion fills it from appVersion2Int.
     */
    private static int sIntVersion = -1;

    /**
     * -1 means not loaded. It is set to the package versionCode, or to 0 when the package lookup
     * fails.
     */
    private static int sVersionCode = -1;

    /**
     * Extra characters that Uri.encode leaves alone in encodeURL, on top of letters, digits and
     * its own unreserved set. Separators in a whole URL survive, and because '%' is listed,
     * existing escapes are not encoded a second time.
     */
    private final static String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * Called on every frame by animations built in createAnimation, after the base class has
     * filled the Transformation, so it can read or change t.
     */
    public interface TransformListener {
        void transform(float interpolatedTime, Transformation t);
    }

    /**
     * Reads the pixel size of the default display through WindowManager; the next four helpers
     * repeat the same lookup.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    /**
     * A square screen counts as portrait because the comparison is strict.
     */
    public static boolean isLandscape(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels > displaymetrics.heightPixels;
    }

    /**
     * Height over width, so a portrait 1080x1920 display gives about 1.78 and the same display in
     * landscape gives about 0.56.
     */
    public static float getScreenRatio(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return (float)displaymetrics.heightPixels / (float)displaymetrics.widthPixels;
    }

    /**
     * Both sides must reach 1080, so 1920x1080 qualifies in either orientation but 1280x720 does
     * not.
     */
    public static boolean isFullHD(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels >= 1080 && displaymetrics.widthPixels >= 1080;
    }

    /**
     * True only for what Integer.parseInt accepts: an optional sign and decimal digits within int
     * range. "12.5", "", "2147483648" and null all give false, because parseInt throws
     * NumberFormatException for each of them.
     */
    public static boolean isNumber(String text) {
        boolean result;
        try {
            Integer.parseInt(text);
            result = true;
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    /**
     * The attribute is looked up with a null namespace. A missing attribute and an unparseable one
     * both return defValue.
     */
    public static int parseInteger(XmlPullParser parser, String attrName, int defValue){
        String str = parser.getAttributeValue(null, attrName);
        if (str != null){
            defValue = parseInteger(str, defValue);
        }
        return defValue;
    }

    /**
     * Same fallback rules as the integer version; Float.parseFloat also accepts forms such as
     * "1e3" and surrounding whitespace.
     */
    public static float parseFloat(XmlPullParser parser, String attrName, float defValue){
        String str = parser.getAttributeValue(null, attrName);
        if (str != null){
            try {
                defValue = Float.parseFloat(str);
            } catch (NumberFormatException e) {
            }
        }
        return defValue;
    }

    /**
     * Returns defaultValue for text that is not a decimal int; null also lands in the catch, since
     * Integer.parseInt throws NumberFormatException for it. Unlike the float parser, surrounding
     * spaces make it fail, so " 5" gives the default.
     */
    public static int parseInteger(String str, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    /**
     * Malformed text returns defaultValue; Float.parseFloat trims surrounding whitespace before
     * parsing.
     */
    public static float parseFloat(String str, float defaultValue) {
        try {
            defaultValue = Float.parseFloat(str);
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    /**
     * Null and out-of-range text return defaultValue, since Long.parseLong throws
     * NumberFormatException for both.
     */
    public static long parseLong(String str, long defaultValue) {
        try {
            defaultValue = Long.parseLong(str);
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    /**
     * A missing attribute gives 0, which scales to 0.
     */
    public static int parseDimension(XmlPullParser parser, String attrName){
        return parseDimension(parser, attrName, 0);
    }

    /**
     * The raw integer is multiplied by sDimensionScale and truncated toward zero. The default is
     * scaled too, so defValue must be given unscaled: with scale 2.0, a missing attribute and
     * defValue 5 give 10.
     */
    public static int parseDimension(XmlPullParser parser, String attrName, int defValue){
        int valueInt = parseInteger(parser, attrName, defValue);
        return (int)(valueInt * sDimensionScale);
    }

    /**
     * Non-numeric text counts as 0 before scaling.
     */
    public static int parseDimension(String fromValue){
        int valueInt = parseInteger(fromValue, 0);
        return (int)(valueInt * sDimensionScale);
    }

    /**
     * Example: 7 at scale 1.5 is 10.5, which truncates to 10.
     */
    public static int parseDimension(int fromValue){
        return (int)(fromValue * sDimensionScale);
    }

    /**
     * sep is a regular expression because String.split takes one, so "|" or "." must be escaped.
     * Only the whole string is trimmed: "10, 20" split on "," yields "10" and " 20", and the
     * second becomes 0. Each entry is scaled; a missing attribute gives an empty list.
     */
    public static List<Integer> parseDimensionArray(XmlPullParser parser, String attrName, String sep) {
        List<Integer> intList = new ArrayList<Integer>();
        String str = parser.getAttributeValue(null, attrName);
        if (str != null) {
            String[] ints = str.trim().split(sep);
            for (int i = 0; i < ints.length; i++) {
                intList.add(parseDimension(ints[i]));
            }
        }
        return intList;
    }

    /**
     * Unparseable entries take def instead of 0, and a missing attribute gives an empty list
     * rather than null.
     */
    public static List<Integer> parseIntegerArray(XmlPullParser parser, String attrName, String sep, int def) {
        List<Integer> intList = new ArrayList<Integer>();
        String str = parser.getAttributeValue(null, attrName);
        if (str != null) {
            String[] ints = str.trim().split(sep);
            for (int i = 0; i < ints.length; i++) {
                intList.add(parseInteger(ints[i], def));
            }
        }
        return intList;
    }

    /**
     * Returns null, not an empty array, when the attribute is missing; unparseable entries become
     * 0.
     */
    public static int[] parseIntegerArray(XmlPullParser parser, String attrName, String sep) {
        int[] result = null;
        String str = parser.getAttributeValue(null, attrName);
        if (str != null) {
            String[] values = str.trim().split(sep);
            result = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                result[i] = parseInteger(values[i], 0);
            }
        }
        return result;
    }

    public static String parseString(XmlPullParser parser, String attrName, String defaultValue) {
        String result = parser.getAttributeValue(null, attrName);
        if (result == null){
            result = defaultValue;
        }
        return result;
    }

    /**
     * The value is read as hex digits with no prefix, so "#FF0000" or "0xFF0000" fails and returns
     * the default. "FF0000" gives 0x00FF0000, whose alpha byte is 0. Eight digits above 7FFFFFFF
     * exceed int range and also fall back to the default.
     */
    public static int parseColor(XmlPullParser parser,String attrName, int defaultValue){
        String str = parser.getAttributeValue(null, attrName);
        if (str != null){
            try {
                defaultValue = Integer.parseInt(str, 16);
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    /**
     * Rebuilds the color with the given alpha and passes blue, green, red into the red, green,
     * blue slots, so the attribute is read in blue-green-red order. An attribute of "0000FF" comes
     * out as full red, and the parsed alpha is dropped.
     */
    public static int parseColor(XmlPullParser parser,String attrName, int defaultColor, int alpha){
        int color = parseColor(parser, attrName, defaultColor);
        return Color.argb(alpha, Color.blue(color), Color.green(color), Color.red(color));
    }

    /**
     * Same channel order as the overload above, with alpha read from a second integer attribute;
     * Color.argb takes 0-255 per component.
     */
    public static int parseColor(XmlPullParser parser,String colorAttrName, int defaultColor, String alphaAttrName, int defaultAlpha){
        int color = parseColor(parser, colorAttrName, defaultColor);
        int alpha = parseInteger(parser, alphaAttrName, defaultAlpha);
        return Color.argb(alpha, Color.blue(color), Color.green(color), Color.red(color));
    }

    /**
     * True when any element of first is found in second through contains, which uses equals. Null
     * lists or an empty first give false.
     */
    public static boolean intersect(List<String> first, List<String> second) {
        if (first == null || second == null) {
            return false;
        }
        for (String item : first) {
            if (second.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the file at full resolution and re-encodes it as JPEG at quality 100, so the result
     * is not the file's original bytes and any transparency is lost. Base64.DEFAULT wraps lines
     * every 76 characters. An undecodable file or running out of memory returns null.
     */
    public static String image2Base64(File file) {
		String encodedImagefile = null; 
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), options);
			if (bmp == null) {
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			encodedImagefile = Base64.encodeToString(baos
					.toByteArray(), Base64.DEFAULT);
			return encodedImagefile;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

    /**
     * Decodes in two passes: the first reads only width and height into options, and the second
     * decodes with the chosen inSampleSize. The result is then scaled so its longer side is
     * exactly maxSize. Smaller images are enlarged too: 500x300 with maxSize 1024 becomes
     * 1024x614.
     */
    public static Bitmap getImageBitmap(String path, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = 1;
            int size = Math.max(options.outWidth, options.outHeight);
            if (size > maxSize) {
                // Integer division runs before Math.round, so 3000/1024 is already 2. The decode
                // may still exceed maxSize; the final scaling corrects that.
                options.inSampleSize = Math.round(size / maxSize);
            }
            
            options.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(path, options);
            if (bmp != null) {
                int outWidth, outHeight;
                int inWidth = bmp.getWidth();
                int inHeight = bmp.getHeight();
                // A square image takes the else branch and gets maxSize on both sides.
                if (inWidth > inHeight) {
                    outWidth = maxSize;
                    outHeight = (inHeight * maxSize) / inWidth; 
                } else {
                    outHeight = maxSize;
                    outWidth = (inWidth * maxSize) / inHeight; 
                }
                // filter=false scales with nearest-neighbour sampling, not smoothing.
                return Bitmap.createScaledBitmap(bmp, outWidth, outHeight, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError e) {
            LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + path);
        }
        return null;
    }
    
    /**
     * Sizes the decode against free system memory and a 2000 px limit, then masks the corners when
     * roundCorners is positive, and rotates last by the stored orientation. Any exception or
     * out-of-memory error returns null.
     */
    public static Bitmap getImageBitmap(Context context, Uri uri, int roundCorners) {
        try {
            int rotation = getImageRotation(context, uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeUri(context, uri, options);
            // Estimated bytes for an ARGB_8888 decode at 4 per pixel. A rotation needs a second
            // bitmap of the same size, hence the doubling: 4000x3000 gives 48,000,000, or
            // 96,000,000 when rotated.
            float imageSize = options.outWidth * options.outHeight * 4;
            if (rotation != 0) {
                imageSize *= 2;
            }
            
            long availableMem = getAvailableMemory(context);
            // The compound assignment casts back to long, keeping 80% of the reported free memory
            // as the budget.
            availableMem *= 0.8f;
            
            float scaleFactor = 1.0f;
            // When over budget, scaleFactor is budget divided by the estimate: 60,000,000 against
            // 96,000,000 gives 0.625. Each side is then targeted at 0.625 of its raw size.
            if (imageSize > availableMem) {
                scaleFactor = availableMem / imageSize;
                options.inSampleSize = calculateInSampleSize(options, (int)(options.outWidth * scaleFactor), (int)(options.outHeight * scaleFactor));
            }
            
            // Caps the longer side at 2000 px. For a 4000-wide image with factor 0.625, 4000 x
            // 0.625 = 2500 exceeds the cap, so the factor becomes 0.5; a factor of 0.3 (1200 px)
            // would stay. The sample size is then recomputed with the final factor.
            float maxSize = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
            if (maxSize * scaleFactor > 2000) {
                scaleFactor = 2000f / maxSize;
            }
                    
            if (scaleFactor != 1.0f) {
                options.inSampleSize = calculateInSampleSize(options, (int)(options.outWidth * scaleFactor), (int)(options.outHeight * scaleFactor));
            }
            
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decodeUri(context, uri, options);
            // Draws an opaque rounded rectangle with radius roundCorners on both axes. The bitmap
            // is then drawn with SRC_IN, so only pixels inside that shape remain and the corners
            // stay transparent.
            if (bitmap != null && roundCorners > 0) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(0xff424242);
                Rect rect = new Rect(0, 0, width, height);
                canvas.drawRoundRect(new RectF(rect), roundCorners, roundCorners, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, null, rect, paint);
                bitmap = output;
            }
            
            // Angles come from getImageRotation, so in practice 0, 90, 180 or 270. filter=true
            // smooths the rotated pixels.
            if (bitmap != null && rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError e) {
            LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + uri);
        }
        return null;
    }
    
    /**
     * A reqWidth or reqHeight of -1 returns null before the URI is opened. After sampling,
     * resizeBitmap produces the requested box, unless the decoded size already matches and no
     * rounding or rotation is needed; then the decoded bitmap is returned as is.
     */
    public static Bitmap getImageBitmap(Context context, Uri uri, int reqWidth, int reqHeight, int scaleType, int roundCorners) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (reqWidth == -1 || reqHeight == -1) {
                return null;
            }
            int rotation = getImageRotation(context, uri);
            options.inJustDecodeBounds = true;
            // The stream is opened twice, once for the bounds and once for the pixels, because a
            // decoded stream cannot be rewound; each stream is closed after its decode.
            decodeUri(context, uri, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decodeUri(context, uri, options);
            if (bitmap != null && (roundCorners > 0 || bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight || rotation != 0)) {
                bitmap = resizeBitmap(bitmap, reqWidth, reqHeight, scaleType, roundCorners, rotation);
            }
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError e) {
            LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + uri);
        }
        return null;
    }
    
    /**
     * uri.getScheme() must be non-null, because equals is called on it. For content URIs the file
     * path comes from the MediaStore DATA column; other schemes use the URI path. The MINI_KIND
     * thumbnail is resized like an image, without rotation, and null is returned if none can be
     * made.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri, int reqWidth, int reqHeight, int scaleType, int roundCorners) {
        String path;
        if (uri.getScheme().equals("content")) {
            path = convertMediaUriToPath(context, uri);
        } else {
            path = uri.getPath();
        }
        try {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null && (roundCorners > 0 || bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight)) {
                bitmap = resizeBitmap(bitmap, reqWidth, reqHeight, scaleType, roundCorners, 0);
            }
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError e) {
            LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + uri);
        }
        return null;
    }
    
    /**
     * Rotates first, so the scale-type math sees the rotated size. Every branch draws through a
     * rounded-rect mask, and roundCorners 0 gives a plain rectangle that keeps the whole image.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, int scaleType, int roundCorners, int rotation) {
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        Bitmap output;
        int dwidth = bitmap.getWidth(), dheight = bitmap.getHeight();
        Rect src, dst;
        Paint paint = new Paint();
        if (scaleType == 1) { // stretch to the requested size
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            src = new Rect(0, 0, dwidth, dheight);
            dst = new Rect(0, 0, width, height);
        } else if (scaleType == 2) { // crop the center to fill the requested size
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Takes the smaller source-to-target ratio so the crop window has the target's aspect
            // ratio and fits inside the source. Example: 1000x500 into 200x200 gives min(5, 2.5) =
            // 2.5, a 500x500 window at dx 250, dy 0.
            float scale = Math.min((float)dwidth / width, (float)dheight / height);
            int newWidth = (int)(width * scale);
            int newHeight = (int)(height * scale);
            int dx = (dwidth - newWidth) / 2;
            int dy = (dheight - newHeight) / 2;
            src = new Rect(dx, dy, dx + newWidth, dy + newHeight);
            dst = new Rect(0, 0, width, height);
        } else if (scaleType == 0) {
            src = new Rect(0, 0, dwidth, dheight);
            float scale = Math.max((float)dwidth / width, (float)dheight / height);
            int newWidth = (int)(dwidth / scale);
            int newHeight = (int)(dheight / scale);
            output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            dst = new Rect(0, 0, newWidth, newHeight);
        } else {
            output = Bitmap.createBitmap(dwidth, dheight, Bitmap.Config.ARGB_8888);
            src = new Rect(0, 0, dwidth, dheight);
            dst = new Rect(0, 0, dwidth, dheight);
        }
        Canvas canvas = new Canvas(output);
        paint.setAntiAlias(true);
        // Clears to transparent so masked-out corner pixels stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The mask is drawn in dst coordinates with opaque paint. SRC_IN on the next draw keeps
        // source pixels only where the mask is.
        canvas.drawRoundRect(new RectF(dst), roundCorners, roundCorners, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
    
    /**
     * Picks the ratio from the shorter side: height/reqHeight for landscape, otherwise
     * width/reqWidth. For 4000x3000 at 800x600, round(3000/600) = 5 is lowered to the power of two
     * 4, decoding about 1000x750. A ratio that rounds to 0 becomes 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }

        // keep the decoded bitmap within 2048 px on each side
        inSampleSize = nearestDownPowerOfTwo(inSampleSize);
        int wid = (int)((float)width / inSampleSize);
        int hgt = (int)((float)height / inSampleSize);
        // Doubles until both sides fit. For 10000x8000 starting at 1: 2 gives 5000x4000, 4 gives
        // 2500x2000, and 8 gives 1250x1000, where the loop stops.
        while (wid > 2048 || hgt > 2048) {
            inSampleSize <<= 1;
            wid = (int)((float)width / inSampleSize);
            hgt = (int)((float)height / inSampleSize);
        }

        return inSampleSize;
    }

    /**
     * For content URIs, returns the MediaStore ORIENTATION column of the first row, already in
     * degrees; the cursor is closed in finally. Other URIs read the EXIF tag from the file at the
     * URI path and map the three rotate codes to degrees. Mirrored orientations, missing rows and
     * read errors give 0.
     */
    public static int getImageRotation(Context context, Uri imageUri) {
       
        if (imageUri.getScheme().equals("content")) {

            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor c = context.getContentResolver().query(imageUri, projection, null, null, null);
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }

        } else {
            try {
                ExifInterface exif = new ExifInterface(imageUri.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    return  90;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    return  180;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    return  270;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Largest power of two not above n, and 1 for n below 2. For 5 the loop accepts 2 and 4 and
     * stops at 8, returning 4; 8 returns 8.
     */
    private static int nearestDownPowerOfTwo(int n) {
        int result = 1;
        int powerOfTwo = 1;
        while (powerOfTwo <= n) {
            powerOfTwo <<= 1;
            if (powerOfTwo <= n) {
                result = powerOfTwo;
            }
        }
        return result;
    }

    /**
     * With inJustDecodeBounds set, the decode returns null and only fills options.outWidth and
     * outHeight. Open failures propagate as IOException to the caller's catch.
     */
    private static Bitmap decodeUri(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Reports free memory for the whole system from ActivityManager, not this process's heap
     * limit.
     */
    private static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes.
        return mi.availMem;
    }
    
    /**
     * Lays out text at width with spacing as the line-spacing multiplier. Leading lines that hold
     * only a newline are skipped, and their bottom is recorded so they don't use up height.
     * Following lines are kept while their bottom fits within height plus that offset. Returns the
     * fitting text and everything after it; text made only of blank lines gives two empty strings.
     */
    public static Pair<CharSequence, CharSequence> getVisibleText(CharSequence text, 
                                                                  int width, 
                                                                  int height, 
                                                                  TextPaint paint,
                                                                  float spacing) {
        CharSequence result;
        CharSequence last;
        StaticLayout l = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, spacing, 0.0f, false);
        int lineStart = 0, lineEnd, startHeight = 0;
        int count = l.getLineCount();
        for (lineStart = 0; lineStart < count; lineStart++) {
            CharSequence tt = text.subSequence(l.getLineStart(lineStart), l.getLineEnd(lineStart));
            if (tt.length() == 1 && tt.toString().charAt(0) == '\n') {
                startHeight = l.getLineBottom(lineStart);
            } else {
                break;
            }
        }
        for (lineEnd = lineStart; lineEnd < count; lineEnd++) {
            int lineBottom = l.getLineBottom(lineEnd);
            if (lineBottom > height + startHeight) {
                break;
            }
        }
        // The loop stops one line past the last that fits. With line bottoms 20, 40, 60 and height
        // 45, it breaks at index 2, so lineEnd becomes 1 and two lines are visible.
        lineEnd--;
        if (lineStart >=  count) {
            result = ""; 
            last = "";
        } else {
            result = text.subSequence(l.getLineStart(lineStart), l.getLineEnd(lineEnd));
            last = text.subSequence(l.getLineEnd(lineEnd), text.length());
        }
        return new Pair<CharSequence, CharSequence>(result, last);
    }

    /**
     * Returns the whole text when the layout fits. Otherwise it stops at the first line whose
     * bottom exceeds height and keeps text up to the end of the line before. If the first line is
     * already too tall, lineStart becomes -1 and the result stays empty.
     */
    public static CharSequence getVisibleText(StaticLayout layout, int height) {
        CharSequence result = "";
        int layoutHeight = layout.getHeight();
        if (layoutHeight > height) {
            int lineStart = 0;
            int count = layout.getLineCount();
            for (; lineStart <= count; lineStart++) {
                int lineBottom = layout.getLineBottom(lineStart);
                if (lineBottom > height) {
                    lineStart--;
                    break;
                }
            }
            if (lineStart >= 0) {
                result = layout.getText().subSequence(0, layout.getLineEnd(lineStart));
            }
        } else {
            result = layout.getText();
        }
        return result;
    }

    /**
     * Full height of the text laid out centered at width, with spacing as multiplier and no
     * padding.
     */
    public static int getTextHeight(CharSequence text, int width, TextPaint paint, float spacing) {
        StaticLayout l = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, spacing, 0.0f, false);
        int startHeight = 0;
        return l.getHeight() - startHeight;
    }

    /**
     * Width of the text measured as one line, ignoring line breaks, truncated to int.
     */
    public static int getTextWidth(CharSequence text, TextPaint paint) {
        int result;
        String str = text.toString();
        result = (int)paint.measureText(str);
        return result;
    }

    /**
     * duration, in milliseconds, overrides any duration in the resource.
     */
    public static Animation getAnimation(Context context, int id, int duration) {
        Animation animation = AnimationUtils.loadAnimation(context, id);
        animation.setDuration(duration);
        return animation;
    }

    /**
     * Depth-first: a directory's contents are removed before the directory itself, because
     * File.delete fails on a non-empty directory. Failed deletes are ignored.
     */
    public static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            for (File item : dir.listFiles()) {
                deleteDir(item);
            }
        }
        dir.delete();
    }

    /**
     * Omits the maker when the model string already starts with it; the check is case-sensitive.
     */
    public static String getDeviceName() {
       String manufacturer = Build.MANUFACTURER;
       String model = Build.MODEL;
       if (model.startsWith(manufacturer)) {
          return model;
       } else {
          return manufacturer + " " + model;
       }
    }

    /**
     * A missing package caches "1.0"; either way the value is kept for the life of the process.
     */
    public static String getAppVersion(Context context) {
        if (sVersion == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                sVersion = "1.0";
            }
        }
        return sVersion;
    }

    /**
     * Computed once from the cached name: "2.3.1" gives 2030100.
     */
    public static int getAppIntVersion(Context context) {
        if (sIntVersion == -1) {
            String appVersion = getAppVersion(context);
            sIntVersion = appVersion2Int(appVersion);
        }
        return sIntVersion;
    }

    public static int appVersion2Int(String version) {
        String[] parts = version.split("\\.");
        int result = 0;
        int exp = 1000000;
        for (String part : parts) {
            final int value = Utils.parseInteger(part, 0);
            result += value * exp;
            exp /= 100;
        }
        return result;
    }

    /**
     * Cached like the version name; 0 when the package cannot be found.
     */
    public static int getAppVersionCode(Context context) {
        if (sVersionCode == -1) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                sVersionCode = 0;
            }
        }
        return sVersionCode;
    }
    
    public static String getDeviceOS() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage() {
        final Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }
    
    /**
     * Inflates an animation resource by walking its XML, so each alpha, scale, rotate or translate
     * node also calls listener on every frame. listener must be non-null if the resource has any
     * of those tags. Any parse failure, including an unknown tag, is swallowed and gives null, and
     * the parser is closed on every path.
     */
    public static Animation createAnimation(Context c, int id, final TransformListener listener) {
        Animation animation = null;
        XmlResourceParser parser = c.getResources().getAnimation(id);
        try {
            animation = createAnimationFromXml(c, parser, null, Xml.asAttributeSet(parser), listener);
        } catch (Exception e) {
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return animation;
    }
    
    /**
     * Walks the XML the way the framework inflater does. A set node recurses with itself as
     * parent, so its children are added to it, and each animation built is added to parent when
     * there is one. Returns the last top-level animation, so a root set returns the whole tree.
     */
    private static Animation createAnimationFromXml(final Context c, XmlPullParser parser,
            AnimationSet parent, AttributeSet attrs, final TransformListener listener)
            throws XmlPullParserException, IOException {

        Animation anim = null;

        int type;
        int depth = parser.getDepth();

        // The depth test lets end tags of nested elements pass, so the loop ends only at the end
        // tag of the element that was current on entry, or at end of document.
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            String  name = parser.getName();

            if (name.equals("set")) {
                anim = new AnimationSet(c, attrs);
                createAnimationFromXml(c, parser, (AnimationSet)anim,
                        attrs, listener);
            } else if (name.equals("alpha")) {
                anim = new AlphaAnimation(c, attrs){
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        listener.transform(interpolatedTime, t);
                    }
                };
            } else if (name.equals("scale")) {
                anim = new ScaleAnimation(c, attrs){
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        listener.transform(interpolatedTime, t);
                    }
                };
            } else if (name.equals("rotate")) {
                anim = new RotateAnimation(c, attrs){
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        listener.transform(interpolatedTime, t);
                    }
                };
            } else if (name.equals("translate")) {
                anim = new TranslateAnimation(c, attrs){
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        listener.transform(interpolatedTime, t);
                    }
                };
            } else {
                // Aborts the whole inflation; createAnimation catches the exception and returns
                // null.
                throw new RuntimeException("Unknown animation name: " + parser.getName());
            }

            if (parent != null) {
                parent.addAnimation(anim);
            }
        }

        return anim;
    }

    /**
     * Returns the Character directionality of the first strongly directional character
     * (left-to-right, right-to-left or Arabic), skipping digits, spaces and punctuation. Empty
     * text or text without such a character gives -1, the value of DIRECTIONALITY_UNDEFINED.
     */
    public static byte getFirstCharacterDirectionality(CharSequence text) {
        byte result = -1;
        byte directionality;
        int length = text.length();
        int current = 0;
        while (current < length) {
            char ch = text.charAt(current);
            directionality = Character.getDirectionality(ch);
            switch (directionality) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                    result = directionality;
                    // break only leaves the switch, so setting current to length is what ends the
                    // while loop.
                    current = length;
                    break;
                default:
                    current++;
            }
        }
        return result;
    }

    /**
     * Decided by the first strong character alone: Hebrew followed by English is RTL. Text with no
     * strong character is neither RTL nor LTR.
     */
    public static boolean isRTL(CharSequence text) {
        byte dir = getFirstCharacterDirectionality(text);
        return dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT 
            || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static boolean isLTR(CharSequence text) {
        return getFirstCharacterDirectionality(text) == Character.DIRECTIONALITY_LEFT_TO_RIGHT;
    }

    /**
     * Inflates the alert_dialog layout, and LinkMovementMethod makes link spans in msg clickable.
     * The dialog is not cancelable, so back and outside touches do nothing; the OK button reports
     * to listener and dismisses it, even when listener is null. The title is set only when
     * non-null.
     */
    public static Dialog createAlertDialog(Context ctx, String title, CharSequence msg, DialogInterface.OnClickListener listener) {
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result = inflater.inflate(R.layout.alert_dialog, null);
        TextView text = (TextView)result.findViewById(R.id.text);
        int gravity = getDialogTextGravity(msg);
        text.setGravity(gravity);
        text.setText(msg);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        Dialog dialog = builder.setView(result)
                               .setPositiveButton(R.string.button_ok, listener)
                               .setCancelable(false)
                               .create();
        if (title != null) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    /**
     * RTL text is aligned right and top; all other text, including text with no strong character,
     * is centered horizontally.
     */
    public static int getDialogTextGravity(CharSequence text) {
        int result;
        if (Utils.isRTL(text)) {
            result = Gravity.RIGHT | Gravity.TOP;
        } else {
            result = Gravity.CENTER_HORIZONTAL;
        }
        return result;
    }

    /**
     * Uses only the first two parts, as major * 100 + minor: "2.13.4" gives 213. A minor of 100 or
     * more overlaps the next major, and the scale differs from appVersion2Int.
     */
    public static int convertAppVersion(String version) {
        int result = 0;
        final String[] ints = version.split("\\.");
        if (ints.length > 0) {
            result += parseInteger(ints[0], 0) * 100;
            if (ints.length > 1) {
                result += parseInteger(ints[1], 0);
            }
        }
        return result;
    }
    
    /**
     * Builds a case-insensitive pattern that matches input literally through Pattern.quote. A
     * leading or trailing '*' is removed and leaves that side open. Without it, and with subString
     * false, that side gets a word boundary: "cat" matches "Cat" but not "cats", while "cat*"
     * matches "cats". Empty input, "*" and "**" return null.
     */
    public static Pattern configureSearchString(String input, boolean subString) {
        int length = input.length();
        String left = "";
        String right = "";
        if (length > 0) {
            if (input.charAt(0) == '*') {
                input = input.substring(1);
                length--;
            } else if (!subString) {
                left = "\\b";
            }
            if (length > 0) {
                if (input.charAt(length - 1) == '*') {
                    input = input.substring(0, length - 1);
                    length--;
                } else if (!subString) {
                    right = "\\b";
                }
                if (length > 0) {
                    try {
                        return Pattern.compile(left + Pattern.quote(input) + right, Pattern.CASE_INSENSITIVE);
                    } catch (PatternSyntaxException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * True when both are null, or when both serialize to the same string; element order matters.
     */
    public static boolean equalJsons(JSONArray obj1, JSONArray obj2) {
        return (obj1 == null && obj2 == null) || (obj1 != null && obj2 != null && obj1.toString().equals(obj2.toString()));
    }
    
    /**
     * value must be non-null. Null items are skipped, because equalsIgnoreCase(null) is false.
     */
    public static boolean containsIgnoreCase(Collection<String> collection, String value) {
        for (String item : collection) {
            if (value.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the DATA column of the first row, or null when that column is absent or there are no
     * rows; the cursor is closed on every path.
     */
    public static String convertMediaUriToPath(Context ctx, Uri uri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = ctx.getContentResolver().query(uri, proj, null, null, null);
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }
    
    public static boolean isColorTransparent(int color) {
        int alpha = Color.alpha(color);
        return alpha == 0;
    }
    
    /**
     * Exact host match: youtube.com without www, m.youtube.com and youtu.be are not recognized.
     */
    public static boolean isYoutubeVideo(Uri uri) {
        String host = uri.getHost();
        return host != null && host.equals("www.youtube.com");
    }

    /**
     * Only the player.vimeo.com host counts; vimeo.com page links do not.
     */
    public static boolean isVimeoVideo(Uri uri) {
        String host = uri.getHost();
        return host != null && host.equals("player.vimeo.com");
    }

    public static boolean isVideoStream(Uri uri) {
        return isYoutubeVideo(uri) || isVimeoVideo(uri);
    }

    /**
     * Checks only the path suffix, case-sensitively. The query is not part of getPath, but ".MP4"
     * does not match.
     */
    public static boolean isVideoUri(Uri uri) {
        String path = uri.getPath();
        return path != null 
            && (path.endsWith(".m3u8")
                || path.endsWith(".mp4"));
    }
    
    /**
     * The lookbehind starts the id right after "watch?v=", "/videos/" or "embed/", and the id runs
     * to '#', '&', '?' or the end: "/watch?v=abc123&t=10" gives "abc123". No marker gives null,
     * and a marker followed at once by a stop character gives "".
     */
    public static String getYoutubeVideoId(String url) {
        String videoId = null;
        String pattern = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);
        if (matcher.find()){
            videoId = matcher.group();
        }
        return videoId;
    }

    /**
     * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex digits.
     * Masking with 0xFF stops negative bytes from sign-extending, and each byte is padded to two
     * digits. Returns "" if MD5 is unavailable.
     */
    public static String md5(String s) {
        String md5;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5 = "";
        }
        return md5;
    }
    
    /**
     * Shows the keyboard at once when the field already has focus. Otherwise it wraps the current
     * focus listener in a one-shot listener and requests focus 50 ms later through the view. On
     * the next focus change the wrapper forwards to the old listener, shows the keyboard only if
     * focus was gained, and restores the old listener either way.
     */
    public static void showKeyboard(Context context, final EditText editText) {
        final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editText.hasFocus()) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            final View.OnFocusChangeListener oldListener = editText.getOnFocusChangeListener();
            View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (oldListener != null) {
                        oldListener.onFocusChange(v, hasFocus);
                    }
                    if (hasFocus) {
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        editText.setOnFocusChangeListener(oldListener);
                    } else {
                        editText.setOnFocusChangeListener(oldListener);
                    }
                }
            };
            editText.setOnFocusChangeListener(listener);
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                }
            }, 50);
        }
    }
    
    /**
     * context must be an Activity, since it is cast to one to reach its window; nothing happens
     * when no view has focus.
     */
    public static void closeKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = ((Activity)context).getWindow().getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }    
    
    /**
     * Reads a string from the manifest meta-data. Returns null when there is no meta-data, the key
     * is absent, the package lookup fails, or the value is not a string, such as a number stored
     * as an integer.
     */
    public static String getAppMetadata(Context context, String key) {
        try {
            final ApplicationInfo ai = context.getPackageManager()
                                              .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogSystem.e(e.getMessage());
        }
        return null;
    }

    /**
     * Form encoding: spaces become '+', and '/' and ':' are escaped, so this fits a single query
     * value rather than a whole URL. Null gives null.
     */
    public static String encodeURLComponent(String value) {
        if (value != null) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Example: "a b/c" becomes "a%20b/c", because '/' is in the allowed set and the space is not.
     */
    public static String encodeURL(String url) {
        return Uri.encode(url, ALLOWED_URI_CHARS);
    }

    /**
     * Divides by 1024 per step but changes unit at 1000. 512 bytes gives "0.5 Kb", 1,000,000 gives
     * "976.6 Kb", and 1,048,576 gives "1.0 Mb"; Gb is the largest unit. String.format uses the
     * default locale, so the decimal mark may be a comma.
     */
    public static String formatSizeInBytes(long bytes) {
        String units;
        float number;
        double dBytes = bytes;
        dBytes /= 1024;
        if (dBytes < 1000) {
            units = "Kb";
            number = (float)dBytes;
        } else {
            dBytes /= 1024;
            if (dBytes < 1000) {
                units = "Mb";
                number = (float)dBytes;
            } else {
                units = "Gb";
                dBytes /= 1024;
                number = (float)dBytes;
            }
        }
        return String.format("%.1f", number) + " " + units;
    }

    /**
     * Creates a uniquely named empty file in a ".temp" folder under the external cache and returns
     * null on IOException. prefix must be at least three characters, because File.createTempFile
     * throws IllegalArgumentException otherwise, and that is not caught here.
     */
    public static File createTempFile(Context context, String prefix, String suffix){
        File result = null;
        try {
            final File dir = new File(context.getExternalCacheDir(), ".temp");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            result = File.createTempFile(prefix, suffix, dir);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String getEmptyIfNull(String value) {
        return value == null ? "" : value;
    }
    
    public static String trimString(String value) {
        return value == null ? null : value.trim();
    }

    
    /**
     * Build.VERSION_CODES.M is API level 23.
     */
    public static boolean isApi23OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
