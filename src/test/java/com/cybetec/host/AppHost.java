package com.cybetec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.media.MediaGlobal;
import com.cybetec.media1.MediaManager;
import com.cybetec.stubs.StandIns;
import com.cybetec.ui.container.BasePageContainerView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app, as a JUnit rule for Robolectric tests:
 * <pre>
 *   &#64;Rule public final AppHost host = new AppHost();
 *   ...  host.launch();  assertEquals(1, host.page());  host.tapText("About this edition"); ...
 * </pre>
 * Before each test the stand-in servers run (started once, their data as in stubs/: {@link #stubs});
 * after it the activity ends and the app's static state is put back as a fresh process has it, so
 * the next test starts the app anew (Robolectric makes a new GaiaApplication for each test).
 * <p>
 * The app works on its own threads (downloads, parsing, AsyncTasks) and posts the results to the
 * main looper; every wait here idles the main looper (advancing its clock) in short steps with
 * short real sleeps between them, until a condition holds or a timeout passes. No app logic here:
 * it starts the activity as the launcher does, delivers links, touches and keys, and reads the
 * screen (page views, texts).
 */
public final class AppHost extends ExternalResource {

	/** Real-time limit of a wait, in ms */
	public static final long TIMEOUT = 60000;
	/**
	 * Looper time each step advances, in ms. It is also busy's look-ahead: a task due within one
	 * step still counts as pending.
	 */
	private static final long STEP = 50;

	/** The stand-in servers (reset before each test) */
	public final StandIns stubs = StandIns.get();

	/**
	 * The running activity's controller; null before start and after end, which is how end tells
	 * whether there is an activity to tear down.
	 */
	private ActivityController<MagazineActivity> mController;

	@Override
	protected void before() {
		stubs.reset();
		// Only the first call in the JVM run scans classes and records values; later calls return
		// at once, so every test is restored to that first snapshot.
		Statics.saveOnce();
		// a device has free memory (Robolectric reports none, and the app's picture loader divides by it)
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 MiB free of 2048 MiB total, as byte counts: 512 << 20 = 536,870,912.
		memory.availMem = 512L << 20;
		memory.totalMem = 2048L << 20;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setMemoryInfo(memory);
	}

	@Override
	protected void after() {
		end();
	}

	/** Ends the activity and the process: the app's static state goes back to a fresh process's. */
	private void end() {
		if (mController != null) {
			try {
				// Runs the lifecycle down in order. A failure in an app callback is printed rather
				// than thrown, so the statics are still restored and the next test starts clean.
				mController.pause().stop().destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mController = null;
		}
		Statics.restore();
	}

	/** Starts the app as the launcher does and waits until a page is shown. */
	public MagazineActivity launch() {
		return launch(null);
	}

	/**
	 * Starts the app from its launcher intent, with link (a deep link in the app's scheme, or null)
	 * as the intent's data, waits until a page is shown (fails after the timeout) and lets the app
	 * settle (pictures downloaded, a held link run).
	 */
	public MagazineActivity launch(String link) {
		start(link);
		if (!idleUntil(() -> page() != 0, TIMEOUT)) {
			throw new AssertionError("no page shown after " + TIMEOUT + " ms; requests: " + stubs.requests());
		}
		settle();
		return activity();
	}

	/**
	 * Closes the app and starts it again in a new process, as after the app exited: what the app
	 * stored (files, preferences) stays, and the stand-ins keep their data. Waits for a page.
	 */
	public MagazineActivity relaunch(String link) {
		end();
		// The same Application object is kept, so its onCreate is called by hand. This reruns the
		// process start-up on the statics that end just restored.
		RuntimeEnvironment.getApplication().onCreate();
		return launch(link);
	}

	/** Starts the app from its launcher intent (link as its data, or null) and returns at once. */
	public MagazineActivity start(String link) {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// When the package manager yields no launch intent, a bare MAIN/LAUNCHER intent is used
		// instead; setClass pins the target to MagazineActivity in both cases.
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		intent.setClass(RuntimeEnvironment.getApplication(), MagazineActivity.class);
		if (link != null) {
			intent.setData(Uri.parse(link));
		}
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// window is attached by the time start returns.
		mController = Robolectric.buildActivity(MagazineActivity.class, intent).setup();
		return mController.get();
	}

	public MagazineActivity activity() {
		return mController != null ? mController.get() : null;
	}

	/** The activity's lifecycle (e.g. pause().resume(), stop().restart().start().resume(), configurationChange). */
	public ActivityController<MagazineActivity> controller() {
		return mController;
	}

	/** Delivers a new intent with link as its data to the running activity (e.g. a deep link tapped elsewhere). */
	public void deliver(String link) {
		// Goes through the controller, so the activity receives the intent in onNewIntent, as when
		// a link is opened while it is in front.
		mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		settle();
	}

	/** Runs a cmd:// link as the app runs them (NewManager.handleCommandUrl) and lets it settle. */
	public void cmd(String url) {
		NewManager.getInstance().handleCommandUrl(url);
		settle();
	}

	/** Presses the device's back key. */
	public void back() {
		// Calls onBackPressed directly instead of sending a key event.
		activity().onBackPressed();
		settle();
	}

	// ---- waiting

	/** Idles the main looper and lets the app's threads run until condition holds; false on timeout. */
	public boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		// The deadline is in real time, not looper time. The condition is checked only after a
		// step, so a condition that already holds still costs one step.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The short real sleep gives the app's background threads time to post their results
			// before the next step.
			sleep(5);
		}
	}

	/** Idles until condition holds, as for a result that arrives from a stand-in server; fails after the timeout. */
	public void waitFor(BooleanSupplier condition) {
		if (!idleUntil(condition, TIMEOUT)) {
			// The failure message lists every text on screen, to show what was there instead.
			throw new AssertionError("not so after " + TIMEOUT + " ms; texts: " + texts());
		}
	}

	/** Idles for about ms of real time. */
	public void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// A do-while loop, so even ms of 0 runs one step.
		do {
			step();
			sleep(5);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Idles until the app is quiet: nothing posted to the main looper for a while (the app's threads
	 * have delivered), at most for the timeout.
	 */
	public void settle() {
		long end = System.currentTimeMillis() + TIMEOUT;
		long quietSince = System.currentTimeMillis();
		// Ends once 400 ms of real time pass with nothing busy, or when TIMEOUT runs out; it never
		// fails. For example, a looper that stays busy for 1 s and then goes quiet returns after
		// about 1.4 s.
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 400) {
			if (busy()) {
				quietSince = System.currentTimeMillis();
			}
			step();
			sleep(10);
		}
	}

	/**
	 * Something is due on the main looper now or within a step (a task within a step counts only while
	 * no media plays: a playing player's progress recurs every few steps).
	 */
	private static boolean busy() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		Duration next = looper.getNextScheduledTaskTime();
		// getNextScheduledTaskTime is zero when nothing is scheduled. A task due later than one
		// step ahead (e.g. a timer 5 s away) does not count, and neither do near tasks while
		// either playing flag is set, because recurring progress ticks would otherwise keep settle
		// busy until the timeout.
		return !looper.isIdle() || !next.isZero() && next.toMillis() <= SystemClock.uptimeMillis() + STEP
				&& !MediaManager.IS_PLAYING && !MediaGlobal.isPlaying();
	}

	private static void step() {
		// Runs everything due within the next STEP ms of looper clock, then draws, so views that
		// advance in draw get one frame per step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
		drawFrame();
	}

	/**
	 * One bitmap shared by all frames and tests. It is only replaced when a window is wider or
	 * taller than it, and what is drawn into it is never read.
	 */
	private static Bitmap sFrame;

	/**
	 * The display's part: draws the windows the app invalidated, as a device does each frame
	 * (Robolectric lays windows out but draws nothing, and some of the app's views move on in draw).
	 */
	private static void drawFrame() {
		for (View root : windows()) {
			// Only dirty windows that have a size are drawn; a bitmap of zero width or height
			// cannot be created.
			if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
				if (sFrame == null || sFrame.getWidth() < root.getWidth() || sFrame.getHeight() < root.getHeight()) {
					sFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				}
				root.draw(new Canvas(sFrame));
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- reading the screen

	/** The window root views, bottom first (the activity, then dialogs above it). */
	public static List<View> windows() {
		// Reads WindowManagerGlobal's list of root views by reflection and copies it, so the loop
		// below does not depend on windows being added or removed meanwhile.
		Object global = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
		List<View> views = new ArrayList<View>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
		List<View> shown = new ArrayList<View>();
		for (View v : views) {
			// Hidden roots and roots without a window token (not attached, or already removed) are
			// left out, so a dismissed dialog stops counting.
			if (v.getVisibility() == View.VISIBLE && v.getWindowToken() != null) {
				shown.add(v);
			}
		}
		return shown;
	}

	/** The ids of the pages on screen, in drawing order (bottom first). */
	public List<Integer> pages() {
		List<Integer> ids = new ArrayList<Integer>();
		for (BasePageContainerView v : pageViews()) {
			// Each id appears once, even when several containers show the same page.
			if (!ids.contains(v.getPage().id)) {
				ids.add(v.getPage().id);
			}
		}
		return ids;
	}

	/**
	 * The id of the page on top: the last drawn page on screen that covers the middle of its window
	 * (else the last drawn page); 0 when none.
	 */
	public int page() {
		List<BasePageContainerView> views = pageViews();
		// Walks from the view drawn last (topmost) down; the first whose visible rectangle holds
		// the window's centre wins. For example, a 1080×1920 root tests the point (540, 960).
		for (int i = views.size() - 1; i >= 0; i--) {
			View v = views.get(i);
			android.graphics.Rect r = new android.graphics.Rect();
			v.getGlobalVisibleRect(r);
			if (r.contains(v.getRootView().getWidth() / 2, v.getRootView().getHeight() / 2)) {
				return views.get(i).getPage().id;
			}
		}
		// When no page covers the centre (e.g. all are slid off to a side), the page drawn last is
		// taken.
		return views.isEmpty() ? 0 : views.get(views.size() - 1).getPage().id;
	}

	private static List<BasePageContainerView> pageViews() {
		List<BasePageContainerView> result = new ArrayList<BasePageContainerView>();
		for (View root : windows()) {
			for (View v : views(root)) {
				// Containers without a bound page are skipped, so page() stays 0 until one is
				// bound.
				if (v instanceof BasePageContainerView && onScreen(v) && ((BasePageContainerView) v).getPage() != null) {
					result.add((BasePageContainerView) v);
				}
			}
		}
		return result;
	}

	/** The texts on screen, in drawing order. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (View root : windows()) {
			for (View v : views(root)) {
				// Empty texts are dropped.
				if (v instanceof TextView && onScreen(v) && ((TextView) v).getText().length() > 0) {
					texts.add(((TextView) v).getText().toString());
				}
			}
		}
		return texts;
	}

	/** The topmost view on screen showing exactly text (or containing it), or null. */
	public View findText(String text) {
		View found = null;
		for (View root : windows()) {
			for (View v : views(root)) {
				if (v instanceof TextView && onScreen(v) && ((TextView) v).getText().toString().contains(text)) {
					// A later view (drawn above) replaces the one found unless the found one
					// matches exactly and the later one only contains the text. So an exact match
					// beats a containing one, and among equals the topmost wins: for "Log in", a
					// later "Log in" replaces an earlier "Log in to read", but a later "Log in to
					// read" does not replace an earlier "Log in".
					if (found == null || ((TextView) v).getText().toString().equals(text)
							|| !((TextView) found).getText().toString().equals(text)) {
						found = v;
					}
				}
			}
		}
		return found;
	}

	/** All views under root in drawing order (parents before children, later children above). */
	public static List<View> views(View root) {
		List<View> result = new ArrayList<View>();
		result.add(root);
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int j = 0; j < g.getChildCount(); j++) {
				result.addAll(views(g.getChildAt(j)));
			}
		}
		return result;
	}

	/** Shown, and at least partly inside its window. */
	public static boolean onScreen(View v) {
		// getGlobalVisibleRect is false when nothing of the view lies inside its window, e.g. when
		// it is scrolled or clipped fully out.
		return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(new android.graphics.Rect());
	}

	// ---- touching

	/** Types text into the edit field on screen that shows hint (fails when there is none). */
	public void type(String hint, String text) {
		for (View root : windows()) {
			for (View v : views(root)) {
				// Only the first matching field in drawing order is filled; setText replaces the
				// content directly, without key events.
				if (v instanceof EditText && onScreen(v) && hint.equals(String.valueOf(((EditText) v).getHint()))) {
					((EditText) v).setText(text);
					settle();
					return;
				}
			}
		}
		throw new AssertionError("no field " + hint + " on screen; texts: " + texts());
	}

	/** Taps the top window at (x, y) (window pixels) and lets the app settle. */
	public void tap(float x, float y) {
		List<View> windows = windows();
		// The last window in the list is the topmost one (a dialog when one is open), and x, y are
		// relative to it. An empty window list throws here.
		touch(windows.get(windows.size() - 1), x, y);
		settle();
	}

	/** Taps the middle of view. */
	public void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates of the view's centre, matching what dispatchTouchEvent on the root
		// expects.
		touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
		settle();
	}

	/** Taps the top window twice at (x, y) (window pixels), within the double-tap time, and lets the app settle. */
	public void doubleTap(float x, float y) {
		List<View> windows = windows();
		touch(windows.get(windows.size() - 1), x, y);
		// Each touch holds for 60 ms of looper clock and the second follows straight after the
		// first, so both land within the platform's double-tap timeout.
		touch(windows.get(windows.size() - 1), x, y);
		settle();
	}

	/** Taps the text on screen (fails when it isn't shown). */
	public void tapText(String text) {
		View view = findText(text);
		if (view == null) {
			throw new AssertionError("no text \"" + text + "\" on screen; texts: " + texts());
		}
		tap(view);
	}

	/**
	 * Taps the text on screen without settling, then waits for message to show and to go: a flash
	 * box closes by itself, sooner than a settle ends.
	 */
	public void tapAndSee(String text, String message) {
		View view = findText(text);
		if (view == null) {
			throw new AssertionError("no text \"" + text + "\" on screen; texts: " + texts());
		}
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The same touch as tap(View) but without settle: a settle could outlast the flash
		// message, and then the wait below would never see it.
		touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
		if (!idleUntil(() -> texts().contains(message), TIMEOUT)) {
			throw new AssertionError("no \"" + message + "\" after tapping " + text + "; texts: " + texts());
		}
		// The result of waiting for the message to go is not checked; settle runs either way.
		idleUntil(() -> !texts().contains(message), TIMEOUT);
		settle();
	}

	/**
	 * Drags a finger over the top window from (x1, y1) to (x2, y2) in about ms of the app's clock
	 * (short: a fling), and lets the app settle.
	 */
	public void swipe(float x1, float y1, float x2, float y2, long ms) {
		moveFinger(x1, y1, x2, y2, ms);
		settle();
	}

	/** Drags a finger over the top window as swipe does, and returns at once (nothing settles). */
	public void moveFinger(float x1, float y1, float x2, float y2, long ms) {
		List<View> windows = windows();
		View root = windows.get(windows.size() - 1);
		// All events share one down time. Each of the ten moves first advances the looper by ms/10
		// (at least 1 ms), so the event times span about ms. E.g. ms of 100 gives moves 10 ms
		// apart, each one tenth further along the line.
		long down = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
		int steps = 10;
		for (int i = 1; i <= steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, ms / steps)));
			event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 0);
			root.dispatchTouchEvent(event);
			event.recycle();
		}
		event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Presses and releases a key (e.g. KeyEvent.KEYCODE_MENU) on the activity. */
	public void key(int keyCode) {
		// Sends down then up, so the activity and its focused view see a full key press.
		activity().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
		activity().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	private void touch(View root, float x, float y) {
		long down = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
		// 60 ms of looper clock between down and up keeps the press short of a long press, and
		// lets anything posted on down run before up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	// ---- the screen as a picture

	/**
	 * Draws the windows (activity, then dialogs) into a PNG file. Real pixels need
	 * &#64;GraphicsMode(NATIVE) on the test class.
	 */
	public File saveScreen(File png) throws Exception {
		View decor = activity().getWindow().getDecorView();
		// The bitmap is sized to the activity's decor, so a window larger than it is cut off. It
		// is filled with black first, so areas no window covers are not transparent.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		for (View root : windows()) {
			int[] at = new int[2];
			// Each root is drawn translated to its screen position, so dialogs land over the
			// activity where the device shows them.
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		// Creates the folder the file goes into, which needs png's path to have a parent folder.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return png;
	}

	/**
	 * The app's static state, put back after each test as a fresh process has it: values of every
	 * static field of the app's classes (target/classes) as their class initializers left them, the
	 * contents of static collections, maps and arrays, and singletons (a static field of the class's
	 * own type) unset.
	 */
	private static final class Statics {
		/**
		 * One entry per recorded field: the Field, the value it held when scanned, and a copy of
		 * that value's contents (null when the value is not a collection, map or array).
		 */
		private static List<Object[]> sSaved;

		static synchronized void saveOnce() {
			if (sSaved != null) {
				return;
			}
			sSaved = new ArrayList<Object[]>();
			String marker = "com/cybetec/GaiaApplication.class";
			// The root of the compiled app classes is found from where GaiaApplication.class was
			// loaded, by cutting the marker off the resource path:
			// .../classes/com/cybetec/GaiaApplication.class gives .../classes/.
			File root = new File(AppHost.class.getClassLoader().getResource(marker).getFile().replace(marker, ""));
			List<String> names = new ArrayList<String>();
			list(root, "", names);
			// Sorted so classes load in the same order on every run.
			Collections.sort(names);
			for (String name : names) {
				try {
					// Loaded with initialisation, so each class's static initializer has run
					// before its fields are read.
					Class<?> c = Class.forName(name, true, AppHost.class.getClassLoader());
					for (Field f : c.getDeclaredFields()) {
						int m = f.getModifiers();
						// Skips instance fields, compiler-made fields and final primitives, whose
						// values cannot change.
						if (!Modifier.isStatic(m) || f.isSynthetic() || f.getType().isPrimitive() && Modifier.isFinal(m)) {
							continue;
						}
						f.setAccessible(true);
						Object value = f.get(null);
						// A final field holding something other than a collection, map or array is
						// skipped: its reference cannot be reset, and its contents are not copied.
						// Final containers are kept so their contents can be put back.
						if (Modifier.isFinal(m) && !(value instanceof Collection || value instanceof Map
								|| value != null && value.getClass().isArray())) {
							continue;
						}
						sSaved.add(new Object[] { f, value, copy(value) });
					}
				} catch (Throwable e) {
					// a class that cannot be set up here keeps its state
				}
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		static synchronized void restore() {
			if (sSaved == null) {
				return;
			}
			for (Object[] saved : sSaved) {
				Field f = (Field) saved[0];
				Object value = saved[1];
				try {
					if (!Modifier.isFinal(f.getModifiers())) {
						// Non-final fields get their saved value back, except a field whose type
						// the declaring class can be assigned to (a static instance of the class
						// itself or of a supertype), which is set to null so that the next use
						// builds it anew.
						f.set(null, f.getType().isAssignableFrom(f.getDeclaringClass()) ? null : value);
					}
					// Containers are refilled in place instead of replaced, since final fields
					// cannot be reassigned and other objects may hold the same instance. E.g. a
					// static list that held [a] when scanned and [a, b, c] after a test holds [a]
					// again.
					if (value instanceof Collection) {
						((Collection) value).clear();
						((Collection) value).addAll((Collection) saved[2]);
					} else if (value instanceof Map) {
						((Map) value).clear();
						((Map) value).putAll((Map) saved[2]);
					} else if (value != null && value.getClass().isArray()) {
						// value is the array object saved at scan time, and a non-final field was
						// just pointed back to it above; copying the snapshot into it restores
						// each element.
						System.arraycopy(saved[2], 0, value, 0, Array.getLength(value));
					}
				} catch (Throwable e) {
					// left as it is
				}
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static Object copy(Object value) {
			if (value instanceof Collection) {
				// Shallow copies: the elements are shared, so changes made inside a stored element
				// are not undone.
				return new ArrayList((Collection) value);
			} else if (value instanceof Map) {
				// LinkedHashMap keeps the saved order for the putAll that refills the map.
				return new java.util.LinkedHashMap((Map) value);
			} else if (value != null && value.getClass().isArray()) {
				Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
				System.arraycopy(value, 0, copy, 0, Array.getLength(value));
				return copy;
			}
			return null;
		}

		private static void list(File dir, String prefix, List<String> names) {
			File[] files = dir.listFiles();
			// listFiles gives null when dir is not a readable folder, which ends this branch.
			if (files == null) {
				return;
			}
			for (File f : files) {
				String name = f.getName();
				if (f.isDirectory()) {
					// Folder names become package parts, so com/cybetec/X.class turns into
					// com.cybetec.X; nested classes keep their $ names.
					list(f, prefix + name + ".", names);
				} else if (name.endsWith(".class") && !name.equals("R.class") && !name.startsWith("R$")
						&& !name.equals("BuildConfig.class")) {
					// Cutting the last 6 characters drops ".class".
					names.add(prefix + name.substring(0, name.length() - 6));
				}
			}
		}
	}
}
