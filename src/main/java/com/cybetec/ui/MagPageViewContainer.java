/*
 * Hosts every page view of an edition in one Android FrameLayout: the current normal page
 * container, at most one global page dialog plus one message box, an optional interstitial dialog,
 * neighbour pages prebuilt for drag paging, an image viewer and an optional epub book. Nearly all
 * navigation ends in openPage, which resolves the page for the current group and orientation. It
 * then routes to a local pop page, a global dialog or a normal page, each built by a CalcPage on a
 * background thread and shown with an animation. Touches, command URLs, hyperlinks and share or
 * cart actions are dispatched by touch node class in handleTouchNode. The flags mIsPageOpening and
 * mIsImageViewerOpening make openPage drop requests while a page or the viewer is opening, and
 * mCreateCounter lets only the newest of overlapping builds be shown. Listeners registered in the
 * constructor are removed only by destroy, so destroy must be called when the view is discarded.
 */
package com.cybetec.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cybetec.AppMessage;
import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.R;
import com.cybetec.TaskRunMode;
import com.cybetec.billing.Billing;
import com.cybetec.cart.Cart;
import com.cybetec.cart.Coupon;
import com.cybetec.cart.PaymentBase;
import com.cybetec.cart.PaymentCreditCard;
import com.cybetec.cart.PaymentListener;
import com.cybetec.cart.PaymentPayPal;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldComboItem;
import com.cybetec.field.FieldCommon;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.ICombo;
import com.cybetec.image.BitmapLoader;
import com.cybetec.media.MediaGlobal;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.CalcPage;
import com.cybetec.model.CmdData;
import com.cybetec.model.EpubUrl;
import com.cybetec.model.FileUrl;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.PageUITree;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.SiblingPages;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.AdStyle;
import com.cybetec.model.data.AnalyticsInfo;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Interstitials;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.Picture;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.touch.TouchNodeAddToCart;
import com.cybetec.model.touch.TouchNodeBuyRemote;
import com.cybetec.model.touch.TouchNodeCheckBox;
import com.cybetec.model.touch.TouchNodeCheckout;
import com.cybetec.model.touch.TouchNodeComboBox;
import com.cybetec.model.touch.TouchNodeCommand;
import com.cybetec.model.touch.TouchNodeDragPage;
import com.cybetec.model.touch.TouchNodeEdition;
import com.cybetec.model.touch.TouchNodeEpub;
import com.cybetec.model.touch.TouchNodeHyperlink;
import com.cybetec.model.touch.TouchNodeImage;
import com.cybetec.model.touch.TouchNodeMediaPlay;
import com.cybetec.model.touch.TouchNodeOpenClose;
import com.cybetec.model.touch.TouchNodeOpenPage;
import com.cybetec.model.touch.TouchNodePageGroup;
import com.cybetec.model.touch.TouchNodePhotoVideo;
import com.cybetec.model.touch.TouchNodePlayVideo;
import com.cybetec.model.touch.TouchNodePlugin;
import com.cybetec.model.touch.TouchNodeReplaceArticle;
import com.cybetec.model.touch.TouchNodeScrollPage;
import com.cybetec.model.touch.TouchNodeScrollPanel;
import com.cybetec.model.touch.TouchNodeScrollPanelDirection;
import com.cybetec.model.touch.TouchNodeScrollPanelNumber;
import com.cybetec.model.touch.TouchNodeSearch;
import com.cybetec.model.touch.TouchNodeSelectPageComboBox;
import com.cybetec.model.touch.TouchNodeShare;
import com.cybetec.model.touch.TouchNodeZoomPanel;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.plugin.GMPlugInRandomArticles;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.ServerSearch;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.portal.Portal;
import com.cybetec.share.ShareTask;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.thread.ImagesDownloader;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.ScrollContainerView;
import com.cybetec.ui.container.SimplePanelContainerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.dialog.ComboBoxDialog;
import com.cybetec.ui.dialog.ImageViewer;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.ui.view.MyWebView;
import com.cybetec.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MagPageViewContainer extends FrameLayout implements Portal.UpdateListener, FacebookManager.FacebookListener, MediaManager.MediaListener {
	
	/**
	 * Delay in milliseconds before an auto-hide panel is hidden again; the same delay is reused
	 * each time the hide is postponed while the seek bar is sliding.
	 */
	private static final int AUTO_HIDE_PANEL_TIMEOUT = 3000;
	/**
	 * Message codes handled by mHandler. The payment codes and the waiting codes are posted from
	 * payment callbacks so their UI work runs on the handler's looper. CLOSE_PAGE is the page
	 * timeout; every place that schedules it first removes any pending one, so at most one is
	 * queued.
	 */
	private static final int SHOW_WAITING = 1;
	private static final int HIDE_WAITING = 2;
	private static final int PAYMENT_SUCCESS = 3;
	private static final int PAYMENT_ERROR = 4;
	private static final int CLOSE_PAGE = 5;
	private static final int AUTO_HIDE_PANEL = 6;

	/**
	 * Holds the single global page dialog and the single message box; both are plain fields that
	 * are replaced when a new one opens.
	 */
	private MagDialogs mMagDialogs = new MagDialogs();
	/**
	 * Current normal page. It is null before the first page has opened and during recreation in
	 * resize; many handlers dereference it directly, so they must only run after a page is shown.
	 */
	private NormalPageContainer mNormalPageContainer;

	/**
	 * Loads the edition background picture; destroyed and replaced each time the background is
	 * created.
	 */
	private ImageLoader mBGImageLoader;
	private MainPageStack mPageStack;
	private EditionModel mModel;
	private Environment mEnv;
	private Context mContext;
	private NewManager mManager = NewManager.getInstance();

	private Dialog mCurrentDialog;
	private PaymentBase mCurrentPayment;
	private ImageViewer mImageViewer;
	private EpubBook mEpubBook;
	
	/**
	 * Sibling pages built ahead of time for drag paging and fast opening. An entry's pageContainer
	 * stays null until its background build finishes.
	 */
	private List<PrecreatedPage> mPrecreatedPages = new ArrayList<PrecreatedPage>();
	/**
	 * Counts background page and dialog builds still running. It is incremented when a build
	 * starts and decremented when it completes, and only a completion that brings it to zero or
	 * below is shown. Example: two opens in a row raise it to 2; the first completion drops it to
	 * 1 and is discarded, the second drops it to 0 and is displayed.
	 */
	private int mCreateCounter = 0;
	/**
	 * Page that the last tapped node belongs to; set on tap and cleared when a page arrives. It
	 * lets a dialog opened from a floating pop page hide the pop pages under it.
	 */
	private Page mCurrentClickedPage;
	/**
	 * Non-null only while a drag between the current page and a prebuilt sibling is running; only
	 * one drag may run at a time.
	 */
	private PageScroller mPageScroller;
	/**
	 * Interstitial page shown as a full-screen Dialog above everything; canceled before any new
	 * page opens.
	 */
	private InterstitialPageDialog mInterstitialPageDialog;
	/**
	 * Action run by the CONFIRM command of a confirm message box and cleared after running; it is
	 * only stored when the message box really opened.
	 */
	private Runnable mConfirmRunnable;
	
	/**
	 * Remembered when a page requests another orientation, so that it can be opened after resize
	 */
	private OpenPageBody mResizeBody;
	/**
	 * Stack item paired with mResizeBody; both are cleared at the end of every resize.
	 */
	private MainPageStackItem mResizeStackItem;
	
	/**
	 * True until the first page has been shown; the ad wait timeout is applied only then
	 */
	private boolean mIsFirstLaunch = true;
	/**
	 * Guards createBackground so the background is built once, until removeBackground resets it.
	 */
	private boolean mIsBackgroundSet;
	/**
	 * While true, openPage ignores every request; cleared when the page or dialog animation
	 * completes.
	 */
	private boolean mIsPageOpening;
	/**
	 * While true, the image viewer is loading pictures; openPage ignores requests and back presses
	 * cancel the loading.
	 */
	private boolean mIsImageViewerOpening;
	
	/**
	 * True only for the synchronous handling of the launch command URL; openPage then marks each
	 * body as a first page, so such pages do not count an interstitial click.
	 */
	private boolean mIsFirstCmdPage;
	
	/**
	 * True while the epub seek bar is held; book updates are then deferred instead of recreating
	 * the page under the finger.
	 */
	private boolean mEpubSeekBarTracking;
	/**
	 * Set when a book update arrived during seek bar tracking; the refresh then runs once when
	 * tracking stops.
	 */
	private boolean mNeedRefreshAfterEpubSeekBar;
	
	/**
	 * Coordinates of epub book
	 */
	private Rect mEpubRect;
	
	/**
	 * Handler built with a callback and bound to the looper of the thread that constructs this
	 * view, so posted payment results, timeouts and auto hides run there. Unknown codes return
	 * false so they fall through to default handling.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_WAITING:
				mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
				break;
			case HIDE_WAITING:
				mManager.closeWaitingDialog();
				break;
			case PAYMENT_SUCCESS:
				// Order id arrives in obj and the page to open after payment in arg1. The order
				// field, cart contents and coupon are cleared and fields refreshed before the page
				// opens, so that page already shows the new order number and an empty cart.
				String orderId = null;
				if (msg.obj != null) {
					orderId = (String) msg.obj;
				}
				FieldManager.getInstance().setFieldValue(FieldName.ORDER_NUMBER, orderId);
				Cart.getInstance().clearProducts();
				Cart.getInstance().removeActiveCoupon(true);
				updateCartFields(null);
				openPage(OpenPageBody.newBuilder(msg.arg1).build());
				break;
			case PAYMENT_ERROR:
				// A null reason is formatted as an empty string so the error text still shows.
				String reason = msg.obj != null ? (String) msg.obj : "";
				showAlert(null, String.format(mContext.getString(R.string.cart_msg_payment_error), reason));
				break;
			case CLOSE_PAGE:
				backPage(false);
				break;
			case AUTO_HIDE_PANEL:
				// While the seek bar is sliding the same runnable is posted again after another
				// full timeout, so the panel is hidden only after the slider is released and the
				// delay passes.
				if (Environment.sIsSeekBarSliding) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(AUTO_HIDE_PANEL, msg.obj), AUTO_HIDE_PANEL_TIMEOUT);
				} else {
					((Runnable) msg.obj).run();
				}
				break;
			default:
				return false;
			}

			return true;
		}
	});

	/**
	 * Creates the page stack and hands it to the shared Environment singleton, copying the model's
	 * page group. It registers with the portal, the social login manager if present, and the media
	 * manager; destroy removes these registrations.
	 */
	public MagPageViewContainer(Context context, EditionModel model) {
		super(context);
		mContext = context;
		mModel = model;
		mEnv = Environment.getInstance();
		mPageStack = new MainPageStack(mEnv, mModel);
		mEnv.init(mPageStack);
		mEnv.group = model.group;
		Portal.getInstance().setUpdateListener(this);
		if (mManager.getFacebook() != null) {
			mManager.getFacebook().addListener(this);
		}
		MediaManager.getInstance().addMediaListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every finger down resets the manager's refresh timer; the event is not consumed here and
		// interception is left to the superclass.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mManager.updateRefreshTimer();
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * @return true if the back press was handled
	 */
	public boolean onBackPressed() {
		// Order of handling: an image viewer that is still loading is canceled first; otherwise
		// the opened page's own back commands run, and only without them does the page stack go
		// back.
		boolean handled = true;
		if (!resetImageViewer()) {
			if ("FlavorOne".equals("FlavorTwo")) {
				// handle back pressed with sport1 webview
				UIContainerView.ViewWeb webView = ContainerUtils.findWebView(mNormalPageContainer);
				if (webView != null && webView.isSport1Page()) {
					webView.onBackPressed();
					webView.getWeb().callJSFunctionImmediately("javascript:window.clickBackAndroid();");
					return handled;
				}
			}
			StackItem item = mPageStack.getOpenedPage();
			// deviceBack is a semicolon-separated command list run with the opened page's article;
			// handled stays true even if no command acts.
			if (item != null && item.page.deviceBack != null) {
				handleCommandsSequence(item.page.deviceBack, item.article);
			} else {
				handled = backPage(true);
			}
		}
		return handled;
	}

	public MagDialogs getMagDialogs() {
		return mMagDialogs;
	}

	private void createBackground() {
		// Builds the background only once. The picture is requested as a square whose side is the
		// longer screen edge, so it covers both orientations, for example 1280x800 gives
		// 1280x1280. The loader runs synchronously in the calling thread and sets the drawable
		// through its listener.
		if (!mIsBackgroundSet) {
			mIsBackgroundSet = true;
			setBackgroundColor(mModel.background);
			int width = mEnv.width > mEnv.height ? mEnv.width : mEnv.height;
			if (mBGImageLoader != null)
				mBGImageLoader.destroy();
			if (mModel.picture != null) {
				ScreenPicture picture = new ScreenPicture(mModel.picture, width, width);
				mBGImageLoader = new ImageLoader(picture, 0, 0);
				mBGImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
					@Override
					public void onUpdate(BitmapDrawable drawable) {
						MagPageViewContainer.this.setBackgroundDrawable(drawable);
					}
				});
				mBGImageLoader.inOriginalThread();
				mBGImageLoader.run();
			}
		}
	}
	
	/**
	 * Drops the background drawable and loader and allows createBackground to build it again on
	 * the next page.
	 */
	private void removeBackground() {
		if (mBGImageLoader != null) {
			setBackgroundDrawable(null);
			mBGImageLoader.destroy();
			mBGImageLoader = null;
		}
		setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
		mIsBackgroundSet = false;
	}

	/**
	 * Returns the view group on top: the global page dialog if one is open, otherwise the normal
	 * page, otherwise this container.
	 */
	private ViewGroup getTopViewGroup() {
		ViewGroup group = this;
		if (mMagDialogs.pageDialog != null) {
			group = mMagDialogs.pageDialog;
		} else if (mNormalPageContainer != null) {
			group = mNormalPageContainer;
		}
		return group;
	}
	
	/**
	 * On pause, card fields are wiped unless the cart page is on screen, and the new password is
	 * wiped unless the top view group still displays that field.
	 */
	public void pause() {
		ContainerUtils.pause(this);
		// if cart is not opened, we need to remove credit card fields
		if (!isCartOpened()) {
			Cart.getInstance().clearCardFields();
		}
		// clear new pass if it does not belong to open page
		if(!ContainerUtils.isKeyFieldDisplayed(getTopViewGroup(), FieldName.NEW_PASSWORD.key)) {
			FieldManager.getInstance().getCommonField(FieldName.NEW_PASSWORD).clear();
		}
	}

	public void resume() {
		ContainerUtils.resume(this);
	}
	
	/**
	 * True while the cart is open, media plays, an upload runs, or editable user fields are
	 * active; any one of these keeps the screen alive.
	 */
	public boolean shouldStayAlive() {
		return isCartOpened() || MediaGlobal.isPlaying() || MediaManager.IS_PLAYING
				|| Portal.getInstance().isUploadInProgress()
				|| ContainerUtils.areActiveEditableUserFields(this);
	}

	/**
	 * Called when orientation is changed.
	 */
	public void resize() {
		// Drops everything tied to the old layout first: alert, interstitial, pending page
		// timeout, open dialogs (the page dialog's stack item is kept for reopening), prebuilt
		// pages, the image viewer and the epub rectangle, which depends on layout size.
		if (mCurrentDialog != null) {
			mCurrentDialog.cancel();
			mCurrentDialog = null;
		}
		if (mInterstitialPageDialog != null) {
			mInterstitialPageDialog.cancel(true);
			mInterstitialPageDialog = null;
		}
		
		mHandler.removeMessages(CLOSE_PAGE);
		MainPageStackItem dialogStackItem = closeDialogs(true);
		deletePrecreatedPages();
		cancelImageViewer();
		mEpubRect = null;

		/**
		 * If the video player page is opened as the normal page, it is just resized to the
		 * new env parameters. Otherwise everything is recreated, and a dialog that was opened
		 * is reopened afterwards.
		 */
		if (mNormalPageContainer != null && mModel.videoPlayerPage > 0 &&
				mPageStack.getCurrentPageId() == mModel.videoPlayerPage && mNormalPageContainer.getPage().id == mModel.videoPlayerPage) {
			mPageStack.getCurrentPage().group = mEnv.group;
			mPageStack.getCurrentPage().orientation = mEnv.orientation;
			mNormalPageContainer.resizeVideoPlayerPage();
		} else {
			// Otherwise all views are rebuilt, choosing in order: reload the epub book, open the
			// page whose orientation request caused this resize, or recreate the current page and
			// reopen the dialog that was closed above.
			ContainerUtils.delete(this);
			mNormalPageContainer = null;
			removeAllViews();
			MediaManager.getInstance().recreateMedia();
			if (mEpubBook != null) {
				updateBook(false);
			} else if (mResizeBody != null && mResizeStackItem != null) {
				openPageNormal(mResizeBody, mResizeStackItem);
			} else {
				recreateAll(dialogStackItem, null);
			}
		}
		// The remembered orientation request is used at most once, whichever branch ran.
		mResizeBody = null;
		mResizeStackItem = null;
	}

	/**
	 * Destroys all data loaders, animations, cache, etc
	 */
	public void destroy() {
		// Releases dialogs, the pending timeout, background, image viewer, prebuilt pages and all
		// containers, then unregisters the listeners added in the constructor and destroys the
		// current playlist.
		if (mCurrentDialog != null) {
			mCurrentDialog.cancel();
			mCurrentDialog = null;
		}
		
		if (mInterstitialPageDialog != null) {
			mInterstitialPageDialog.cancel(true);
			mInterstitialPageDialog = null;
		}
		
		closeDialogs(true);
		mHandler.removeMessages(CLOSE_PAGE);
		removeBackground();
		cancelImageViewer();
		deletePrecreatedPages();
		ContainerUtils.delete(this);
		
		// Opening flags are reset so a later reuse of this view is not blocked by a page that
		// never finished opening.
		setPageOpening(false);
		mIsImageViewerOpening = false;
		
		removeAllViews();
		
		Portal.getInstance().removeUpdateListener(this);
		if (NewManager.getInstance().getFacebook() != null) {
			NewManager.getInstance().getFacebook().removeListener(this);
		}
		MediaManager.getInstance().removeMediaListener(this);
		
		MediaGlobal.destroyCurrentPlaylist();
	}

	/**
	 * While a page is opening, openPage ignores all new incoming page calls.
	 * 
	 * @param value true if a page is opening
	 */
	public void setPageOpening(boolean value) {
		mIsPageOpening = value;
	}

	/**
	 * Open first page of application with defined page number
	 * 
	 * @param defNumber
	 * @param cmdUrl
	 */
	public void openFirstPage(int defNumber, String cmdUrl) {
		// The default page is found by its number in the current group and orientation. The
		// old-version warning is computed before opening, comparing integer app versions.
		int defId = mModel.findMagazinePageByNumber(defNumber, mEnv.group, mEnv.orientation);
		OpenPageBody.Builder builder = OpenPageBody.newBuilder(defId).setFirstPage();
		boolean warnOldVersion = mModel.warnVersion != null
				&& Utils.getAppIntVersion(mContext) < Utils.appVersion2Int(mModel.warnVersion);

		// A launch interstitial that names a notification article is shown as a notification and
		// then consumed, so no ad or interstitial page follows.
		Interstitials.Interstitial interstitial = mModel.getInterstitials().onLaunch(defId);
		if (interstitial != null && interstitial.notificationArticle != null) {
			handleNotificationArticle(interstitial.notificationArticle);
			interstitial = null;
		}
		
		// Only the first launch waits for an ad: waitForAd is in seconds, so 5 gives a 5000 ms
		// timeout; later calls pass 0.
		int timeout = 0;
		if (mIsFirstLaunch) {
			timeout = 1000 * mModel.waitForAd;
		}
		// An ad style shows an ad through the manager; an interstitial page instead keeps the
		// splash above the content until the interstitial page removes it.
		if (interstitial != null) {
			if (interstitial.adStyle != null) {
				showInterstitial(interstitial.adStyle, timeout);
			} else if (interstitial.pageId > 0) {
				mManager.showAboveSplashScreen();
			}
		}
		final Interstitials.Interstitial adFinal = interstitial;

		// the sport1 web view is created up front, unless the command url is a sport1 link
		String sport1Url = null;
		// When the launch command URL targets the link plug-in, its article value is taken as the
		// web address and the web view is not created up front.
		if (cmdUrl != null) {
			CmdData cmdData = CmdData.create(cmdUrl, null);
			if (cmdData != null && cmdData.plugIn != null && cmdData.plugIn instanceof GMPlugInCharltonLink) {
				sport1Url = cmdData.article;
			}
		}
		if (sport1Url == null) {
			UIContainerView.createSport1WebViewIfNeeded(this);
		}
		
		// After the first page is shown, at most one follow-up runs, in this priority: the launch
		// command URL, the old-version warning, then the interstitial page. mIsFirstLaunch is
		// cleared afterwards so later openFirstPage calls skip the ad wait.
		builder.setListener(new CompleteListener() {
			@Override
			public void complete() {
				LogSystem.d("first page is shown");
				if (NewManager.OFFLINE_MODE) {
					openMessageBox(AppMessage.DOWNLOAD_OFFLINE, null);
				}
				if (cmdUrl != null) {
					// pages opened by the first cmd url are treated as first pages
					mIsFirstCmdPage = true;
					handleCommandUrl(cmdUrl, null);
					mIsFirstCmdPage = false;
				} else if (warnOldVersion) {
					openMessageBox(AppMessage.VERSION_OLD, null);
				} else if (adFinal != null && adFinal.pageId > 0) {
					openPage(OpenPageBody.newBuilder(adFinal.pageId).setInterstitial().build());
				}
				mIsFirstLaunch = false;
			}
		});

		openPage(builder.build());
	}

	/**
	 * Same as general open page method, but it uses base article id
	 * 
	 * @param id
	 * @param baseArtId
	 */
	public void openPage(int id, String baseArtId) {
		// A base article id is converted to the model's article id and the collection is reset to
		// null, so the page picks its collection from the article or its default.
		OpenPageBody.Builder builder = OpenPageBody.newBuilder(id);
		if (baseArtId != null) {
			builder.updateArticle(mModel.getArticleIdByBaseId(baseArtId)).updateCollection(null);
		}

		openPage(builder.build());
	}
	
	/**
	 * Opens a message box with confirm button
	 * @param message
	 * @param extra
	 * @param run
	 */
	public boolean openConfirmMessageBox(AppMessage message, String extra, Runnable run) {
		// The runnable is stored only if the message box opened, so a later CONFIRM never runs an
		// action for a box that was never shown.
		boolean opened = false;
		if (openMessageBox(message, extra)) {
			mConfirmRunnable = run;
			opened = true;
		}
		return opened;
	}

	/**
	 * Opens a message box, based on text data
	 * 
	 * @param message
	 * @param extra
	 */
	public boolean openMessageBox(AppMessage message, String extra) {
		// Returns false without opening anything when the model has no data for the message id or
		// that data has no value in tag 12. The LAST_ERROR field is set to extra or cleared so the
		// message page can show it, and any open message box is canceled first.
		boolean opened = true;
		Data data = mModel.getDataByBaseId(message.msgId);
		if (data == null || data.getTagValue(12) == null) {
			opened = false;
		} else {
			LogSystem.d("Open a message box " + message.msgId);
			
			if (extra == null) {
				FieldManager.getInstance().getField(FieldName.LAST_ERROR).clear();
			} else {
				FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, extra);
			}
			mMagDialogs.cancelMessageBox(true);
			int pageId = getAppMessagePageId(message);
			// Only the portal start message keeps the splash screen up while it is shown.
			boolean staySplash = message == AppMessage.PORTAL_START;
			openPage(OpenPageBody.newBuilder(pageId).setMessageBox(staySplash).updateArticle(data.id).build());
		}
		return opened;
	}
	
	/**
	 * Message type 2 uses the OK/Cancel page, type 0 the OK page and any other type the flash
	 * page. A numeric value in tag 16 overrides this: it is first looked up as a page number and,
	 * if no page has that number, used as a page id. Example: "7" opens page number 7 if it
	 * exists, otherwise page id 7; a non-numeric value keeps the default page.
	 */
	private int getAppMessagePageId(AppMessage message) {
		int pageId;
		if (message.type == 2) {
			pageId = mModel.messageOkCancelPage;
		} else if (message.type == 0) {
			pageId = mModel.messageOkPage;
		} else {
			pageId = mModel.messageFlashPage;
		}
		
		String command = mModel.getDataByBaseId(message.msgId).getTagValueEvenIfSecured(16);
		if (command != null) {
			int pageNumber = Utils.parseInteger(command, -1);
			if (pageNumber != -1) {
				pageId = mModel.findPageByPageNumber(pageNumber, mEnv.group, mEnv.orientation);
				if (pageId == -1) {
					// if page with page number not found, then we are just using page id there.
					pageId = pageNumber;
				}
			}
		}
		return pageId;
	}

	/**
	 * Opens any requested page. It can open new mag page, dialog page, menu etc.
	 * 
	 * @param body
	 */
	public void openPage(OpenPageBody body) {
		// Requests arriving while a page or the image viewer is opening are dropped, not queued.
		if (!mIsPageOpening && !mIsImageViewerOpening) {
			if (mIsFirstCmdPage) {
				body.isFirstPage = true;
			}
			
			// The page is resolved for the current group and orientation; an unknown page, or one
			// the user chose not to see again, is ignored.
			Page page = mModel.findPageById(body.pageId, mEnv.group, mEnv.orientation);
			// A page the user asked not to show again (dont-show) stays closed.
			if (page != null && Preferences.getInstance().shouldShowPage(page.id)) {
				// A pending timeout close and a showing interstitial are dropped before any new
				// page opens.
				mHandler.removeMessages(CLOSE_PAGE);
				
				if (mInterstitialPageDialog != null) {
					mInterstitialPageDialog.cancel(true);
					mInterstitialPageDialog = null;
				}
				
				body.setPage(page);
			
				// Page types above TYPE_DIALOG are pop pages that live inside the current normal
				// page container, so this branch needs a normal page to be open.
				if (page.type > Page.TYPE_DIALOG) {
					/*
					 * Open a local dialog
					 */
					mNormalPageContainer.openPopPage(body);
				} else if (page.type == Page.TYPE_DIALOG) {
					/*
					 * Open a global dialog or message box
					 */
					if (body.isInterstitial) {
						mInterstitialPageDialog = new InterstitialPageDialog();
						mInterstitialPageDialog.load(body);
					} else {
						page.isMessageBox = body.messageBox;
						if (!body.messageBox) {
							// cancel downloading for collections
							((ExternalCollectionsManager) ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS)).cancelDownloading();
							// Type 2 bodies come from recreateAll; for those the random-article
							// cache is kept so the recreated dialog shows the same articles.
							if (body.type != 2) {
								GMPlugInRandomArticles plugIn = (GMPlugInRandomArticles) GMPlugIn.getPlugIn(GMPlugInRandomArticles.class);
								if (plugIn != null) {
									plugIn.clearCache(page.id);
								}
							}
						}
						openPageDialog(body);
					}
				} else {
					/*
					 * Open normal page
					 */
					
					// cancel downloading for collections
					((ExternalCollectionsManager) ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS)).cancelDownloading();
					// Fields and the random-article cache are cleared only when the page is really
					// changed, not when it is recreated with type 2.
					if (body.type != 2) {
						FieldManager.getInstance().clearOnPageOpen();
						GMPlugInRandomArticles plugIn = (GMPlugInRandomArticles) GMPlugIn.getPlugIn(GMPlugInRandomArticles.class);
						if (plugIn != null) {
							plugIn.clearCache();
						}
					}
					
					// stayDialog lets the epub code reopen its page without closing the settings
					// dialog the user is in.
					if (!body.stayDialog) {
						closeDialogs(false);
					}
					
					// when we open main page, collection should be defined if it has a default collection
					if (page.type == Page.TYPE_STANDARD) {
						if (body.baseCollection == null) {
							body.baseCollection = page.defCollection;
						}
						if (page.duplicateOnScroll) {
							if (body.baseArticle == null) {
								body.baseArticle = page.defArticleId;
							}
							if (body.baseArticle == null && page.defCollection != null) {
								body.baseArticle = mModel.getFirstArticleOfCollection(page.defCollection);
							}
						}
					}
					
					openPageNormal(body, null);
				}
			}
		}
	}
	
	/**
	 * Called by template when some pop page has to be closed. This can be a pop page,
	 * a dialog or an interstitial.
	 * 
	 * @param id in mag template defined as standart pop page number
	 * @return true if page was found and closed, false otherwise
	 */
	private boolean closePageById(int id) {
		// Checks in order: the shown interstitial, the global dialog or message box, the root page
		// (left open, still reported as closed), the current floating stack page (goes back to the
		// previous stack page) and finally a pop page of the normal container, whose result is
		// returned.
		boolean closed = true;
		if (mInterstitialPageDialog != null && mInterstitialPageDialog.isShow() && mInterstitialPageDialog.getPageId() == id) {
			mInterstitialPageDialog.cancel(false);
			mInterstitialPageDialog = null;
		} else {
			if (!mMagDialogs.closeById(id)) {
				if (id == mPageStack.getRootPageId()) {
					// the root page is never closed here
				} else if (id == mPageStack.getCurrentPageId()) {
					backFloatingPage(null);
				} else {
					closed = mNormalPageContainer.closePopPageById(id, true);
				}
			}
		}
		
		return closed;
	}
	
	/**
	 * Called when one page of some type has to be closed.
	 * @param type
	 */
	private void closePageByType(int type) {
		// Type 1 rebuilds the root page with its article and collection, type 2 closes the global
		// dialogs, types 3 to 6 close pop pages of that type in the normal container; other values
		// do nothing.
		switch (type) {
		case 1:
			// re-create main page
			openPage(OpenPageBody.newBuilder(mPageStack.getRootPageId()).updateArticle(mPageStack.getRootPage().article).updateCollection(mPageStack.getRootPage().collection).build());
			break;
		case 2:
			closeDialogs(false);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			mNormalPageContainer.closePopPageByType(type, true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Back goes, in order: interstitial, message box or dialog, the previous stack page, then to
	 * page number 1 if the root page shows another number and this is not the error template, and
	 * last to the exit confirmation. It returns false only when the exit message box could not be
	 * opened.
	 */
	public boolean backPage(boolean normalPage) {
		boolean handled = true;
		if (mInterstitialPageDialog != null && mInterstitialPageDialog.isShow()) {
			mInterstitialPageDialog.cancel(false);
			mInterstitialPageDialog = null;
		} else if (!mMagDialogs.backPage(normalPage) && !backFloatingPage(null)) {
			if (mPageStack.isRootPageOpened() && mPageStack.getCurrentPage() != null &&
					mPageStack.getCurrentPage().page.number != 1 && !mModel.isErrorTemplate) {
				// goto the 1st page of edition
				int id = mModel.findMagazinePageByNumber(1, mEnv.group, mEnv.orientation);
				openPage(OpenPageBody.newBuilder(id).build());
			} else {
				handled = openConfirmMessageBox(AppMessage.EXIT_APP, null, new Runnable() {
					@Override
					public void run() {
						mManager.getContext().exitApp();
					}
				});
			}
		}
		return handled;
	}
	
	/**
	 * Opens the penultimate page of the stack
	 * @param listener 
	 */
	public boolean backFloatingPage(CompleteListener listener) {
		// The previous stack page reopens with type 1, so onNormalPageOpened reports a page change
		// to the interstitials instead of counting a new click.
		boolean handled = true;
		int pageId = mPageStack.getPenultPageId();
		if (pageId != -1) {
			openPage(OpenPageBody.newBuilder(pageId).setType(1).setListener(listener).build());
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Closes dialogs and clears both opening flags so the rebuild is not dropped by openPage.
	 */
	public void recreateAll(CompleteListener listener) {
		MainPageStackItem dialogStackItem = closeDialogs(true);
		setPageOpening(false);
		mIsImageViewerOpening = false;
		
		recreateAll(dialogStackItem, listener);
	}

	/**
	 * Recreate all opened object and state, including dialogs etc
	 */
	private void recreateAll(final MainPageStackItem dialogStackItem, final CompleteListener listener) {
		// Rebuilds the current stack page as a type 2 open with its article and collection. A
		// closed dialog is reopened from the completion of that open, after its stack item takes
		// the new environment, and the caller's listener then runs after the dialog. Without a
		// current stack page nothing opens and the listener is never called.
		setPageOpening(false);
		mIsImageViewerOpening = false;
		
		deletePrecreatedPages();
		
		final MainPageStackItem curStackItem = mPageStack.getCurrentPage();
		if (curStackItem != null) {
			OpenPageBody.Builder builder = OpenPageBody.newBuilder(curStackItem.pageId).setType(2)
					.updateArticle(curStackItem.article).updateCollection(curStackItem.collection);
			
			if (dialogStackItem != null) {
				dialogStackItem.updateEnv();
				builder.setListener(new CompleteListener() {
					@Override
					public void complete() {
						openPage(OpenPageBody.newBuilder(dialogStackItem.pageId).setStackItem(dialogStackItem).setListener(listener).build());
					}
				});
			} else if (listener != null) {
				builder.setListener(listener);
			}
			openPage(builder.build());
		}
	}

	/**
	 * Recreates the opened dialog and the normal page in the background.
	 */
	public void refreshAll() {
		// Recreates both the global dialog and the normal page in the background.
		mMagDialogs.recreateOpenedDialog();
		if (mNormalPageContainer != null) {
			mNormalPageContainer.recreate(TaskRunMode.BG);
		}
	}
	
	/**
	 * If normal container is opened, then it is recreated in this method.
	 */
	public void refreshNormalPage(TaskRunMode mode) {
		if (mNormalPageContainer != null) {
			mNormalPageContainer.recreate(mode);
		}
	}
	
	public void refreshNormalPage() {
		refreshNormalPage(TaskRunMode.BG);
	}
	
	public void refreshNormalMainPage() {
		if (mNormalPageContainer != null) {
			mNormalPageContainer.recreateMainPage();
		}
	}

	/**
	 * Recreates opened dialog
	 */
	public void refreshDialogPage() {
		mMagDialogs.recreateOpenedDialog();
	}

	/**
	 * Recreates the opened dialog, or the normal page if no dialog is opened
	 */
	public void refreshOpenedPage() {
		// Only the dialog is recreated when one is open, so the page underneath is left as it is.
		if (!mMagDialogs.recreateOpenedDialog()) {
			refreshNormalPage();
		}
	}

	/**
	 * Closes opened dialogs and returns one of them if need to reopen them
	 * 
	 * @return main page stack item of dialog that was opened
	 */
	public MainPageStackItem closeDialogs(boolean force) {
		// The stack item returned belongs to the page dialog that was open, or is null; callers
		// keep it to reopen that dialog.
		return mMagDialogs.closeAll(force);
	}

	/**
	 * Recreates panel if it is visible
	 * 
	 * @param panelId
	 * @param baseArticle
	 * @param baseCollection 
	 * @param mode
	 */
	private void recreatePanel(int panelId, String baseArticle, String baseCollection, TaskRunMode mode) {
		// A show/hide panel only has its visibility switched from the stored hidden state and
		// dynamic focus updated; other panels trigger a recreation of the open dialog or, without
		// one, of that panel in the normal page.
		SimplePanelContainerView panelView = ContainerUtils.findShowHidePanel(this, panelId, baseArticle);
		if (panelView != null) {
			//use hidden panels to recreate it's visibility
			boolean hide = mModel.hiddenPanels.isHidden(panelId, baseArticle, baseCollection);
			if (hide) {
				panelView.hide();
			} else {
				panelView.show();
			}
			ContainerUtils.dynamicFocusChanged(this, 6);
		} else if (!mMagDialogs.recreateOpenedDialog()) {
			mNormalPageContainer.recreatePanel(panelId, mode);
		}
	}

	/**
	 * With no stack item, the page is pushed through the stack; the sibling logic may adjust the
	 * article, and a null result from the stack aborts the open. lockDisplay 0 requests value 4, 2
	 * requests 0 and 1 requests 1, which the existing note names as ActivityInfo screen
	 * orientations. When the current orientation conflicts, the body and item are saved and
	 * resize() opens them after the rotation.
	 */
	private void openPageNormal(OpenPageBody body, MainPageStackItem stackItem) {
		
		if (stackItem == null) {
			MainPageStackItem oldStackItem = mPageStack.getCurrentPage();
			String fixArticle = null;
			if (oldStackItem != null) {
				fixArticle = SiblingPages.checkOpenPage(mModel, oldStackItem, body);
			}
			stackItem = mPageStack.processNormalPage(body, true, fixArticle);
			if (stackItem == null) {
				return;
			}
			stackItem.internetLink = body.htmlLink;
			/**
			 * Resize logic for normal page. Requested values are ActivityInfo screen orientations.
			 */
			boolean needResize = false;
			int requestOrientation = 0;
			if (body.page.lockDisplay == 0) {
				requestOrientation = 4;
			} else if (body.page.lockDisplay == 2) {
				requestOrientation = 0;
				if (mEnv.orientation == 1) {
					needResize = true;
				}
			} else if (body.page.lockDisplay == 1) {
				requestOrientation = 1;
				if (mEnv.orientation == 2) {
					needResize = true;
				}
			}
			mManager.getContext().setOrientation(requestOrientation);
			if (needResize) {
				mResizeBody = body;
				mResizeStackItem = stackItem;
				return;
			}
		}
		
		// The page decides fullscreen by itself: without a status bar flag the app goes
		// fullscreen.
		mManager.setFullscreen(!body.page.statusBar);
		
		// Recreations with type 2 keep media running; other opens tell the media manager the page
		// is being left.
		if (body.type != 2) {
			MediaManager.getInstance().onPageStartLeaved();
		}
		
		PrecreatedPage precreatedPage = null;
		// Only plain opens reuse a prebuilt page; it is removed from the list so
		// deletePrecreatedPages cannot delete it while it is shown.
		if (body.type == 0) {
			precreatedPage = findPrecreatedPage(stackItem);
			if (precreatedPage != null) {
				mPrecreatedPages.remove(precreatedPage);
			}
		}

		// assign for anonymous class
		final PrecreatedPage precreatedPageFinal = precreatedPage;
		// The prebuilt stack item replaces the one just pushed, and the container is slid back
		// into view once its images are loaded.
		if (precreatedPage != null) {
			mPageStack.replaceTheLast(precreatedPage.stackItem);
			
			precreatedPage.pageContainer.loadImages(new CompleteListener() {
				@Override
				public void complete() {
					precreatedPageFinal.show();
					openPageNormal(precreatedPageFinal);
				}
			});
		} else {
			// The build counter is raised together with the waiting dialog; the waiting dialog is
			// closed only when the page's animation completes.
			mManager.showWaitingDialog(body.page.hourGlass ? TaskRunMode.HOUR_GLASS : TaskRunMode.FRONT);
			mCreateCounter++;
	
			final CalcPage calcPage = new CalcPage(stackItem);
			calcPage.setHtmlLink(stackItem.internetLink);
			
			if (body.isFirstPage) {
				LogSystem.d(LogSystem.Tag.START_LOAD, "Building the 1st page..");
			}

			BackgroundThread thread = new BackgroundThread(new Runnable() {
				@Override
				public void run() {
					calcPage.calcNormalPage();
				}
			}, new CompleteListener() {
				@Override
				public void complete() {
					// Completion of a build that is no longer the latest only lowers the counter;
					// its result is dropped.
					mCreateCounter--;
					if (mCreateCounter <= 0) {
						if (body.isFirstPage) {
							LogSystem.d(LogSystem.Tag.START_LOAD, "The 1st page is built");
						}
						
						openPageNormal(calcPage, body);
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * A view of normal pager object is created, calculated and ready to be shown. This method creates
	 * container view, adds this container to view hierarchy and shows animation to visible state.
	 * 
	 * @param calcPage
	 * @param body
	 */
	private void openPageNormal(final CalcPage calcPage, final OpenPageBody body) {
		// Sets the opening flag so further opens are dropped until the animation completes. The
		// new container is added to the hierarchy only after its images load, then dialogs are
		// raised above it. When the paging animation completes, the old container is deleted and
		// removed, the new one becomes current, the waiting dialog closes, the flag is cleared,
		// and the body's listener runs last.
		setPageOpening(true);
		
		if (body.isFirstPage) {
			LogSystem.d(LogSystem.Tag.START_LOAD, "Showing the 1st page...");
		}
		
		final NormalPageContainer nextPageContainer = new NormalPageContainer(mContext, this, calcPage);
		nextPageContainer.create();
		
		// Field clearing applies only to plain opens that ask for it; the record id is always
		// cleared then, the other fields only if the page marks them.
		if (body.type == 0 && body.clearFields) {
			FieldManager.getInstance().getCommonField(FieldName.RECORD_ID).clear();
			if (calcPage.resultData.hasFieldClearOnOpen) {
				ContainerUtils.clearFieldsOnPageOpen(nextPageContainer);
			}
		}

		nextPageContainer.loadImages(new CompleteListener() {
			@Override
			public void complete() {
				// first add to hierarchy, for correct dialogs layout
				addView(nextPageContainer);
				mMagDialogs.bringToFront();
				
				if (mNormalPageContainer != null) {
					mNormalPageContainer.removeInvisiblePopPages();
				}
				
				PageAnimationLauncher.startPagingAnimation(MagPageViewContainer.this, 
						nextPageContainer, mNormalPageContainer, body.isSliding, 
						body.slideDirection, body.page.getAnimationSpeed(), new CompleteListener() {
					@Override
					public void complete() {
						if (mNormalPageContainer != null) {
							mNormalPageContainer.delete();
							removeView(mNormalPageContainer);
						}
						mNormalPageContainer = nextPageContainer;
						
						mMagDialogs.bringToFront();
						
						if (body.isFirstPage) {
							LogSystem.d(LogSystem.Tag.START_LOAD, "The 1st page is shown");
						}
						
						mManager.closeWaitingDialog();
						setPageOpening(false);
						
						onNormalPageOpened(body);
						if (body.listener != null) {
							body.listener.complete();
						}
					}
				});
			}
		});
	}
	
	/**
	 * This method shows precreated page
	 * 
	 * @param precreatedPage
	 */
	private void openPageNormal(final PrecreatedPage precreatedPage) {
		// The prebuilt container is already in the hierarchy, so it is only animated in; this path
		// does not close the waiting dialog or call the body's listener.
		setPageOpening(true);
		
		final NormalPageContainer nextPageContainer = precreatedPage.pageContainer;
		
		if (mNormalPageContainer != null) {
			mNormalPageContainer.removeInvisiblePopPages();
		}
		
		PageAnimationLauncher.startPagingAnimation(MagPageViewContainer.this, 
				precreatedPage.pageContainer, mNormalPageContainer, precreatedPage.body.isSliding, 
				precreatedPage.body.slideDirection, nextPageContainer.getPage().getAnimationSpeed(), new CompleteListener() {
			@Override
			public void complete() {
				if (mNormalPageContainer != null) {
					mNormalPageContainer.delete();
					removeView(mNormalPageContainer);
				}
				mNormalPageContainer = nextPageContainer;
				setPageOpening(false);
				
				onNormalPageOpened(precreatedPage.body);
			}
		});
	}
	
	/**
	 * This method has to be called as last action when new normal page is opened in a bg or front.
	 */
	private void onNormalPageOpened(OpenPageBody body) {
		// Runs after every normal page swap: resets the animation speed, creates the background
		// once, leaves media for non-recreations and rebuilds the prebuilt siblings. A page
		// timeout in seconds schedules CLOSE_PAGE, so 10 closes the page through backPage after
		// 10000 ms.
		MainPageStackItem stackItem = mPageStack.getCurrentPage();
		mEnv.pageAnimationSpeed = -1; // return to default animation speed for all subsequent page opens
		
		mManager.onMagPageOpened();
		
		createBackground();
		
		LogSystem.d("On page showed " + stackItem.pageId + " " + body.baseArticle + " "
				+ body.baseCollection);
		
		if (body.type != 2) {
			MediaManager.getInstance().onPageLeaved();
			MediaGlobal.destroyCurrentPlaylist();
		}
		
		// not needed when the pre built stack item updates sibling pages itself
		if (!stackItem.isPreBuild() || !stackItem.preBuild.needUpdateSiblingPages) {
			updatePrecreatePages(mNormalPageContainer.getSiblingPages().getAllPages());
		}
		if (stackItem.page.timeout > 0) {
			mHandler.removeMessages(CLOSE_PAGE);
			mHandler.sendEmptyMessageDelayed(CLOSE_PAGE, 1000 * stackItem.page.timeout);
		}
		// Only plain opens pass true; recreations and back navigation obtain focus without it.
		mNormalPageContainer.onFocusObtained(body.type == 0);
		mPageScroller = null;
		
		// Plain opens notify the epub book and count an interstitial click; back navigation with
		// type 1 only reports the page change.
		if (body.type == 0) {
			if (mEpubBook != null) {
				mEpubBook.onBookPageOpened(stackItem.article);
			}
			
			onPageArrived(body.page, stackItem.collection, body.isFirstPage);
		} else if (body.type == 1) {
			mModel.getInterstitials().onPageChanged(body.pageId);
		}
	}
	
	private void onDialogPageOpened(Page page) {
		onPageArrived(page, null, false);
	}
	
	/**
	 * This method should be called when a dialog page was closed
	 */
	private void onDialogPageClosed(Page page) {
		MediaManager.getInstance().onPageLeaved();
	}
	
	/**
	 * When page arrived this method handler has to decide whether we have to show interstitial or
	 * not.
	 * 
	 * @param page
	 * @param collection
	 * @param isFirstPage
	 */
	private void onPageArrived(Page page, String collection, boolean isFirstPage) {
		// The clicked page is forgotten before the check. First pages do not count a click, and a
		// returned interstitial shows a notification, an ad, or an interstitial page that is
		// opened only if it is a dialog page.
		mCurrentClickedPage = null;
		// don't increase counter when it is a first launch
		if (!isFirstPage) {
			Interstitials.Interstitial adFinal = mModel.getInterstitials().newClick(page.id, collection);
			if (adFinal != null) {
				if (adFinal.notificationArticle != null) {
					handleNotificationArticle(adFinal.notificationArticle);
				} else if (adFinal.adStyle != null) {
					LogSystem.d("Interstitial: open activity");
					showInterstitial(adFinal.adStyle, 0);
				} else if (adFinal.pageId > 0) {
					Page adPage = mModel.findPageById(adFinal.pageId, mEnv.group, mEnv.orientation);
					if (adPage != null && adPage.type == Page.TYPE_DIALOG) {
						LogSystem.d("Interstitial: create banner page");
						openPage(OpenPageBody.newBuilder(adFinal.pageId).setInterstitial().build());
					}
				}
			}
		}
	}
	
	/**
	 * If the current page does not cache pages, all prebuilt pages are dropped. Otherwise matching
	 * entries, ready or still building, are moved out of the list before it is cleared, so they
	 * survive; missing ones start building and the rest are deleted. Example: prebuilt A and B
	 * with siblings B and C keeps B, starts C and deletes A.
	 */
	public void updatePrecreatePages(List<OpenPageBody> siblingPages) {
		if (!mPageStack.getCurrentPage().page.cachePages) {
			deletePrecreatedPages();
		} else {
			List<PrecreatedPage> newPrecreatePages = new ArrayList<PrecreatedPage>();
			for (OpenPageBody opb: siblingPages) {
				PrecreatedPage prPage = findPrecreatedPage(opb, false); 
				if (prPage != null) {
					mPrecreatedPages.remove(prPage);
				} else {
					prPage = new PrecreatedPage(opb);
				}
				newPrecreatePages.add(prPage);
			}
			deletePrecreatedPages();
	
			mPrecreatedPages.addAll(newPrecreatePages);
		}
	}
	
	/**
	 * Matches page id, article and collection, and returns only entries whose container is already
	 * built.
	 */
	private PrecreatedPage findPrecreatedPage(MainPageStackItem stackItem) {
		PrecreatedPage result = null;
		for (PrecreatedPage prPage: mPrecreatedPages) {
			if (stackItem.pageId == prPage.stackItem.pageId &&
					TextUtils.equals(stackItem.article, prPage.stackItem.article) &&
					TextUtils.equals(stackItem.collection, prPage.stackItem.collection)) {
				if (prPage.pageContainer != null) {
					result = prPage;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * With isReady false, entries still being built also match, which lets updatePrecreatePages
	 * keep them instead of starting a second build.
	 */
	private PrecreatedPage findPrecreatedPage(OpenPageBody body, boolean isReady) {
		PrecreatedPage result = null;
		for (PrecreatedPage prPage: mPrecreatedPages) {
			if (body.pageId == prPage.stackItem.pageId &&
					TextUtils.equals(body.baseArticle, prPage.stackItem.article) &&
					TextUtils.equals(body.baseCollection, prPage.stackItem.collection)) {
				if (!isReady || prPage.pageContainer != null) {
					result = prPage;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Deleting marks each entry canceled, so builds still running discard their result.
	 */
	private void deletePrecreatedPages() {
		for (PrecreatedPage precreatedPage: mPrecreatedPages) {
			precreatedPage.delete();
		}
		mPrecreatedPages.clear();
	}
	
	/**
	 * Opens a global dialog or a message box
	 * 
	 * @param body
	 */
	private void openPageDialog(final OpenPageBody body) {
		// Message boxes are shown on top of everything: they cancel only the previous message box
		// and never touch the stack or the build counter. Other dialogs close all dialogs, show
		// the waiting dialog, raise the counter and are pushed on the stack.
		final boolean isMessageBox = body.page.isMessageBox();
		MainPageStackItem stackItem = body.stackItem;
		if (isMessageBox) {
			mMagDialogs.cancelMessageBox(true);
			if (body.stackItem == null) {
				stackItem = new MainPageStackItem(body.page, mEnv, mModel);
				stackItem.article = body.baseArticle;
				stackItem.collection = body.baseCollection;
			}
		} else {
			// remove all dialogs before open new dialog page
			closeDialogs(true);
	
			mManager.showWaitingDialog(body.page.hourGlass ? TaskRunMode.HOUR_GLASS : TaskRunMode.FRONT);
			
			// we should count only in-thread dialog creations so that
			// message box calls do not break dialog opening
			mCreateCounter++;
			
			if (body.stackItem == null) {
				stackItem = mPageStack.onDialogOpened(body);
			} else {
				mPageStack.onDialogOpened(stackItem);
			}
			LogSystem.d("Open a dialog page " + stackItem.pageId + " "
					+ body.baseArticle + " " + body.baseCollection);
		}
		final CalcPage calcPage = new CalcPage(stackItem);
		BackgroundThread thread = new BackgroundThread(new Runnable() {
			@Override
			public void run() {
				calcPage.calcDialogPage();
			}
		}, new CompleteListener() {
			@Override
			public void complete() {
				// Only dialog builds change the counter; a message box built at the same time
				// neither cancels nor is canceled by a dialog build.
				if (!isMessageBox) {
					mCreateCounter--;
					// for two simultaneously opening dialogs, we have to
					// create only the latest dialog
					if (mCreateCounter > 0) {
						return;
					}

					ContainerUtils.dynamicFocusChanged(MagPageViewContainer.this, 3);
				}
				openPageDialog(calcPage, body, isMessageBox);
			}
		});
		thread.start();
	}
	
	/**
	 * For dialogs the opening flag is held until MagDialogs.openDialog finishes its open
	 * animation; message boxes never block openPage.
	 */
	private void openPageDialog(final CalcPage calcPage, final OpenPageBody body, final boolean isMessageBox) {
		if (!isMessageBox) {
			setPageOpening(true);
		}
		
		final DialogPageContainer nextDialog = new DialogPageContainer(mContext, this, calcPage);
		nextDialog.create();

		if (body.type == 0 && body.clearFields) {
			FieldManager.getInstance().getCommonField(FieldName.RECORD_ID).clear();
			if (calcPage.resultData.hasFieldClearOnOpen) {
				ContainerUtils.clearFieldsOnPageOpen(nextDialog);
			}
		}
		nextDialog.loadImages(new CompleteListener() {
			@Override
			public void complete() {
				mMagDialogs.openDialog(nextDialog, isMessageBox, body.showMessageAlways);
			}
		});
	}
	
	/**
	 * Replaces the tracked alert; clicking its button clears the reference so resize and destroy
	 * do not cancel it again.
	 */
	public void showAlert(String title, CharSequence msg) {
		mCurrentDialog = Utils.createAlertDialog(mContext, title, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCurrentDialog = null;
			}
		});
		mCurrentDialog.show();
	}
	
	private void showInterstitial(AdStyle adStyle, int timeout) {
		mManager.showInterstitial(adStyle.id, adStyle.adId, timeout);
	}
	
	/**
	 * Scrolls page to the specific sibling page in specific side
	 * @param direction
	 * @param flag
	 */
	private void scrollToSiblingPage(final int direction, final int flag) {
		// If more articles of a collection must be fetched first, the waiting dialog stays up
		// until the fetch ends and the same call is retried with the same direction and flag.
		MainPageStackItem stackItem = mPageStack.getCurrentPage();
		if (stackItem != null) {
			SiblingPages.DirectionSiblingPages result = SiblingPages.getPage(mModel, stackItem, direction, flag);
			if (result.getCollectionToLoad() != null) {
				mManager.showWaitingDialog(TaskRunMode.DIM);
				ExternalCollectionsManager ecm = (ExternalCollectionsManager) ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
				ecm.loadMoreArticles(result.getCollectionToLoad(), direction == 1, new ExternalManagers.FetchListener() {
					@Override
					public void onFetchFinished(boolean update) {
						LogSystem.d("collection loaded, scroll");
						mManager.closeWaitingDialog();
						scrollToSiblingPage(direction, flag);
					}
				});
			} else if (result.getPage() != null) {
				openPage(result.getPage());
			}
		}
	}
	
	/**
	 * Opens next or previous sibling media page in the collection of the current page.
	 * @param next
	 */
	public void openSiblingMediaPage(boolean next) {
		// Moves to the next or previous article with the same page and collection; nothing happens
		// at either end.
		MainPageStackItem stackItem = mPageStack.getCurrentPage();
		if (stackItem != null && stackItem.article != null) {
			String nextArticle;
			if (next) {
				nextArticle = mModel.findNextArticle(stackItem.article, true);
			} else {
				nextArticle = mModel.findPrevArticle(stackItem.article, true);
			}
			
			if (nextArticle != null) {
				openPage(OpenPageBody.newBuilder(stackItem.pageId).updateArticle(nextArticle).updateCollection(stackItem.collection).build());
			}
		}
	}
	
	/**
	 * Changing the group rebuilds everything, since pages are resolved per group; the same group
	 * returns false.
	 */
	private boolean switchPageGroup(int group) {
		boolean switched = false;
		if (mEnv.group != group) {
			mEnv.group = group;
			recreateAll(null);
			switched = true;
		}
		return switched;
	}
	
	/**
	 * Replaces an article with another article in a stack item
	 * @param panelId
	 * @param panelArticle
	 * @param article
	 */
	private void replaceArticle(int panelId, String panelArticle, String article) {
		// Only a successful replacement in the current stack item recreates the main page.
		if (panelId != -1 && article != null) {
			boolean result = mPageStack.getCurrentPage().replacePanelArticle(panelId, panelArticle,
					article);
			if (result) {
				mNormalPageContainer.recreateMainPage();
			}
		}
	}
	
	/**
	 * Open an image viewer with the pictures found for the article
	 * 
	 * @param id
	 * @param caller hash of the picture to show first
	 */
	private void openImageViewer(String id, String caller) {
		// Tags and nodes hold picture strings; pictures are found and downloaded by their hash.
		final Set<String> list = new LinkedHashSet<String>();
		for (String s : mModel.findImagesForArticle(id)) {
			Picture picture = Picture.create(s);
			if (picture != null) {
				list.add(picture.hash);
			}
		}
		final Picture callerPicture = Picture.create(caller);

		// Set before downloading so openPage is ignored and a back press can cancel the loading.
		mIsImageViewerOpening = true;
		
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				
				// The start index counts only pictures that produced a bitmap. Example: hashes a,
				// b, c where a fails to load and c is the caller gives index 1.
				final int[] current = new int[]{0};
				final List<ImageViewer.Item> toDisplay = new ArrayList<ImageViewer.Item>();

				/**
				 * Load each url in bg for cancelling feature
				 */
				final Runnable run = new Runnable() {
					@Override
					public void run() {
						int counter = 0;
						for (String hash : list) {
							// prepare large images for zooming
							BitmapLoader loader = mManager.findLargePicture(hash);
							if (loader != null) {
								Bitmap bitmap = loader.getBitmap(mEnv.width, mEnv.height, 0, 0);
								if (bitmap != null) {
									ImageViewer.Item item = new ImageViewer.Item();
									item.drawable = new BitmapDrawable(mContext.getResources(), bitmap); 
									item.maxW = bitmap.getWidth();
									item.maxH = bitmap.getHeight();
									toDisplay.add(item);
									
									if (callerPicture != null && callerPicture.hash.equals(hash)) {
										current[0] = counter;
									}
									counter++;
								}
							}
						}
					}
				};
				
				CompleteListener listener = new CompleteListener() {
					@Override
					public void complete() {
						// If the opening was canceled meanwhile the flag is already false, so the
						// decoded pictures are not shown.
						if (mIsImageViewerOpening) {
							mIsImageViewerOpening = false;
							mManager.closeWaitingDialog();
	
							if (toDisplay.size() > 0) {
								mImageViewer = new ImageViewer(mContext, toDisplay, current[0]);
								mImageViewer.show();
								
								mImageViewer.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										mImageViewer = null;
									}
								});
							}
						}
					}
				};
				mManager.performInBackground(run, listener);
			}
		};

		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		// Large pictures are downloaded first; result 0 continues with decoding, any other result
		// only closes the waiting dialog.
		mManager.loadZoomPictures(list, new ImagesDownloader.DownloadFinishListener() {
			@Override
			public void onFinished(int result) {
				if (result == 0) {
					run.run();
				} else {
					mManager.closeWaitingDialog();
				}
			}
		});		
	}
	
	/**
	 * Stops a viewer still loading, or closes one already showing; unlike resetImageViewer it also
	 * closes the shown viewer.
	 */
	private void cancelImageViewer() {
		if (mIsImageViewerOpening) {
			mIsImageViewerOpening = false;
			mManager.stopPicturesDownloading();
			mManager.closeWaitingDialog();
		} else if (mImageViewer != null) {
			mImageViewer.forceCancel();
			mImageViewer = null;
		}
	}

	/**
	 * Stops opening of the image viewer if it is in progress.
	 * 
	 * @return true if the image viewer was opening
	 */
	public boolean resetImageViewer() {
		boolean wasOpening = false;
		if (mIsImageViewerOpening) {
			mIsImageViewerOpening = false;
			mManager.stopPicturesDownloading();
			mManager.closeWaitingDialog();
			wasOpening = true;
		}
		return wasOpening;
	}
	
	/**
	 * Open/close nodes start a drag of the matching dialog, message box or interstitial. Modal
	 * dialogs block every other drag. A drag page node first lets the normal page handle it and
	 * otherwise falls back to its scroll page node.
	 */
	public boolean onDragStart(TouchNode node, int direction) {
		boolean handled;
		if (node instanceof TouchNodeOpenClose) {
			int pageId = ((TouchNodeOpenClose)node).id;
			handled = mMagDialogs.onDragStart(pageId) ? true : mInterstitialPageDialog != null && mInterstitialPageDialog.onDragStart(pageId);
		} else if (mMagDialogs.areModalDialogsOpened()) {
			handled = false;
		} else {
			if (node instanceof TouchNodeDragPage) {
				TouchNodeDragPage pNode = (TouchNodeDragPage)node;
				if (mNormalPageContainer.onDragStart(pNode, direction)) {
					return true;
				} else if (pNode.tnScrollPage == null) {
					return false;
				} else {
					node = pNode.tnScrollPage;
				}
			}
			if (node instanceof TouchNodeScrollPage) {
				if (mPageScroller != null) {
					// only one simultaneously occurancy can be handled
					handled = false;
				// disable scrolling on pop pages that are under other pop pages
				} else if (mPageStack.getCurrentPage().hasOpenedUnderPopPages()) {
					handled = false;
				} else if (mEpubBook != null && mEpubBook.isContextMenuOpened()) {
					// cancel sliding when context menu is opened
					handled = false;
				} else {
					// Paging animation 7 moves only one page: the current one back, the next one forward.
					boolean skipPage = mNormalPageContainer.getPage().getPagingAnimation() == 7;
					OpenPageBody pageBody = null;
					int dragSide = 0;
					// Direction 0 reveals the right page, direction 1 the left page.
					if (direction == 0) {
						pageBody = mNormalPageContainer.getSiblingPages().getRightPage();
						dragSide = DragInfo.RIGHT;
					} else if (direction == 1) {
						pageBody = mNormalPageContainer.getSiblingPages().getLeftPage();
						dragSide = DragInfo.LEFT;
					}
					
					// Only a fully built prebuilt sibling can be dragged in; dialogs close before
					// the drag starts.
					if (pageBody != null && !pageBody.disablePaging) {
						// scroll only precreated pages
						PrecreatedPage page = findPrecreatedPage(pageBody, true);
						if (page != null) {
							closeDialogs(true);
							mPageScroller = new PageScroller(page, dragSide, skipPage);
							mPageScroller.onDragStart();
							return true;
						}
					}
					
					handled = false;
				}
			} else if (node instanceof TouchNodeScrollPanel) {
				handled = mNormalPageContainer.onDragStart((TouchNodeScrollPanel)node, direction);
			} else if (node instanceof TouchNodeZoomPanel) {
				handled = mNormalPageContainer.onDragStart((TouchNodeZoomPanel)node);
			} else {
				handled = false;
			}
		}
		return handled;
	}
	
	/**
	 * Drag movement goes to the first consumer: interstitial, page scroller, global dialogs, then
	 * the normal page.
	 */
	public void onDrag(int diffX, int diffY) {
		// interstitial won't be sliding if other views slide
		if (mInterstitialPageDialog == null || !mInterstitialPageDialog.onDrag(diffX, diffY)) {
			if (mPageScroller != null) {
				mPageScroller.onDrag(diffX);
			} else if (!mMagDialogs.onDrag(diffX, diffY)) {
				mNormalPageContainer.onDrag(diffX, diffY);
			}
		}
	}
	
	/**
	 * Drag end follows the same order as drag movement so the view that took the drag also
	 * finishes it.
	 */
	public void onDragEnd(float velocityX, float velocityY) {
		if (mInterstitialPageDialog == null || !mInterstitialPageDialog.onDragEnd()) {
			if (mPageScroller != null) {
				mPageScroller.onDragEnd(velocityX, velocityY);
			} else if (!mMagDialogs.onDragEnd()) {
				mNormalPageContainer.onDragEnd();
			}
		}
	}
	
	/**
	 * Shares a message or a screenshot according to the node command.
	 * 
	 * @param node
	 */
	private void handleShareNode(TouchNodeShare node) {
		// The article falls back from the node to the current page and then its default article;
		// the collection to the current or default collection.
		String article = node.article;
		if (article == null) {
			article = mPageStack.getCurrentPage().article;
			if (article == null) {
				article = mPageStack.getCurrentPage().page.defArticleId;
			}
		}
		String collection = mPageStack.getCurrentPage().collection;
		if (collection == null) {
			collection = mPageStack.getCurrentPage().page.defCollection;
		}
		
		int type = -1;
		String arg1 = null, arg2 = null, arg3 = null, articleURL = mModel.publishGetURL(article);
		
		boolean shareScreenshot = false;
		
		// Per case, arg1 is the message, arg2 the URL or e-mail subject and arg3 the support
		// recipient; screenshot cases only set the type and the screenshot flag.
		switch (node.command) {
		case TWITTER:
			type = 2;
			arg1 = mModel.twitterMsg;
			arg2 = articleURL; 
			break;
		case SEND_EMAIL:
			type = 0;
			arg1 = mModel.emailMsg; 
			arg2 = mModel.emailSubject; // subject
			break;
		case FACEBOOK:
			type = 1;
			arg1 = mModel.facebookMsg;
			arg2 = articleURL;
			break;
		case SEND_SUPPORT_EMAIL:
			type = 0;
			arg1 = mModel.supportMessage; 
			arg2 = mModel.supportSubject; // subject
			arg3 = mModel.supportEmail;
			break;
		case SHARE:
			type = 4;
			arg1 = mModel.shareMsg;
			if (TextUtils.isEmpty(arg1)) {
				arg1 = articleURL;
			} else {
				// if share message is not empty, the public url is appended to it
				if (!TextUtils.isEmpty(articleURL)) {
					arg1 += "\n" + articleURL;
				}
			}
			break;
		case WHATSAPP:
			type = 3;
			arg1 = mModel.whatsAppMsg;
			break;
		case SHARE_APP_TWITTER:
			type = 2;
			arg1 = mModel.twitterMsgApp;
			arg2 = mModel.publisherUrl;
			break;
		case SHARE_APP_EMAIL:
			type = 0;
			arg1 = mModel.emailMsgApp; 
			arg2 = mModel.emailSubjectApp; // subject
			break;
		case SHARE_APP_FACEBOOK:
			type = 1;
			arg1 = mModel.facebookMsgApp;
			arg2 = mModel.publisherUrl;
			break;
		case SHARE_APP_WHATSAPP:
			type = 3;
			arg1 = mModel.whatsAppMsgApp;
			arg2 = mModel.publisherUrl;
			break;
		case SHARE_APP:
			type = 4;
			arg1 = mModel.shareMsgApp;
			if (TextUtils.isEmpty(arg1)) {
				arg1 = articleURL;
			}
			break;
		case SHARE_SCREENSHOT_FACEBOOK:
			type = 1;
			shareScreenshot = true;
			break;
		case SHARE_SCREENSHOT_TWITTER:
			type = 2;
			shareScreenshot = true;
			break;
		case SHARE_SCREENSHOT_INSTAGRAM:
			type = 5;
			shareScreenshot = true;
			break;
		case SHARE_SCREENSHOT_GALLERY:
			type = 6;
			shareScreenshot = true;
			break;
		case SHARE_SCREENSHOT_EMAIL:
			type = 0;
			shareScreenshot = true;
			break;
		case SHARE_SCREENSHOT:
			type = 4;
			shareScreenshot = true;
			break;
		case SHARE_LAST_URL:
			type = 4;
			arg1 = ContainerUtils.getWebUrl(mNormalPageContainer);
			break;
		}
		
		// No task for the type means nothing is shared; a missing target application shows that
		// task's message, if it has one.
		final ShareTask task = ShareTask.create(mContext, type);
		if (task != null) {
			if (!task.checkApplication()) {
				AppMessage message = task.getAppMessage();
				if (message != null) {
					openMessageBox(message, null);
				}
			} else if (shareScreenshot) {
				// The screenshot is taken from the named panel when panelId is set, otherwise from
				// the article's picture tag (the node's tag or tag 5), preferring the large cached
				// file over the small one.
				String message = mModel.formatStringWithFields(node.screenshotMsg, article, collection, false);
				Bitmap bitmap = null;
				if (node.panelId > 0) {
					SimplePanelContainerView view = ContainerUtils.findPanel(this, node.panelId);
					if (view != null) {
						bitmap = view.takeScreenshot();
					}
				} else if (node.article != null) {
					Data data = mModel.getData(node.article);
					if (data != null) {
						Picture picture = Picture.create(data.getTagValue(node.tagId > 0 ? node.tagId : 5));
						if (picture != null) {
							BitmapLoader loader = mManager.findLargePicture(picture.hash);
							if (loader == null) {
								loader = mManager.findSmallPicture(picture.hash);
							}
							if (loader != null) {
								bitmap = BitmapFactory.decodeFile(loader.getFile().getPath());
							}
						}
					}
				}
				if (bitmap != null) {
					// Type 6 saves only after the user confirms and then reports success in
					// another message box.
					if (type == 6) {
						final Bitmap finalBitmap = bitmap;
						openConfirmMessageBox(AppMessage.SCREENSHOT_WILL_SAVE, null, new Runnable() {
							@Override
							public void run() {
								boolean result = task.shareScreenshot(finalBitmap, node.screenshotMsg);
								if (result) {
									openMessageBox(AppMessage.SCREENSHOT_SAVED, null);
								}
							}
						});
					} else {
						task.shareScreenshot(bitmap, message);
					}
				}
			} else {
				// Format all text args
				arg1 = mModel.formatStringWithFields(arg1, article, collection, type == 0);
				arg2 = mModel.formatStringWithFields(arg2, article, collection, false);
				arg3 = mModel.formatStringWithFields(arg3, article, collection, false);
				task.shareMessage(arg1, arg2, arg3);
			}
		}
	}
	
	/**
	 * Acts on the normal page's web view; a page-back command without history or web view falls
	 * back to going back a page.
	 */
	private void handleBrowserCommand(Command cmd) {
		UIContainerView.ViewWeb webView = ContainerUtils.findWebView(mNormalPageContainer);
		MyWebView web = webView != null ? webView.getWeb() : null;
		switch (cmd) {
		case BROWSER_NEXT:
			if (web != null) {
				web.goForward();
			}
			break;
		case BROWSER_PREV:
			if (web != null) {
				web.goBack();
			}
			break;
		case BROWSER_PAGE_BACK:
			if (web != null && web.canGoBack()) {
				web.goBack();
			} else {
				backPage(true);
			}
			break;
		case BROWSER_REFRESH:
			if (web != null) {
				web.reload();
			}
			break;
		}
	}
	
	/**
	 * On a valid SKU the chosen add-quantity goes into the cart before the follow-up page opens,
	 * and all views refresh so cart fields are current; an invalid SKU shows its error message
	 * instead.
	 */
	private void addToCart(TouchNodeAddToCart node) {
		Cart cart = Cart.getInstance();
		Data.SkuResponse response = node.data.getSku();
		if (response.errorMessage == null) {
			int quantity = (Integer) FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY).getValue();
			cart.addProduct(node.data, response.summary, response.value, quantity);
			// we don't open current product, but open a new page, from which user can goto page with product
			// (built in the background: the product is in the cart before)
			openPage(OpenPageBody.newBuilder(node.pageId).build());
			refreshAll();
			openMessageBox(AppMessage.CART_ADDED, null);
		} else {
			openMessageBox(response.errorMessage, response.errorExtra);
		}
	}
	
	/**
	 * Only one payment may run; node type 1 uses card payment, any other type the other payment.
	 * An empty cart does nothing. Missing fields are joined for the fill message, for example Name
	 * and City give "Name, City". Invalid shipping stops silently.
	 */
	private void checkoutPayment(TouchNodeCheckout node) {
		if (mCurrentPayment == null) {
			final PaymentBase payment;
			if (node.type == 1) {
				payment = new PaymentCreditCard();
			} else {
				payment = new PaymentPayPal();
			}
			
			// nothing to purchase in an empty cart
			if (!Cart.getInstance().isEmpty()) {
				List<String> notPassFields = payment.getEmptyFields();
				if (notPassFields.size() > 0) {
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < notPassFields.size(); i++) {
						if (i > 0) {
							builder.append(", ");
						}
						builder.append(notPassFields.get(i));
					}
					openMessageBox(AppMessage.CART_FILL, builder.toString());
				} else if (FieldManager.getInstance().isShippingValid()) {
					mCurrentPayment = payment;
					payment.setListener(new PaymentListener() {
	
						// Payment callbacks are routed through mHandler so the waiting dialog and
						// result handling run on the handler's looper.
						@Override
						public void showWaitingDialog() {
							mHandler.sendEmptyMessage(SHOW_WAITING);
						}
	
						@Override
						public void hideWaitingDialog() {
							mHandler.sendEmptyMessage(HIDE_WAITING);
						}
	
						@Override
						public void success(String orderId) {
							// The payment reference is cleared before the result message so a new
							// checkout is possible right away.
							mCurrentPayment = null;
							mHandler.sendMessage(mHandler.obtainMessage(PAYMENT_SUCCESS, node.pageId, 0, orderId));
						}
	
						@Override
						public void error(String msg) {
							mCurrentPayment = null;
							mHandler.sendMessage(mHandler.obtainMessage(PAYMENT_ERROR, msg));
						}
						
					});
					payment.doPayment();
				}
			}
		}
	}
	
	/**
	 * Each part of the semicolon-separated list is handled in order with the same article, for
	 * example "a;b" runs a then b.
	 */
	public void handleCommandsSequence(String commands, String articleId) {
		String[] commandsArray = commands.split(";");
		for (String command: commandsArray) {
			handleCommandUrl(command, articleId);
		}
	}
	
	/**
	 * Unparsable URLs or URLs without a command are ignored. Plug-in commands go to their plug-in.
	 * A command that names an article by base id downloads that article first and only continues
	 * if an id is found; other commands become a touch node directly.
	 */
	public void handleCommandUrl(String url, String articleId) {
		final CmdData cmdData = CmdData.create(url, articleId);
		if (cmdData != null && cmdData.command != null) {
			cmdData.convert(mModel, mPageStack.getCurrentPage().article);
			if (cmdData.plugIn != null && cmdData.command == Command.PLUGIN ) {
				handleTouchNode(new TouchNodePlugin(new Rect(), 1, 0, cmdData.plugIn, null, cmdData.articleId, cmdData.link));
			} else if (cmdData.article != null && cmdData.articleId == null) {
				mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
				mModel.downloadArticle(cmdData.article, new CompleteListener() {
					
					@Override
					public void complete() {
						mManager.closeWaitingDialog();
						String articleId = mModel.getArticleIdByBaseId(cmdData.article);
						if (articleId != null) {
							TouchNode node = PageUITree.createCommandTouchNode(cmdData.command, cmdData.link, articleId, cmdData.pageNumber, mModel);
							if (node != null) {
								handleTouchNode(node);
							}
						}
					}
				});
			} else {
				TouchNode node = PageUITree.createCommandTouchNode(cmdData.command, cmdData.link, cmdData.articleId, cmdData.pageNumber, mModel);
				if (node != null) {
					handleTouchNode(node);
				}
			}
		}
	}
	
	// spread pinch not supported
	public void handleSpreadPinchNode(TouchNode node, boolean isSpread) {
	}
	
	/**
	 * Flings shorter than 20 are ignored; a long fling pages the scroll page or closes an
	 * open/close page whose fling direction matches.
	 */
	public void handleFlingTouchNode(TouchNode node, int direction, int distance) {
		if (distance >= 20) {
			if (node instanceof TouchNodeScrollPage) {
				scrollPage(direction);
			} else if (node instanceof TouchNodeOpenClose){
				// close pages on fling
				TouchNodeOpenClose pNode = (TouchNodeOpenClose)node;
				if (pNode.what == 0 && pNode.action == 1 &&
						pNode.fling == direction) {
					closePageById(pNode.id);
				}
			}
		}
	}
	
	/**
	 * Side 0 uses the right sibling and 1 the left one; the scroll direction depends on reading
	 * order, so left-to-right with side 0 gives direction 1. When the collection needs more
	 * articles, they are fetched and the scroll retried through scrollToSiblingPage with flag 15.
	 */
	private void scrollPage(int scrollDirection) {
		OpenPageBody body = null;
		int direction = -1; 
		String collection = null;
		if (scrollDirection == 0) {
			body = mNormalPageContainer.getSiblingPages().getRightPage(); 
			collection = mNormalPageContainer.getSiblingPages().getRightCollectionToLoad();
			direction = mModel.isLeftToRight ? 1 : 0;
		} else if (scrollDirection == 1) {
			body = mNormalPageContainer.getSiblingPages().getLeftPage();
			collection = mNormalPageContainer.getSiblingPages().getLeftCollectionToLoad();
			direction = mModel.isLeftToRight ? 0 : 1;
		}
		// if more articles of the collection have to be loaded, load them and scroll afterwards
		if (collection != null) {
			final int i = direction;
			mManager.showWaitingDialog(TaskRunMode.DIM);
			ExternalCollectionsManager ecm = (ExternalCollectionsManager) ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
			ecm.loadMoreArticles(collection, direction == 1, new ExternalManagers.FetchListener() {
				@Override
				public void onFetchFinished(boolean update) {
					mManager.closeWaitingDialog();
					scrollToSiblingPage(i, 15);
				}
			});
		} else if (body != null) {
			// Pages with paging disabled, or siblings that can only be reached by dragging, are
			// not opened by a fling.
			if (!body.disablePaging) {
				if (!mNormalPageContainer.getSiblingPages().scrollByDrag) {
					openPage(body);
				}
			}
		}
	}

	/**
	 * Handles the touch node at the last touch point
	 * @param node
	 */
	public void handleTouchNode(TouchNode node) {
		// Reuses the last touch point and area, for touch nodes created from commands.
		handleTouchNode(node, mEnv.touchPoint, mEnv.touchArea);
	}

	/**
	 * Performs some page action according to the event
	 * 
	 * @param node
	 * @param point - click point
	 * @param area
	 */
	public void handleTouchNode(final TouchNode node, Point point, Rect area) {
		// While a VAST ad is open, every touch is ignored.
		if (MediaManager.getInstance().isVastOpened()) {
			return;
		}

		// Events 1 and 256 run the full action; other events only open the image viewer for image
		// nodes, handled at the end.
		if (node.event == 1 || node.event == 256) {
			// The touch point, area and clicked article are kept in Environment for code that
			// later opens pages or menus; the animation speed is reset unless the node sets it
			// again.
			mEnv.touchPoint = point;
			mEnv.touchArea = area;
			mEnv.pageAnimationSpeed = -1;
			
			mEnv.clickedArticleId = node.articleId;
			if (node.fromPage != null) {
				mCurrentClickedPage = node.fromPage;
			}
			if (node.analyticsClick != null && !node.overrideAnalyticsClick()) {
				trackEvent(node.analyticsClick, node.articleId);
			}
			
			if (node.soundTap != null) {
				playSound(node.soundTap);
			}
			
			if (node instanceof TouchNodeScrollPanelNumber) {
				TouchNodeScrollPanelNumber pNode = (TouchNodeScrollPanelNumber)node;
				FlipperContainerView fView = ContainerUtils.findFlipper(this, pNode.panelId, node, pNode.numberOfPanel);
				if (fView != null) {
					fView.displayPageByNumber(pNode.number);
					if (pNode.linkToAnotherPage) {
						closeDialogs(false);
					}
				}
			} else if (node instanceof TouchNodeScrollPanelDirection) {
				TouchNodeScrollPanelDirection pNode = (TouchNodeScrollPanelDirection)node;
				FlipperContainerView fView = ContainerUtils.findFlipper(this, pNode.panelId, node, pNode.numberOfPanel);
				if (fView != null) {
					fView.fling(pNode.direction, -1);
				} else {
					ScrollContainerView sView = ContainerUtils.findScroll(this, pNode.panelId);
					if (sView != null) {
						sView.simulateTouch(pNode.direction);
					}
				}
			} else if (node instanceof TouchNodeOpenClose) {
				TouchNodeOpenClose pNode = (TouchNodeOpenClose)node;
				switch (pNode.what) {
				case 0:
					// pages
					switch (pNode.action) {
					// Open action of a page: the page must exist in the current group and
					// orientation.
					case 0:
						Page page = mModel.findPageById(pNode.id, mEnv.group, mEnv.orientation);
						if (page != null) {
							OpenPageBody.Builder builder = OpenPageBody.newBuilder(pNode.id);
							StackItem curStackItem = mPageStack.getCurrentPage();
							
							// A standard page that does not duplicate and is already current is
							// not reopened; only pop pages and dialogs close.
							if (page.type == Page.TYPE_STANDARD && page.duplicateOnScroll == false) {
								// when main page without "duplicate" is already opened,
								// only hide pop pages and dialogs
								if (curStackItem.pageId == pNode.id) {
									mNormalPageContainer.hideUnderPopPages();
									closeDialogs(false);
									break;
								}
							} else {
								// An article without a collection takes the first collection that
								// holds it.
								if (pNode.newId != null && pNode.newCollection == null) {
									pNode.newCollection = mModel.getFirstCollection(pNode.newId);
								}
								// A dialog opened from a floating pop page with floating mode 3
								// first hides the pop pages. Any pop page itself opens right away
								// with the new article and collection and the node's animation
								// speed.
								if (page.type == Page.TYPE_DIALOG && !page.isComboBox && mCurrentClickedPage != null && mCurrentClickedPage.type > Page.TYPE_DIALOG && mCurrentClickedPage.floating == 3) {
									mNormalPageContainer.hideUnderPopPages();
								} else if (page.type > Page.TYPE_DIALOG) {
									builder.updateArticle(pNode.newId).updateCollection(pNode.newCollection);
									// set animation speed before open page
									mEnv.pageAnimationSpeed = pNode.animationSpeed;
									openPage(builder.build());
									break;
								}
							}
							
							// don't open popup if main article or main collection
							// does not change, then only close all opened pop pages
							// and dialogs
							if (curStackItem.pageId == pNode.id && (page.type == Page.TYPE_FLOATING ||
									page.type == Page.TYPE_STANDARD && page.duplicateOnScroll)) {
								boolean sameArt = TextUtils.equals(curStackItem.article, pNode.newId);
								boolean sameColl = TextUtils.equals(curStackItem.collection, pNode.newCollection);
								if (sameArt && sameColl) {
									mNormalPageContainer.hideUnderPopPages();
									closeDialogs(true);
									break;
								} else if (curStackItem.article != null && pNode.newId != null &&
										!curStackItem.article.equals(pNode.newId) &&
										curStackItem.collection != null &&
										pNode.newCollection != null &&
										curStackItem.collection.equals(pNode.newCollection)) {
									boolean next = mModel.getArticleOrder(curStackItem.article, pNode.newId, curStackItem.collection);
									builder.setSlideDirection(next ? 
											(mModel.isLeftToRight ? 0 : 1) :
											(mModel.isLeftToRight ? 1 : 0));
								} else {
									builder.setSlideDirection(1);
								}
							}
							
							// Non-duplicating standard pages keep their article. forgetCollection
							// replaces the collection with the first collection of the new
							// article, or null without one.
							if (pNode.updateBaseValues) {
								if (page.type != Page.TYPE_STANDARD || page.duplicateOnScroll) {
									builder.updateArticle(pNode.newId);
								}
								
								String collection = pNode.newCollection;
								if (pNode.forgetCollection) {
									if (pNode.newId != null) {
										collection = mModel.getFirstCollection(pNode.newId);
									} else {
										collection = null;
									}
								}
								builder.updateCollection(collection);
							}
							mEnv.pageAnimationSpeed = pNode.animationSpeed;
							openPage(builder.build());
						}
						break;
					// Close action: a page id closes that page, -1 closes by page type.
					case 1:
						mEnv.pageAnimationSpeed = pNode.animationSpeed;
						if (pNode.id != -1) {
							closePageById(pNode.id);
						} else {
							closePageByType(pNode.pageType);
						}
						break;
					// Toggle action: opens the page with the new article only when nothing with
					// that id could be closed.
					case 2:
						if (!closePageById(pNode.id)) {
							mEnv.pageAnimationSpeed = pNode.animationSpeed;
							OpenPageBody.Builder builder = OpenPageBody.newBuilder(pNode.id);
							builder.updateArticle(pNode.newId);
							openPage(builder.build());
						}
						break;
					}
					break;
				case 1:
					// panels
					if (pNode.id != -1) {
						mHandler.removeMessages(AUTO_HIDE_PANEL);
						switch (pNode.action) {
						case 0:
							if (mModel.hiddenPanels.show(pNode.id, pNode.article, pNode.collection)) {
								recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.HOUR_GLASS);
								// The auto hide remembers the current container and only hides if
								// the same page is still shown after the delay.
								if (pNode.hideAutomatically) {
									final NormalPageContainer pageContainer = mNormalPageContainer;
									Message message = mHandler.obtainMessage(AUTO_HIDE_PANEL, 
											new Runnable() {
												@Override
												public void run() {
													if (mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection) &&
															pageContainer == mNormalPageContainer) {
														recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
													}
												}
											});
									mHandler.sendMessageDelayed(message, AUTO_HIDE_PANEL_TIMEOUT);
								}
							}
							break;
						case 1:
							if (mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection)) {
								recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
							}
							break;
						// Toggle flips the stored hidden state and always recreates the panel.
						case 2:
							if (mModel.hiddenPanels.isHidden(pNode.id, pNode.article, pNode.collection)) {
								mModel.hiddenPanels.show(pNode.id, pNode.article, pNode.collection);
							} else {
								mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection);
							}
							recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
							break;
						}
					}
					break;
				}
			} else if (node instanceof TouchNodeHyperlink) {
				TouchNodeHyperlink pNode = (TouchNodeHyperlink)node;
				if (pNode.link != null) {
					Uri uri = Uri.parse(pNode.link);
					if (uri.getScheme() == null) {
						pNode.link = "http://" + pNode.link;
					} else if (uri.getScheme().equals("cmd")) {
						// an empty command gets the base id of the article appended after /
						if (pNode.articleId != null && "".equals(uri.getPath())) {
							String baseId = mModel.getArticleBaseId(pNode.articleId); 
							if (baseId != null) {
								pNode.link += "/" + baseId;
							}
						}
					}
				}
				openHyperlink(pNode.link, pNode.internal, pNode.linkedPage, pNode.articleId);
			} else if (node instanceof TouchNodePageGroup) {
				TouchNodePageGroup pNode = (TouchNodePageGroup)node;
				switchPageGroup(pNode.group);
			} else if (node instanceof TouchNodeReplaceArticle) {
				TouchNodeReplaceArticle pNode = (TouchNodeReplaceArticle)node;
				replaceArticle(pNode.panelId, pNode.panelArticle, pNode.article);
			} else if (node instanceof TouchNodeOpenPage) {
				// The page is found by its page number in the current group and orientation.
				TouchNodeOpenPage pNode = (TouchNodeOpenPage)node;
				openPage(OpenPageBody.newBuilder(mModel.findMagazinePageByNumber(pNode.pageNumber, 
						mEnv.group, mEnv.orientation)).build());
				
			} else if (node instanceof TouchNodeEdition) {
				// Action 0 opens, 1 archives and 2 downloads the edition; the node is deactivated
				// before the download starts.
				TouchNodeEdition pNode = (TouchNodeEdition) node;
				if (pNode.url != null) {
					switch (pNode.action) {
					case 0:
						mManager.openTemplate(pNode.url, false);
						break;
					case 1:
						mManager.archiveTemplate(pNode.url);
						break;
					case 2:
						pNode.active = false;
						mManager.downloadTemplate(pNode.url);
						break;
					}
				}
			} else if (node instanceof TouchNodeEpub) {
				// Same actions as editions, but action 0 opens the book inside the given template
				// page.
				TouchNodeEpub pNode = (TouchNodeEpub) node;
				if (pNode.url != null) {
					switch (pNode.action) {
					case 0:
						openEpub(pNode.url, pNode.link, pNode.articleId);
						break;
					case 1:
						mManager.archiveEpub(pNode.url);
						break;
					case 2:
						pNode.active = false;
						mManager.downloadEpub(pNode.url);
						break;
					}
				}
			} else if (node instanceof TouchNodeBuyRemote) {
				// The node's plug-in is tried first; if there is none or it returns false, the
				// portal purchase runs. On success the click is tracked, dialogs close, the page
				// refreshes and the linked page opens when its id is positive.
				final TouchNodeBuyRemote pNode = (TouchNodeBuyRemote)node;
				boolean result = pNode.plugin != null ? pNode.plugin.purchaseProduct(pNode.sku) : false;
				if (!result) {
					Portal.getInstance().purchaseProduct(pNode.sku, new Portal.ActionListener() {
						@Override
						public void onFinished(boolean success) {
							if (success) {
								trackEvent(node.analyticsClick, node.articleId);
								closeDialogs(false);
								refreshNormalPage();
								if (pNode.link > 0) {
									openPage(pNode.link, null);
								}
							}
						}
					});
				}
			} else if (node instanceof TouchNodeImage) {
				TouchNodeImage pNode = (TouchNodeImage)node;
				openImageViewer(pNode.id, pNode.hash);
			} else if (node instanceof TouchNodeShare) {
				handleShareNode((TouchNodeShare)node);
			} else if (node instanceof TouchNodeAddToCart) {
				addToCart((TouchNodeAddToCart)node);
			} else if (node instanceof TouchNodeCheckout) {
				checkoutPayment((TouchNodeCheckout)node);
			} else if (node instanceof TouchNodeComboBox) {
				// Only combos with more than one value show a picker. Choosing the current value
				// does nothing; otherwise fields refresh by the field's name or all fields.
				TouchNodeComboBox pNode = (TouchNodeComboBox)node;
				final ICombo combo = pNode.combo;
				if (combo.getValuesSet() != null && combo.getValuesSet().size() > 1) {
					mCurrentDialog = new ComboBoxDialog(mContext, combo, new ComboBoxDialog.OnValueSelectListener() {
						@Override
						public void onSelect(FieldComboItem value) {
							if (combo.getValue() != value) {
								combo.setValue(value);
								if (combo instanceof FieldBase) {
									updateCartFields(((FieldBase)combo).name);
								} else {
									updateCartFields(null);
								}
							}
						}
					});
					mCurrentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mCurrentDialog = null;
						}
					});
					mCurrentDialog.show();
				}
				
			} else if (node instanceof TouchNodePhotoVideo) {
				TouchNodePhotoVideo pNode = (TouchNodePhotoVideo)node;
				mManager.takePhotoVideo(pNode.photo, pNode.number);
			} else if (node instanceof TouchNodeSearch) {
				performSearch((TouchNodeSearch) node);
			} else if (node instanceof TouchNodeSelectPageComboBox) {
				// The page dialog is always canceled; everything refreshes only if the value was
				// set.
				final TouchNodeSelectPageComboBox pNode = (TouchNodeSelectPageComboBox) node;
				EditionModel.PageComboValue comboValue = mModel.getPageComboValue(pNode.pageId);
				final boolean success = comboValue != null && comboValue.setValue(pNode.level, pNode.articleId);
				mMagDialogs.cancelPageDialog(false, new CompleteListener() {
					@Override
					public void complete() {
						if (success) {
							refreshAll();
						}
					}
				});
			} else if (node instanceof TouchNodeCheckBox) {
				// The state is read before the group reset, so the box is set to the opposite of
				// its old value: clicking a checked box in a group leaves the whole group
				// unchecked.
				TouchNodeCheckBox pNode = (TouchNodeCheckBox)node;
				boolean checked = pNode.field.isChecked();
				if (pNode.group != -1) {
					ContainerUtils.resetCheckboxes(this, pNode.group);
				}
				pNode.field.setChecked(!checked);
				ContainerUtils.dynamicFocusChanged(this, 9);
			} else if (node instanceof TouchNodePlayVideo) {
				TouchNodePlayVideo pNode = (TouchNodePlayVideo)node;
				ContainerUtils.playVideo(this, pNode.uiNodeVideo);
			} else if (node instanceof TouchNodePlugin) {
				TouchNodePlugin pNode = (TouchNodePlugin)node;
				pNode.plugin.action(pNode.articleId, pNode.pluginParameter, pNode.link);
			} else if (node instanceof TouchNodeMediaPlay) {
				// A watch limit of 0 shows the plug-in message; if playback is refused, the
				// country message shows and the page goes back.
				if (Preferences.getInstance().getWatchLimit() == 0) {
					openMessageBox(AppMessage.PLUGIN_MESSAGE, null);
				} else if (!MediaManager.getInstance().playMedia((TouchNodeMediaPlay)node)) {
					openMessageBox(AppMessage.VIDEO_COUNTRY, null);
					backPage(true);
				}
			} else if (node instanceof TouchNodeCommand) {
				TouchNodeCommand pNode = (TouchNodeCommand)node;
				
				if (pNode.command != null) {
					switch (pNode.command) {
					case BROWSER_NEXT:
					case BROWSER_PREV:
					case BROWSER_REFRESH:
					case BROWSER_PAGE_BACK:
						handleBrowserCommand(pNode.command);
						break;
					// Left and right are mapped to sibling sides by reading direction; both use
					// flag 15.
					case SCROLL_PAGE_LEFT:
						scrollToSiblingPage(mModel.isLeftToRight ? 0 : 1, 15);
						break;
					case SCROLL_PAGE_RIGHT:
						scrollToSiblingPage(mModel.isLeftToRight ? 1 : 0, 15);
						break;
					case BACK_PAGE:
						backPage(true);
						break;
					case GET_LATEST_EDITION:
						mManager.updateCurrentTemplate();
						break;
					// Article navigation uses flag 9 and in-collection navigation flag 4, with
					// side 1 for next and 0 for previous.
					case NEXT_ARTICLE:
						scrollToSiblingPage(1, 9);
						break;
					case PREV_ARTICLE:
						scrollToSiblingPage(0, 9);
						break;
					case NEX_COL_ARTICLE:
						scrollToSiblingPage(1, 4);
						break;
					case PREV_COL_ARTICLE:
						scrollToSiblingPage(0, 4);
						break;
					// The node's data is the field; after clearing, fields refresh by its name.
					case CLEAR_FIELD:
						FieldBase field = (FieldBase)pNode.data;
						field.clear();
						updateCartFields(field.name);
						break;
					// The node's data is the page id to suppress; open dialogs and the
					// interstitial close at once.
					case DONT_SHOW_PAGE:
						int pageId = (Integer)pNode.data;
						Preferences.getInstance().dontShowPage(pageId);
						closeDialogs(false);
						if (mInterstitialPageDialog != null) {
							mInterstitialPageDialog.cancel(false);
							mInterstitialPageDialog = null;
						}
						break;
					case LOGIN:
						Portal.getInstance().login(null);
						break;
					case LOGOUT:
						openConfirmMessageBox(AppMessage.PORTAL_LOGOUT, null, new Runnable() {
							@Override
							public void run() {
								Portal.getInstance().logout(null);
							}
						});
						break;
					case FACEBOOK_LOGIN:
						if (NewManager.getInstance().getFacebook() != null) {
							NewManager.getInstance().getFacebook().customLogin();
						}
						break;
					case FACEBOOK_LOGOUT:
						openConfirmMessageBox(AppMessage.PORTAL_LOGOUT, null, new Runnable() {
							@Override
							public void run() {
								if (NewManager.getInstance().getFacebook() != null) {
									NewManager.getInstance().getFacebook().customLogout();
								}
							}
						});
						break;
					case ENTER_PROM_CODE:
						enterPromCode();
						break;
					// Switches to the group the model names as next for the current page.
					case TOGGLE_GROUPS:
						int nextGroup = mModel.getNextPageGroup(mPageStack.getCurrentPageId(), mEnv.group);
						switchPageGroup(nextGroup);
						break;
					case REMOVE_FROM_CART:
						if (Cart.getInstance().removeProduct((String)pNode.data)) {
							updateCartFields(null);
							refreshAll();
							openMessageBox(AppMessage.CART_DELETED, null);
						}
						break;
					case HEBREW:
						mManager.getContext().toggleHebrewAlignment();
						refreshAll();
						break;
					case RESTORE_PURCHASES:
						Billing.getInstance().refreshFromServer();
						break;
					case ADD_TO_FAVOURITES:
						Data data = mModel.getData((String) pNode.data);
						if (data != null) {
							if (mModel.getFavorites().addItem(data)) {
								openMessageBox(AppMessage.FAVORITES_ADDED, null);
								if (mNormalPageContainer.getPage().hasFavorites) {
									refreshNormalMainPage();
								}
							}
						}
						break;
					case REMOVE_TO_FAVOURITES:
						if (mModel.getFavorites().removeItem((String) pNode.data)) {
							openMessageBox(AppMessage.FAVORITES_REMOVED, null);
							if (mNormalPageContainer.getPage().hasFavorites) {
								refreshNormalMainPage();
							}
						}
						break;
					case TOGGLE_FAVOURITES:
						data = mModel.getData((String) pNode.data);
						if (data != null) {
							if (mModel.getFavorites().toggle(data)) {
								openMessageBox(AppMessage.FAVORITES_ADDED, null);
							} else {
								openMessageBox(AppMessage.FAVORITES_REMOVED, null);
							}
							ContainerUtils.dynamicFocusChanged(this, 0);
							if (mNormalPageContainer.getPage().hasFavorites) {
								refreshNormalMainPage();
							}
						}
						break;
					case CLEAR_SEARCH:
						String query = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
						if (query != null && query.length() > 0) {
							FieldManager.getInstance().setFieldValue(FieldName.SEARCH, null);
							mModel.clearSearch();
							updateCartFields(FieldName.SEARCH.key);
							refreshNormalMainPage();
						}
						break;
					// The passwords are compared only when a confirm field is shown; a mismatch
					// shows a message and skips registration. After success the node's data gives
					// the page to open if positive.
					case REGISTER_USER:
						if (ContainerUtils.isKeyFieldDisplayed(this, FieldName.CONFIRM_PASSWORD.key)) {
							String password = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();
							String confirmPassword = FieldManager.getInstance().getCommonField(FieldName.CONFIRM_PASSWORD).getString();
							if (!TextUtils.equals(password, confirmPassword)) {
								openMessageBox(AppMessage.PORTAL_MISMATCH, null);
								break;
							}
						}

						Portal.getInstance().register(new Portal.ActionListener() {
							@Override
							public void onFinished(boolean success) {
								if (success) {
									closeDialogs(false);
									refreshNormalPage();
									
									int link = (Integer) pNode.data;
									if (link > 0) {
										openPage(link, null);
									}
								}
							}
						});
						break;
					// Same check as registration, but the new password is compared with the
					// confirmation.
					case UPDATE_USER:
						if (ContainerUtils.isKeyFieldDisplayed(this, FieldName.CONFIRM_PASSWORD.key)) {
							String password = FieldManager.getInstance().getCommonField(FieldName.NEW_PASSWORD).getString();
							String confirmPassword = FieldManager.getInstance().getCommonField(FieldName.CONFIRM_PASSWORD).getString();
							if (!TextUtils.equals(password, confirmPassword)) {
								openMessageBox(AppMessage.PORTAL_MISMATCH, null);
								break;
							}
						}
						Portal.getInstance().updateUser(null);
						break;
					// The node's data, when present, is an article whose text is static upload
					// text and whose link is the page opened afterwards.
					case UPLOAD_FORM:
						Article article = (pNode.data != null) ? (Article) pNode.data : null;
						if (article != null) {
							doUpload(article.text, article.link);
						} else {
							doUpload(null, -1);
						}
						break;
					// Confirm closes the message box and runs its stored action once.
					case CONFIRM:
						mMagDialogs.cancelMessageBox(false);
						if (mConfirmRunnable != null) {
							mConfirmRunnable.run();
							mConfirmRunnable = null;
						}
						break;
					// Notifications are toggled and the new state shown in a message box.
					case MANAGE_PUSHES:
						boolean enabled = !Preferences.getInstance().arePushesEnabled();
						Preferences.getInstance().enablePushes(enabled);
						ContainerUtils.dynamicFocusChanged(this, 2);
						
						openMessageBox(enabled ? AppMessage.NOTIFICATION_ON : AppMessage.NOTIFICATION_OFF, null);
						break;
					case PDF_FIT_WIDTH:
						ContainerUtils.fitPdfByWidth(mNormalPageContainer);
						break;
					case PDF_FIT_PAGE:
						ContainerUtils.fitPdfByPage(mNormalPageContainer);
						break;
					// The node's data is the page id of the combo whose filter is applied.
					case FILTER_COMBO_BOX:
						if (mModel.getPageComboValue((Integer) pNode.data).applyFilter()) {
							refreshAll();
						}
						break;
					case PLAY_STOP:
						MediaManager.getInstance().stopMedia();
						break;
					case PLAY_NEXT:
						MediaManager.getInstance().playNextMedia(true);
						break;
					case PLAY_PREV:
						MediaManager.getInstance().playPrevMedia(true);
						break;
					case PLAYER_SEEK_TO_START:
						MediaManager.getInstance().seekToStart();
						break;
					// The node's data is the page id to zoom; a value of 0 or less means the
					// current page. A changed zoom recreates the dialog if that page is the
					// dialog, otherwise the normal page.
					case INCREASE_FONT:
					case DECREASE_FONT:
						pageId = (Integer) pNode.data;
						if (pageId <= 0) {
							pageId = mPageStack.getCurrentPageId();
						}
						boolean result;
						
						if (pNode.command == Command.INCREASE_FONT) {
							result = mEnv.increaseZoom(pageId);
						} else {
							result = mEnv.decreaseZoom(pageId);
						}
						
						if (result) {
							if (pageId == mPageStack.getDialogPageId()) {
								// refresh page dialog for correct font resize
								mMagDialogs.recreateOpenedDialog();
							} else {
								// recreate normal mag page for correct font resize
								refreshNormalPage();
							}
						}
						break;
					// The node's data gives the numeric argument of the download.
					case DOWNLOAD_MEDIA:
						if (pNode.articleId != null) {
							MediaManager.getInstance().download(pNode.articleId, (Integer) pNode.data);
						}
						break;
					case DELETE_DOWNLOADED_MEDIA:
						if (pNode.articleId != null) {
							openConfirmMessageBox(AppMessage.DOWNLOAD_REMOVE, null, new Runnable() {
								@Override
								public void run() {
									closeDialogs(false);
									MediaManager.getInstance().deleteDownloaded(pNode.articleId);
								}
							});
						}
						break;
					case DOWNLOAD_SHUFFLE:
						MediaManager.getInstance().shuffle();
						break;
					case SELECT_ARTICLE:
						selectArticle(pNode.articleId);
						break;
					// Contact details come from article tags 3, 4, 10, 9 and 1; without a phone
					// tag the last link text kept in Environment is used.
					case CREATE_CONTACT:
						data = mModel.getData(pNode.articleId);
						String cFirstName = data != null ? data.getTagValue(3) : null;
						String cLastName = data != null ? data.getTagValue(4) : null;
						String cCompany = data != null ? data.getTagValue(10) : null;
						String cPhone = data != null ? data.getTagValue(9) : null;
						if (cPhone == null) {
							cPhone = mEnv.hrefText;
						}
						String cEmail = data != null ? data.getTagValue(1) : null;
						mManager.getContext().createContact(cFirstName, cLastName, cCompany, cPhone, cEmail, null);
						break;
					// Tag 1 of the article is parsed as the book page number and opened without
					// keeping dialogs.
					case JUMP_TO_PAGE:
						if (mEpubBook != null) {
							data =mModel.getData(pNode.articleId);
							if (data != null) {
								int bookNumber = Integer.parseInt(data.getTagValue(1));
								openEpubPage(bookNumber, false);
							}
						}
						break;
					case TOGGLE_BOOKMARK:
						if (mEpubBook != null) {
							mEpubBook.toggleToBookmarks(pNode.articleId);
							ContainerUtils.dynamicFocusChanged(this, 11);
						}
						break;
					// Group 2 is stored as the night setting; the book settings update before all
					// pages are rebuilt in the new group.
					case SWITCH_BETWEEN_DAY_AND_NIGHT:
						if (mEpubBook != null) {
							int group = (Integer)pNode.data;
							if (mEnv.group != group) {
								mEnv.group = group;
								Preferences.getInstance().setEpubNight(mEnv.group == 2);
								mEpubBook.updateSettings();
								recreateAll(null);
							}
						}
						break;
					// Only a different font reloads the book, keeping the dialog open, and
					// recreates the dialog.
					case SELECT_FONT:
						if (mEpubBook != null) {
							String font = (String)pNode.data;
							String oldFont = Preferences.getInstance().getFontName();
							if (!font.equals(oldFont)) {
								Preferences.getInstance().setFontName(font);
								updateBook(true);
								mMagDialogs.recreateOpenedDialog();
							}
						}
						break;
					// The animation choice changes how pages are built, so dialogs close and
					// everything is rebuilt.
					case SELECT_ANIMATION:
						Preferences.getInstance().selectAnimation((String)pNode.data);
						ContainerUtils.dynamicFocusChanged(this, 12);
						closeDialogs(false);
						recreateAll(null);
						break;
					// Notes are read from the notes field after the dialog closes and stored in
					// the book.
					case SET_EPUB_NOTE:
						if (mEpubBook != null) {
							closeDialogs(false);
							
							String notes = FieldManager.getInstance().getCommonField(FieldName.NOTES).getString();
							mEpubBook.setNotes(notes);
						}
						break;
					// After the book search completes, the dialog showing results is recreated or,
					// without one, the main page.
					case SEARCH_EPUB:
						query = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
						if (mEpubBook != null) {
							mEpubBook.search(query, new CompleteListener() {
								@Override
								public void complete() {
									if (!mMagDialogs.recreateOpenedDialog()) {
										refreshNormalMainPage();
									}
								}
							});
						}
						break;
					// Font changes are applied only if the book accepted them; the book reloads
					// while keeping the dialog open.
					case EPUB_DECREASE_FONT:
					case EPUB_INCREASE_FONT:
						if (mEpubBook != null) {
							if (pNode.command == Command.EPUB_INCREASE_FONT) {
								result = mEpubBook.increaseFont();
							} else {
								result = mEpubBook.decreaseFont();
							}
							if (result) {
								updateBook(true);
								mMagDialogs.recreateOpenedDialog();
							}
						}
						break;
					case EDITION_QUICK_REFRESH:
						mManager.quickUpdateTemplate();
						break;
					// Cart changes refresh fields and all pages only when the cart reports a
					// change.
					case INCREMENT_QUANTITY:
						if (Cart.getInstance().incrementProductQuantity((String)pNode.data)) {
							updateCartFields(null);
							refreshAll();
						}
						break;
					case DECREMENT_QUANTITY:
						if (Cart.getInstance().decrementProductQuantity((String)pNode.data)) {
							updateCartFields(null);
							refreshAll();
						}
						break;
					case INCREMENT_ADD_QUANTITY:
						FieldCommon quantityField = FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY);
						quantityField.setValue((Integer) quantityField.getValue() + 1);
						refreshOpenedPage();
						break;
					// The add-quantity field never goes below 0; at 0 the decrement does nothing.
					case DECREMENT_ADD_QUANTITY:
						quantityField = FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY);
						int quantity = (Integer) quantityField.getValue();
						if (quantity > 0) {
							quantityField.setValue(quantity - 1);
							refreshOpenedPage();
						}
						break;
					// An empty cart shows no confirmation; otherwise products are cleared only
					// after the user confirms.
					case CART_CLEAR:
						if (!Cart.getInstance().isEmpty()) {
							openConfirmMessageBox(AppMessage.CART_CLEAR, null, new Runnable() {
								@Override
								public void run() {
									Cart.getInstance().clearProducts();
									updateCartFields(null);
									refreshAll();
								}
							});
						}
						break;
					}
				}
			}
		} else if ((node.event & (2 | 4)) != 0 && node instanceof TouchNodeImage) {
			TouchNodeImage pNode = (TouchNodeImage)node;
			openImageViewer(pNode.id, pNode.hash);
		}
	}

	/**
	 * Does upload of the user data to server, with static text and page to open after upload
	 * 
	 * @param text
	 * @param link
	 */
	public void doUpload(CharSequence text, final int link) {
		// Uploading goes in two steps: checking for errors and uploading
		List<String> notPassFields = new ArrayList<String>();
		List<FieldBase> fieldsToUpload = new ArrayList<FieldBase>();
		
		/**
		 * Here we upload on panel that is an opened one.
		 */
		ContainerUtils.prepareUpload(getOpenedContainer(), notPassFields, fieldsToUpload);
		fieldsToUpload.addAll(FieldManager.getInstance().getSelectionFields());
		fieldsToUpload.add(FieldManager.getInstance().getField(FieldName.RECORD_ID));

		if (notPassFields.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < notPassFields.size(); i++) {
				if (i > 0) {
					builder.append(", ");
				}
				builder.append(notPassFields.get(i));
			}
			
			openMessageBox(AppMessage.CART_FILL, builder.toString());
		} else {
			String staticText = null;
			if (text != null) {
				String articleId = mPageStack.getCurrentPage().article;
				String collection = mPageStack.getCurrentPage().collection;
				staticText = mModel.formatStringWithFields(text.toString(), articleId, collection, false);
			}
			
			/*
			 * Form collection should be cleared, because some data will be changed
			 */
			Portal.getInstance().upload(staticText, fieldsToUpload, new Portal.ActionListener() {
				@Override
				public void onFinished(boolean success) {
					if (success) {
						closeDialogs(false);
						
						// After a successful upload the DO_GOOD manager cache is cleared so changed
						// records are fetched again.
						BaseDataManager dm = ExternalManagers.get(ExternalManagers.DO_GOOD, false);
						if (dm != null) {
							dm.clearCache();
						}
						ContainerUtils.clearFieldsOnUpload(getOpenedContainer());
						refreshNormalPage();
						
						if (link != -1) {
							openPage(link, null);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Selection is stored under the parent article's base id, so an article without a base id or a
	 * parent with one cannot be selected.
	 */
	public void selectArticle(String articleId) {
		if (articleId != null) {
			Data data = mModel.getData(articleId);
			if (data != null && data.baseId != null && data.parentId != null) {
				Data parentData = mModel.getData(data.parentId);
				if (parentData != null && parentData.baseId != null) {
					FieldManager.getInstance().selectArticle(parentData.baseId, data.baseId);
					ContainerUtils.dynamicFocusChanged(this, 10);
					updateCartFields(null);
				}
			}
		}
	}
	
	/**
	 * Mirrors selectArticle: true only if the parent's stored selection equals this article's base
	 * id.
	 */
	public boolean isArticleSelected(String articleId) {
		if (articleId != null) {
			Data data = mModel.getData(articleId);
			if (data != null && data.baseId != null && data.parentId != null) {
				Data parentData = mModel.getData(data.parentId);
				if (parentData != null && parentData.baseId != null) {
					String selectedArticle = FieldManager.getInstance().getSelectedArticle(parentData.baseId);
					return TextUtils.equals(selectedArticle, data.baseId);
				}
			}
		}
		return false;
	}

	/**
	 * Open hyperlink, according to codition and link
	 * @param link
	 * @param internal
	 * @param linkedPage
	 * @param article - article that requested to open page. Sometimes it is not the same as
	 * current article, and when we click on link, we need to replace parameters for this set 
	 * @return true if page was opened, false otherwise
	 */
	public boolean openHyperlink(String link, boolean internal, int linkedPage, String article) {
		// Every URL replacement key found in the link is replaced first. A link matching a web
		// view prefix returns true with no further action here; a link matching a browser prefix
		// opens in the browser before field formatting. Other links get fields resolved and are
		// URL-encoded, then dispatched by prefix or scheme. Returns false for a null link, a link
		// without a scheme, or an internal link already shown.
		boolean handled = true;
		if (link != null) {
			for (String replaceKey : mModel.urlReplacements.keySet()) {
				if (link.contains(replaceKey)) {
					String replacement = mModel.urlReplacements.get(replaceKey);
					link = link.replace(replaceKey, replacement);
				}
			}
			
			/**
			 * If we have a list of white list urls to open in webview, then we should cancel
			 * here before editing the link
			 */
			if (mModel.urlForWebView != null) {
				for (String prefix: mModel.urlForWebView) {
					if (link.startsWith(prefix)) {
						return true;
					}
				}
			}
			
			/**
			 * If we have list of white list urls to open in browser, then we should open them
			 * and cancel before editing the link
			 */
			if (mModel.urlForBrowser != null) {
				for (String prefix: mModel.urlForBrowser) {
					if (link.startsWith(prefix)) {
						mManager.getContext().openBrowser(link);
						return true;
					}
				}
			}
			
			if (article == null) {
				article = mPageStack.getCurrentPage().article;
			}
			String collection = mPageStack.getCurrentPage().collection;
			
			// edit url
			link = mModel.formatStringWithFields(link, article, collection, false);
			link = Utils.encodeURL(link);
			
			// telprompt is tested before tel because it also starts with "tel"; "telprompt:123" is
			// called as "tel:123".
			if (link.startsWith("telprompt")) {
				link = link.replaceFirst("telprompt", "tel");
				mManager.getContext().call(link);
			} else if (link.startsWith("tel")) {
				mManager.getContext().call(link);
			} else if (link.startsWith("fb")) {
				// If no application opens the link and a linked page is set, that page opens
				// instead.
				if (!mManager.getContext().openBrowser(link)) {
					if (linkedPage != -1) {
						// open linked page
						openPage(OpenPageBody.newBuilder(linkedPage).build());
					}
				}
			} else if (link.startsWith("whatsapp")) {
				mManager.getContext().openBrowser(link);
			} else if (link.startsWith("mailto")) {
				mManager.getContext().openBrowser(link);
			} else {
				Uri uri = Uri.parse(link);
				String scheme = uri.getScheme();
				if (scheme == null) {
					handled = false;
				} else if (Utils.isVideoUri(uri)) {
					// Video links play in the template's video page when one is set and there is
					// an article; otherwise an external video activity starts.
					if (mModel.videoPlayerPage > 0 && article != null) {
						MediaManager.getInstance().stopMedia();
						openPage(OpenPageBody.newBuilder(mModel.videoPlayerPage).updateArticle(article).setHtmlLink(link).build());
					} else {
						mManager.startVideoActivity(uri, null, true, false);
					}
				} else if (scheme.equalsIgnoreCase("cybetec")) {
					// reset debug flag to open templates normally
					NewManager.DEBUG_BORDERS = false;
					
					// open template link
					TemplateUrl tUrl = TemplateUrl.fromHtmlLink(link);
					mManager.openTemplate(tUrl, true);
				} else if (scheme.equalsIgnoreCase("app")) {
					// The app scheme uses the URI host as the package name, with the linked page
					// as fallback.
					if (!mManager.getContext().openAppByPackage(uri.getHost())) {
						if (linkedPage != -1) {
							// open linked page
							openPage(OpenPageBody.newBuilder(linkedPage).build());
						}
					}
				} else if (scheme.equalsIgnoreCase("cmd")) {
					handleCommandUrl(link, article);
				} else {
					// The linked page wins over the model's internet page; without one of them or
					// for external links the browser opens. If that page is already current, only
					// its link is updated and the page recreated when the link changed.
					int internetPage = linkedPage > 0 ? linkedPage : mModel.internetPage;
					if (internetPage != 0 && internal) {
						// don't create the same page with new html link rather than change link
						MainPageStackItem stackItem = mPageStack.getCurrentPage();
						if (stackItem.pageId == internetPage) {
							mNormalPageContainer.hideUnderPopPages();
							if (!TextUtils.equals(stackItem.internetLink, link)) {
								stackItem.internetLink = link;
								mNormalPageContainer.recreateMainPage();
							}
							handled = false;
						} else {
							Page page = mModel.findPageById(internetPage, mEnv.group, mEnv.orientation);
							if (page != null) {
								openPage(OpenPageBody.newBuilder(internetPage).setHtmlLink(link).build());
							}
						}
					} else {
						mManager.getContext().openBrowser(link);
					}
				}
			}
		} else {
			handled = false;
		}
		
		return handled;
	}
	
	/**
	 * This method handles the android menu button click event on device
	 * 
	 * @return true if menu was handled, false otherwise
	 */
	public boolean onMenuPressed() {
		// The first pop page with pop method 2 is toggled: closed if open, otherwise opened; other
		// pop pages are not checked.
		if (mNormalPageContainer != null) {
			for (int popId: mNormalPageContainer.getPage().getPopPages(mEnv.orientation)) {
				Page popPage = mModel.findPageById(popId, mEnv.group, mEnv.orientation);
				if (popPage != null && popPage.popMethod == 2) {
					if (!mNormalPageContainer.closePopPageById(popId, false)) {
						openPage(OpenPageBody.newBuilder(popId).build());
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Perform searches in background thread
	 *  
	 * @param node
	 */
	public void performSearch(final TouchNodeSearch node) {
		// The trimmed query decides the path; an empty query only clears existing results and
		// redraws.
		String query = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
		query = Utils.trimString(query);
		
		if (query != null && query.length() != 0) {
			
			final Runnable onFinishRunnable = new Runnable() {
				@Override
				public void run() {
					// Without a target page, or when it is already current, dialogs and pop pages
					// close and the main page is rebuilt with the results; otherwise the target
					// page opens.
					if (node.link == -1 || mPageStack.getCurrentPageId() == node.link) {
						mMagDialogs.closeAll(false);
						mNormalPageContainer.hideUnderPopPages();
						mNormalPageContainer.hidePopPages(node.sourcePageId);
						mNormalPageContainer.recreateMainPage();
					} else {
						openPage(OpenPageBody.newBuilder(node.link).build());
					}
				}
			};
			// Server search runs in the background; results replace the model's search, and no
			// results show the empty-search message.
			if (node.isServer) {
				final ServerSearch task = new ServerSearch(query, node.subString, node.collections, node.skipCollections, node.pluginParameter);
				mManager.showWaitingDialog(TaskRunMode.DIM);
				mManager.performInBackground(new Runnable() {
					@Override
					public void run() {
						task.startSearch();
					}
				}, new CompleteListener() {
					@Override
					public void complete() {
						MagPageViewContainer.this.mManager.closeWaitingDialog();
						
						if (task.getResult() != null) {
							mModel.clearSearch();
							mModel.addToSearch(task.getResult());
							onFinishRunnable.run();
						} else {
							openMessageBox(AppMessage.SEARCH_EMPTY, null);
						}
					}
				});
			} else {
				// Local search uses the model's search entries and only the first collection of
				// the node; without entries nothing happens.
				final String[] entries = mModel.getSearchEntries();
				
				if (entries != null) {
					mManager.showWaitingDialog(TaskRunMode.DIM);
					mManager.performInBackground(new Runnable() {
						@Override
						public void run() {
							mModel.clearSearch();
							
							String collection = null;
							if (node.collections != null && node.collections.size() > 0) {
								collection = node.collections.get(0);
							}
							Set<String> result = mModel.searchFor(entries, collection, node.subString);
							if (result != null) {
								mModel.addToSearch(result);
							}
						}
					}, new CompleteListener() {
						@Override
						public void complete() {
							mManager.closeWaitingDialog();
							onFinishRunnable.run();
						}
					});
				}
			}
		} else if (!mModel.getSearch().isEmpty()) {
			mModel.clearSearch();
			mNormalPageContainer.hideUnderPopPages();
			mNormalPageContainer.hidePopPages(node.sourcePageId);
			mNormalPageContainer.recreateMainPage();
		}
	}
	
	/**
	 * clear search on edition
	 */
	public void clearSearch() {
		// An open book clears its own search and refreshes the dialog; otherwise the model search
		// is cleared and the main page rebuilt.
		if (mEpubBook != null) {
			mEpubBook.clearSearch();
			refreshDialogPage();
		} else {
			mModel.clearSearch();
			refreshNormalMainPage();
		}
	}
	
	/**
	 * An empty code shows an error. A code equal to the active coupon only repeats its discount.
	 * Otherwise the coupon is checked in the background and, if it names an edition, checked again
	 * with activate set.
	 */
	private void enterPromCode() {
		final FieldCommon couponField = FieldManager.getInstance().getCommonField(FieldName.COUPON);
		String code = couponField.getServerString();
		if (code.length() > 0) {
			Coupon activeCoupon = Cart.getInstance().getActiveCoupon();
			if (activeCoupon != null && activeCoupon.coupon.equals(code)) {
				String discountStr = activeCoupon.getDiscountStr();
				if (discountStr != null) {
					String msg = String.format(mContext.getString(R.string.coupon_success_product), discountStr);
					showAlert(null, msg);
				}
			} else {
				mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
				final Coupon coupon = new Coupon(code, false);
				mManager.performInBackground(new Runnable() {
					@Override
		            public void run() {
						coupon.update();
						if (coupon.edition != null && coupon.edition.length() > 0) {
							coupon.activate = true;
							coupon.update();
						}
		            }
				}, new CompleteListener() {
					@Override
					public void complete() {
						mManager.closeWaitingDialog();

						// Results are checked in order: error, discount, edition activation;
						// fields refresh in every case.
						if (coupon.error != null) {
							showAlert(mContext.getString(R.string.error_title), coupon.error);
							Cart.getInstance().removeActiveCoupon(false);
						} else if (coupon.discount != 0) {
							String discountStr = coupon.getDiscountStr();
							String msg = String.format(mContext.getString(R.string.coupon_success_product), discountStr);
							showAlert(null, msg);
							Cart.getInstance().setActiveCoupon(coupon);
						} else if (coupon.edition != null && coupon.edition.length() > 0) {
							showAlert(null, mContext.getString(R.string.coupon_success_edition));
							closeDialogs(true);
							mManager.activateCoupon(coupon.edition);
							couponField.setValue(null);
						}
						
						updateCartFields(null);
					}
				});
			}
		} else {
			showAlert(mContext.getString(R.string.error_title), mContext.getString(R.string.coupon_missing));
		}
	}
	
	/**
	 * Sets taken image in it's uri, then it is shown in the container and stored in it.
	 * 
	 * @param uri
	 * @param number
	 */
	public void setPhoto(Uri uri, int number) {
		// Only a real change is stored, including a change to or from null; two nulls or equal
		// URIs do nothing.
		Uri oldUri = FieldManager.getInstance().getPhotoUri(number);
		if ((oldUri == null && uri != null) ||
				(oldUri != null && uri == null) ||
				(uri != null && !uri.equals(oldUri))) {
			FieldManager.getInstance().setPhotoUri(uri, number);
			ContainerUtils.updatePhotoVideo(this, number, false);
		}
	}
	
	/**
	 * Sets taken video url with uri.
	 */
	public void setVideo(Uri uri, int number) {
		// Same change test as setPhoto, applied to the video slot of that number.
		Uri oldUri = FieldManager.getInstance().getVideoUri(number);
		if ((oldUri == null && uri != null) ||
				(oldUri != null && uri == null) ||
				(uri != null && !uri.equals(oldUri))) {
			FieldManager.getInstance().setVideoUri(uri, number);
			ContainerUtils.updatePhotoVideo(this, number, true);
		}
	}

	/**
	 * Refreshes user field views, optionally only those depending on the changed key, then
	 * redraws.
	 */
	public void updateCartFields(String changedKey) {
		ContainerUtils.updateUserFields(this, changedKey);
		invalidate();
	}
	
	/**
	 * The cart counts as open whenever a shipment method field is on screen.
	 */
	public boolean isCartOpened() {
		return ContainerUtils.isKeyFieldDisplayed(this, FieldName.SHIPMENT_METHOD.key);
	}
	
	/**
	 * Tracks against the opened stack page, a dialog or the normal page, using its article unless
	 * one is given.
	 */
	public void trackEvent(AnalyticsInfo event, String articleId) {
		// if articleId is not null, then we should take id from it
		String articleToTrack = articleId == null ? mPageStack.getOpenedPage().article : articleId;
		String collection = mPageStack.getOpenedPage().collection;
		mManager.trackEvent(event, articleToTrack, collection);
	}
	
	public void trackPage(StackItem stackItem) {
		mManager.trackPage(stackItem.page.analyticsScreen, stackItem.article, stackItem.collection);
	}
	
	// passes keyboard position to the opened dialog, or to the normal page
	public void onKeyboardAppeared(int topOffset, int keyboardHeight) {
		// The keyboard offsets go only to the top page: the global dialog if open, otherwise the
		// normal page.
		if (mMagDialogs.pageDialog != null) {
			mMagDialogs.pageDialog.onKeyboardAppeared(topOffset, keyboardHeight);
		} else if (mNormalPageContainer != null) {
			mNormalPageContainer.onKeyboardAppeared(topOffset, keyboardHeight);
		}
	}
	
	@Override
	public void onPortalUpdated(boolean success) {
		LogSystem.d("On Portal updated: " + success);
		if (success) {
			closeDialogs(false);
			refreshNormalPage();
		} else {
			refreshAll();
		}
	}
	
	@Override
	public void onPortalMessage(AppMessage message) {
		if (message != null) {
			openMessageBox(message, null);
		} else {
			mMagDialogs.cancelMessageBox(false);
		}
	}
	
	@Override
	public void onPortalFieldsChanged() {
		updateCartFields(null);
	}

	/**
	 * Handles changes of Facebook profile, here we should clean facebook
	 * collection and refresh the page
	 */
	@Override
	public void onSessionChanged(String userId, JSONObject userData) {
		LogSystem.d("On Facebook profile changed: " + userId);
		BaseDataManager dataManager = ExternalManagers.get(ExternalManagers.CHARLTON, false);
		if (dataManager != null) {
			dataManager.clearCache();
		}
		closeDialogs(false);
		refreshNormalPage();
	}
	
	// if now playing article is changed, then we must update container that contains this
	// playing movie to redraw play/pause button
	@Override
	public void onPlayItemChanged() {
		// The dialog and the normal page are each recreated only if they show a media play item.
		Page page = mMagDialogs.getCurrentPage();
		if (page != null && page.hasMediaPlayItem) {
			mMagDialogs.recreateOpenedDialog();
		}
		if (mNormalPageContainer.getPage().hasMediaPlayItem) {
			refreshNormalPage();
		}
	}
	
	@Override
	public void updatePlayPauseButton() {
		ContainerUtils.dynamicFocusChanged(this, 7);
	}
	
	@Override
	public void onMediaDownloadsChanged() {
		// Pages listing downloads are rebuilt; otherwise only containers reacting to dynamic focus
		// 8 update.
		if (mNormalPageContainer.getPage().hasMediaDownloads) {
			refreshNormalMainPage();
		} else {
			// modify containers that has plugin downloads
			ContainerUtils.dynamicFocusChanged(this, 8);
		}
	}
	
	/**
	 * Returns the global dialog if open, otherwise the normal page; uploads use it to collect
	 * fields.
	 */
	public SimplePageContainer getOpenedContainer() {
		return mMagDialogs.pageDialog != null ? mMagDialogs.pageDialog : mNormalPageContainer;
	}
	
	/**
	 * The sound file comes from tag 7 of the article; missing data or an invalid URL plays
	 * nothing.
	 */
	private void playSound(String articleId) {
		Data data = mModel.getData(articleId);
		if (data != null) {
			FileUrl url = FileUrl.create(data.getTagValue(7));
			if (url != null) {
				mManager.playSound(url);
			}
		}
	}
	
	/**
	 * @return opened book, or null if no book is opened
	 */
	public EpubBook getEpubBook() {
		return mEpubBook;
	}
	
	/**
	 * 
	 * @param eUrl
	 * @param pageId - template page id of book
	 * @param bookArticleId - article id, can be null
	 */
	private void openEpub(EpubUrl eUrl, int pageId, String bookArticleId) {
		// Seek tracking is reset and the group follows the night setting, 2 for night and 1 for
		// day. The same book just reopens its current page; another book is destroyed first. The
		// book is assigned to mEpubBook only when its first page loads, so it is not reachable
		// until then and is destroyed on error.
		mEpubSeekBarTracking = false;
		mNeedRefreshAfterEpubSeekBar = false;
		
		// on book opening group is taken from the night mode setting
		mEnv.group = Preferences.getInstance().isEpubNight() ? 2 : 1;
		
		if (mEpubBook != null) {
			if (mEpubBook.getName().equals(eUrl.name)) {
				openEpubPage(mEpubBook.getCurrentBookNumber(), false);
				return;
			} else {
				mEpubBook.destroy();
				mEpubBook = null;
			}
		}
		
		File path = new File(mManager.getTemplateFileDir(), eUrl.name);
		final EpubBook book = new EpubBook(path, this, mModel, bookArticleId);
		book.setTemplatePageId(pageId);
		
		// take loading timeout from the epub open message page
		openMessageBox(AppMessage.EPUB_OPEN, null);
		// The load timeout is the epub-open message page's timeout in seconds, for example 5 gives
		// 5000 ms.
		int messagePageId = getAppMessagePageId(AppMessage.EPUB_OPEN);
		Page messagePage = mModel.findPageById(messagePageId, mEnv.group, mEnv.orientation);
		final int timeout = messagePage.timeout * 1000;
		
		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		
		final EpubBook.LoadListener loadListener = new EpubBook.LoadListener() {
			@Override
			public void onFirstPageLoaded() {
				LogSystem.d("Epub onFirstPageLoaded");
				mManager.closeWaitingDialog();
				// epub should be shown when 1st page is loaded
				mEpubBook = book;
				openEpubPage(mEpubBook.getCurrentBookNumber(), false);
			}
			@Override
			public void onError(String error) {
				book.destroy();
				mManager.closeWaitingDialog();
			}
			@Override
			public void onUpdated() {
				LogSystem.d("Epub onUpdated");
				// During seek bar tracking the refresh is postponed until tracking stops.
				if (mEpubSeekBarTracking) {
					mNeedRefreshAfterEpubSeekBar = true;
				} else {
					refreshNormalPage();
				}
			}
		};
		
		/*
		 * if mEpubRect is known, e.g by last call
		 */
		if (mEpubRect != null) {
			book.load(mEpubRect, timeout, loadListener);
		} else {
			updateEpubRect(pageId, new CompleteListener() {
				@Override
				public void complete() {
					book.load(mEpubRect, timeout, loadListener);
				}
			});
		}
	}
	
	/**
	 * This method stores clip rect of fixed normal container for corresponding template
	 * @param pageId
	 * @param listener
	 */
	private void updateEpubRect(int pageId, final CompleteListener listener) {
		// Builds the book's template page off-screen only to read the epub rectangle from the
		// calculation, then calls the listener on completion.
		OpenPageBody body = OpenPageBody.newBuilder(pageId).build();
		body.page = mModel.findPageById(pageId, mEnv.group, mEnv.orientation);
		
		MainPageStackItem stackItem = mPageStack.precreatePage(body);
		
		final CalcPage calcPage = new CalcPage(stackItem);

		BackgroundThread thread = new BackgroundThread(new Runnable() {
			@Override
			public void run() {
				calcPage.calcNormalPage();
			}
		}, new CompleteListener() {
			@Override
			public void complete() {
				mEpubRect = calcPage.resultData.epubRect;
				listener.complete();
			}
		});
		thread.start();
	}
	
	public void openEpubPage(int bookNumber, boolean stayDialog) {
		if (mEpubBook != null) {
			String articleId = mEpubBook.getPageId(bookNumber);
			// if the requested page is already shown, only hide the pop pages above it
			if (articleId != null && !articleId.equals(mPageStack.getCurrentPage().article)) {
				openPage(OpenPageBody.newBuilder(mEpubBook.getTemplatePageId()).
						updateArticle(articleId).
						updateCollection(EpubBook.COLLECTION_PAGE).
						stayDialog(stayDialog).build());
			} else {
				mNormalPageContainer.hideUnderPopPages();
			}
		}
	}
	
	/**
	 * The style message appears only when a normal page exists, so nothing is shown during resize.
	 * The book resets and reloads without a timeout, keeping the dialog when asked.
	 */
	private void updateBook(final boolean stayDialog) {
		if (mNormalPageContainer != null) {
			openMessageBox(AppMessage.EPUB_STYLE, null);
		}
		
		mEpubBook.reset();
		
		final int pageId = mEpubBook.getTemplatePageId();
		
		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		
		final EpubBook.LoadListener loadListener = new EpubBook.LoadListener() {
			@Override
			public void onFirstPageLoaded() {
				mManager.closeWaitingDialog();
				openEpubPage(mEpubBook.getCurrentBookNumber(), stayDialog);
			}

			@Override
			public void onUpdated() {
				refreshNormalPage();
			}
			@Override
			public void onError(String error) {
				mManager.closeWaitingDialog();
			}
		};
		
		if (mEpubRect != null) {
			mEpubBook.load(mEpubRect, 0, loadListener);
		} else {
			updateEpubRect(pageId, new CompleteListener() {
				@Override
				public void complete() {
					mEpubBook.load(mEpubRect, 0, loadListener);
				}
			});
		}
	}
	
	public void onEpubSeekBarStartTracking() {
		mEpubSeekBarTracking = true;
	}
	
	/**
	 * Runs a postponed refresh once when the user releases the seek bar.
	 */
	public void onEpubSeekBarStopTracking() {
		mEpubSeekBarTracking = false;
		// if we need to refresh page after tracking stop, we should do this
		if (mNeedRefreshAfterEpubSeekBar) {
			mNeedRefreshAfterEpubSeekBar = false;
			refreshNormalPage();
		}
	}
	
	/**
	 * The book's text zoom is used while a book is open; otherwise the per-page zoom of the
	 * current page.
	 */
	public int getTextZoomNumber() {
		return mEpubBook != null ? mEpubBook.getTextZoomNumber() :
			mEnv.getTextZoomNumber(mPageStack.getCurrentPageId());
	}
	
	/**
	 * The book reloads on a changed zoom; otherwise the normal page refreshes only if the page
	 * zoom changed.
	 */
	public void setTextZoomNumber(int number) {
		if (mEpubBook != null) {
			if (mEpubBook.setTextZoomNumber(number)) {
				updateBook(true);
				mMagDialogs.recreateOpenedDialog();
			}
		} else {
			if (mEnv.setTextZoomNumber(mPageStack.getCurrentPageId(), number)) {
				refreshNormalPage();
			}
		}
	}
	
	/**
	 * Shows a notification described by the article
	 * 
	 * @param baseId
	 */
	private void handleNotificationArticle(String baseId) {
		// Tags 3 and 4 give title and text, tag 9 the delay in seconds, 0 when missing or not a
		// number.
		Data data = mModel.getDataByBaseId(baseId);
		String title = data.getTagValue(3);
		String message = data.getTagValue(4);
		int time = Utils.parseInteger(data.getTagValue(9), 0);
		LogSystem.d("Interstitial: show notifcation " + title + " in " + time + " seconds");
		mManager.getContext().showNotification(title, message, time);
	}
	
	/**
	 * Handles the page, listeners and dialog of the current interstitial page.
	 */
	private class InterstitialPageDialog {
		private int mPageId;
		private DialogPageContainer mDialogView;
		private Dialog mDialog;
		private boolean mIsCanceled, mIsShow;
		private List<ImagesDownloader.ImageUpdateListener> mImageListeners;
		
		/**
		 * Pending loads before the dialog can show: 1 for the page's own images plus 1 per picture
		 * missing from cache. Example: two missing pictures give 3, and the dialog opens when the
		 * third completion reaches 0.
		 */
		private int mWaitingDataCounter;
		
		public InterstitialPageDialog() {
			mImageListeners = new ArrayList<ImagesDownloader.ImageUpdateListener>();
		}
		
		public void load(final OpenPageBody body) {
			mPageId = body.pageId;
			
			MainPageStackItem stackItem = new MainPageStackItem(body.page, mEnv, mModel);
			final CalcPage calcPage = new CalcPage(stackItem);
			
			BackgroundThread thread = new BackgroundThread(new Runnable() {
				@Override
				public void run() {
					calcPage.calcDialogPage();
				}
			}, new CompleteListener() {
				@Override
				public void complete() {
					// if calculation is finished, but operation is canceled, we should do
					// nothing here
					if (!mIsCanceled) {
						final DialogPageContainer nextDialog = new DialogPageContainer(mContext, MagPageViewContainer.this, calcPage);

						/**
						 * Wait for all missing images to be loaded
						 */
						mWaitingDataCounter = 1;
						for (LoadPicture picture: calcPage.resultData.getPicturesList()) {
							boolean needDownload = mManager.findLargePicture(picture.hash) == null && 
									mManager.findSmallPicture(picture.hash) == null;
							
							if (needDownload) {
								ImagesDownloader.ImageUpdateListener imageListener = new ImagesDownloader.ImageUpdateListener() {
									
									@Override
									public void onImageUpdated(File file, boolean isSmall) {
										mWaitingDataCounter--;
										onLoaded(nextDialog);
									}
								};
								mWaitingDataCounter++;
								mImageListeners.add(imageListener);
								NewManager.getInstance().addImageUpdateListener(picture.hash, imageListener);
							}
						}
						
						// with a web view, images are loaded after the web page is loaded
						if (calcPage.hasWebView) {
							nextDialog.setWebPageLoadListener(new SimplePageContainer.WebPageLoadListener() {
								@Override
								public void onWebPageLoaded() {
									nextDialog.loadImages(new CompleteListener() {
										@Override
										public void complete() {
											mWaitingDataCounter--;
											onLoaded(nextDialog);
										}
									});
								}
							});
							nextDialog.create();
						} else {
							nextDialog.create();
							nextDialog.loadImages(new CompleteListener() {
								@Override
								public void complete() {
									mWaitingDataCounter--;
									onLoaded(nextDialog);
								}
							});
						}
					}
				}
			});
			thread.start();
		}
		
		/**
		 * Runs on every completion and acts only when the counter reaches 0. A canceled dialog is
		 * deleted; with the keyboard open, the interstitial is dropped instead of shown.
		 */
		private void onLoaded(DialogPageContainer nextDialog) {
			if (mWaitingDataCounter == 0) {
				if (mIsCanceled) {
					nextDialog.delete();
				} else if (mManager.isKeyboardOpened()) {
					/**
					 * We shouldn't show interstitial when keyboard is opened
					 */
					nextDialog.delete();
					cancel(true);
				} else {
					mDialogView = nextDialog;
					
					CompleteListener listener = new CompleteListener() {
						@Override
						public void complete() {
							// A page timeout in seconds closes it through CLOSE_PAGE, and the
							// splash kept by openFirstPage is removed once the dialog is open.
							if (nextDialog.getPage().timeout > 0) {
								mHandler.removeMessages(CLOSE_PAGE);
								mHandler.sendEmptyMessageDelayed(CLOSE_PAGE, 1000 * mDialogView.getPage().timeout);
							}
							mManager.removeAboveSplashScreen();
						}
					};
					
					mDialogView.open(false, listener);
					mIsShow = true;
					// The Dialog's back press closes the interstitial with animation instead of
					// dismissing the Dialog directly.
					mDialog = new Dialog(mContext, R.style.FullScreenDialog) {
						@Override
						public void onBackPressed() {
							InterstitialPageDialog.this.cancel(false);
						}
					};
					mDialog.setContentView(mDialogView.getViewToAttach());
					if (Preferences.getInstance().isFullscreen()) {
						mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					} else {
						mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					mDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					mDialog.show();
				}
			}
		}
		
		/**
		 * @param force true to cancel without animation
		 */
		public void cancel(boolean force) {
			mIsCanceled = true;
			mModel.getInterstitials().onInterstitialClosed(mPageId);
			if (mDialogView != null) {
				mHandler.removeMessages(CLOSE_PAGE);
				mDialogView.cancel(force, new CompleteListener() {
					@Override
					public void complete() {
						mDialogView.delete();
						cancelDialog();
					}
				});
			} else {
				cancelDialog();
			}
		}
		
		/**
		 * Removes every image listener so late downloads no longer call back into this dialog.
		 */
		private void cancelDialog() {
			for (ImagesDownloader.ImageUpdateListener listener: mImageListeners) {
				NewManager.getInstance().removeImageUpdateListener(listener);
			}
			mImageListeners.clear();
			if (mDialog != null) {
				mDialog.cancel();
			}
		}

		/**
		 * True only after the dialog was shown and before it was canceled.
		 */
		public boolean isShow() {
			return mIsShow && !mIsCanceled;
		}
		
		/**
		 * Reads the shown page's id, so it is valid only once the dialog has been loaded; callers
		 * check isShow first.
		 */
		public int getPageId() {
			return mDialogView.getPage().id;
		}
		
		/**
		 * Dragging the shown interstitial also stops its pending timeout close.
		 */
		public boolean onDragStart(int pageId) {
			boolean handled;
			if (mDialogView != null && getPageId() == pageId) {
				mHandler.removeMessages(CLOSE_PAGE);
				handled = true;
				mDialogView.onDragStart();
			} else {
				handled = false;
			}

			return handled;
		}
		
		public boolean onDrag(int x, int y) {
			boolean handled;
			if (mDialogView != null && mDialogView.isDragged()) {
				handled = true;
				mDialogView.onDrag(x, y);
			} else {
				handled = false;
			}
			return handled;
		}
		
		/**
		 * A finished drag closes the interstitial without animation and drops the reference.
		 */
		public boolean onDragEnd() {
			boolean handled;
			if (mDialogView != null && mDialogView.isDragged()) {
				handled = true;
				mDialogView.onDragEnd(new CompleteListener() {
					@Override
					public void complete() {
						cancel(true);
						mInterstitialPageDialog = null;
					}
				});
			} else {
				handled = false;
			}
			return handled;
		}
	}
	
	/**
	 * This class handles system and global dialogs and message boxes. 
	 */
	class MagDialogs {
		DialogPageContainer pageDialog;
		DialogPageContainer messageBox;
		
		public Page getCurrentPage() {
			return pageDialog != null ? pageDialog.getPage() : null;
		}
		
		/**
		 * @return if dialog was opened one and was closed return main page stack item of it, otherwise 
		 * return null
		 */
		MainPageStackItem closeAll(boolean force) {
			// The message box closes without animation when a page dialog is closed with it; only
			// the page dialog's stack item is returned.
			if (messageBox != null) {
				cancelMessageBox(force || pageDialog != null);
			}
			
			MainPageStackItem stackItem = null;
			if (pageDialog != null) {
				stackItem = pageDialog.getStackItem();
				cancelPageDialog(force);
			}
			
			return stackItem;
		}
		
		/**
		 * Returns true when the message box or dialog with this id was closed.
		 */
		boolean closeById(int id) {
			// The message box is checked before the page dialog.
			boolean closed = true;
			
			if (messageBox != null && messageBox.getPage().id == id) {
				cancelMessageBox(false);
			} else if (pageDialog != null && pageDialog.getPage().id == id) {
				cancelPageDialog(false);
			} else {
				closed = false;
			}
			
			return closed;
		}
		
		/**
		 * @return true if back page was performed, false otherwise
		 */
		boolean backPage(boolean normalPage) {
			// The message box closes first; when a page dialog closes for a normal back, the
			// previous stack page opens after its close animation.
			boolean handled = true;
			if (messageBox != null) {
				cancelMessageBox(false);
			} else if (pageDialog != null) {
				cancelPageDialog(false, normalPage ? new CompleteListener() {
					@Override
					public void complete() {
						backFloatingPage(null);
					}
				} : null);
			} else {
				handled = false;
			}
			return handled;
		}
		
		/**
		 * Recreate only opened dialog if it exists.
		 * @return true if a dialog was recreated
		 */
		boolean recreateOpenedDialog() {
			// Returns false when no page dialog is open, so callers can recreate the normal page
			// instead.
			boolean recreated = true;
			if (pageDialog != null) {
				pageDialog.recreate(TaskRunMode.BG);
			} else {
				recreated = false;
			}
			
			return recreated;
		}
		
		/**
		 * Keeps the message box above the page dialog, both above the pages.
		 */
		void bringToFront() {
			if (pageDialog != null) {
				pageDialog.getViewToAttach().bringToFront();
			}
			if (messageBox != null) {
				messageBox.getViewToAttach().bringToFront();
			}
		}

		/**
		 * The dialog whose page id matches starts dragging and its pending timeout close is
		 * dropped.
		 */
		boolean onDragStart(int pageId) {
			boolean handled = true;
			if (pageDialog != null && pageDialog.getPage().id == pageId) {
				mHandler.removeMessages(CLOSE_PAGE);
				pageDialog.onDragStart();
			} else if (messageBox != null && messageBox.getPage().id == pageId) {
				mHandler.removeMessages(CLOSE_PAGE);
				messageBox.onDragStart();
			} else {
				handled = false;
			}

			return handled;
		}
		
		public boolean onDrag(int diffX, int diffY) {
			boolean handled = true;
			if (pageDialog != null && pageDialog.isDragged()) {
				pageDialog.onDrag(diffX, diffY);
			} else if (messageBox != null && messageBox.isDragged()) {
				messageBox.onDrag(diffX, diffY);
			} else {
				handled = false;
			}
			return handled;
		}
		
		public boolean onDragEnd() {
			boolean handled = true;
			if (pageDialog != null && pageDialog.isDragged()) {
				pageDialog.onDragEnd(new CompleteListener() {
					@Override
					public void complete() {
						cancelPageDialog(true);
					}
				});
			} else if (messageBox != null && messageBox.isDragged()) {
				messageBox.onDragEnd(new CompleteListener() {
					@Override
					public void complete() {
						cancelMessageBox(true);
					}
				});
			} else {
				handled = false;
			}
			
			return handled;
		}
		
		/**
		 * True if either the page dialog or the message box is modal.
		 */
		boolean areModalDialogsOpened() {
			return pageDialog != null && pageDialog.isModal() || messageBox != null && messageBox.isModal();
		}
		
		/**
		 * Add container dialog to this
		 * 
		 * @param dialog
		 * @param isMessageBox
		 * @param showMessageAlways - should show message always, even if timeout is set
		 */
		void openDialog(final DialogPageContainer dialog, final boolean isMessageBox, final boolean showMessageAlways) {
			// The dialog's view is added before its open animation, and a modal dialog tells the
			// normal page it is covered.
			if (isMessageBox) {
				messageBox = dialog;
			} else {
				pageDialog = dialog;
			}
			
			addView(dialog.getViewToAttach());
			if (dialog.isModal()) {
				mNormalPageContainer.onDialog(true);
			}
			
			CompleteListener listener = new CompleteListener() {
				@Override
				public void complete() {
					// After the open animation, dialogs clear the opening flag and waiting dialog,
					// every dialog takes focus, and dialog pages are reported as arrived.
					mEnv.pageAnimationSpeed = -1; // once dialog was opened, we have to set default animation time for it
					if (!isMessageBox) {
						setPageOpening(false);
						mManager.closeWaitingDialog();
					}
					
					dialog.onFocusObtained(true);
					// Timed dialogs close after their timeout in seconds, but only if the same
					// instance is still shown then.
					if (!showMessageAlways) {
						if (dialog.getPage().timeout > 0) {
							postDelayed(new Runnable() {
								@Override
								public void run() {
									// check if dialog was changed
									if (dialog == pageDialog) {
										cancelPageDialog(false);
									} else if (dialog == messageBox) {
										cancelMessageBox(false);
									}
								}
							}, 1000 * dialog.getPage().timeout);
						}
					}
					
					if (!isMessageBox) {
						onDialogPageOpened(dialog.getPage());
					}
				}
			};

			dialog.open(false, listener);
		}
		
		void cancelPageDialog(boolean force) {
			cancelPageDialog(force, null);
		}
		
		/**
		 * Without a page dialog the listener runs at once. Otherwise the stack is told first, the
		 * field is nulled, and after the close animation the view is deleted and removed, the
		 * normal page is uncovered unless a modal message box remains, and the listener runs.
		 */
		void cancelPageDialog(boolean force, CompleteListener listener) {
			if (pageDialog == null) {
				if (listener != null) {
					listener.complete();
				}
			} else {
				mHandler.removeMessages(CLOSE_PAGE);
				mPageStack.onDialogClosed();
				final DialogPageContainer toDelete = pageDialog;
				pageDialog = null;
				ContainerUtils.dynamicFocusChanged(MagPageViewContainer.this, 3);
				CompleteListener completeListener = new CompleteListener() {
					@Override
					public void complete() {
						mModel.getInterstitials().onInterstitialClosed(toDelete.getPage().id);
						
						mEnv.pageAnimationSpeed = -1;
						toDelete.delete();
						removeView(toDelete.getViewToAttach());
						if (messageBox == null || !messageBox.isModal()) {
							mNormalPageContainer.onDialog(false);
						}
	
						onDialogPageClosed(toDelete.getPage());
						if (listener != null) {
							listener.complete();
						}
					}
				};
				toDelete.cancel(force, completeListener);
			}
		}
		
		/**
		 * Close a message box
		 * @param force
		 */
		void cancelMessageBox(boolean force) {
			// After the close animation the normal page is uncovered only if no modal page dialog
			// remains.
			if (messageBox != null) {
				mHandler.removeMessages(CLOSE_PAGE);
				final DialogPageContainer toDelete = messageBox;
				messageBox = null;
				CompleteListener completeListener = new CompleteListener() {
					@Override
					public void complete() {
						mEnv.pageAnimationSpeed = -1;
						toDelete.delete();
						removeView(toDelete.getViewToAttach());

						if (pageDialog == null || !pageDialog.isModal()) {
							mNormalPageContainer.onDialog(false);
						}
					}
				};
				toDelete.cancel(force, completeListener);
			}
		}
	}
	
	/**
	 * Object class that is related to one precreate page. It's purpose is to
	 * store stack item as well as page view object
	 */
	private class PrecreatedPage {
		OpenPageBody body;
		NormalPageContainer pageContainer; // can be null
		MainPageStackItem stackItem;
		boolean cancel;
		
		/**
		 * The stack item is marked prebuilt. The container is created on the completion thread,
		 * added to the view hierarchy and hidden; the cancel flag is checked before and again
		 * after creation so a deleted entry never keeps a container.
		 */
		public PrecreatedPage(OpenPageBody body) {
			this.body = body;
			stackItem = mPageStack.precreatePage(body);
			stackItem.setPreBuild(true);
			final PrecreatedPage precreatedPage = this;
			final CalcPage calcPage = new CalcPage(stackItem);
			BackgroundThread thread = new BackgroundThread(new Runnable() {
				@Override
				public void run() {
					calcPage.calcNormalPage();
				}
			}, new CompleteListener() {
				@Override
				public void complete() {
					// container is created always in foreground
					if (!cancel) {
						NormalPageContainer container = new NormalPageContainer(mContext, MagPageViewContainer.this, calcPage);
						addView(container);
						container.create();
						
						if (cancel) {
							container.delete();
							removeView(container);
						} else {
							precreatedPage.pageContainer = container;
							precreatedPage.hide();
						}
					}
				}
			});
			thread.start();
		}
		
		/**
		 * Cancels creation and deletes the page container if it was created
		 */
		public void delete() {
			// Works at any stage: it marks the build canceled and deletes the container if already
			// built.
			cancel = true;
			if (pageContainer != null) {
				pageContainer.delete();
				removeView(pageContainer);
			}
		}
		
		/**
		 * Scrolling by the screen size moves the content out of view; scrolling back to the origin
		 * shows it.
		 */
		public void show() {
			pageContainer.scrollTo(0, 0);
		}
		
		public void hide() {
			pageContainer.scrollTo(mEnv.width, mEnv.height);
		}
	}
	
	/**
	 * This class handles sliding on pages
	 */
	private class PageScroller {
		private final static int DRAG_BOTH = 0;
		private final static int DRAG_CURRENT = 1;
		private final static int DRAG_NEXT = 2;
		
		private PrecreatedPage mPrecreatedPage;
		private NormalPageContainer mCurrentPage, mNextPage;
		private DragInfo mCurrentDragInfo, mNextDragInfo;
		private int mDragMode, mSide;
		private List<BasePageContainerView> mCurrentDragPopPages = new ArrayList<BasePageContainerView>();
		private List<BasePageContainerView> mNextDragPopPages = new ArrayList<BasePageContainerView>();
		
		/**
		 * Without skipping, both pages move; with skipping, a left drag moves only the current
		 * page and any other side only the next page.
		 */
		public PageScroller(PrecreatedPage page, int side, boolean skipPage) {
			mPrecreatedPage = page;
			mSide = side;
			if (!skipPage) {
				mDragMode = DRAG_BOTH;
			} else if (side == DragInfo.LEFT) {
				mDragMode = DRAG_CURRENT;
			} else {
				mDragMode = DRAG_NEXT;
			}

			mCurrentPage = mNormalPageContainer;
			mNextPage = page.pageContainer;
		}
		
		public void onDragStart() {
			// The next page is shown and its images loaded before it is moved into place.
			mPrecreatedPage.show();
			
			// load drawables of the cached page before dragging
			mNextPage.loadImages(null);
			
			List<BasePageContainerView> currentVisiblePopPages = new ArrayList<BasePageContainerView>();
			for (BasePageContainerView pop: mCurrentPage.getPopPageViews().values()) {
				if (pop.getVisibility() == View.VISIBLE) {
					currentVisiblePopPages.add(pop);
				}
			}
			List<BasePageContainerView> nextVisiblePopPages = mNextPage.getVisiblePopPages();
			Set<Integer> samePopPages = new HashSet<Integer>();

			// pop pages visible on both pages are not moved, the others are dragged with their page
			for (BasePageContainerView curPop: currentVisiblePopPages) {
				for (BasePageContainerView nextPop: nextVisiblePopPages) {
					if (nextPop.getPage().id == curPop.getPage().id) {
						samePopPages.add(nextPop.getPage().id);
						break;
					}
				}
			}

			for (BasePageContainerView pop: currentVisiblePopPages) {
				if (!samePopPages.contains(pop.getPage().id)) {
					mCurrentDragPopPages.add(pop);
				}
			}
			for (BasePageContainerView pop: nextVisiblePopPages) {
				if (!samePopPages.contains(pop.getPage().id)) {
					mNextDragPopPages.add(pop);
					pop.setVisibility(View.VISIBLE);
				} else {
					pop.setVisibility(View.GONE);
				}
			}
			
			mCurrentPage.bringToFront();
			mNextPage.bringToFront();
			
			// Pages start a full screen width apart: in next-only mode the next page starts at
			// plus width, in both mode at minus width for a left drag and plus width otherwise.
			int distance = mEnv.width;
			if (mDragMode == DRAG_NEXT) {
				mNextDragInfo = new DragInfo();
				mNextDragInfo.side = DragInfo.LEFT;
				mNextDragInfo.distance = distance;
				mNextPage.getPageView().dragToX(distance);
				mNextPage.getPageView().onDragStart();

				mCurrentPage.getPageView().setDragged(true);
			} else if (mDragMode == DRAG_CURRENT) {
				mCurrentPage.bringToFront();
				mCurrentDragInfo = new DragInfo();
				mCurrentDragInfo.side = mSide;
				mCurrentDragInfo.distance = distance;
				
				mCurrentPage.getPageView().onDragStart();
				
				mNextPage.getPageView().setDragged(true);
			} else {
				mCurrentPage.bringToFront();
				
				mCurrentDragInfo = new DragInfo();
				mCurrentDragInfo.side = mSide;
				mCurrentDragInfo.distance = distance;
				
				mCurrentPage.getPageView().onDragStart();
	
				mNextDragInfo = new DragInfo();
				mNextDragInfo.side = DragInfo.oppositeSide(mSide); 
				mNextDragInfo.distance = distance;
				
				mNextPage.getPageView().dragToX(mSide == DragInfo.LEFT ? -distance : distance);
				mNextPage.getPageView().onDragStart();
				
				mCurrentPage.getPageView().setDragged(true);
				mNextPage.getPageView().setDragged(true);
			}
			
			mMagDialogs.bringToFront();
		}
		
		/**
		 * Each moved page goes to its old offset minus the movement, limited by its drag info.
		 * Example: offset 0 and a movement of 30 give -30 when allowed. Its moving pop pages
		 * follow the same offset.
		 */
		public void onDrag(int diffX) {
			if (mDragMode != DRAG_NEXT) {
				int newDragX = mCurrentPage.getPageView().getDragX() - diffX;
				newDragX = mCurrentDragInfo.checkValue(newDragX);
				if (newDragX != mCurrentPage.getPageView().getDragX()) {
					mCurrentPage.getPageView().dragToX(newDragX);
					for (BasePageContainerView view: mCurrentDragPopPages) {
						view.dragToX(newDragX);
					}
				}
			}
			if (mDragMode != DRAG_CURRENT) {
				int newDragX = mNextPage.getPageView().getDragX() - diffX;
				newDragX = mNextDragInfo.checkValue(newDragX);
				if (newDragX != mNextPage.getPageView().getDragX()) {
					mNextPage.getPageView().dragToX(newDragX);
					for (BasePageContainerView view: mNextDragPopPages) {
						view.dragToX(newDragX);
					}
				}
			}
			invalidate();
		}
		
		/**
		 * The swap runs posted to the new state's main loop: the stack replaces its last item, the
		 * sibling becomes the current page, and an open dialog takes the new article and
		 * collection and is recreated. Keeping the old state unloads the sibling's images and
		 * hides it again.
		 */
		public void onDragEnd(float velocityX, float velocityY) {
			CompleteListener newStateListener = new CompleteListener() {
				@Override
				public void complete() {
					mNormalPageContainer.post(new Runnable() {
						
						@Override
						public void run() {
							// replace stack item so that new stack item has correct pre build object
							mPageStack.processNormalPage(mPrecreatedPage.body, false, null);
							mPageStack.replaceTheLast(mPrecreatedPage.stackItem);
							
							// show pop pages from their hidden state
							for (BasePageContainerView pop: mNextPage.getVisiblePopPages()) {
								pop.setVisibility(View.VISIBLE);
								pop.loadDataImages();
							}
							
							// change page container to a new one
							NormalPageContainer old = mNormalPageContainer;
							old.delete();
							removeView(old);
							mNormalPageContainer = mNextPage;

							mPrecreatedPages.remove(mPrecreatedPage);
							onNormalPageOpened(mPrecreatedPage.body);
							
							// an opened dialog is updated with the new page info and recreated
							if (mMagDialogs.pageDialog != null) {
								mMagDialogs.pageDialog.getStackItem().article = mPrecreatedPage.stackItem.article;
								mMagDialogs.pageDialog.getStackItem().collection = mPrecreatedPage.stackItem.collection;
								mMagDialogs.pageDialog.recreate(TaskRunMode.BG);
							}

							onFinished();
						}
					});
				}
			};
			
			CompleteListener oldStateListener = new CompleteListener() {
				@Override
				public void complete() {
					mNextPage.unloadImages();
					mPrecreatedPage.hide();
					onFinished();
				}
			};
			
			if (mNextDragInfo != null) {
				mNextDragInfo.velocityX = velocityX;
				mNextDragInfo.velocityY = velocityY;
			}
			if (mCurrentDragInfo != null) {
				mCurrentDragInfo.velocityX = velocityX;
				mCurrentDragInfo.velocityY = velocityY;
			}

			// In next-only mode a visible next page means the swap happens; in the other modes a
			// visible current page means no swap.
			if (mDragMode == DRAG_NEXT) {
				boolean visible = mNextPage.getPageView().isVisibleOnDragEnd(mNextDragInfo);
				mNextPage.getPageView().onDragEnd(mNextDragInfo, visible, visible ? newStateListener : oldStateListener);
				for (BasePageContainerView view: mNextDragPopPages) {
					view.onDragEnd(mNextDragInfo, visible, null);
				}
				mCurrentPage.getPageView().setDragged(false);
			} else if (mDragMode == DRAG_CURRENT) {
				boolean visible = mCurrentPage.getPageView().isVisibleOnDragEnd(mCurrentDragInfo);
				mCurrentPage.getPageView().onDragEnd(mCurrentDragInfo, visible, visible ? oldStateListener : newStateListener);
				for (BasePageContainerView view: mCurrentDragPopPages) {
					view.onDragEnd(mCurrentDragInfo, visible, null);
				}
				mNextPage.getPageView().setDragged(false);
			} else {
				boolean visible = mCurrentPage.getPageView().isVisibleOnDragEnd(mCurrentDragInfo);
				mCurrentPage.getPageView().onDragEnd(mCurrentDragInfo, visible, visible ? oldStateListener : newStateListener);
				for (BasePageContainerView view: mCurrentDragPopPages) {
					view.onDragEnd(mCurrentDragInfo, visible, null);
				}
				mNextPage.getPageView().onDragEnd(mNextDragInfo, !visible, null);
				for (BasePageContainerView view: mNextDragPopPages) {
					view.onDragEnd(mNextDragInfo, !visible, null);
				}
			}
		}
		
		/**
		 * Clearing the scroller allows the next drag to start.
		 */
		void onFinished() {
			mPageScroller = null;
		}
	}
}
