/*
 * Runs one page transition inside a FrameLayout, started entirely from the constructor. It sorts
 * the outgoing and incoming pages and their visible pop pages into views that stay still and views
 * that animate. The main pages animate with a page, flip, zoom-fade or plain view animation, while
 * outgoing pop pages play their own close animations at the same time. A shared counter joins
 * these animations into two phases: when the first phase ends, the outgoing views are removed and
 * incoming pop pages play their open animations, and when the second phase ends the listener is
 * called.
 */
package com.cybetec.ui.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.cybetec.CompleteListener;
import com.cybetec.R;
import com.cybetec.model.data.Page;
import com.cybetec.ui.Environment;
import com.cybetec.ui.NormalPageContainer;
import com.cybetec.ui.container.BasePageContainerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PagingAnimation {
	private final Object mResetSyncObject = new Object();
	/**
	 * Number of animations still running in the current phase; it is reused for both phases, and
	 * each time it drops to zero the runnable passed to decrementCounter is run.
	 */
	private int mResetCounter;
	public static final int	DIRECTION_NONE	= -1;
	public static final int	DIRECTION_LEFT	= 0;
	public static final int	DIRECTION_RIGHT	= 1;
	
	public PagingAnimation(final FrameLayout container, final NormalPageContainer in, final NormalPageContainer out, boolean isSliding,
			int slideDirection, final int duration, final CompleteListener listener) {
		final Context ctx = container.getContext();
		final Environment env = Environment.getInstance();
		int inAnimationId = -1;
		int outAnimationId = -1;
		int direction = 0;
		boolean flip = false;
		boolean page = false;
		boolean zoomFadeOpen = false;
		boolean zoomFadeClose = false;
		boolean replaceWithSelf = false;
		
		// With no outgoing page there is nothing to transition, so the listener fires at once and
		// no view is touched.
		if (out == null) {
			if (listener != null) listener.complete();
			return;
		}
		boolean standard = false;
		// "standard" means both pages are standard; "base" means a floating page is being replaced
		// by a page with the same id. Either case, or an explicit slide, uses the incoming page's
		// paging animation instead of its open/close animations.
		if (in.getPage().type == Page.TYPE_STANDARD && out.getPage().type == Page.TYPE_STANDARD) {
			standard = true;
		}
		
		boolean base = false;
		if (in.getPage().type == Page.TYPE_FLOATING && in.getPage().id == out.getPage().id) {
			base = true;
		}
		
		if (standard || base || isSliding) {
			int paging = in.getPage().getPagingAnimation();
			flip = (paging == 4);
			page = (paging == 1);
			direction = slideDirection;
			if (standard) {
				// For standard pages, replacing a page with itself is detected by equal ids; for
				// the floating or slide case, a missing direction is treated as a replacement with
				// itself.
				replaceWithSelf = (out.getPage().id == in.getPage().id);
			} else {
				replaceWithSelf = (direction == DIRECTION_NONE);
			}
			// Values 0, 7, 2 and 3 choose view animation resources here, while values 1 and 4 were
			// already turned into the page and flip flags above.
			switch (paging) {
				case 0:
					if (direction == DIRECTION_RIGHT) {
						inAnimationId = R.anim.slide_right_in;
						outAnimationId = R.anim.slide_right_out;
					} else {
						inAnimationId = R.anim.slide_left_in;
						outAnimationId = R.anim.slide_left_out;
					}
					break;
				case 7:
					// Value 7 moves only one page: sliding right, the outgoing page is brought in
					// front and slides away to uncover the incoming one; otherwise only the
					// incoming page slides in over the outgoing one.
					if (direction == DIRECTION_RIGHT) {
						outAnimationId = R.anim.slide_right_out;
						out.bringToFront();
					} else {
						inAnimationId = R.anim.slide_left_in;
					}
					break;
				case 2:
					inAnimationId = R.anim.zoom_in;
					outAnimationId = R.anim.zoom_out;
					break;
				case 3:
					inAnimationId = R.anim.fade_in;
					outAnimationId = R.anim.fade_out;
					break;
			}
		} else {
			if (in.getPage().openAnimation == 4) {
				flip = true;
			}
			if (in.getPage().openAnimation == 1) {
				page = true;
			}
			if (in.getPage().openAnimation == 13) {
				zoomFadeOpen = true;
			}
			if (out.getPage().closeAnimation == 13) {
				zoomFadeClose = true;
			}
			inAnimationId = PageAnimationLauncher.createOpenAnimation(in.getPage());
			outAnimationId = PageAnimationLauncher.createCloseAnimation(out.getPage());
		}
		
		mResetCounter = 0;
		final List<BasePageContainerView> inConstants = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> inOwnAnim = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> inPageAnim = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> outConstants = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> outOwnAnim = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> outPageAnim = new ArrayList<BasePageContainerView>();
		// When a page replaces itself, the main page views go to the still lists, so the
		// page-level branches below get empty lists and start nothing for them.
		if (replaceWithSelf) {
			inConstants.add(in.getPageView());
			outConstants.add(out.getPageView());
		} else {
			inPageAnim.add(in.getPageView());
			outPageAnim.add(out.getPageView());
		}
		// Ids of pop pages visible on both sides; these stay where they are instead of closing and
		// reopening.
		Set<Integer> commons = new HashSet<Integer>();
		for (BasePageContainerView inPop : in.getVisiblePopPages()) {
			int inId = inPop.getPage().id;
			for (BasePageContainerView outPop : out.getVisiblePopPages()) {
				if (outPop.getPage().id == inId) {
					commons.add(inId);
				}
			}
		}
		for (BasePageContainerView inPop : in.getVisiblePopPages()) {
			final int inId = inPop.getPage().id;
			if (commons.contains(inId)) {
				inConstants.add(inPop);
			} else {
				// Pop pages with open animation 5 (close animation 5 on the outgoing side) are
				// kept still in either case; all other pop pages that are not shared play their
				// own animation.
				if (inPop.getPage().openAnimation == 5) {
					if (replaceWithSelf) {
						inConstants.add(inPop);
					} else {
						inConstants.add(inPop);
					}
				} 
				else 
					inOwnAnim.add(inPop);
			}
		}
		
		for (BasePageContainerView outPop : out.getVisiblePopPages()) {
			final int outId = outPop.getPage().id;
			if (commons.contains(outId)) {
				outConstants.add(outPop);
			}
			else {
				if (outPop.getPage().closeAnimation == 5) {
					if (replaceWithSelf) {
						outConstants.add(outPop);
					} else {
						outConstants.add(outPop);
					}
				}
				else 
					outOwnAnim.add(outPop);
			}
		}
		
		// this is to be launched when all animations end
		final Runnable secondRun = new Runnable() {
			public void run() {
				container.post(new Runnable() {
					public void run() {
						if (listener != null) listener.complete();
					}
				});
			}
		};
		// First-phase end: it is posted rather than run directly, so the removal happens after the
		// lock in decrementCounter is released and the current animation callback has returned.
		final Runnable firstRun = new Runnable() {
			public void run() {
				container.post(new Runnable() {
					public void run() {
						container.removeView(out);
						for (BasePageContainerView outPop : out.getVisiblePopPages()) {
							container.removeView(outPop);
						}
						// This extra count keeps the second phase from finishing while incoming
						// pop animations are still being started; the matching decrement comes
						// after the loop.
						incrementCounter();
						for (final BasePageContainerView view : inOwnAnim) {
							view.setVisibility(View.VISIBLE);					
							incrementCounter();
							int inOwnAnimId = PageAnimationLauncher.createOpenAnimation(view.getPage());
							Animation animation = PageAnimationLauncher.createAnimation(ctx, inOwnAnimId, duration);
							PageAnimationLauncher.startAnimationForView(view, animation, new CompleteListener() {
								public void complete() {
									decrementCounter(secondRun);
								}
							});
						}
						decrementCounter(secondRun);
					}
				});
			}
		};
		
		// The constructor holds one count of its own while it starts animations, so a fast
		// completion cannot bring the counter to zero early. Example: one page view on each side
		// and one outgoing pop page give 1, 2, 3, 4; the decrement at the end leaves 3, and the
		// third animation to finish runs firstRun.
		incrementCounter();
		// in pop pages with their own animation stay INVISIBLE until the page animation ends
		for (final BasePageContainerView view : inOwnAnim) {
			view.setVisibility(View.INVISIBLE);
		}
		if (page) {
			incrementCounter();
			PageAnimationProcess.start(container, inPageAnim, outPageAnim, direction, duration, new CompleteListener() {
				public void complete() {
					decrementCounter(firstRun);
				}
			}, env.width, env.height);
		} else if (flip) {
			incrementCounter();
			FlipAnimationProcess.start(container, inPageAnim, outPageAnim, direction, new CompleteListener() {
				public void complete() {
					decrementCounter(firstRun);
				}
			}, env.width, env.height);
		} else if ((zoomFadeOpen || zoomFadeClose) && inPageAnim.size() == 1 && outPageAnim.size() == 1){
			incrementCounter();
			ZoomFadeAnimationProcess acp =new ZoomFadeAnimationProcess(inPageAnim.get(0), outPageAnim.get(0), duration, new CompleteListener() {
				public void complete() {
					decrementCounter(firstRun);
				}
			});
			if (zoomFadeOpen) {
				acp.startOpenAnimation();
			} else {
				acp.startCloseAnimation();
			}
		} else {
			// In the default case the outgoing and incoming page views run their chosen view
			// animations side by side, and each adds one count.
			for (final BasePageContainerView view : outPageAnim) {
				incrementCounter();
				Animation animation = PageAnimationLauncher.createAnimation(ctx, outAnimationId, duration);
				PageAnimationLauncher.startAnimationForView(view, animation, new CompleteListener() {
					public void complete() {
						decrementCounter(firstRun);
					}
				});
			}		
			for (final BasePageContainerView view : inPageAnim) {
				incrementCounter();
				Animation animation = PageAnimationLauncher.createAnimation(ctx, inAnimationId, duration);
				PageAnimationLauncher.startAnimationForView(view, animation, new CompleteListener() {
					public void complete() {
						decrementCounter(firstRun);
					}
				});
			}
		}
		// Outgoing pop pages are raised above the pages so their close animation stays visible,
		// and they are hidden once it finishes.
		for (final BasePageContainerView view : outOwnAnim) {
			view.bringToFront();
			incrementCounter();
			int outOwnAnimId = PageAnimationLauncher.createCloseAnimation(view.getPage());
			Animation animation = PageAnimationLauncher.createAnimation(ctx, outOwnAnimId, duration);
			PageAnimationLauncher.startAnimationForView(view, animation, new CompleteListener() {
				public void complete() {
					view.setVisibility(View.INVISIBLE);
					decrementCounter(firstRun);
				}
			});
		}
		decrementCounter(firstRun);
	}
	
	public void incrementCounter() {
		synchronized (mResetSyncObject) {
			mResetCounter++;
		}
	}
	/**
	 * The counter check and the runnable run under the same lock, so of several callbacks
	 * finishing together only the one that brings the count to zero starts the next step.
	 */
	final public void decrementCounter(Runnable run) {
		synchronized (mResetSyncObject) {
			mResetCounter--;
			if (mResetCounter == 0) run.run();
		}
	}

}
