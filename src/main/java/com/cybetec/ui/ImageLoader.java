/*
 * Resolves a screen picture's image by its hash and delivers it to a listener as a bitmap drawable
 * or a movie. run looks for a small or large source that is already available, decodes it into
 * ImageStorage on a background thread or the calling thread, and then calls onUpdate. When no
 * source exists, it registers a download listener that does the same once the file arrives. An
 * optional CreationMonitor is incremented when run starts and decremented when that first pass
 * completes; destroy stops further updates and releases the stored image or movie.
 */
package com.cybetec.ui;

import android.graphics.drawable.BitmapDrawable;

import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.image.BitmapLoader;
import com.cybetec.image.FileBitmapLoader;
import com.cybetec.image.MovieBody;
import com.cybetec.model.ScreenPicture;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.thread.ImagesDownloader;

import java.io.File;

public class ImageLoader {
	
	public interface OnDrawableUpdated {
		void onUpdate(BitmapDrawable drawable);
	}
	
	public interface OnMovieUpdated {
		void onUpdate(MovieBody movie);
	}

	private final ScreenPicture mPicture;
	/**
	 * The picture's own hash, used for source lookups and download registration; mCurrentHash is
	 * the storage key derived from it.
	 */
	private String mOriginalHash;
	private String mCurrentHash;
	private int mScaleType, mRoundCorners;
	/**
	 * True by default, so decoding goes through the thread passed to setMonitor; in this mode that
	 * thread must be set before run finds a source.
	 */
	private boolean mInBGThread = true;
	
	private OnMovieUpdated mMovieListener;
	private MovieBody mMovie;
	private boolean mIsMovie;
	
	private OnDrawableUpdated mListener;
	
	private ImagesDownloader.ImageUpdateListener mImageListener;
	
	private BackgroundThread mThread;
	private CreationMonitor mMonitor;

	private boolean mIsDestroyed;
	
	public ImageLoader(ScreenPicture picture, int scaleType, int roundCorners) {
		mPicture = picture;
		mScaleType = scaleType;
		mRoundCorners = roundCorners;
		mOriginalHash = picture.picture.hash;
	}
	
	public void setListener(OnDrawableUpdated listener) {
		mListener = listener;
	}
	
	public void setMovieListener(OnMovieUpdated listener) {
		mMovieListener = listener;
	}
	
	public void setMonitor(CreationMonitor monitor, BackgroundThread thread) {
		mMonitor = monitor;
		mThread = thread;
	}
	
	public String getHash() {
		return mOriginalHash;
	}
	
	public BitmapDrawable getDrawable() {
		return mIsMovie ?
				null :
				ImageStorage.getInstance().getImage(mCurrentHash);
	}
	
	public void inOriginalThread() {
		mInBGThread = false;
	}
	
	public void run() {
		if (mMonitor != null) {
			mMonitor.increment();
		}
		
		CompleteListener listener = new CompleteListener() {
			
			@Override
			public void complete() {
				onUpdate();
				if (mMonitor != null) {
					mMonitor.decrement();
				}
			}
		};
		
		// Small pictures try the small source first and fall back to the large one; large pictures
		// never use a small source.
		if (mPicture.isSmall) {
			final BitmapLoader source = NewManager.getInstance().findSmallPicture(mOriginalHash);
			if (source != null) {
				mCurrentHash = getImageKey(true);
				loadDrawable(source, listener);
			} else {
				final BitmapLoader loader = NewManager.getInstance().findLargePicture(mOriginalHash);
				if (loader != null) {
					mCurrentHash = getImageKey(false);
					loadDrawable(loader, listener);
				} else {
					createUpdateListener();
					// With no source yet, the first pass completes at once, so the monitor is
					// released without waiting for the download.
					listener.complete();
				}
			}
		} else {
			final BitmapLoader source = NewManager.getInstance().findLargePicture(mOriginalHash);
			if (source != null) {
				mCurrentHash = getImageKey(false);
				loadDrawable(source, listener);
			} else {
				createUpdateListener();
				listener.complete();
			}
		}
	}
	
	private void loadDrawable(final BitmapLoader source, CompleteListener listener) {
		if (mInBGThread) {
			mThread.addTask(new Runnable() {
				
				@Override
				public void run() {
					setDrawable(source);
				}
			}, listener);
		} else {
			setDrawable(source);
			listener.complete();
		}
	}
	
	private void setDrawable(BitmapLoader source) {
		if (source.isMovie()) {
			mIsMovie = true;
			mMovie = source.getMovie();
		} else {
			ImageStorage.getInstance().loadImage(mCurrentHash, source, mPicture.width, mPicture.height, mScaleType,
					mRoundCorners);
		}
	}
	
	private void createUpdateListener() {
		mImageListener = new ImagesDownloader.ImageUpdateListener() {
			
			@Override
			public void onImageUpdated(final File imageFile, final boolean isSmallImage) {
				final FileBitmapLoader source = new FileBitmapLoader(imageFile);
				mCurrentHash = getImageKey(isSmallImage);
				if (mInBGThread) {
					NewManager.getInstance().performInBackground(new Runnable() {
						
						@Override
						public void run() {
							setDrawable(source);
						}
					}, new CompleteListener() {
						
						@Override
						public void complete() {
							onUpdate();
						}
					});
				} else {
					setDrawable(source);
					onUpdate();
				}
			}
		};
		
		NewManager.getInstance().addImageUpdateListener(mOriginalHash, mImageListener);
	}
	
	private String getImageKey(boolean isSmall) {
		// Rounded images add the corner radius and target size to the key, e.g. hash "abc", small,
		// radius 8 and size 100x50 give "abc-small810050", so different roundings are stored
		// apart.
		String hash = mOriginalHash + (isSmall ? "-small" : "-large");
		if (mRoundCorners > 0) return hash + String.valueOf(mRoundCorners) + String.valueOf(mPicture.width) + 
				String.valueOf(mPicture.height);
		return hash;
	}
	
	private void onUpdate() {
		if (!mIsDestroyed) {
			// A movie is delivered only through the movie listener; getDrawable returns null for
			// movies, so the drawable listener gets nothing in that case.
			if (mIsMovie && mMovieListener != null) {
				if (mMovie != null) {
					mMovieListener.onUpdate(mMovie);
				}
			} else if (mListener != null) {
				final BitmapDrawable drawable = getDrawable();
				if (drawable != null) {
					LogSystem.d(LogSystem.Tag.IMAGE_LOADING, mPicture.picture.hash + " drawable " + drawable.getIntrinsicHeight());
					// Fills a picture size that is still 0 from the decoded drawable before
					// notifying.
					if (mPicture.picture.width == 0) mPicture.picture.width = drawable.getIntrinsicWidth();
					if (mPicture.picture.height == 0) mPicture.picture.height = drawable.getIntrinsicHeight();
					mListener.onUpdate(drawable);
				}
			}
		}
	}
	
	public void destroy() {
		// Runs only once; afterwards onUpdate delivers nothing, even for decodes still in flight.
		if (!mIsDestroyed) {
			mIsDestroyed = true;
			if (mImageListener != null) {
				NewManager.getInstance().removeImageUpdateListener(mImageListener);
				mImageListener = null;
			}
			
			if (mCurrentHash != null) {
				NewManager.getInstance().performInBackground(new Runnable() {
					
					@Override
					public void run() {
						if (!mIsMovie) {
							ImageStorage.getInstance().removeImage(mCurrentHash);
						} else if (mMovie != null) {
							mMovie.destroy();
						}
					}
				}, null);
			}
		}
	}
}
