/*
 * Downloads pictures, either single files or zip archives, on three background threads started in
 * the constructor, and reports results on the main thread. Requests wait in two pending lists
 * guarded by mSyncObject, and workers always drain static pictures before tag pictures. Each
 * worker claims one picture, downloads it outside the lock, posts MSG_IMAGE for every file written
 * and MSG_TASK once the picture is done. The main-thread Handler routes MSG_IMAGE to listeners
 * whose key matches the picture hash and MSG_TASK to the picture's finishListener.
 */
package com.cybetec.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetec.LogSystem;
import com.cybetec.LogSystem.Tag;
import com.cybetec.model.LoadPicture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImagesDownloader {

    /**
     * Holds pending pictures in the order workers take them; cancel empties the list, so pictures
     * removed this way never reach a finish listener.
     */
    private class DownloadList {
        List<LoadPicture> images = new ArrayList<LoadPicture>();
        boolean isCanceled;

        void cancel() {
            isCanceled = true;
            images.clear();
        }
    }

    public interface DownloadFinishListener {
        public void onFinished(int resultCode);
    }

    /**
     * key is set by addImageListener and compared with LoadPicture.hash to choose which image
     * updates the listener receives.
     */
    public abstract static class ImageUpdateListener {
        String key;

        public abstract void onImageUpdated(File image, boolean isSmall);
    }

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    private static final int THREADS_MAX_COUNT = 3;

    private List<WorkerThread> mWorkers = new ArrayList<WorkerThread>(THREADS_MAX_COUNT);

    private final DownloadList mStaticImages = new DownloadList();
    private final DownloadList mTagImages = new DownloadList();

    private final Object mListenerSyncObject = new Object();
    private final Object mSyncObject = new Object();

    private Set<ImageUpdateListener> mListeners;

    private Handler mHandler;
   
    private static final int MSG_IMAGE = 0;
    private static final int MSG_TASK = 1;

    public ImagesDownloader() {
        mListeners = Collections.synchronizedSet(new HashSet<ImageUpdateListener>());
        // Create threads to load images
        for (int i = 0; i < THREADS_MAX_COUNT; i++) {
            WorkerThread t = new WorkerThread();
            t.setName("Pictures Download Thread " + (i + 1));
            t.start();
            mWorkers.add(t);
        }

        // Bound to the main looper, so both callbacks run on the main thread whichever worker
        // posted the message.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_IMAGE) {
                    // addImageListener and removeImageListener hold this lock too, so the set
                    // cannot change while it is iterated here.
                    synchronized (mListenerSyncObject) {
                        LoadPicture picture = (LoadPicture)msg.obj;
               
                        for (ImageUpdateListener l : mListeners) {
                            if (l.key.equals(picture.hash)) {
                                l.onImageUpdated(picture.file, picture.isSmall);
                            }
                        }
                    }
                } else if (msg.what == MSG_TASK) {
                    LoadPicture picture = (LoadPicture)msg.obj;
                    if (picture.finishListener != null) {
                        // SUCCESS only if the picture ended with a file on disk; a download that
                        // failed before setting file, or whose file was deleted on error, reports
                        // ERROR.
                        picture.finishListener.onFinished(picture.file != null && picture.file.exists() ? SUCCESS : ERROR);
                    }
                }
                return true;
            }
        });
    }

    public synchronized void addImageListener(String next, ImageUpdateListener listener) {
        synchronized (mListenerSyncObject) {
            listener.key = next;
            mListeners.add(listener);
        }
    }
    
    public synchronized void removeImageListener(ImageUpdateListener listener) {
        synchronized (mListenerSyncObject) {
            mListeners.remove(listener);
        }
    }

    /**
     * Requested pictures move to the front of their list, keeping their own order, after any equal
     * entry already queued is removed. For example, with [A, B] pending, a call with [B, C]
     * removes B and leaves [B, C, A].
     */
    public void downloadImages(List<LoadPicture> list) {
        synchronized (mSyncObject) {
            List<LoadPicture> tModelImages = new ArrayList<LoadPicture>();
            List<LoadPicture> staticImages = new ArrayList<LoadPicture>();

            for (LoadPicture item : list) {
                if (item.isStatic) {
                    staticImages.add(item);
                    mStaticImages.images.remove(item);
                } else {
                    tModelImages.add(item);
                    mTagImages.images.remove(item);
                }
            }
            mStaticImages.images.addAll(0, staticImages);
            mTagImages.images.addAll(0, tModelImages);
        }

        for (WorkerThread thread : mWorkers)
            thread.wakeUp();
    }

    public boolean isNowDownloading(String imageHash) {
        synchronized (mSyncObject) {
            for (WorkerThread thread : mWorkers) {
                if (thread.isDownloading(imageHash))
                    return true;
            }
            return false;
        }
    }

    /**
     * Only pending pictures are dropped; pictures a worker has already claimed still finish and
     * report.
     */
    public void cancelCurrentTasks() {
        synchronized (mSyncObject) {
            mStaticImages.cancel();
            mTagImages.cancel();
        }
    }

    public void dead() {
        for (WorkerThread thread : mWorkers) {
            thread.dead();
        }
    }

    private class WorkerThread extends Thread {
        private LoadPicture mCurrentImage;
        private boolean mAlive = true;
        private final Object mWakeObject = new Object();

        @Override
        public void run() {
            while (mAlive) {
                synchronized (mSyncObject) {
                    // Static pictures are always served first; tag pictures are taken only when
                    // the static list is empty.
                    while (hasPendingImages()) {
                        LoadPicture image = null;
                        if (mStaticImages.images.size() > 0) {
                            image = mStaticImages.images.get(0);
                            mStaticImages.images.remove(0);
                        } else {
                            image = mTagImages.images.get(0);
                            mTagImages.images.remove(0);
                        }
                        
                        if (!isNowDownloading(image.hash)) {
                            mCurrentImage = image;
                            break;
                        }
                        // dropped: the same picture is on its way
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK, image));
                    }
                }
                
                if (mCurrentImage != null) {
                    executeTask(mCurrentImage);
                    // Posted before mCurrentImage is cleared, so the hash still counts as in
                    // progress and new requests for it are dropped until this point.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK, mCurrentImage));
                    synchronized (mSyncObject) {
                        mCurrentImage = null;
                    }
                } else {
                    synchronized (mWakeObject) {
                        try {
                            // The check runs while holding mWakeObject: a picture queued after the
                            // earlier scan is seen here, or its wakeUp blocks on mWakeObject until
                            // wait releases it, so no wake-up is lost. dead sets mAlive before
                            // waking for the same reason.
                            if (mAlive && !hasPendingImages()) {
                                mWakeObject.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        public void dead() {
            mAlive = false;
            wakeUp();
        }

        /**
         * Takes mSyncObject itself so the wait branch, which holds only mWakeObject, can call it.
         */
        private boolean hasPendingImages() {
            synchronized (mSyncObject) {
                return mStaticImages.images.size() > 0 || mTagImages.images.size() > 0;
            }
        }

        public void wakeUp() {
            synchronized (mWakeObject) {
            	mWakeObject.notifyAll();
            }
        }

        public boolean isDownloading(String hash) {
            return mCurrentImage != null && mCurrentImage.hash.equals(hash);
        }

        /**
         * Canonical paths resolve '..' and links, so an entry such as '../x.png' that lands
         * outside basePath is rejected. The added trailing separator keeps a sibling folder that
         * shares the prefix, such as 'imgs2' beside base 'imgs', from passing the startsWith test.
         */
        private File resolveEntryFile(String basePath, String entryName) throws IOException {
            File file = new File(basePath, entryName);
            String baseDir = new File(basePath, ".").getCanonicalPath();
            if (!baseDir.endsWith(File.separator)) {
                baseDir += File.separator;
            }
            if (!file.getCanonicalPath().startsWith(baseDir)) {
                throw new IOException("Entry is outside of the target directory: " + entryName);
            }
            return file;
        }

        /**
         * A non-2xx status throws before anything is written. Any exception is logged, the file
         * currently in image.file is deleted and the finally block closes the streams; the caller
         * still posts MSG_TASK, whose result then depends on whether image.file exists.
         */
        private void executeTask(LoadPicture image) {
            InputStream is = null;
            ZipInputStream zis = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;

            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpGet req = new HttpGet(image.url);

                LogSystem.d(Tag.DOWNLOAD, image.hash + " downloading " + image.url);

                HttpResponse response = httpclient.execute(req);
                int status = response.getStatusLine().getStatusCode();
                if (status < 200 || status >= 300) {
                    throw new IOException("Unexpected HTTP status " + status);
                }
                HttpEntity entity = response.getEntity();

                is = entity.getContent();

                if (image.url.endsWith(".zip")) {
                    zis = new ZipInputStream(is);
                    is = zis;
                }

                String fileName;

                // The extension runs from the last dot, is cut at the next slash and lowercased:
                // '.../pic.JPG' gives hash + '.jpg', and '.../pic.png/800' gives hash + '.png'. A
                // URL with no dot makes substring(-1) throw, which ends the task as an error.
                if (zis == null) {
                    int dotIndex = image.url.lastIndexOf('.');
                    String extension = image.url.substring(dotIndex);

                    if (extension.indexOf('/') != -1) {
                        extension = extension.substring(0, extension.indexOf('/'));
                    }

                    fileName = image.hash + extension.toLowerCase();
                    image.file = new File(image.path, fileName);
                    // mkdirs makes the parent folders; the delete then clears whatever mkdirs or
                    // an earlier download left at this path before createNewFile.
                    image.file.mkdirs();
                    if (image.file.exists()) {
                        image.file.delete();
                    }
                    image.file.createNewFile();
                    image.file.setLastModified(System.currentTimeMillis());

                    fos = new FileOutputStream(image.file);
                    byte[] buff = new byte[8 * 1024];
                    bos = new BufferedOutputStream(fos, buff.length);

                    int count;
                    // Each 8 KB chunk is flushed to the file before the next read.
                    while ((count = is.read(buff)) != -1) {
                        bos.write(buff, 0, count);
                        bos.flush();
                    }

                    mHandler.sendMessage(mHandler.obtainMessage(MSG_IMAGE, image));
                    
                    LogSystem.d(Tag.DOWNLOAD, image.hash + " is downloaded - " + image.file.getName());

                } else {
                    // Every entry is extracted into image.path and announced with MSG_IMAGE.
                    // image.file is replaced per entry, so after the loop it names the last entry,
                    // and on failure only the entry being written is deleted.
                    ZipEntry ze = zis.getNextEntry();

                    while (ze != null) {
                        fileName = ze.getName();

                        // Hyphens are stripped, so entry 'a-b.png' is saved as 'ab.png'.
                        if (fileName.contains("-")) {
                            fileName = fileName.replace("-", "");
                        }
                        
                        image.file = resolveEntryFile(image.path, fileName);
                        image.file.mkdirs();

                        if (image.file.exists()) {
                            image.file.delete();
                        }

                        image.file.createNewFile();
                        image.file.setLastModified(System.currentTimeMillis());
                        // Closing the previous entry's buffered stream also closes its
                        // FileOutputStream before a new one is opened for this entry.
                        if (bos != null) {
                            bos.close();
                        }
                        fos = new FileOutputStream(image.file);

                        byte[] buff = new byte[8 * 1024];
                        bos = new BufferedOutputStream(fos, buff.length);

                        int count;
                        // On a ZipInputStream, read returns -1 at the end of the current entry,
                        // not of the whole archive.
                        while ((count = zis.read(buff)) != -1) {
                            bos.write(buff, 0, count);
                            bos.flush();
                        }

                        zis.closeEntry();

                        ze = zis.getNextEntry();
                        
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_IMAGE, image));
                        
                        LogSystem.d(Tag.DOWNLOAD, image.hash + " is downloaded - " + image.file.getName());

                    }
                }
            } catch (Exception e) {
                LogSystem.d(Tag.DOWNLOAD, "A downloading of " + image.hash + " failed, " + e.getMessage());
                e.printStackTrace();
                if (image.file != null)
                    image.file.delete();
            } finally {
                // is may be the ZipInputStream, so closing it also closes the HTTP content stream
                // it wraps.
                if (bos != null)
                    try {
                        bos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
