/*
 * Shows a full-screen splash, either an image from drawable resources or a video from raw
 * resources, choosing the variant by Utils.getScreenRatio. The video plays in the inner
 * MyVideoView, whose surface callbacks open a MediaPlayer; completion or error ends the animation
 * through onAnimFinished. A CompleteListener passed to setAnimCompleteListener runs when the
 * animation ends, at once if no animation is running, or early through delete.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.CompleteListener;
import com.cybetec.util.Utils;

/** Splash screen implementation */
public class SplashScreen extends FrameLayout {
	
	private CompleteListener mListener;
	
	private boolean mIsAnimated;
	private boolean mIsBeingAnimation;
	
	public SplashScreen(Context context, boolean animate) {
		super(context);
		
		int bg = getResources().getIdentifier("anim_bg", "raw", context.getPackageName());
		// The animated path needs the raw resource anim_bg, whose id is the fallback for the
		// ratio-specific variants.
		if (animate && bg != 0)
			createAnimateSplash(context, bg);
		else
			createStaticSplash();
	}
	
	private void createStaticSplash() {
		ImageView splash = new ImageView(getContext());
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(splash, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Check custom app splash screen
		int id = getDrawableId("splash", 0);
		if (id != 0) {
			float rm = Utils.getScreenRatio(getContext());
			// Below 1, splash_landscape is used when present. Above 1.55, with rm 1.7 and both
			// tall variants present, 1.7 >= 1.6875 picks splash_1_775; with only splash_1_775
			// present it needs rm >= 1.6375.
			if (rm < 1) {
				id = getDrawableId("splash_landscape", id);
			} else if (rm > 1.55f) {
				int id16 = getDrawableId("splash_1_6", 0);
				int id1775 = getDrawableId("splash_1_775", 0);
				if (id16 != 0) {
					id = id16;
					if (id1775 != 0 && rm >= 1.6875f)
						id = id1775;
				} else if (id1775 != 0 && rm >= 1.6375f) {
					id = id1775;
				}
			}
			splash.setImageResource(id);
		}
		else {
			// Check custom app background
			id = getDrawableId("bg", 0);
			splash.setImageResource(id);
		}
	}
	
	/**
	 * getIdentifier returns 0 for a missing resource, and that 0 is replaced by defaultId so
	 * callers can chain fallbacks.
	 */
	private int getDrawableId(String name, int defaultId) {
		int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
		if (id == 0)
			id = defaultId;
		return id;
	}
	
	private int getRawId(String name, int defaultId) {
		int id = getResources().getIdentifier(name, "raw", getContext().getPackageName());
		if (id == 0)
			id = defaultId;
		return id;
	}
	
	private void createAnimateSplash(Context context, int defaultId) {
		// Pick the animation variant matching the screen ratio
		float rm = Utils.getScreenRatio(context);
		if (rm < 1)
			defaultId = getRawId("anim_bg_land", defaultId);
		else if (rm > 1.55f)
			defaultId = getRawId("anim_bg_long", defaultId);
		// The android.resource URI with the numeric id lets MediaPlayer open the raw video from
		// this package.
		Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + defaultId);
		MyVideoView animation = new MyVideoView(getContext(), uri);
		addView(animation);
		mIsAnimated = true;
		mIsBeingAnimation = true;
	}
	
	private void onAnimFinished() {
		// The callback is posted so the listener runs on the UI thread.
		post(new Runnable() {			
			@Override
			public void run() {
				// Clearing mListener stops delete from calling it again. With no listener yet,
				// clearing mIsBeingAnimation makes a later setAnimCompleteListener call it
				// immediately.
				if (mListener != null) {
					mListener.complete();
					mListener = null;
				} else {
					mIsBeingAnimation = false;
				}
			}
		});
	}
	
	public void setAnimCompleteListener(CompleteListener listener) {
		if (mIsBeingAnimation)
			mListener = listener;
		else 
			listener.complete();
	}
	
	public void delete() {
		// Calls a pending listener before the animation ends and clears it, so a later
		// onAnimFinished only clears the animating flag.
		if (mListener != null) {
			mListener.complete();
			mListener = null;
		}
	}
	
	public boolean isAnimated() {
		return mIsAnimated;
	}
	
	class MyVideoView extends SurfaceView 
		implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, 
			MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener{
		
		Uri uri;
		MediaPlayer player;
		int videoWidth;
		int videoHeight;
		
		MyVideoView (Context context, Uri uri){
			super(context);
			this.uri = uri;
			getHolder().addCallback(this);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			if (videoWidth > 0 && videoHeight > 0) {
				int width = getDefaultSize(videoWidth, widthMeasureSpec);
				int height = getDefaultSize(videoHeight, heightMeasureSpec);
				// Align center videoview
				int dx = 0;
				int dy = 0;
				// Scales the video to cover the view: a 1920x1080 video in a 1080x1920 view is
				// wider, so it scales by 1920/1080 to width 3413. dx is then (1080 - 3413) / 2 =
				// -1166, and scrolling the parent by 1166 centers it.
				if (videoWidth * height - width * videoHeight > 0) { //remove left right
					float rm = height/(float)videoHeight;
					width = (int) (videoWidth * rm);
					dx = (getDefaultSize(videoWidth, widthMeasureSpec) - width) / 2;
				} else { // remove top bottom
					float rm = width/(float)videoWidth;
					height = (int) (videoHeight * rm);
					dy = (getDefaultSize(videoHeight, heightMeasureSpec) - height) / 2;
				}
				SplashScreen.this.scrollTo(-dx, -dy);
				setMeasuredDimension(width, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		
		void openVideo() {
			player = new MediaPlayer();
			try {
				player.setDataSource(getContext(), uri);
				player.setOnVideoSizeChangedListener(this);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setDisplay(getHolder());
				// onPrepared starts playback once preparation finishes, and onVideoSizeChanged
				// supplies the size that onMeasure needs.
				player.prepareAsync();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			getHolder().setFixedSize(width, height);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The player is created only once the surface exists because it renders into this
			// holder; surfaceDestroyed releases it.
			openVideo();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (player != null)
				player.release();
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			onAnimFinished();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			onAnimFinished();
			// Returning true marks the error as handled, so MediaPlayer does not follow it with
			// onCompletion.
			return true;
		}
		
	}
	
}
