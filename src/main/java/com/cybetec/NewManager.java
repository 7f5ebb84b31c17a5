/*
 * Keeps one shared controller that downloads a magazine template and its control file into a
 * folder per guid and edition, tracks each file's ETag, and parses both on a background queue into
 * an EditionModel. The parsed model is then shown in a MagPageViewContainer added to the
 * activity's main view group. init must run first: it stores the activity and container, starts
 * the worker threads and builds the location service that pause, resume and destroy rely on. A
 * splash screen and a waiting dialog cover each load. Two timers either release the page after
 * five minutes in the background or mark it for refresh. Besides this, it finds cached pictures,
 * runs side downloads of other templates and ePubs that report progress to listeners keyed by URL,
 * and passes analytics, ads, camera and gallery results and keyboard changes to the current
 * container.
 */
package com.cybetec;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.cybetec.billing.Billing;
import com.cybetec.cart.Cart;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.image.AssetBitmapLoader;
import com.cybetec.image.BitmapLoader;
import com.cybetec.image.FileBitmapLoader;
import com.cybetec.media.MediaGlobal;
import com.cybetec.media.PlaylistVideoActivity;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.EpubUrl;
import com.cybetec.model.FileUrl;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.AnalyticsInfo;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Picture;
import com.cybetec.network.HttpAsyncTask;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInVideoWatchLimit;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.portal.LocationService;
import com.cybetec.services.portal.Portal;
import com.cybetec.thread.AsyncTask;
import com.cybetec.thread.BackgroundQueueThread;
import com.cybetec.thread.DownloadThread;
import com.cybetec.thread.EtagCache;
import com.cybetec.thread.FilesDownloader;
import com.cybetec.thread.ImagesDownloader;
import com.cybetec.thread.ProgressListener;
import com.cybetec.ui.Environment;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.dialog.SelectDialog;
import com.cybetec.ui.dialog.WaitingDialog;
import com.cybetec.ui.view.DraggedLayout;
import com.cybetec.ui.view.SplashScreen;
import com.cybetec.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements the Facebook session and edition purchase callbacks, so a session change reaches the
 * portal and a purchase refreshes every page of the open container.
 */
public class NewManager implements FacebookManager.FacebookListener, Billing.EditionListener
{
	public static final int CONNECTION_TIMEOUT = 10000;
	/**
	 * Start pages passed to openErrorTemplate and on to openFirstPage: page 1 of the error
	 * template is the no-connection page, page 2 the stop-version page.
	 */
	private static final int PAGE_NO_CONNECTION = 0x01, PAGE_STOP_VERSION = 0x02;
	/**
	 * Replaced in firstLaunch by the "services" value of the settings JSON, but only when that key
	 * is present.
	 */
	public static String SERVICES_HOST = "services.example";

	/**
	 * Flipped by the home button's second action, which then recreates every page so the change
	 * shows.
	 */
	public static boolean DEBUG_BORDERS = false;

	/**
	 * Reset to false each time a template is opened or fully updated.
	 */
	public static boolean OFFLINE_MODE;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to route the
	 * result.
	 */
	private static final int REQUEST_GALLERY_PHOTO = 501;
	private static final int REQUEST_CAMERA_PHOTO = 502;
	private static final int REQUEST_VIDEO = 503;
	private static final int REQUEST_AUDIO = 504;
	private static final int REQUEST_GALLERY_VIDEO = 505;
	private static final int REQUEST_CAMERA_VIDEO = 506;

	/**
	 * Seven days in milliseconds, 604,800,000, which still fits in an int; deleteOldPictures
	 * removes cached images last modified longer ago than this.
	 */
	private static final int KEEP_IMAGE_TIME = 7 * 24 * 60 * 60 * 1000;

	/**
	 * Created lazily by getInstance without any locking.
	 */
	private static NewManager sInstance;

	private MagazineActivity mContext;
	private ViewGroup mMainViewContainer;

	/**
	 * Both set by openTemplate; mTemplateFilesDir is filesDir/guid/edition, and every template,
	 * control, picture, file and ePub path is built under it.
	 */
	private TemplateUrl mTemplateUrl;
	private String mTemplateFilesDir;

	/**
	 * Replaced by each openTemplate or openErrorTemplate call, which destroys the previous model
	 * first.
	 */
	private EditionModel mTemplateModel;

	/**
	 * Backed by etag.ser in the template folder; it stores ETags under the keys "template" and
	 * "control" and under each ePub's name.
	 */
	private EtagCache mTemplateEtagCache;

	private MagPageViewContainer mTemplateUIContainer;

	/**
	 * mStatusBarHeight comes from the first layout pass with a nonzero frame top; mWindowHeight is
	 * the tallest visible height seen since init or resize; mLastWindowHeight is the height from
	 * the previous pass.
	 */
	private int mStatusBarHeight, mScreenHeight, mWindowHeight, mLastWindowHeight;
	private boolean mIsKeyboardOpened;

	/**
	 * The splash is inserted at child index 0, so views added later sit above it.
	 */
	private SplashScreen mSplashScreen;
	/**
	 * Chosen by showSplashOnLoad and passed to the waiting dialog for the next load.
	 */
	private TaskRunMode mRunModeOnLoad;
	/**
	 * The previous container stays attached until onMagPageOpened, so the old page remains visible
	 * while the new one opens.
	 */
	private MagPageViewContainer mOldTemplateUIContainer;

	/**
	 * Set on the first container open; resize makes the rebuilt splash animated only while this is
	 * still false.
	 */
	private boolean mWasTemplateEverShown;

	/**
	 * mIsReleased is set when the release timer drops the page; mRefreshOnResume is set when the
	 * refresh timer fires and the page may not stay alive. onAppForeground reloads on either flag.
	 */
	private boolean mIsReleased, mRefreshOnResume;
	private Timer mReleaseTimer, mRefreshTimer;

	/**
	 * Asset path of the bundled error template, set by initStaticResources.
	 */
	private String mErrorTemplatePath;

	private long mLaunchTime;
	/**
	 * True only around the refresh calls in updateCurrentTemplate, so pages opened during them see
	 * true from afterRefresh.
	 */
	private boolean mWasRefresh;

	private ImagesDownloader mImagesDownloader;
	private FilesDownloader mFilesDownloader;
	/**
	 * Serial queue for the current template's template and control downloads.
	 */
	private DownloadThread mDownloadThread;
	/**
	 * Side-download threads for other templates and ePubs, keyed by URL; an entry exists exactly
	 * while that download runs.
	 */
	private Map<String, DownloadThread> mTemplateDownloadThreads = new HashMap<String, DownloadThread>();
	private List<ProgressListener> mTemplateProgressListeners = Collections.synchronizedList(new ArrayList<ProgressListener>());
	/**
	 * Guards every iteration over the listener list, because a synchronized list does not make
	 * iteration atomic on its own.
	 */
	private final Object mProgressSyncObject = new Object();
	/**
	 * Runs the XML parsing jobs given to performInBackground, keeping them off the calling thread.
	 */
	private BackgroundQueueThread mBackgroundThread;
	private long mLastUpdateTime;

	/**
	 * Maps an image's base name (file name without extension) to its asset path; both picture
	 * lookups check this map first.
	 */
	private Map<String, String> mStaticImages = new HashMap<String, String>();

	private MediaPlayer mSoundsPlayer;
	private WaitingDialog mWaitingDialog;

	/**
	 * Interstitials are kept per ad unit id, so a later call reuses an ad that has already loaded.
	 */
	private Map<String, InterstitialAd> mInterstitialAds = new HashMap<String, InterstitialAd>();
	private Map<String, AdView> mBanners = new HashMap<String, AdView>();
	/**
	 * Top padding added while an interstitial shows; it is either 0 or the status bar height.
	 */
	private int mInterstitialPadding;
	private boolean mIsInterstitialLoaded;

	/**
	 * Filled by callers through addGoodAd and addBadAd; this class only stores and queries these
	 * sets.
	 */
	private Set<String> mBadAds = new HashSet<String>();
	private Set<String> mGoodAds = new HashSet<String>();

	private LocationService mLocationService;
	View mAboveSplashScreen;

	private Portal mPortal;

	/**
	 * Notified after each successful update, before the caller's own listener; they are not
	 * notified when an update fails.
	 */
	private List<TemplateUpdateListener> mTemplateUpdateListeners = new ArrayList<TemplateUpdateListener>();

	private FacebookManager mFacebookManager;
	private View mPopupView;
	private Tracker mGATracker;
	private String mAppsFlyerId;
	private DraggedLayout mHomeButton;
	private boolean mBackAfterVideoFinished;
	/**
	 * A command URL that arrived before any container existed; openTemplateContainer passes it to
	 * the first page and then clears it.
	 */
	private String mStartCmdUrl;

	/**
	 * mPhotoNumber says which slot a picked photo or video fills; mPhotoUri is where the camera
	 * writes, kept for onActivityResult.
	 */
	private int mPhotoNumber;
	private Uri mPhotoUri;

	/**
	 * The last guid for which app preferences, field storage and the portal were switched;
	 * openTemplate repeats that switch only when the guid changes.
	 */
	private String mTemplateGuid;

	/**
	 * error is null on success; the two flags say whether the template file and the control file
	 * changed.
	 */
	public interface TemplateUpdateListener
	{
		public void onUpdateFinished(String error, boolean templateChanged, boolean controlChanged);
	}

