/*
 * Runs the app's content features on the sample edition through AppHost: page commands, taps,
 * swipes and flings, then checks the visible texts, the page stack, the dialogs and the requests
 * recorded by host.stubs. The stubs serve the edition files, so a test can change an edition's
 * attributes or records before launch and count the template, control, picture and collection
 * requests afterwards. Helpers find views in the window tree (pictures, lists, progress bars,
 * running animations) and inject touches. until steps the main looper one task at a time, to catch
 * states that last a single frame or task, while host.settle and host.idle run it further.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.cybetec.NewManager;
import com.cybetec.host.AppHost;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.touch.TouchNodeImage;
import com.cybetec.stubs.StandIns;
import com.cybetec.stubs.StandIns.Request;
import com.cybetec.ui.anim.Flip3dAnimation;
import com.cybetec.ui.ImageStorage;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.dialog.ImageViewer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Content, pages and dialogs on the sample edition (pages 100-199). */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

	/**
	 * Server path of the sample edition; its published template and control zips, pictures and
	 * collection parts are requested below it.
	 */
	private static final String SAMPLE = "/devices/demo2/demo/sample/";
	/** md5 of the collection name pagedlist */
	private static final String PAGED_LIST_HASH = "f3a38972014fe57baac2b0c80e7b3a67";
	/**
	 * Published folder of the library's edition 1, from which the download fetches template.zip
	 * and control.zip.
	 */
	private static final String LIBRARY = "/devices/demo2/demo/library/1/published/";

	/**
	 * A new AppHost per test method, so the stubs' request logs and routes start afresh in every
	 * test.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Fails at once if the command did not switch to the page without idling.
	 */
	private void open(int page) {
		host.cmd("cmd://" + page);
		assertEquals(page, host.page());
	}

	@Test
	public void refresh() {
		// Set before launch, so the template loaded at start already has the one-second refresh
		// time used near the end of the test.
		host.stubs.content.edition("sample").setTemplateAttributes("BackgroundRefreshTime=\"1\"");
		host.launch();
		open(106);
		assertTrue(host.texts().contains("Morning edition"));
		// the newsroom adds a story: a quick refresh loads control.xml again and shows it
		host.stubs.content.edition("sample").addRecords("<_1041 _A=\"refresh-evening\" _C=\"refreshfeed~2\" _3=\"Evening update\"/>");
		host.tapText("Quick refresh");
		host.waitFor(() -> host.texts().contains("Evening update"));
		// Two control requests: one at launch and one from the quick refresh.
		List<Request> controls = host.stubs.requests("services.example", SAMPLE + "1/published/control.zip");
		assertEquals(2, controls.size());
		// The second request is conditional and sends the tag of the first answer.
		assertNotNull(controls.get(1).header("If-None-Match"));
		// pulled down from its top (RefreshPanel), the root page loads the edition again: its first page shows
		host.swipe(360, 300, 360, 1000, 500);
		// The drag goes from y 300 down to 1000 over 500 ms; the wait ends with the second
		// template request and the edition back on page 1.
		host.waitFor(() -> host.stubs.requests("services.example", SAMPLE + "1/published/template.zip").size() == 2 && host.page() == 1);
		assertEquals(2, host.stubs.requests("services.example", SAMPLE + "1/published/template.zip").size());
		assertEquals(1, host.page());
		open(106);
		// a full refresh with nothing new: both files answer 304 and the edition's first page shows again
		host.tapText("Refresh edition");
		host.waitFor(() -> host.stubs.requests("services.example", SAMPLE + "1/published/template.zip").size() == 3 && host.page() == 1);
		List<Request> templates = host.stubs.requests("services.example", SAMPLE + "1/published/template.zip");
		assertEquals(3, templates.size());
		assertNotNull(templates.get(2).header("If-None-Match"));
		// The 304 answer means nothing new was downloaded, yet the edition still goes back to page
		// 1.
		assertEquals(304, templates.get(2).status);
		assertEquals(1, host.page());
		assertTrue(host.texts().contains("Welcome to the sample edition"));
		// away past the refresh time (BackgroundRefreshTime, 1 s) and back from the home screen: the app asks again
		host.idle(1500);
		host.controller().pause().stop();
		// The launcher intent arrives as a new intent, as it does when the app is chosen again
		// from the home screen.
		host.controller().newIntent(host.activity().getPackageManager().getLaunchIntentForPackage(host.activity().getPackageName()));
		host.controller().restart().resume();
		host.settle();
		// The fourth template request is the refresh asked for on return.
		assertEquals(4, host.stubs.requests("services.example", SAMPLE + "1/published/template.zip").size());
		assertEquals(1, host.page());
		// five minutes away (the release timer's task, run as the time passing): the pages are let go,
		// and back in the app the edition loads again
		open(106);
		host.controller().pause().stop();
		releaseAfterFiveMinutes();
		host.settle();
		// Page 0 means no page is shown once the pages are released.
		assertEquals(0, host.page());
		host.controller().restart().resume();
		host.settle();
		// Resuming after the release loads the edition again: a fifth template request, and page 1
		// shown.
		assertEquals(5, host.stubs.requests("services.example", SAMPLE + "1/published/template.zip").size());
		assertEquals(1, host.page());
	}

	/** Runs NewManager's release timer task now (Robolectric's clock does not move a java.util.Timer). */
	private static void releaseAfterFiveMinutes() {
		try {
			// The timer sits in a private field of the NewManager singleton, so it is read by
			// reflection.
			Timer timer = (Timer) field(NewManager.getInstance(), NewManager.class, "mReleaseTimer");
			// java.util.Timer keeps its tasks in a private TaskQueue, whose own private array is
			// read next.
			Object queue = field(timer, Timer.class, "queue");
			// The JDK's TaskQueue is a heap indexed from 1, so slot 1 holds the task due next.
			TimerTask task = ((TimerTask[]) field(queue, queue.getClass(), "queue"))[1];
			// Cancelling first drops the scheduled task, so the timer thread cannot run it a
			// second time once its delay ends; the task object can still be run directly.
			timer.cancel();
			task.run();
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field fails the test with the reflective cause attached.
			throw new AssertionError(e);
		}
	}

	private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
		// getDeclaredField searches only the given class, not its superclasses, so callers pass
		// the declaring class, such as Timer.class or the queue's runtime class.
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void pictures() {
		host.launch();
		open(103);
		// the URL picture is fetched as a file, the hash picture as its zip
		host.waitFor(() -> !host.stubs.requests("services.example", SAMPLE + "files/banner.png").isEmpty()
				&& !host.stubs.requests("services.example", SAMPLE + "large/h/harbourdetail.zip").isEmpty());
		// the bundled picture (assets static-cell-default/template/pic/logo.png) is drawn from the app, not downloaded
		assertNotNull(ImageStorage.getInstance().getImage("logo-large"));
		// No request for its zip was made, so the image came from the bundled file.
		assertTrue(host.stubs.requests("services.example", SAMPLE + "large/l/logo.zip").isEmpty());
		// a double tap on the picture (the edition's default EnlargeMethod) opens the viewer
		float[] picture = enlargeablePicture();
		// The point is in window pixels, as enlargeablePicture returns it.
		host.doubleTap(picture[0], picture[1]);
		assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), host.idleUntil(ContentJobsTest::viewerShown, AppHost.TIMEOUT));
		// The first viewer is closed and the looper settled, so the button below must open a new
		// one.
		ShadowDialog.getLatestDialog().dismiss();
		host.settle();
		host.tapText("Enlarge pictures");
		assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), host.idleUntil(ContentJobsTest::viewerShown, AppHost.TIMEOUT));
		Dialog viewer = ShadowDialog.getLatestDialog();
		// both pictures of the article, swiped through
		ViewFlipper flipper = null;
		// The loop keeps the last ViewFlipper found in the dialog's tree.
		for (View v : AppHost.views(viewer.getWindow().getDecorView())) {
			if (v instanceof ViewFlipper) {
				flipper = (ViewFlipper) v;
			}
		}
		assertEquals(2, flipper.getChildCount());
		int shown = flipper.getDisplayedChild();
		// Dragged from 90% to 10% of the window's width, with no extra frames drawn.
		drag(0.9f, 0.1f, 0);
		// With two pictures, 1 - shown turns 0 into 1 and 1 into 0, so the swipe must have moved
		// to the other picture.
		assertEquals(1 - shown, flipper.getDisplayedChild());
	}

	@Test
	public void errorPageIsNotKeptAsAPicture() throws Exception {
		String banner = SAMPLE + "files/banner.png";
		// Every banner request gets a 404 with a text body, which must not be stored as the
		// picture.
		host.stubs.route("services.example", banner, r -> StandIns.Reply.text(404, "No such picture"));
		try {
			host.launch();
			open(103);
			// Waits until at least one 404 answer has gone out.
			host.waitFor(() -> host.stubs.requests("services.example", banner).stream().anyMatch(r -> r.status == 404));
			File files = new File(NewManager.getInstance().getTemplateFileDir());
			// idleUntil runs the full 2000 ms when the body never shows up, so a late write is
			// still caught; false is the expected result.
			assertFalse(host.idleUntil(() -> holds(files, "No such picture"), 2000));
		} finally {
			// finally puts the normal content route back even when an assertion fails.
			host.stubs.route("services.example", banner, host.stubs.content);
		}
	}

	/** Whether a file in dir or below it holds just text. */
	private static boolean holds(File dir, String text) {
		// Files.walk keeps directory handles open, so try-with-resources closes the stream.
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			return files.anyMatch(f -> {
				try {
					// Only a file whose whole content, read as UTF-8, equals the text counts; a
					// file holding more than that does not.
					return Files.isRegularFile(f) && text.equals(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
				} catch (IOException ex) {
					// A file that cannot be read, such as one removed during the walk, counts as
					// no match.
					return false;
				}
			});
		} catch (IOException ex) {
			return false;
		}
	}

	private static boolean viewerShown() {
		// getLatestDialog can be null before any dialog has opened; instanceof then yields false.
		return ShadowDialog.getLatestDialog() instanceof ImageViewer && ShadowDialog.getLatestDialog().isShowing();
	}

	/** The middle of the page's enlargeable picture (its TouchNodeImage), in window pixels. */
	private float[] enlargeablePicture() {
		// Only containers on screen are searched, and the first TouchNodeImage found wins.
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			if (v instanceof UIContainerView && AppHost.onScreen(v)) {
				for (TouchNode node : ((UIContainerView) v).getTouchNodes()) {
					if (node instanceof TouchNodeImage) {
						int[] at = new int[2];
						v.getLocationInWindow(at);
						// node.rect is relative to its container, so the container's window
						// position is added: a container at (0, 200) and a rect centred at (180,
						// 150) give (180, 350).
						return new float[] { at[0] + node.rect.exactCenterX(), at[1] + node.rect.exactCenterY() };
					}
				}
			}
		}
		throw new AssertionError("no enlargeable picture on screen");
	}

	@Test
	public void collectionPaging() {
		host.launch();
		open(104);
		// the list runs out after the control record: part 0 of the collection loads
		host.waitFor(() -> host.texts().containsAll(Arrays.asList("List item 0", "List item 1", "List item 2")));
		// Only part 0 has loaded so far, and it holds items 0 to 2.
		assertFalse(host.texts().contains("List item 3"));
		// scrolled to its end, the list loads the next part
		scrollToEnd();
		// Exactly one request for part 1; the collection's hash appears both as the folder and in
		// the file name.
		assertTrue(host.idleUntil(() -> host.stubs.requests("services.example", SAMPLE + "1/published/" + PAGED_LIST_HASH + "/collection-" + PAGED_LIST_HASH + "-1.zip").size() == 1, AppHost.TIMEOUT));
		// Each try scrolls again, because the items from part 1 lengthen the list and move its
		// end.
		assertTrue(host.texts().toString(), host.idleUntil(() -> {
			scrollToEnd();
			return host.texts().contains("List item 3");
		}, AppHost.TIMEOUT));
	}

	@Test
	public void editionLibrary() {
		host.launch();
		open(105);
		assertTrue(host.texts().contains("Library edition"));
		// not downloaded: only the download button shows
		assertFalse(host.texts().contains("Open edition"));
		// The same bar is kept and watched below while the download runs.
		ProgressBar bar = progressBar();
		assertFalse(bar.isShown());
		// press does not run the looper, so until can follow the download's progress one task at a
		// time.
		press(host.findText("Download edition"));
		// while it downloads, its progress shows: half at the template's end, full at the control file's
		assertTrue(until(() -> bar.isShown() && bar.getProgress() >= 50));
		assertTrue(until(() -> bar.getProgress() == 100));
		host.settle();
		// Looked up again after settling; no visible progress bar remains once the download is
		// over.
		assertFalse(progressBar().isShown());
		// One request each for the template and control files, so each file was fetched once.
		assertEquals(1, host.stubs.requests("services.example", LIBRARY + "template.zip").size());
		assertEquals(1, host.stubs.requests("services.example", LIBRARY + "control.zip").size());
		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Open edition", "Archive edition")));
		assertFalse(host.texts().contains("Download edition"));
		// archived, it can be downloaded again
		host.tapText("Archive edition");
		assertTrue(host.texts().toString(), host.texts().contains("Download edition"));
		assertFalse(host.texts().contains("Open edition"));
		// After archiving, the edition downloads again the same way, and Open edition returns.
		host.tapText("Download edition");
		host.waitFor(() -> host.findText("Open edition") != null);
		host.tapText("Open edition");
		host.idleUntil(() -> host.texts().contains("The library edition"), AppHost.TIMEOUT);
		assertEquals(1, host.page());
		assertTrue(host.texts().toString(), host.texts().contains("The library edition"));
	}

	@Test
	public void pagesAndBack() {
		host.launch();
		open(100);
		host.tapText("Open details");
		assertEquals(101, host.page());
		// The page's own button and the system back both lead from the details page to 100.
		host.tapText("Back to contents");
		assertEquals(100, host.page());
		host.tapText("Open details");
		host.back();
		assertEquals(100, host.page());
		// a main page that repeats per article opens from a page with no article either
		host.tapText("Open reading page");
		assertEquals(109, host.page());
		host.back();
		// the articles of a collection, one after the other, round at the end
		host.cmd("cmd://107/tour-2?tour");
		// The command opens page 107 on article tour-2 of the tour collection.
		assertTrue(host.texts().contains("Tour stop 2"));
		host.tapText("Next stop");
		assertTrue(host.texts().toString(), host.texts().contains("Tour stop 3"));
		host.tapText("Next stop");
		// Next from stop 3 wraps round to stop 1, and previous from stop 1 wraps back to stop 3,
		// so the collection holds three stops.
		assertTrue(host.texts().toString(), host.texts().contains("Tour stop 1"));
		host.tapText("Previous stop");
		assertTrue(host.texts().toString(), host.texts().contains("Tour stop 3"));
		// a page group shows the page's other variant
		open(108);
		host.tapText("Show group one");
		// The page number stays 108; only the variant shown changes.
		assertEquals(108, host.page());
		assertTrue(host.texts().toString(), host.texts().contains("Group one"));
	}

	@Test
	public void siblingSwipe() {
		host.launch();
		open(110);
		// Lets the page finish opening before the first drag.
		host.settle();
		// paging 7: the next page slides in over this one
		drag(0.9f, 0.1f, 20);
		// The 20 frames drawn by drag let the sliding page reach its place before this check.
		assertTrue(host.idleUntil(() -> host.page() == 111, AppHost.TIMEOUT));
		assertTrue(host.texts().contains("Swipe page two"));
		// paging 4, back to the left page: both pages move
		drag(0.1f, 0.9f, 0);
		assertTrue(host.idleUntil(() -> host.page() == 110, AppHost.TIMEOUT));
		// the command pages with the page's animation, the flip: the pages turn about their middle
		NewManager.getInstance().handleCommandUrl("cmd://page-right");
		// The flip is caught while it runs, before the page number changes.
		assertTrue(host.idleUntil(() -> animated(Flip3dAnimation.class), AppHost.TIMEOUT));
		assertTrue(host.idleUntil(() -> host.page() == 111 && host.texts().contains("Swipe page two"), AppHost.TIMEOUT));
		// flung to the next page, it fades in (paging 3); flung back, the previous page zooms in (paging 2)
		open(113);
		// fling neither draws nor idles, so until can catch the fade while it runs.
		fling(0.9f, 0.1f);
		assertTrue(until(() -> animated(AlphaAnimation.class)));
		assertTrue(host.idleUntil(() -> host.page() == 114, AppHost.TIMEOUT));
		fling(0.1f, 0.9f);
		assertTrue(until(() -> animated(ScaleAnimation.class)));
		assertTrue(host.idleUntil(() -> host.page() == 113, AppHost.TIMEOUT));
		// a page that opens with zoom-fade (13) grows from the tapped button while it fades in
		press(host.findText("Zoom in"));
		// press returned without running the looper, so the zoom-fade is caught while it runs.
		assertTrue(until(() -> animated(AnimationSet.class)));
		assertTrue(host.idleUntil(() -> host.page() == 115, AppHost.TIMEOUT));
	}

	@Test
	public void dialogsAndMessageBoxes() {
		host.launch();
		open(100);
		host.tapText("Open dialog");
		// The dialog's page 102 sits on top of page 100 in the stack.
		assertEquals(Arrays.asList(100, 102), host.pages());
		assertTrue(host.texts().contains("A dialog that closes by itself"));
		// its TimeOut (60 s) closes it
		assertTrue(host.idleUntil(() -> host.pages().equals(Arrays.asList(100)), AppHost.TIMEOUT));
		// asked not to show it again, it stays closed
		host.tapText("Open dialog");
		host.tapText("Don't show again");
		// The tap closes the dialog at once.
		assertEquals(Arrays.asList(100), host.pages());
		host.tapText("Open dialog");
		// A later open is ignored, and page 100 stays alone on the stack.
		assertEquals(Arrays.asList(100), host.pages());
		// back at the root page asks with the edition's text before leaving
		host.cmd("cmd://1");
		host.back();
		// Back on the root page opens the question as page 51 over page 1 instead of leaving.
		assertEquals(Arrays.asList(1, 51), host.pages());
		assertTrue(host.texts().contains("Leave the sample edition?"));
		host.tapText("Cancel");
		assertEquals(Arrays.asList(1), host.pages());
	}

	@Test
	public void orientationPauseResume() {
		host.launch();
		open(112);
		assertTrue(host.texts().contains("Portrait layout"));
		ActivityController<?> controller = host.controller();
		// "+land" adds landscape to the current qualifiers and keeps the others.
		RuntimeEnvironment.setQualifiers("+land");
		// The changed configuration is passed to the activity, as the system does on rotation.
		controller.configurationChange(host.activity().getResources().getConfiguration());
		host.settle();
		// The same page 112 stays, now laid out for landscape.
		assertEquals(112, host.page());
		assertTrue(host.texts().toString(), host.texts().contains("Landscape layout"));
		controller.pause().stop();
		host.settle();
		controller.restart().resume();
		host.settle();
		// Stopping and restarting keeps both the page and the landscape layout.
		assertEquals(112, host.page());
		assertTrue(host.texts().contains("Landscape layout"));
	}

	/** Scrolls the list on screen to its end. */
	private void scrollToEnd() {
		// Every on-screen ScrollView in the first window is scrolled, not only the list's.
		for (View v : AppHost.views(AppHost.windows().get(0))) {
			if (v instanceof ScrollView && AppHost.onScreen(v)) {
				ScrollView scroll = (ScrollView) v;
				// The end lies at the content's height less the view's: content 3000 px high in a
				// 1280 px view scrolls to 1720.
				scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
			}
		}
	}

	/**
	 * Runs the main looper's tasks one by one until condition holds: what lasts only a frame or a
	 * task is seen (the looper's frames end a page animation at once here, as their drawing time
	 * has stayed behind).
	 */
	private static boolean until(BooleanSupplier condition) {
		// The timeout is counted in wall time, not on the looper's clock.
		long end = System.currentTimeMillis() + AppHost.TIMEOUT;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// One task per turn, so a state that lasts a single task is checked before the next
			// task runs.
			shadowOf(Looper.getMainLooper()).runOneTask();
			// A 2 ms pause lets background threads, such as downloads, move on between tasks.
			LockSupport.parkNanos(2000000);
		}
		// The check made once the loop ends is the result, so a condition met on the last turn
		// still counts.
		return condition.getAsBoolean();
	}

	/** The progress bar on screen. */
	private static ProgressBar progressBar() {
		for (View v : AppHost.views(AppHost.windows().get(0))) {
			// A width above zero passes over progress bars that are not laid out; null comes back
			// when none is.
			if (v instanceof ProgressBar && v.getWidth() > 0) {
				return (ProgressBar) v;
			}
		}
		return null;
	}

	/** Taps the middle of view and returns at once. */
	private static void press(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		// The down and the up share the down time and the point; the up's event time is 60 ms
		// later.
		long down = SystemClock.uptimeMillis();
		// Sent to the root view so the usual touch routing finds the target; no looper run
		// follows.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A view of the activity's window runs an animation of that class now. */
	private static boolean animated(Class<?> animation) {
		for (View v : AppHost.views(AppHost.windows().get(0))) {
			// isInstance is false for a view with no animation, so such views are passed over.
			if (animation.isInstance(v.getAnimation())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drags across the top window from fromX to toX (fractions of its width), at mid height, then
	 * draws frames (a page that slides to its place finishes in computeScroll, as frames are drawn).
	 */
	private void drag(float fromX, float toX, int frames) {
		View root = fling(fromX, toX);
		// An offscreen bitmap the size of the window gives draw a canvas, and each draw lets
		// computeScroll move the sliding page.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < frames; i++) {
			root.draw(canvas);
			host.idle(20);
		}
		// The closing 500 ms lets the page switch finish, whether frames were drawn or not.
		host.idle(500);
	}

	/** Moves a finger across the top window from fromX to toX (fractions of its width) in 160 ms; returns the window. */
	private View fling(float fromX, float toX) {
		List<View> windows = AppHost.windows();
		// The last window is the topmost one, such as a dialog over the activity.
		View root = windows.get(windows.size() - 1);
		float y = root.getHeight() / 2f;
		// The fractions scale with the width: from 0.9 to 0.1 on a 720 px window moves from x 648
		// to x 72.
		host.moveFinger(fromX * root.getWidth(), y, toX * root.getWidth(), y, 160);
		return root;
	}
}
