/*
 * Keeps a reference-counted cache of bitmap drawables keyed by string, shared through one lazily
 * created instance. loadImage registers a key and adds a reference, but only the first caller for
 * a key decodes the bitmap, and it does so outside mSyncObject before attaching a drawable if the
 * key is still present. removeImage drops one reference and recycles the bitmap when the last one
 * goes. getImage returns a drawable only once it is attached and not recycled. A running count of
 * decoded bitmaps is logged as it changes.
 */
package com.cybetec.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.image.BitmapLoader;

import java.util.HashMap;
import java.util.Map;

public class ImageStorage {
    private static ImageStorage sInstance;
    /**
     * Bitmaps decoded and not yet recycled, raised on a successful decode and lowered whenever one
     * is recycled here.
     */
    private int count = 0;
    /**
     * An entry's amount is the number of loadImage calls for that key not yet matched by
     * removeImage.
     */
    private final Map<String, Item> mImages = new HashMap();
    private final Object mSyncObject = new Object();

    private static class Item {
        /**
         * Reference count; drawable stays null until the first loader returns a bitmap.
         */
        int amount;
        BitmapDrawable drawable;

        private Item() {
            this.amount = 0;
        }
    }

    public static ImageStorage getInstance() {
        if (sInstance == null) {
            sInstance = new ImageStorage();
        }
        return sInstance;
    }

    private ImageStorage() {
    }

    public synchronized void loadImage(String key, BitmapLoader loader, int targetWidth, int targetHeight, int scale, int round) {
        Item item;
        synchronized (this.mSyncObject) {
            Item item2 = this.mImages.get(key);
            // A repeat load only adds a reference and returns at once, so getImage can still give
            // null while the first decode runs.
            if (item2 != null) {
                item2.amount++;
                return;
            }
            // The entry goes in before decoding, so concurrent loads of the same key only count,
            // and a removeImage during decoding can drop it.
            item = new Item();
            item.amount++;
            this.mImages.put(key, item);
        }
        // Decoding runs without mSyncObject held, so getImage and removeImage are not blocked
        // meanwhile.
        Bitmap bitmap = loader.getBitmap(targetWidth, targetHeight, scale, round);
        if (bitmap != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Load ");
            sb.append(key);
            sb.append(", ");
            sb.append(bitmap.getWidth());
            sb.append("x");
            sb.append(bitmap.getHeight());
            LogSystem.d(LogSystem.Tag.IMAGE_LOADING, sb.toString());
            setCount(++this.count);
        }
        synchronized (this.mSyncObject) {
            if (bitmap != null) {
                // the image may have been removed while the bitmap was loading
                item = this.mImages.get(key);
                if (item != null) {
                    item.drawable = new BitmapDrawable(NewManager.getInstance().getContext().getResources(), bitmap);
                    LogSystem.d(LogSystem.Tag.IMAGE_LOADING, "Load " + key + " drawable, " + item.drawable.getIntrinsicWidth());
                } else {
                    LogSystem.d(LogSystem.Tag.IMAGE_LOADING, "Unload1 " + key);
                    setCount(--this.count);
                    // No entry holds this bitmap any more, so it is recycled right away.
                    bitmap.recycle();
                }
            }
        }
    }

    public BitmapDrawable getImage(String key) {
        synchronized (this.mSyncObject) {
            BitmapDrawable bitmapDrawable = null;
            Item item = this.mImages.get(key);
            // Null when the key is absent, still loading, its loader returned null, or the bitmap
            // was recycled.
            if (item != null && item.drawable != null && !item.drawable.getBitmap().isRecycled()) {
                bitmapDrawable = item.drawable;
            }
            return bitmapDrawable;
        }
    }

    public void removeImage(String key) {
        synchronized (this.mSyncObject) {
            Item item = this.mImages.get(key);
            if (item != null) {
                // Example: two loads give amount 2; the first remove leaves 1, the second recycles
                // and drops the entry. If the drawable is still null, the entry is dropped anyway
                // and loadImage recycles the late bitmap.
                if (item.amount <= 1) {
                    if (item.drawable != null && !item.drawable.getBitmap().isRecycled()) {
                        LogSystem.d(LogSystem.Tag.IMAGE_LOADING, "Unload " + key);
                        setCount(--this.count);
                        item.drawable.getBitmap().recycle();
                    }
                    this.mImages.remove(key);
                } else {
                    item.amount--;
                }
            }
        }
    }

    private void setCount(int count) {
        this.count = count;
        LogSystem.d(LogSystem.Tag.IMAGE_LOADING, "" + count + " images are in the memory");
    }
}