	private NewManager()
	{

	}

	public static NewManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new NewManager();
		}

		return sInstance;
	}

	/**
	 * Stores the activity and container before anything else, since initStaticResources reads
	 * assets through mContext. It starts the background and download threads, prunes old cached
	 * pictures synchronously on the calling thread, and builds the Facebook manager only when the
	 * app id resource is not empty.
	 */
	public void init(MagazineActivity context, ViewGroup mainContainer)
	{
		mContext = context;
		mMainViewContainer = mainContainer;

		initStaticResources();

		mLaunchTime = System.currentTimeMillis();

		mBackgroundThread = new BackgroundQueueThread();
		mBackgroundThread.start();

		mImagesDownloader = new ImagesDownloader();
		mFilesDownloader = new FilesDownloader();
		mDownloadThread = new DownloadThread();
		mDownloadThread.start();

		deleteOldPictures(mContext.getFilesDir());

		Fonts.init(mContext);

		Cart.getInstance().init();

		mPortal = Portal.getInstance();
		mPortal.init();

		mLocationService = new LocationService(mContext);

		String facebookAppId = context.getString(R.string.facebook_app_id);
		if (!TextUtils.isEmpty(facebookAppId))
		{
			mFacebookManager = new FacebookManager(mContext);
			mFacebookManager.addListener(this);
			mFacebookManager.create();
		}

		MediaManager.getInstance().init(context);

		// Detects the soft keyboard from changes in the visible frame. Example: with mWindowHeight
		// 1800 and a 60 px status bar, a new height of 1000 gives diff 800, which is more than 60,
		// so the keyboard is reported 800 px tall. Returning to 1800 gives diff 0, which closes
		// it. A diff between 1 and 60 is ignored.
		mMainViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				mContext.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

				// Recorded only once, from the first pass whose frame top is above 0.
				if (r.top > 0 && mStatusBarHeight == 0)
				{
					mStatusBarHeight = r.top;
				}

				int height = r.height();
				// A zero mWindowHeight means no reference height yet, as on the first pass or
				// right after resize, so no keyboard change is reported.
				if (mWindowHeight > 0 && mLastWindowHeight != height)
				{
					int diff = mWindowHeight - height;
					if (diff > mStatusBarHeight)
					{
						onKeyboardAppeared(r.top, diff);
					}
					else if (diff == 0)
					{
						onKeyboardDisappeared();
					}
				}

				// While an interstitial is shown, a frame that loses its top offset and grows by
				// exactly the status bar height makes the container take that much top padding;
				// onAdClosed removes it.
				if (mIsInterstitialLoaded && r.top == 0 && height - mLastWindowHeight == mStatusBarHeight)
				{
					LogSystem.d("add interstitial padding " + mStatusBarHeight);
					mInterstitialPadding = mStatusBarHeight;
					mMainViewContainer.setPadding(0, mInterstitialPadding, 0, 0);
				}

				mLastWindowHeight = height;
				// Keeping the maximum makes later differences measure against the full window
				// height and not the shrunken one.
				mWindowHeight = Math.max(height, mWindowHeight);
			}
		});
	}

	/**
	 * Picks the asset folder for this device. If the device's own folder (static-tablet or
	 * static-cell) exists, that one is used; otherwise the other one is used. Example: a tablet
	 * with only static-cell gives (true && false) || (false && …) = false, so static-cell is used.
	 * With neither folder present, the matching "-default" folder is used. An IOException is
	 * printed, and the image map may stay partly filled.
	 */
	private void initStaticResources()
	{
		try
		{
			List<String> files = Arrays.asList(mContext.getAssets().list(""));
			boolean cellResources = files.contains("static-cell");
			boolean tabletResources = files.contains("static-tablet");
			if (cellResources || tabletResources)
			{
				if ((Utils.sIsTabletDevice && tabletResources) || (!Utils.sIsTabletDevice && !cellResources))
				{
					initStaticResources("static-tablet");
				}
				else
				{
					initStaticResources("static-cell");
				}
			}
			else
			{
				initStaticResources(Utils.sIsTabletDevice ? "static-tablet-default" : "static-cell-default");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads the optional pic folder first and template/pic second, so a template image with the
	 * same base name overwrites a pic one. Each file name needs a dot, because with lastIndexOf
	 * returning -1, substring(0, -1) throws an unchecked exception that this method does not
	 * catch.
	 */
	private void initStaticResources(String directory) throws IOException
	{
		List<String> filesResources = Arrays.asList(mContext.getAssets().list(directory));
		if (filesResources.contains("pic"))
		{
			String picDirectory = directory + "/pic";
			String[] files = mContext.getAssets().list(picDirectory);
			for (String file : files)
			{
				mStaticImages.put(file.substring(0, file.lastIndexOf(".")), picDirectory + "/" + file);
			}
		}

		mErrorTemplatePath = directory + "/template/Template.xml";
		directory = directory + "/template/pic";
		String[] files = mContext.getAssets().list(directory);
		for (String file : files)
		{
			mStaticImages.put(file.substring(0, file.lastIndexOf(".")), directory + "/" + file);
		}
	}

	/**
	 * Width goes straight to Environment; height is stored raw so updateHeight can subtract the
	 * status bar again whenever fullscreen changes.
	 */
	public void setScreenSize(int width, int height)
	{
		Environment.getInstance().width = width;
		mScreenHeight = height;

		updateHeight();
	}

	/**
	 * Example: a 1920 px screen with a 72 px status bar gives 1848 when not fullscreen. Before the
	 * first layout pass sets mStatusBarHeight, nothing is subtracted.
	 */
	private void updateHeight()
	{
		Environment.getInstance().height = mScreenHeight;

		if (!Preferences.getInstance().isFullscreen())
		{
			Environment.getInstance().height -= mStatusBarHeight;
		}
	}

	/**
	 * Clearing mWindowHeight makes the layout listener learn a new reference height after the size
	 * change. The splash is rebuilt so it fits the new size.
	 */
	public void resize()
	{
		mWindowHeight = 0;
		if (mSplashScreen != null)
		{
			mSplashScreen.delete();
			mMainViewContainer.removeView(mSplashScreen);
			mSplashScreen = new SplashScreen(mContext, !mWasTemplateEverShown);
			mMainViewContainer.addView(mSplashScreen, 0);
		}

		if (mTemplateModel != null && mTemplateUIContainer != null)
		{
			mTemplateUIContainer.resize();
		}
	}

	/**
	 * The dialog is dismissed but its reference is kept, so resume can show the same dialog again.
	 */
	public void pause()
	{
		if (mWaitingDialog != null)
		{
			mWaitingDialog.dismiss();
		}

		if (mTemplateUIContainer != null)
		{
			mTemplateUIContainer.pause();
		}
		mLocationService.onPause();
		MediaManager.getInstance().onPause();
	}

	public void resume()
	{
		if (mWaitingDialog != null)
		{
			mWaitingDialog.show();
		}

		if (mTemplateUIContainer != null)
		{
			mTemplateUIContainer.resume();
		}
		mLocationService.onResume();
		MediaManager.getInstance().onResume();

	}

	public void onSaveInstanceState(Bundle outState)
	{

	}

	/**
	 * Cancels a pending release first. Then it reloads the template if the page was already
	 * released, or if a background refresh came due and the app came back from the home screen.
	 * Both flags are cleared after the reload starts.
	 */
	public void onAppForeground(boolean fromHome)
	{
		LogSystem.d("onAppForeground, fromHome = " + fromHome);

		if (mReleaseTimer != null)
		{
			mReleaseTimer.cancel();
			mReleaseTimer = null;
		}

		if (mIsReleased || (mRefreshOnResume && fromHome))
		{
			updateCurrentTemplate();
			mIsReleased = false;
			mRefreshOnResume = false;
		}
	}

	public void onAppBackground()
	{
		LogSystem.d("onAppBackground");

		startReleaseTimer();

	}

	/**
	 * Runs on a Timer thread after five minutes. If the page asks to stay alive, it schedules
	 * another five minutes. Otherwise it marks the page released and removes it on the UI thread,
	 * because views can only be changed there.
	 */
	private void startReleaseTimer()
	{
		if (mReleaseTimer != null)
		{
			mReleaseTimer.cancel();
		}

		mReleaseTimer = new Timer();
		mReleaseTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (shouldStayAlive())
				{
					startReleaseTimer();
				}
				else
				{
					LogSystem.d("Release the app!");
					mReleaseTimer = null;
					mIsReleased = true;
					mContext.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							removeTemplateUIContainer();
							showSplashScreen(false);
						}
					});
				}
			}
		}, 5 * 60 * 1000);
	}

	/**
	 * The model's bgRefreshTime times 1000 is the delay in milliseconds for Timer.schedule. For
	 * example, 600 gives 600,000 ms, which is ten minutes. With no model, or a value of 0, any
	 * running refresh timer is only cancelled.
	 */
	public void updateRefreshTimer()
	{
		startRefreshTimer(mTemplateModel != null ? mTemplateModel.bgRefreshTime * 1000 : 0);
	}

	/**
	 * Each call cancels the previous timer and clears mRefreshOnResume. When the timer fires it
	 * never refreshes by itself: it reschedules while the page stays alive, and otherwise only
	 * flags a refresh for the next return from the home screen.
	 */
	private void startRefreshTimer(final int seconds)
	{
		if (mRefreshTimer != null)
		{
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}

		mRefreshOnResume = false;

		if (seconds > 0)
		{
			mRefreshTimer = new Timer();
			mRefreshTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					if (shouldStayAlive())
					{
						startRefreshTimer(seconds);
					}
					else
					{
						mRefreshOnResume = true;
					}
				}
			}, seconds);
		}
	}

	private boolean shouldStayAlive()
	{
		return mTemplateUIContainer != null && mTemplateUIContainer.shouldStayAlive();
	}

	public boolean onBackPressed()
	{
		return mTemplateUIContainer != null && mTemplateUIContainer.onBackPressed();
	}

	public boolean onMenuPressed()
	{
		return mTemplateUIContainer != null && mTemplateUIContainer.onMenuPressed();
	}

	/**
	 * Acts only on a real change. The preference is stored before updateHeight, because
	 * updateHeight reads it to decide whether to subtract the status bar.
	 */
	public void setFullscreen(boolean fullscreen)
	{
		boolean old = Preferences.getInstance().isFullscreen();

		if (fullscreen != old)
		{
			Preferences.getInstance().setFullscreen(fullscreen);

			updateHeight();

			if (mWaitingDialog != null)
			{
				mWaitingDialog.onFullscreenChanged();
			}

			if (fullscreen)
			{
				mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * Stops all owned threads, including every side download still running, and then releases the
	 * model, portal, location, Facebook and media managers.
	 */
	public void destroy()
	{
		removeTemplateUIContainer();

		mDownloadThread.dead();
		mImagesDownloader.dead();
		mFilesDownloader.dead();
		mBackgroundThread.dead();

		for (DownloadThread thread : mTemplateDownloadThreads.values())
		{
			thread.cancelCurrentTasks();
			thread.dead();
		}
		mTemplateDownloadThreads.clear();

		if (mTemplateModel != null)
		{
			mTemplateModel.destroy();
		}

		mPortal.destroy();
		mLocationService.destroy();

		if (mFacebookManager != null)
		{
			mFacebookManager.destroy();
			mFacebookManager.removeListener(this);
		}

		if (mRefreshTimer != null)
		{
			mRefreshTimer.cancel();
		}

		MediaManager.getInstance().destroy();
	}

	/**
	 * The home button belongs to the current container, so it is removed along with the container.
	 */
	private void removeTemplateUIContainer()
	{
		if (mTemplateUIContainer != null)
		{
			mTemplateUIContainer.destroy();
			mMainViewContainer.removeView(mTemplateUIContainer);
			mTemplateUIContainer = null;
		}

		if (mHomeButton != null)
		{
			mMainViewContainer.removeView(mHomeButton);
			mHomeButton = null;
		}
	}

	public MagazineActivity getContext()
	{
		return mContext;
	}

	public TemplateUrl getTemplateUrl()
	{
		return mTemplateUrl;
	}

	public String getTemplateFileDir()
	{
		return mTemplateFilesDir;
	}

	public MagPageViewContainer getTemplateUIContainer()
	{
		return mTemplateUIContainer;
	}

	public EditionModel getTemplateModel()
	{
		return mTemplateModel;
	}

	public EtagCache getTemplateEtagCache()
	{
		return mTemplateEtagCache;
	}

	private void showSplashOnLoad(boolean animatedSplash)
	{
		// 2: replace the page with the splash screen, 1: keep the page and show an hour glass
		int mode;
		if (mTemplateUIContainer != null)
		{
			// Only reached with a container present, and a container is only created after a model
			// is in place.
			mode = mTemplateModel.splashOnLoad;
		}
		else
		{
			mode = 2;
		}

		// Any mode other than 1 or 2 leaves the page shown with a foreground dialog and no splash.
		mRunModeOnLoad = TaskRunMode.FRONT;

		if (mode == 2)
		{
			removeTemplateUIContainer();
			showSplashScreen(animatedSplash);
		}
		else if (mode == 1)
		{
			mRunModeOnLoad = TaskRunMode.HOUR_GLASS;
		}
	}

	/**
	 * Adds a splash only when none exists; index 0 keeps it beneath other children, such as the
	 * incoming container.
	 */
	private void showSplashScreen(boolean animatedSplash)
	{
		if (mSplashScreen == null)
		{
			mSplashScreen = new SplashScreen(mContext, animatedSplash);
			mMainViewContainer.addView(mSplashScreen, 0);
		}
	}

	/**
	 * Downloads only the control file. Listeners always get templateChanged false. When the file
	 * changed, control.xml is parsed again into the current model, and all pages are refreshed
	 * after the parse. The ETag is saved only when new content with a non-null ETag arrived, so an
	 * unchanged download keeps the stored one.
	 */
	public void quickUpdateTemplate()
	{
		if (mTemplateModel != null)
		{
			showWaitingDialog(TaskRunMode.FRONT);

			DownloadThread.DownloadTask controlTask = new DownloadThread.DownloadTask(mTemplateUrl.getControlUrl(), mTemplateFilesDir);
			controlTask.setListener(new DownloadThread.DownloadListener()
			{
				@Override
				public void onSuccess(boolean changed, String etag)
				{
					closeWaitingDialog();

					if (changed && etag != null)
					{
						mTemplateEtagCache.putEtagInfo("control", etag);
					}

					mLastUpdateTime = System.currentTimeMillis();

					for (TemplateUpdateListener listener : mTemplateUpdateListeners)
					{
						listener.onUpdateFinished(null, false, changed);
					}

					if (changed)
					{
						performInBackground(new Runnable()
						{
							@Override
							public void run()
							{
								// Clearing first keeps stale control data from mixing with the
								// newly parsed entries.
								mTemplateModel.resetAllData();

								try
								{
									LogSystem.d(LogSystem.Tag.START_LOAD, "Parsing controls.xml..");
									XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
									File controlFile = new File(mTemplateFilesDir, "control.xml");
									parser.setInput(new FileInputStream(controlFile), null);
									mTemplateModel.addInitData(parser);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
									closeWaitingDialog();
								}
							}
						}, new CompleteListener()
						{
							@Override
							public void complete()
							{
								mTemplateUIContainer.refreshAll();
								mPortal.updateStatus(false, null);
							}
						});
					}
				}

				@Override
				public void onError(String error)
				{
					closeWaitingDialog();
				}
			});
			controlTask.setEtagInfo(mTemplateEtagCache.getEtagInfo("control"));
			mDownloadThread.newTask(controlTask);
		}
	}

	/**
	 * Full refresh. An error-template model goes back to the error page on failure, or to the real
	 * template on success. Otherwise, an error shows the no-connection page; nothing changed with
	 * a live container reopens page 1 on the same model; and any change reparses everything. Mode
	 * 2 of showSplashOnLoad removes the container, so the reopen path only happens for other
	 * splash modes.
	 */
	public void updateCurrentTemplate()
	{
		if (mTemplateModel != null)
		{
			OFFLINE_MODE = false;
			showSplashOnLoad(false);
			showWaitingDialog(mRunModeOnLoad);

			updateCurrentTemplateFiles(new TemplateUpdateListener()
			{
				@Override
				public void onUpdateFinished(String error, boolean templateChanged, boolean dataChanged)
				{
					closeWaitingDialog();
					boolean changed = templateChanged || dataChanged;
					if (mTemplateModel.isErrorTemplate)
					{
						if (error != null)
						{
							FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, error);
							openErrorTemplate(PAGE_NO_CONNECTION);
						}
						else
						{
							openTemplate();
						}
					}
					else if (error != null)
					{
						FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, error);
						openErrorTemplate(PAGE_NO_CONNECTION);
					}
					else if (!changed && mTemplateUIContainer != null)
					{
						mWasRefresh = true;
						mTemplateUIContainer.openFirstPage(1, null);
						mWasRefresh = false;
						mPortal.updateStatus(false, null);
					}
					else
					{
						mWasRefresh = true;
						openTemplate();
						mPortal.updateStatus(false, null);
					}
				}
			});
		}
	}

	/**
	 * Chains the two downloads: the control task is queued only after the template task succeeds.
	 * Both ETags are saved only after both succeed, so a failed control download leaves the
	 * template ETag unsaved, and the next run fetches the template again.
	 */
	private void updateCurrentTemplateFiles(final TemplateUpdateListener listener)
	{
		DownloadThread.DownloadTask templateTask = new DownloadThread.DownloadTask(mTemplateUrl.getTemplateUrl(), mTemplateFilesDir);
		templateTask.setListener(new DownloadThread.DownloadListener()
		{
			@Override
			public void onSuccess(final boolean templateChanged, final String templateEtag)
			{
				DownloadThread.DownloadTask controlTask = new DownloadThread.DownloadTask(mTemplateUrl.getControlUrl(), mTemplateFilesDir);
				controlTask.setListener(new DownloadThread.DownloadListener()
				{
					@Override
					public void onSuccess(final boolean controlChanged, final String controlEtag)
					{
						if (templateChanged && templateEtag != null)
						{
							mTemplateEtagCache.putEtagInfo("template", templateEtag);
						}
						if (controlChanged && controlEtag != null)
						{
							mTemplateEtagCache.putEtagInfo("control", controlEtag);
						}

						mLastUpdateTime = System.currentTimeMillis();

						for (TemplateUpdateListener updateListener : mTemplateUpdateListeners)
						{
							updateListener.onUpdateFinished(null, templateChanged, controlChanged);
						}

						if (listener != null)
						{
							listener.onUpdateFinished(null, templateChanged, controlChanged);
						}

					}

					@Override
					public void onError(String error)
					{
						if (listener != null)
						{
							listener.onUpdateFinished(error, false, false);
						}
					}
				});
				// Each task carries the ETag last saved under its key in the template cache.
				controlTask.setEtagInfo(mTemplateEtagCache.getEtagInfo("control"));
				mDownloadThread.newTask(controlTask);
			}

			@Override
			public void onError(String error)
			{
				if (listener != null)
				{
					listener.onUpdateFinished(error, false, false);
				}
			}
		});
		templateTask.setEtagInfo(mTemplateEtagCache.getEtagInfo("template"));
		mDownloadThread.newTask(templateTask);
	}

	public void addTemplateUpdateListener(TemplateUpdateListener listener)
	{
		mTemplateUpdateListeners.add(listener);
	}

	public void removeTemplateUpdateListener(TemplateUpdateListener listener)
	{
		mTemplateUpdateListeners.remove(listener);
	}

	public long getLastUpdateTime()
	{
		return mLastUpdateTime;
	}

	/**
	 * Before any container exists, only the most recent command URL is kept.
	 */
	public void handleCommandUrl(String url)
	{
		if (mTemplateUIContainer == null)
		{
			mStartCmdUrl = url;
		}
		else
		{
			mTemplateUIContainer.handleCommandUrl(url, null);
		}
	}

	/**
	 * In DRAFT template mode the default template opens at once. Otherwise a settings JSON for
	 * this device kind, identifier and app version is fetched first. Success, failure and bad JSON
	 * all end by opening the default template, so a settings problem never blocks startup.
	 */
	public void firstLaunch()
	{
		showSplashOnLoad(true);

		if (BuildConfig.TEMPLATE == TemplateMode.DRAFT)
		{
			openTemplate(TemplateUrl.createDefault(), true);
		}
		else
		{
			showWaitingDialog(TaskRunMode.HOUR_GLASS);
			// Format arguments: device kind ("tablet" or "cell"), a fixed identifier string, and
			// the app version.
			String uri = String.format("https://settings.example/versions/android/%1$s/%2$s/%3$s/settings.json",
					Utils.sIsTabletDevice ? "tablet" : "cell", "kikar.hashabat", Utils.getAppVersion(mContext));
			LogSystem.d("Check settings: " + uri);
			new HttpAsyncTask(uri, false, true).start(new AsyncTask.AsyncTaskListener()
			{
				@Override
				public void onAsyncTaskSuccess(Object data)
				{
					closeWaitingDialog();

					try
					{
						JSONObject json = new JSONObject((String)data);

						String link = json.optString("template");
						if (link != null)
						{
							TemplateUrl templateUrl = TemplateUrl.fromHtmlLink(link);
							if (templateUrl != null)
							{
								LogSystem.d("Use custom template: " + templateUrl);
								TemplateUrl.setDefaultTemplate(templateUrl);
							}
						}

						// A null default means the host changes only when the key is actually
						// present.
						String services = json.optString("services", null);
						if (services != null)
						{
							SERVICES_HOST = services;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					openTemplate(TemplateUrl.createDefault(), true);
				}

				@Override
				public void onAsyncTaskFailure()
				{
					closeWaitingDialog();
					openTemplate(TemplateUrl.createDefault(), true);
				}
			});
		}
	}

	/**
	 * Ignores invalid URLs. Otherwise it points every path at this template's folder, and on a
	 * guid change it switches preferences, field storage and the portal. Then it either downloads
	 * and parses, parses the cached files, or shows the no-connection page when neither is
	 * possible.
	 */
	public void openTemplate(TemplateUrl templateUrl, boolean needLoad)
	{
		if (!templateUrl.isValid)
		{
			return;
		}

		((ExternalCollectionsManager)ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS)).cancelDownloading();

		LogSystem.d("open template " + templateUrl);
		LogSystem.d(LogSystem.Tag.START_LOAD, "open template");

		mWasRefresh = false;

		// Compared before mTemplateUrl is reassigned, so the splash animates for the first
		// template or when the same template is reopened.
		showSplashOnLoad(mTemplateUrl == null || mTemplateUrl.equals(templateUrl));

		mTemplateUrl = templateUrl;

		// Example: files dir "/files", guid "g1", edition "3" gives "/files/g1/3".
		mTemplateFilesDir = mContext.getFilesDir().getPath() + "/" + mTemplateUrl.guid + "/" + mTemplateUrl.edition;
		File file = new File(mTemplateFilesDir, "etag.ser");
		mTemplateEtagCache = new EtagCache(file);

		if (!TextUtils.equals(mTemplateGuid, mTemplateUrl.guid))
		{
			mTemplateGuid = mTemplateUrl.guid;
			Preferences.getInstance().updateAppPrefs(mContext, mTemplateGuid);
			// Each guid has its own field storage, named "<guid>_fields".
			SharedPreferences fieldPrefs = mContext.getSharedPreferences(mTemplateGuid + "_fields", Context.MODE_PRIVATE);
			FieldManager.getInstance().init(fieldPrefs);
			mPortal.updateMagazineGUID(mTemplateGuid);
		}

		final File templateFile = new File(mTemplateFilesDir, mTemplateUrl.getTemplateFilename());
		final File controlFile = new File(mTemplateFilesDir, "control.xml");
		OFFLINE_MODE = false;

		if (needLoad)
		{
			showWaitingDialog(mRunModeOnLoad);

			updateCurrentTemplateFiles(new TemplateUpdateListener()
			{
				@Override
				public void onUpdateFinished(String error, boolean templateChanged, boolean dataChanged)
				{
					closeWaitingDialog();
					if (error != null)
					{
						FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, error);
						openErrorTemplate(PAGE_NO_CONNECTION);
					}
					else
					{
						openTemplate();
					}
				}
			});
		}
		else if (templateFile.exists() && controlFile.exists())
		{
			openTemplate();
		}
		else
		{
			// A null LAST_ERROR tells the error page there was no download error, only missing
			// cached files.
			FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, null);
			openErrorTemplate(PAGE_NO_CONNECTION);
		}
	}

	/**
	 * Replaces the model with a new one marked as the error template. It parses the bundled asset
	 * in the background in the order attributes, data, pages from one parser. Afterwards it
	 * applies the template's status bar setting and opens the requested page.
	 */
	private void openErrorTemplate(final int page)
	{
		final EditionModel oldTemplateModel = mTemplateModel;
		if (oldTemplateModel != null)
		{
			oldTemplateModel.destroy();
		}

		mTemplateModel = new EditionModel();
		mTemplateModel.isErrorTemplate = true;

		showWaitingDialog(TaskRunMode.FRONT);

		Runnable parsing = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					LogSystem.d(LogSystem.Tag.START_LOAD, "Parsing template attrs..");
					InputStream in = mContext.getAssets().open(mErrorTemplatePath);
					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(in, null);
					mTemplateModel.updateTemplateAttrs(parser);

					mTemplateModel.updateTemplateData(parser);
					mTemplateModel.updateTemplatePages(parser);

					in.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					closeWaitingDialog();
				}
			}
		};

		LogSystem.d(LogSystem.Tag.START_LOAD, "Parsing template files...");
		performInBackground(parsing, new CompleteListener()
		{
			@Override
			public void complete()
			{
				LogSystem.d(LogSystem.Tag.START_LOAD, "Template files are parsed");
				setFullscreen(!mTemplateModel.statusBar);

				// With a splash screen, opening the error page is delayed until the splash
				// animation completes.
				CompleteListener open = new CompleteListener()
				{
					@Override
					public void complete()
					{
						closeWaitingDialog();
						openTemplateContainer(page);
					}
				};
				if (mSplashScreen != null)
				{
					mSplashScreen.setAnimCompleteListener(open);
				}
				else
				{
					open.complete();
				}
			}
		});
	}

	/**
	 * Parses in two background stages sharing one parser. The first stage reads only the
	 * attributes, so the stop version can be checked before the rest is parsed. The second stage
	 * continues the same stream with data, then parses control.xml, then the pages, so this order
	 * must stay. On completion it sets up trackers, opens page 1 and resets the daily video limit
	 * when needed.
	 */
	private void openTemplate()
	{
		final EditionModel oldTemplateModel = mTemplateModel;

		if (oldTemplateModel != null)
		{
			oldTemplateModel.destroy();
		}

		mTemplateModel = new EditionModel();
		showWaitingDialog(mRunModeOnLoad);

		// Built on the calling thread so both stages share it. If it cannot be created, the new
		// empty model stays in place and only the dialog closes.
		final XmlPullParser templateParser;
		try
		{
			templateParser = XmlPullParserFactory.newInstance().newPullParser();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			closeWaitingDialog();
			return;
		}

		LogSystem.d(LogSystem.Tag.START_LOAD, "Start parsing");
		performInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				LogSystem.d(LogSystem.Tag.START_LOAD, "Parsing template attrs..");
				try
				{
					File templateFile = new File(mTemplateFilesDir, mTemplateUrl.getTemplateFilename());
					templateParser.setInput(new FileInputStream(templateFile), null);
					mTemplateModel.updateTemplateAttrs(templateParser);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					closeWaitingDialog();
				}
			}
		}, new CompleteListener()
		{
			@Override
			public void complete()
			{
				// Example: an app whose int version is below the converted stopVersion gets the
				// stop-version page, and the rest of the template is never parsed.
				if (mTemplateModel.stopVersion != null)
				{
					int intStopVersion = Utils.appVersion2Int(mTemplateModel.stopVersion);
					int intAppVersion = Utils.getAppIntVersion(mContext);
					if (intAppVersion < intStopVersion)
					{
						openErrorTemplate(PAGE_STOP_VERSION);
						return;
					}
				}

				LogSystem.d(LogSystem.Tag.START_LOAD, "Parsing template files...");
				performInBackground(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							mTemplateModel.updateTemplateData(templateParser);

							LogSystem.d(LogSystem.Tag.START_LOAD, "Parsing controls.xml..");
							XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
							File controlFile = new File(mTemplateFilesDir, "control.xml");
							parser.setInput(new FileInputStream(controlFile), null);
							mTemplateModel.addInitData(parser);

							LogSystem.d(LogSystem.Tag.START_LOAD, "Parsing template pages..");
							mTemplateModel.updateTemplatePages(templateParser);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							closeWaitingDialog();
						}
					}
				}, new CompleteListener()
				{
					@Override
					public void complete()
					{
						LogSystem.d(LogSystem.Tag.START_LOAD, "Template files are parsed");
						setFullscreen(!mTemplateModel.statusBar);

						// Trackers are rebuilt only when the template id differs from the previous
						// model's id, so refreshing the same template does not start GA, AppsFlyer
						// or Tapjoy again.
						if (oldTemplateModel == null
								|| !TextUtils.equals(oldTemplateModel.id, mTemplateModel.id))
						{
							if (mTemplateModel.analyticsId != null)
							{
								mGATracker = GoogleAnalytics.getInstance(mContext).newTracker(mTemplateModel.analyticsId);
							}
							else
							{
								mGATracker = null;
							}

							mAppsFlyerId = mTemplateModel.appsFlyerDeveloperID;
							if (mAppsFlyerId != null)
							{
								AppsFlyerLib.getInstance().startTracking(mContext.getApplication(), mAppsFlyerId);
								AppsFlyerLib.getInstance().trackAppLaunch(mContext, mAppsFlyerId);
							}

							if (mTemplateModel.tapjoyKey != null)
							{
								Tapjoy.connect(mContext, mTemplateModel.tapjoyKey);
								Tapjoy.setDebugEnabled(false);
							}
						}

						// With a splash present, the container opens only after the splash
						// animation completes.
						if (mSplashScreen != null)
						{
							mSplashScreen.setAnimCompleteListener(new CompleteListener()
							{
								@Override
								public void complete()
								{
									closeWaitingDialog();
									openTemplateContainer(1);
								}
							});
						}
						else
						{
							closeWaitingDialog();
							openTemplateContainer(1);
						}

						// -1 means no time was stored yet. Otherwise the day of year of the last
						// open is compared with today's: for example 64 against 65 resets the
						// watch limit, and 65 against 65 does not. The time is saved after every
						// successful open.
						long lastTime = Preferences.getInstance().getLastTemplateTime();
						long nowTime = System.currentTimeMillis();
						boolean needZeroLimit;
						if (lastTime == -1)
						{
							needZeroLimit = true;
						}
						else
						{
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(lastTime);
							int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
							calendar.setTimeInMillis(nowTime);
							int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
							needZeroLimit = lastDay != nowDay;
						}
						if (needZeroLimit)
						{
							GMPlugIn plugin = GMPlugIn.getPlugIn(GMPlugInVideoWatchLimit.class);
							if (plugin != null)
							{
								((GMPlugInVideoWatchLimit)plugin).zeroWatchLimit();
							}
						}
						Preferences.getInstance().setLastTemplateTime(nowTime);
					}
				});
			}
		});
	}

	/**
	 * Restarts the refresh timer for this model and keeps the old container until onMagPageOpened.
	 * updateHeight runs before construction so the new container reads the current Environment
	 * height. Any pending command URL goes to the first page once.
	 */
	private void openTemplateContainer(int startPage)
	{
		LogSystem.d(LogSystem.Tag.START_LOAD, "Opening a magazine edition...");
		updateRefreshTimer();

		LogSystem.d(LogSystem.Tag.START_LOAD, "Opening the 1st page...");

		mOldTemplateUIContainer = mTemplateUIContainer;
		updateHeight();
		mTemplateUIContainer = new MagPageViewContainer(mContext, mTemplateModel);
		mWasTemplateEverShown = true;
		mMainViewContainer.addView(mTemplateUIContainer);
		mTemplateUIContainer.openFirstPage(startPage, mStartCmdUrl);
		mStartCmdUrl = null;

		if ("Sample".contains("GaiaReader"))
		{
			final TemplateUrl grTemplate = TemplateUrl.createDefault();
			if (!TextUtils.equals(grTemplate.guid, mTemplateGuid))
			{
				mHomeButton = new DraggedLayout(mContext);
				mHomeButton.setListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 1: home, 2: toggle debug borders, 3: hide the button for a while
						switch (v.getId())
						{
							case 1:
								mDownloadThread.cancelCurrentTasks();
								mImagesDownloader.cancelCurrentTasks();
								openTemplate(grTemplate, true);
								break;
							case 2:
								DEBUG_BORDERS = !DEBUG_BORDERS;
								mTemplateUIContainer.recreateAll(null);
								break;
							case 3:
								mHomeButton.setVisibility(View.GONE);
								// The Timer runs on its own thread, so after 5,000 ms it posts
								// back to the button's thread to show it again.
								Timer timer = new Timer();
								timer.schedule(new TimerTask()
								{
									@Override
									public void run()
									{
										mHomeButton.post(new Runnable()
										{
											@Override
											public void run()
											{
												mHomeButton.setVisibility(View.VISIBLE);
											}
										});
									}
								}, 5000);
								break;
						}
					}
				});
				mMainViewContainer.addView(mHomeButton);
			}
		}
	}

	/**
	 * Counts a template as downloaded when its etag.ser holds a "template" entry; the files
	 * themselves are not checked. A fresh cache is read on each call.
	 */
	public boolean isTemplateDownloaded(TemplateUrl tUrl)
	{
		String tFilesDir = mContext.getFilesDir().getPath() + "/" + tUrl.guid + "/" + tUrl.edition;
		File file = new File(tFilesDir, "etag.ser");
		EtagCache tEtagCache = new EtagCache(file);
		return tEtagCache.getEtagInfo("template") != null;
	}

	/**
	 * Deletes etag.ser synchronously first, so isTemplateDownloaded is false at once, and then
	 * removes the whole folder on the background thread. Expects a live container for the refresh.
	 */
	public void archiveTemplate(final TemplateUrl tUrl)
	{
		if (isTemplateDownloaded(tUrl))
		{
			final String tFilesDir = mContext.getFilesDir().getPath() + "/" + tUrl.guid + "/" + tUrl.edition;
			File file = new File(tFilesDir, "etag.ser");
			file.delete();

			mBackgroundThread.performTask(new Runnable()
			{
				@Override
				public void run()
				{
					Utils.deleteDir(new File(tFilesDir));
				}
			}, null);

			mTemplateUIContainer.refreshNormalMainPage();
		}
	}

	/**
	 * Each template gets its own thread, registered under its URL until it finishes. Progress is
	 * split in halves: template progress p is reported as p/2 and control progress as p/2 + 50.
	 * For example, 60 becomes 30 and 80. ETags go to that template's own cache, not the current
	 * one.
	 */
	public void downloadTemplate(final TemplateUrl tUrl)
	{
		if (!isTemplateDownloaded(tUrl))
		{
			final TemplateUrl currentTemplate = mTemplateUrl;
			final String tFilesDir = mContext.getFilesDir().getPath() + "/" + tUrl.guid + "/" + tUrl.edition;
			File file = new File(tFilesDir, "etag.ser");
			final EtagCache tEtagCache = new EtagCache(file);

			final DownloadThread thread = new DownloadThread();
			thread.setName("Template Download Thread");
			thread.start();
			onDownloadTemplateStarted(thread, tUrl.url);

			DownloadThread.DownloadTask templateTask = new DownloadThread.DownloadTask(tUrl.getTemplateUrl(), tFilesDir);
			templateTask.setListener(new DownloadThread.DownloadListener()
			{
				@Override
				public void onSuccess(final boolean templateChanged, final String templateEtag)
				{
					DownloadThread.DownloadTask controlTask = new DownloadThread.DownloadTask(tUrl.getControlUrl(), tFilesDir);
					controlTask.setListener(new DownloadThread.DownloadListener()
					{
						@Override
						public void onSuccess(final boolean controlChanged, final String controlEtag)
						{
							if (templateChanged && templateEtag != null)
							{
								tEtagCache.putEtagInfo("template", templateEtag);

							}
							if (controlChanged && controlEtag != null)
							{
								tEtagCache.putEtagInfo("control", controlEtag);
							}

							onDownloadTemplateFinished(thread, tUrl.url);
							// Compares references, so any openTemplate call during the download
							// counts as a switch and skips the refresh.
							if (mTemplateUrl == currentTemplate)
							{
								mTemplateUIContainer.refreshNormalMainPage();
							}

						}

						@Override
						public void onError(String error)
						{
							onDownloadTemplateFinished(thread, tUrl.url);
						}
					});
					controlTask.setProgressListener(new DownloadThread.DownloadProgressListener()
					{
						@Override
						public void onProgress(int progress)
						{
							onDownloadTemplateProgressChanged(tUrl.url, progress / 2 + 50);
						}
					});
					controlTask.setEtagInfo(tEtagCache.getEtagInfo("control"));
					thread.newTask(controlTask);
				}

				@Override
				public void onError(String error)
				{
					onDownloadTemplateFinished(thread, tUrl.url);
				}
			});
			templateTask.setProgressListener(new DownloadThread.DownloadProgressListener()
			{
				@Override
				public void onProgress(int progress)
				{
					onDownloadTemplateProgressChanged(tUrl.url, progress / 2);
				}
			});
			templateTask.setEtagInfo(tEtagCache.getEtagInfo("template"));
			thread.newTask(templateTask);
		}
	}

	/**
	 * ePub state lives in the current template's ETag cache, keyed by the ePub name.
	 */
	public boolean isEpubDownloaded(EpubUrl eUrl)
	{
		return mTemplateEtagCache.getEtagInfo(eUrl.name) != null;
	}

	/**
	 * Clears the book's preferences with a synchronous commit and drops its ETag entry before
	 * deleting its folder in the background.
	 */
	public void archiveEpub(final EpubUrl eUrl)
	{
		if (isEpubDownloaded(eUrl))
		{
			mContext.getSharedPreferences(EpubBook.getPrefsName(eUrl.name), Context.MODE_PRIVATE).edit().clear().commit();
			mTemplateEtagCache.putEtagInfo(eUrl.name, null);

			mBackgroundThread.performTask(new Runnable()
			{
				@Override
				public void run()
				{
					Utils.deleteDir(new File(mTemplateFilesDir, eUrl.name));
				}
			}, null);

			mTemplateUIContainer.refreshNormalMainPage();
		}
	}

	/**
	 * Downloads into a folder named after the ePub inside the template folder, on its own
	 * registered thread, and reports progress unscaled. The main page is refreshed right after
	 * queuing and again when the download succeeds or fails; on failure the partial folder is
	 * deleted.
	 */
	public void downloadEpub(EpubUrl eUrl)
	{
		if (!isEpubDownloaded(eUrl))
		{
			LogSystem.d("download epub " + eUrl);

			final String tFilesDir = mTemplateFilesDir + "/" + eUrl.name;

			final DownloadThread thread = new DownloadThread();
			thread.setName("ePub Download Thread");
			thread.start();
			onDownloadTemplateStarted(thread, eUrl.url);

			// finalEtag holds the EpubUrl for the inner listeners.
			final EpubUrl finalEtag = eUrl;
			DownloadThread.DownloadTask task = new DownloadThread.DownloadTask(finalEtag.url, tFilesDir);
			task.setListener(new DownloadThread.DownloadListener()
			{
				@Override
				public void onSuccess(final boolean templateChanged, final String templateEtag)
				{
					mTemplateEtagCache.putEtagInfo(finalEtag.name, templateEtag);
					onDownloadTemplateFinished(thread, finalEtag.url);
					mTemplateUIContainer.refreshNormalMainPage();
				}

				@Override
				public void onError(String error)
				{
					onDownloadTemplateFinished(thread, finalEtag.url);
					mBackgroundThread.performTask(new Runnable()
					{
						@Override
						public void run()
						{
							Utils.deleteDir(new File(mTemplateFilesDir, finalEtag.name));
						}
					}, null);
					mTemplateUIContainer.refreshNormalMainPage();
				}
			});
			task.setProgressListener(new DownloadThread.DownloadProgressListener()
			{
				@Override
				public void onProgress(int progress)
				{
					onDownloadTemplateProgressChanged(finalEtag.url, progress);
				}
			});

			thread.newTask(task);

			mTemplateUIContainer.refreshNormalMainPage();
		}
	}

	public void addTemplateProgressListener(ProgressListener listener)
	{
		synchronized (mProgressSyncObject)
		{
			mTemplateProgressListeners.add(listener);
		}
	}

	public void removeTemplateProgressListener(ProgressListener listener)
	{
		synchronized (mProgressSyncObject)
		{
			mTemplateProgressListeners.remove(listener);
		}
	}

	/**
	 * Notifies only listeners whose key equals the URL, then registers the thread so
	 * isDownloadTemplateInProgress returns true.
	 */
	private void onDownloadTemplateStarted(DownloadThread thread, String url)
	{
		synchronized (mProgressSyncObject)
		{
			for (ProgressListener listener : mTemplateProgressListeners)
			{
				if (url.equals(listener.key))
				{
					listener.started();
				}
			}
		}

		mTemplateDownloadThreads.put(url, thread);
	}

	/**
	 * Stops the side thread and removes its entry, which ends the in-progress state for this URL.
	 */
	private void onDownloadTemplateFinished(DownloadThread thread, String url)
	{
		synchronized (mProgressSyncObject)
		{
			for (ProgressListener listener : mTemplateProgressListeners)
			{
				if (url.equals(listener.key))
				{
					listener.finished();
				}
			}
		}

		thread.dead();
		mTemplateDownloadThreads.remove(url);
	}

	private void onDownloadTemplateProgressChanged(String url, int progress)
	{
		synchronized (mProgressSyncObject)
		{
			for (ProgressListener listener : mTemplateProgressListeners)
			{
				if (url.equals(listener.key))
				{
					listener.progress(progress);
				}
			}
		}
	}

	public boolean isDownloadTemplateInProgress(String url)
	{
		return mTemplateDownloadThreads.containsKey(url);
	}

	/**
	 * Called once the new container's page is showing. An animated splash is hidden now and
	 * detached 1000 ms later; a plain one is detached at once. The previous container is destroyed
	 * only here, so the screen never goes blank between pages.
	 */
	public void onMagPageOpened()
	{
		if (mSplashScreen != null)
		{
			mSplashScreen.delete();

			if (mSplashScreen.isAnimated())
			{
				mSplashScreen.setVisibility(View.GONE);
				final View splashScreen = mSplashScreen;
				splashScreen.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mMainViewContainer.removeView(splashScreen);
					}
				}, 1000);
			}
			else
			{
				mMainViewContainer.removeView(mSplashScreen);
			}
			mSplashScreen = null;
		}

		if (mOldTemplateUIContainer != null)
		{
			mOldTemplateUIContainer.destroy();
			mMainViewContainer.removeView(mOldTemplateUIContainer);
			mOldTemplateUIContainer = null;
		}
	}

	/**
	 * Hands the job and its completion listener to the single background queue thread.
	 */
	public void performInBackground(Runnable run, CompleteListener listener)
	{
		mBackgroundThread.performTask(run, listener);
	}

	public void addImageUpdateListener(String key, ImagesDownloader.ImageUpdateListener listener)
	{
		mImagesDownloader.addImageListener(key, listener);
	}

	public void removeImageUpdateListener(ImagesDownloader.ImageUpdateListener listener)
	{
		mImagesDownloader.removeImageListener(listener);
	}

	/**
	 * Returns null while the hash is still downloading, so a partly written file is never handed
	 * out.
	 */
	public File findPdfFile(String hash)
	{
		File pdf = new File(mTemplateFilesDir + "/pic-large/" + hash + ".pdf");
		if (!pdf.exists() || mImagesDownloader.isNowDownloading(hash))
		{
			pdf = null;
		}
		return pdf;
	}

	/**
	 * Lookup order: bundled static image, then null while downloading, then .jpg, .png and .gif in
	 * pic-large. Example: a hash with only a .png file on disk returns a loader for that file.
	 */
	public BitmapLoader findLargePicture(String hash)
	{
		BitmapLoader loader;
		if (mStaticImages.containsKey(hash))
		{
			loader = new AssetBitmapLoader(mStaticImages.get(hash));
		}
		else if (mImagesDownloader.isNowDownloading(hash))
		{
			loader = null;
		}
		else
		{
			File jpg = new File(mTemplateFilesDir + "/pic-large/" + hash + ".jpg");
			File png = new File(mTemplateFilesDir + "/pic-large/" + hash + ".png");
			File gif = new File(mTemplateFilesDir + "/pic-large/" + hash + ".gif");
			if (jpg.exists())
			{
				return new FileBitmapLoader(jpg);
			}
			else if (png.exists())
			{
				return new FileBitmapLoader(png);
			}
			else if (gif.exists())
			{
				return new FileBitmapLoader(gif);
			}
			loader = null;
		}
		return loader;
	}

	/**
	 * Same order as findLargePicture, but in pic-small.
	 */
	public BitmapLoader findSmallPicture(String hash)
	{
		BitmapLoader loader;
		if (mStaticImages.containsKey(hash))
		{
			loader = new AssetBitmapLoader(mStaticImages.get(hash));
		}
		else if (mImagesDownloader.isNowDownloading(hash))
		{
			loader = null;
		}
		else
		{
			File jpg = new File(mTemplateFilesDir + "/pic-small/" + hash + ".jpg");
			File png = new File(mTemplateFilesDir + "/pic-small/" + hash + ".png");
			File gif = new File(mTemplateFilesDir + "/pic-small/" + hash + ".gif");
			if (jpg.exists())
			{
				return new FileBitmapLoader(jpg);
			}
			else if (png.exists())
			{
				return new FileBitmapLoader(png);
			}
			else if (gif.exists())
			{
				return new FileBitmapLoader(gif);
			}
			loader = null;
		}
		return loader;
	}

	/**
	 * Walks the folder tree recursively and deletes .pdf files and names ending in "jpg" or "png"
	 * that were last modified more than seven days ago. Example: a file last touched eight days
	 * ago is removed; .gif files are kept.
	 */
	private static void deleteOldPictures(File folder)
	{
		if (folder != null && folder.exists())
		{
			for (File file : folder.listFiles())
			{
				if (file.isDirectory())
				{
					deleteOldPictures(file);
				}
				else
				{
					String name = file.getName();
					if ((name.endsWith(".pdf") || name.endsWith("jpg") || name.endsWith("png"))
					        && System.currentTimeMillis() - file.lastModified() > KEEP_IMAGE_TIME)
					{
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Fills in each entry's URL (when it is missing) and target folder, changing the caller's
	 * objects, before queuing them all in one batch. A null or empty list does nothing.
	 */
	public void loadPictures(List<LoadPicture> source)
	{
		if (source != null && source.size() > 0)
		{
			for (LoadPicture pic : source)
			{
				if (pic.url == null)
				{
					pic.url = mTemplateUrl.getPicPath(pic.hash, pic.isSmall);
				}

				pic.path = mTemplateFilesDir + "/" + (pic.isSmall ? "pic-small" : "pic-large");
			}

			mImagesDownloader.downloadImages(source);
		}
	}

	public void stopPicturesDownloading()
	{
		mImagesDownloader.cancelCurrentTasks();
	}

	/**
	 * left starts at 1 as a guard, and each missing picture adds 1. The guard call after queuing
	 * removes that 1, so the listener cannot fire before all pictures are queued. Example: three
	 * missing pictures give 4, the guard call makes it 3, and the third finish reaches 0. With
	 * none missing, the guard call alone reaches 0.
	 */
	public void loadZoomPictures(Set<String> hashes, final ImagesDownloader.DownloadFinishListener listener)
	{
		if (hashes == null)
		{
			listener.onFinished(0);
		}
		else
		{
			List<LoadPicture> source = new ArrayList<LoadPicture>();
			// The listener hears 0 once every queued picture has been tried.
			final int[] left = new int[] { 1 };
			ImagesDownloader.DownloadFinishListener taskListener = new ImagesDownloader.DownloadFinishListener()
			{
				@Override
				public void onFinished(int resultCode)
				{
					if (--left[0] == 0 && listener != null)
					{
						listener.onFinished(0);
					}
				}
			};
			for (String hash : hashes)
			{
				if (findLargePicture(hash) == null)
				{
					LoadPicture picture = new LoadPicture(hash, false, false);
					picture.url = mTemplateUrl.getPicPath(hash, false);
					picture.path = mTemplateFilesDir + "/pic-large";
					picture.finishListener = taskListener;
					left[0]++;
					source.add(picture);
				}
			}

			mImagesDownloader.downloadImages(source);
			taskListener.onFinished(0);
		}
	}

	/**
	 * Removes entries whose file already exists from the caller's list, then downloads the rest
	 * into the files folder.
	 */
	public void loadFiles(List<FileUrl> urls)
	{
		final String path = mTemplateFilesDir + "/files";

		for (Iterator<FileUrl> it = urls.iterator(); it.hasNext(); )
		{
			FileUrl url = it.next();
			File file = new File(path, url.name);
			if (file.exists())
			{
				it.remove();
			}
		}
		if (!urls.isEmpty())
		{
			mFilesDownloader.downloadFiles(urls, path);
		}
	}

	/**
	 * Plays only files already downloaded. The previous player is reset and released first, and
	 * MediaPlayer.create may return null, in which case nothing plays.
	 */
	public void playSound(FileUrl url)
	{
		String path = mTemplateFilesDir + "/files";
		File file = new File(path, url.name);
		if (file.exists())
		{
			if (mSoundsPlayer != null)
			{
				mSoundsPlayer.reset();
				mSoundsPlayer.release();
			}
			mSoundsPlayer = MediaPlayer.create(mContext, Uri.fromFile(file));
			if (mSoundsPlayer != null)
			{
				mSoundsPlayer.start();
			}
		}
	}

	/**
	 * Shows at most one dialog at a time, and none in BG mode. A template spinner image that is
	 * not yet cached is queued for download before the dialog is built.
	 */
	public void showWaitingDialog(TaskRunMode runMode)
	{
		if (mWaitingDialog == null && runMode != TaskRunMode.BG)
		{
			Picture webSpinner = mTemplateModel != null ? mTemplateModel.webSpinner : null;
			if (webSpinner != null && findLargePicture(webSpinner.hash) == null)
			{
				LoadPicture loadPicture = new LoadPicture(webSpinner.hash, false, true);
				List<LoadPicture> list = new ArrayList<LoadPicture>();
				list.add(loadPicture);
				loadPictures(list);
			}

			mWaitingDialog = new WaitingDialog(mContext, runMode, webSpinner);

			mWaitingDialog.setOnBackPressedListener(new Runnable()
			{
				@Override
				public void run()
				{
					if (mTemplateUIContainer != null)
					{
						mTemplateUIContainer.resetImageViewer();
					}
				}
			});
			mWaitingDialog.show();
		}
	}

	/**
	 * An IllegalArgumentException from cancel is printed, and the reference is cleared anyway so a
	 * later call can show a new dialog.
	 */
	public void closeWaitingDialog()
	{
		if (mWaitingDialog != null)
		{
			try
			{
				mWaitingDialog.cancel();
			}
			catch (IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
			mWaitingDialog = null;
		}
	}

	/**
	 * Does nothing without a model. GA strings and the AppsFlyer value are filled in from template
	 * fields for the given article and collection. Each service is used only when it is
	 * configured.
	 */
	public void trackEvent(AnalyticsInfo event, String articleId, String collection)
	{
		if (mTemplateModel == null)
		{
			return;
		}

		if (mGATracker != null)
		{
			String category = mTemplateModel.formatStringWithFields(event.category, articleId, collection, false);
			String action = mTemplateModel.formatStringWithFields(event.action, articleId, collection, false);
			String label = mTemplateModel.formatStringWithFields(event.label, articleId, collection, false);
			trackGAEvent(category, action, label, event.gaValue);
		}

		if (mAppsFlyerId != null && event.afEvent != null)
		{
			String afValue = event.afValue;
			if (afValue != null)
			{
				afValue = mTemplateModel.formatStringWithFields(afValue, articleId, collection, false);
			}
			trackAppsFlyer(event.afEvent, afValue);
		}
	}

	public void trackPage(String screenName, String article, String collection)
	{
		if (mTemplateModel != null && mGATracker != null && !TextUtils.isEmpty(screenName))
		{
			String s = mTemplateModel.formatStringWithFields(screenName, article, collection, false);
			LogSystem.d(LogSystem.Tag.ANALYTICS, "track screen " + s);
			mGATracker.setScreenName(s);
			mGATracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Parts that are null are left off the hit.
	 */
	private void trackGAEvent(String category, String action, String label, Long gaValue)
	{
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		if (category != null)
		{
			builder.setCategory(category);
		}
		if (action != null)
		{
			builder.setAction(action);
		}
		if (label != null)
		{
			builder.setLabel(label);
		}
		if (gaValue != null)
		{
			builder.setValue(gaValue);
		}

		LogSystem.d(LogSystem.Tag.ANALYTICS, "track GA event: category = " + category + " action = " + action + " label = " + label);
		mGATracker.send(builder.build());
	}

	/**
	 * Sends the event with a single map entry whose key is the event name and whose value is the
	 * formatted value.
	 */
	private void trackAppsFlyer(String event, String value)
	{
		LogSystem.d(LogSystem.Tag.ANALYTICS, "track AF event: event = " + event + " value = " + value);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(event, value);
		AppsFlyerLib.getInstance().trackEvent(mContext, event, map);
	}

	private void onKeyboardAppeared(int topOffset, int keyboardHeight)
	{
		LogSystem.d("onKeyboardAppeared " + topOffset + ", " + keyboardHeight);
		if (mTemplateUIContainer != null)
		{
			mTemplateUIContainer.onKeyboardAppeared(topOffset, keyboardHeight);
		}

		mIsKeyboardOpened = true;
	}

	private void onKeyboardDisappeared()
	{
		mIsKeyboardOpened = false;
	}

	public boolean isKeyboardOpened()
	{
		return mIsKeyboardOpened;
	}

	/**
	 * Runs only after the storage permission callback. It offers gallery and camera; the slot
	 * number is saved for onActivityResult.
	 */
	public void takePhotoVideo(final boolean photo, final int number)
	{
		mContext.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Runnable()
		{
			@Override
			public void run()
			{
				mPhotoNumber = number;
				List<SelectDialog.Item> items = new ArrayList<SelectDialog.Item>();
				String text = AppMessage.PHOTO_LIBRARY.getDisplayText(mTemplateModel);
				items.add(new SelectDialog.Item(text, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType(photo ? "image/*" : "video/*");
						mContext.startActivityForResult(photoPickerIntent, photo ? REQUEST_GALLERY_PHOTO : REQUEST_GALLERY_VIDEO);
					}
				}));
				text = AppMessage.PHOTO_CAMERA.getDisplayText(mTemplateModel);
				items.add(new SelectDialog.Item(text, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						File file;
						if (photo)
						{
							file = Utils.createTempFile(mContext, "photo", ".jpg");
						}
						else
						{
							file = Utils.createTempFile(mContext, "video", ".mp4");
						}
						if (file != null)
						{
							// Only the temp file's path is kept: the file is deleted, and its URI
							// is where the camera app writes the capture.
							file.delete();
							mPhotoUri = Uri.fromFile(file);
							Intent cameraIntent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
							mContext.startActivityForResult(cameraIntent, photo ? REQUEST_CAMERA_PHOTO : REQUEST_CAMERA_VIDEO);
						}
					}
				}));

				text = AppMessage.PHOTO_SOURCE.getDisplayText(mTemplateModel);
				SelectDialog dialog = new SelectDialog(mContext, text, items);
				dialog.show();
			}
		});
	}

	/**
	 * The flag is read in onActivityResult for REQUEST_VIDEO; the transition override of (0, 0)
	 * runs before the activity starts.
	 */
	public void startVideoActivity(Uri uri, String vast, boolean autoplay, boolean backAfterFinish)
	{
		mBackAfterVideoFinished = backAfterFinish;

		Intent intent = new Intent(mContext, PlaylistVideoActivity.class);
		intent.putExtra("video_uri", uri.toString());
		intent.putExtra("video_vast", vast);
		intent.putExtra("autoplay", autoplay);
		mContext.overridePendingTransition(0, 0);
		mContext.startActivityForResult(intent, REQUEST_VIDEO);

	}

	/**
	 * Gallery results use the returned data URI. Camera results use the saved mPhotoUri, and a
	 * change notification is sent on it first. Media is set only when a container exists.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_GALLERY_PHOTO:
				if (resultCode == Activity.RESULT_OK && mTemplateUIContainer != null)
				{
					mTemplateUIContainer.setPhoto(data.getData(), mPhotoNumber);
				}
				break;
			case REQUEST_CAMERA_PHOTO:
				if (resultCode == Activity.RESULT_OK)
				{
					mContext.getContentResolver().notifyChange(mPhotoUri, null);
					if (mTemplateUIContainer != null)
					{
						mTemplateUIContainer.setPhoto(mPhotoUri, mPhotoNumber);
					}
				}
				break;
			case REQUEST_GALLERY_VIDEO:
				if (resultCode == Activity.RESULT_OK && mTemplateUIContainer != null)
				{
					mTemplateUIContainer.setVideo(data.getData(), mPhotoNumber);
				}
				break;
			case REQUEST_CAMERA_VIDEO:
				if (resultCode == Activity.RESULT_OK)
				{
					mContext.getContentResolver().notifyChange(mPhotoUri, null);
					if (mTemplateUIContainer != null)
					{
						mTemplateUIContainer.setVideo(mPhotoUri, mPhotoNumber);
					}
				}
				break;
			// Goes back after a video only when asked to and the result is OK; an audio result
			// always goes back.
			case REQUEST_VIDEO:
				if (mBackAfterVideoFinished && resultCode == Activity.RESULT_OK)
				{
					onBackPressed();
				}
				break;
			case REQUEST_AUDIO:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	public void onSessionChanged(String userId, JSONObject userData)
	{
		mPortal.updateFacebook(userId, userData);
	}

	@Override
	public void onEditionPurchaseChanged()
	{
		if (mTemplateUIContainer != null)
			mTemplateUIContainer.refreshAll();
	}

	public void activateCoupon(String editionDate)
	{
		Billing.getInstance().activateEditionCoupon(editionDate);
	}

	/**
	 * Added with no index, so it covers everything, unlike the main splash at index 0.
	 */
	public void showAboveSplashScreen()
	{
		mAboveSplashScreen = new SplashScreen(mContext, false);
		mMainViewContainer.addView(mAboveSplashScreen);
	}

	public void removeAboveSplashScreen()
	{
		if (mAboveSplashScreen != null)
		{
			mMainViewContainer.removeView(mAboveSplashScreen);
			mAboveSplashScreen = null;
		}
	}

	/**
	 * Shows a loaded ad at once unless media is playing. Otherwise it starts a load; with a
	 * positive timeout (in milliseconds) it first shows an hourglass and a covering splash.
	 * Example: timeout 3000 with the load finishing after 4000 ms means time + 3000 is less than
	 * now, so the ad is not shown and only the cover is removed.
	 */
	public void showInterstitial(final int internalId, final String adId, final int timeout)
	{
		InterstitialAd ad = mInterstitialAds.get(adId);
		if (ad == null)
		{
			ad = new InterstitialAd(mContext);
			ad.setAdUnitId(adId);
			mInterstitialAds.put(adId, ad);
		}
		if (ad.isLoaded())
		{
			if (!MediaGlobal.isPlaying())
			{
				ad.show();
			}
		}
		else
		{
			LogSystem.d("Load the interstitial, timeout = " + timeout);

			final View splashScreen;
			if (timeout > 0)
			{
				showWaitingDialog(TaskRunMode.HOUR_GLASS);
				splashScreen = new SplashScreen(mContext, false);
				mMainViewContainer.addView(splashScreen);
			}
			else
			{
				splashScreen = null;
			}

			final long time = System.currentTimeMillis();
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			final InterstitialAd adFinal = ad;
			ad.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					LogSystem.d("The interstitial is loaded");
					boolean closeByTimeout = timeout > 0 && time + timeout < System.currentTimeMillis();
					if (MediaGlobal.isPlaying() || closeByTimeout)
					{
						if (splashScreen != null)
						{
							mMainViewContainer.removeView(splashScreen);
						}
						LogSystem.d("The interstitial is closed by timeout");
					}
					else
					{
						mIsInterstitialLoaded = true;
						adFinal.show();
					}
				}

				@Override
				public void onAdClosed()
				{
					LogSystem.d("The interstitial is closed");
					if (splashScreen != null)
					{
						mMainViewContainer.removeView(splashScreen);
					}
					if (mTemplateModel != null)
					{
						mTemplateModel.getInterstitials().onInterstitialClosed(internalId);
					}

					mIsInterstitialLoaded = false;
					// Removes only the padding that the layout listener added, which equals the
					// status bar height.
					if (mInterstitialPadding > 0 && mInterstitialPadding == mStatusBarHeight)
					{
						LogSystem.d("1 remove interstitial padding " + mInterstitialPadding);
						mInterstitialPadding = 0;
						mMainViewContainer.setPadding(0, 0, 0, 0);
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					super.onAdFailedToLoad(errorCode);
					LogSystem.d("The interstitial is failed");
					if (splashScreen != null)
					{
						mMainViewContainer.removeView(splashScreen);
					}

				}
			});
			ad.loadAd(adRequestBuilder.build());
		}
	}

	public AdView getBanner(String bannerKey)
	{
		return mBanners.get(bannerKey);
	}

	public void putBanner(String bannerKey, AdView banner)
	{
		mBanners.put(bannerKey, banner);
	}

	public boolean isAdGood(String adId)
	{
		return mGoodAds.contains(adId);
	}

	public boolean isAdBad(String adId)
	{
		return mBadAds.contains(adId);
	}

	public void addGoodAd(String adId)
	{
		mGoodAds.add(adId);
	}

	public void addBadAd(String adId)
	{
		mBadAds.add(adId);
	}

	public boolean afterRefresh()
	{
		return mWasRefresh;
	}

	public long getLaunchTime()
	{
		return mLaunchTime;
	}

	public FacebookManager getFacebook()
	{
		return mFacebookManager;
	}

	public LocationService getLocationService()
	{
		return mLocationService;
	}

	/**
	 * Reports true only when an active network exists and is connected.
	 */
	public boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Centers the popup horizontally with equal side margins taken from the anchor's x. Its top is
	 * first set to the anchor's y minus the anchor's height, and after layout it moves up by the
	 * popup's own height. Example: anchor y 900, anchor height 100, popup 300 gives a top margin
	 * of 800, then 500.
	 */
	public void showPopupView(final View view, View anchor)
	{
		hidePopupView();

		mPopupView = view;

		final int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = params.rightMargin = location[0];
		params.topMargin = location[1] - anchor.getHeight();
		params.gravity = Gravity.CENTER_HORIZONTAL;

		mMainViewContainer.addView(view, params);

		mMainViewContainer.post(new Runnable()
		{
			@Override
			public void run()
			{
				params.topMargin -= mPopupView.getHeight();
				view.setLayoutParams(params);
			}
		});
	}

	public void hidePopupView()
	{
		if (mPopupView != null)
		{
			mMainViewContainer.removeView(mPopupView);
			mPopupView = null;
		}
	}
}
