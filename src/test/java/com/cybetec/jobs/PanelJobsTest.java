package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cybetec.Fonts;
import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.TaskRunMode;
import com.cybetec.host.AppHost;
import com.cybetec.ui.NormalPageContainer;
import com.cybetec.ui.container.CoverFlowItemView;
import com.cybetec.ui.container.ZoomContainerView;
import com.cybetec.ui.dialog.WaitingDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Pop pages, panels, text, visibility, from the start on the sample edition. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void popPages() {
		host.launch();
		host.cmd("cmd://200");
		// the bottom pop page shows with the page (auto); a tap on the top quarter opens the top one
		assertEquals(Arrays.asList(200, 203), host.pages());
		View screen = host.activity().getWindow().getDecorView();
		host.tap(screen.getWidth() / 2f, screen.getHeight() / 10f);
		assertTrue(host.pages().toString(), host.pages().contains(201));
		// the menu key opens the left one
		host.activity().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.settle();
		assertTrue(host.pages().toString(), host.pages().contains(202));
		// a second tap on the top quarter closes the top one; the bottom one closes by its button
		host.tap(screen.getWidth() / 2f, screen.getHeight() / 10f);
		host.tapText("Close bottom");
		assertEquals(Arrays.asList(200, 202), host.pages());
	}

	@Test
	public void floatingPages() {
		host.launch();
		host.cmd("cmd://240");
		View root = host.activity().getWindow().getDecorView();
		// the over page shows with the page, drawn above it, and taps still reach the page
		assertEquals(Arrays.asList(240, 243), host.pages());
		host.tapText("Toggle note");
		assertNotNull(host.findText("The note"));
		// while the modal page (top quarter) shows, the page takes no taps
		host.tap(root.getWidth() / 2f, root.getHeight() / 10f);
		assertEquals(Arrays.asList(240, 242, 243), host.pages());
		host.tapText("Toggle note");
		assertNotNull(host.findText("The note"));
		host.tapText("Close modal");
		host.tapText("Toggle note");
		assertNull(host.findText("The note"));
		// a drag to the right slides the page aside by the under page's width and shows it beneath; one back closes it
		float x = x("Floating pages");
		drag(root, 100, 900, 600, 900);
		host.settle();
		assertEquals(Arrays.asList(241, 240, 243), host.pages());
		assertEquals(x + 400, x("Floating pages"), 1);
		drag(root, 600, 900, 100, 900);
		host.settle();
		assertEquals(Arrays.asList(240, 243), host.pages());
		assertEquals(x, x("Floating pages"), 1);
		// the over page closes when flung down, towards its edge
		host.swipe(360, 1150, 360, 1270, 60);
		assertEquals(Arrays.asList(240), host.pages());
	}

	private float x(String text) {
		int[] at = new int[2];
		text(text).getLocationInWindow(at);
		return at[0];
	}

	@Test
	public void panels() {
		host.launch();
		host.cmd("cmd://210");
		// panel 2101 starts hidden; show and hide it; 2102 shows, then hides by itself
		assertNull(host.findText("The hidden panel"));
		host.tapText("Show panel");
		assertNotNull(host.findText("The hidden panel"));
		host.tapText("Hide panel");
		assertNull(host.findText("The hidden panel"));
		host.tapText("Flash panel");
		assertNotNull(host.findText("The flashing panel"));
		host.idleUntil(() -> host.findText("The flashing panel") == null, 6000);
		assertNull(host.findText("The flashing panel"));
		// the flipper: back at its first slide stays; panel-to-page 3; next at the last slide stays
		assertNotNull(host.findText("Slide one"));
		host.tapText("Previous slide");
		assertNotNull(host.findText("Slide one"));
		host.tapText("Last slide");
		host.idleUntil(() -> host.findText("Slide three") != null, 3000);
		assertNotNull(host.findText("Slide three"));
		host.tapText("Next slide");
		host.idle(1000);
		assertNotNull(host.findText("Slide three"));
		// page 211: four cover-flow styles; pulled up past its end it closes (back to 210)
		host.tapText("More panels");
		assertEquals(211, host.page());
		for (String flow : new String[] { "4", "5", "6", "11" }) {
			assertNotNull(host.texts().toString(), host.findText("Flow " + flow + " one"));
		}
		ScrollView scroll = null;
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			if (v instanceof PullToRefreshBase) {
				scroll = (ScrollView) ((PullToRefreshBase<?>) v).getRefreshableView();
			}
		}
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		host.idle(300);
		assertNotNull(host.findText("The end of the page"));
		drag(scroll.getRootView(), 360, 1100, 360, 500);
		host.settle();
		assertEquals(210, host.page());
		// page 212: the ticker scrolls by itself (it keeps the looper busy, so no settling here)
		NewManager.getInstance().handleCommandUrl("cmd://212");
		host.idleUntil(() -> host.page() == 212, 5000);
		HorizontalScrollView ticker = null;
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			if (v instanceof HorizontalScrollView) {
				ticker = (HorizontalScrollView) v;
			}
		}
		host.idle(1500);
		assertTrue(ticker.getScrollX() > 0);
		// a page deleted (left) while it is rebuilt under the waiting dialog closes the dialog all the same
		NormalPageContainer page = null;
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			page = v instanceof NormalPageContainer ? (NormalPageContainer) v : page;
		}
		page.recreate(TaskRunMode.HOUR_GLASS);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WaitingDialog && ShadowDialog.getLatestDialog().isShowing());
		page.delete();
		assertTrue(host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
	}

	@Test
	public void autoPlayPanelScrollAndZoom() {
		host.launch();
		// (no settling here: the app's clock must not reach the flipper's play time before the test drives it)
		NewManager.getInstance().handleCommandUrl("cmd://261");
		host.idleUntil(() -> host.findText("1 / 3") != null, 5000);
		// the flipper moves on by itself every 5 minutes, its indicator with it, and round from the last slide
		assertNotNull(host.texts().toString(), host.findText("Auto one"));
		String[] slides = { "one", "two", "three", "one" };
		for (int i = 1; i < slides.length; i++) {
			String from = "Auto " + slides[i - 1];
			String to = "Auto " + slides[i];
			String count = i % 3 + 1 + " / 3";
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
			host.idleUntil(() -> host.findText(from) == null && host.findText(to) != null && host.findText(count) != null, 5000);
			assertEquals(Arrays.asList(to, count), host.texts().subList(0, 2));
		}
		// panel-down / panel-up move the scroll panel by its height
		ScrollView rows = (ScrollView) ancestor(text("Row one"), ScrollView.class);
		host.tapText("Panel down");
		assertEquals(160, rows.getScrollY());
		host.tapText("Panel up");
		assertEquals(0, rows.getScrollY());
		// the zoom panel starts in its middle and pans under a finger
		View zoom = ancestor(text("Zoomed text"), ZoomContainerView.class);
		int start = zoom.getScrollX();
		assertTrue(start > 0);
		float y = middleY("Zoomed text");
		drag(zoom.getRootView(), 400, y, 300, y);
		host.settle();
		assertEquals(start + 100, zoom.getScrollX());
	}

	@Test
	public void snap() {
		host.launch();
		host.cmd("cmd://262");
		// the snapped bar sits below the auto-hide bar; scrolled on, that one goes and the snapped bar moves up in its place
		float shown = middleY("Snapped bar");
		drag(host.activity().getWindow().getDecorView(), 360, 1000, 360, 600);
		host.settle();
		assertNull(host.findText("Auto-hide bar"));
		assertEquals(shown - 100, middleY("Snapped bar"), 1);
		// scrolled back, it comes back
		drag(host.activity().getWindow().getDecorView(), 360, 600, 360, 800);
		host.settle();
		assertNotNull(host.findText("Auto-hide bar"));
		assertEquals(shown, middleY("Snapped bar"), 1);
	}

	private static View ancestor(View view, Class<?> type) {
		while (view != null && !type.isInstance(view)) {
			view = (View) view.getParent();
		}
		return view;
	}

	@Test
	public void coverFlows() {
		host.launch();
		host.cmd("cmd://211");
		// every style starts with its first item in the middle
		for (String flow : new String[] { "4", "5", "6", "11" }) {
			assertEquals(0, offCentre("Flow " + flow + " one"), 1);
		}
		// a drag to the left by half an item brings the next one to the middle
		float y = middleY("Flow 4 one");
		drag(text("Flow 4 one").getRootView(), 500, y, 350, y);
		host.settle();
		assertEquals(0, offCentre("Flow 4 two"), 1);
	}

	@Test
	public void panelReplaceAndScroll() {
		host.launch();
		host.cmd("cmd://260");
		// panel-replace puts the record story-b in panel 2601 in place of story-a
		assertNotNull(host.texts().toString(), host.findText("Story A"));
		host.tapText("Show B");
		host.idleUntil(() -> host.findText("Story B") != null, 5000);
		assertNotNull(host.findText("Story B"));
		assertNull(host.findText("Story A"));
		// panel-right / panel-left move the horizontal scroll panel 2602
		HorizontalScrollView scroll = null;
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			if (v instanceof HorizontalScrollView) {
				scroll = (HorizontalScrollView) v;
			}
		}
		assertEquals(0, scroll.getScrollX());
		host.tapText("Scroll right");
		host.idle(1000);
		assertTrue(scroll.getScrollX() > 0);
		host.tapText("Scroll left");
		host.idle(1000);
		assertEquals(0, scroll.getScrollX());
	}

	@Test
	public void cyclicFlow() {
		host.launch();
		host.cmd("cmd://211");
		// the cyclic ring (TS 5) turns by one item under a drag of one step (an item follows the finger);
		// a drag to the right from the first item brings the last one round to the middle
		float y = middleY("Flow 5 one");
		drag(text("Flow 5 one").getRootView(), 200, y, 500, y);
		host.settle();
		assertEquals(0, offCentre("Flow 5 three"), 1);
		drag(text("Flow 5 one").getRootView(), 500, y, 200, y);
		host.settle();
		assertEquals(0, offCentre("Flow 5 one"), 1);
	}

	/** How far the cover-flow item showing text sits from the middle of its flow, in pixels. */
	private float offCentre(String text) {
		View item = text(text);
		while (!(item instanceof CoverFlowItemView)) {
			item = (View) item.getParent();
		}
		View flow = (View) item.getParent();
		int[] at = new int[2];
		int[] flowAt = new int[2];
		item.getLocationInWindow(at);
		flow.getLocationInWindow(flowAt);
		return at[0] + item.getWidth() / 2f - flowAt[0] - flow.getWidth() / 2f;
	}

	private float middleY(String text) {
		int[] at = new int[2];
		text(text).getLocationInWindow(at);
		return at[1] + text(text).getHeight() / 2f;
	}

	/** A finger drag from (fromX, fromY) to (toX, toY) on the window root in steps, held still there before it lifts (no fling). */
	private void drag(View root, float fromX, float fromY, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 11; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i <= 10 ? 16 : 300));
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * Math.min(i, 10) / 10, fromY + (toY - fromY) * Math.min(i, 10) / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void textFormatting() {
		host.launch();
		host.cmd("cmd://220");
		// the title in the bundled bold OSAran face; a text templated with the record's tags; HTML with a list
		assertSame(Fonts.findFont("OSAranBold", false), text("Harbour lights").getTypeface());
		assertNotSame(Typeface.DEFAULT, text("Harbour lights").getTypeface());
		assertNotNull(host.findText("Harbour lights by Sample Press"));
		assertNotNull(host.texts().toString(), host.findText("Boats in the harbour:\n\n\u2022 Sloop\n\u2022 Ketch\n1. Oars\n2. Sail"));
		// bigger and smaller text
		float size = text("Sample Press").getTextSize();
		host.tapText("Bigger text");
		assertTrue(text("Sample Press").getTextSize() > size);
		host.tapText("Smaller text");
		assertEquals(size, text("Sample Press").getTextSize(), 0.01f);
		// toggle-hebrew switches the kept setting and the button's focused look
		boolean hebrew = Preferences.getInstance().isHebrew();
		int color = text("Hebrew").getCurrentTextColor();
		host.tapText("Hebrew");
		assertEquals(!hebrew, Preferences.getInstance().isHebrew());
		assertNotEquals(color, text("Hebrew").getCurrentTextColor());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void columnsJustifyEllipsis() {
		host.launch();
		host.cmd("cmd://221");
		List<String> texts = host.texts();
		String story = "The harbour lights are lit at dusk";
		String title = "The harbour lights are lit at dusk and stay on until the last boat of the night is home and tied up at the quay";
		// two columns of one text: the first takes what fits its height, the second goes on from there
		assertTrue(texts.toString(), texts.get(0).startsWith(story) && !texts.get(0).endsWith("sea.") && !texts.get(1).startsWith(story));
		assertTrue(texts.toString(), texts.get(1).endsWith("the ships that pass far out on the sea."));
		// justified: lines stretched with added spaces; cut to its height with an ellipsis
		assertTrue(texts.get(2), texts.get(2).contains("  ") && texts.get(2).replaceAll("\\s+", " ").equals(title));
		assertTrue(texts.get(3), texts.get(3).endsWith("...") && title.startsWith(texts.get(3).replace("...", "")));
	}

	@Test
	public void visibility() {
		host.launch();
		host.cmd("cmd://230");
		assertEquals(Arrays.asList("Toggle details", "Your cart is empty", "Open dialog"), host.texts());
		// the toggle shows the panel and takes its focused style (Title, black) while it is shown
		assertEquals(Color.WHITE, text("Toggle details").getCurrentTextColor());
		host.tapText("Toggle details");
		assertEquals(Color.BLACK, text("Toggle details").getCurrentTextColor());
		assertNotNull(host.findText("The details"));
		host.tapText("Toggle details");
		assertEquals(Color.WHITE, text("Toggle details").getCurrentTextColor());
		assertNull(host.findText("The details"));
		// a text shown only while the dialog 231 is presented
		host.tapText("Open dialog");
		assertEquals(Arrays.asList(230, 231), host.pages());
		assertNotNull(host.findText("The dialog is open"));
		host.tapText("Close dialog");
		assertNull(host.findText("The dialog is open"));
	}

	@Test
	public void progressVisibility() {
		host.launch();
		host.cmd("cmd://232");
		// the text shows only while the edition's download runs (held at the server until let go)
		assertNull(host.findText("Downloading"));
		String library = "/devices/demo2/demo/library/";
		CountDownLatch held = new CountDownLatch(1);
		host.stubs.route("services.example", library, r -> {
			held.await();
			return host.stubs.content.handle(r);
		});
		try {
			host.tapText("Get the edition");
			assertNotNull(host.findText("Downloading"));
		} finally {
			held.countDown();
			host.stubs.route("services.example", library, host.stubs.content);
		}
		host.idleUntil(() -> host.findText("Downloading") == null, AppHost.TIMEOUT);
		host.settle();
		assertNull(host.findText("Downloading"));
		assertEquals(1, host.stubs.requests("services.example", library + "1/published/control.zip").size());
		// a text shows only while the form's upload runs
		String portal = "/gaia-portal/endpoint/status.php";
		CountDownLatch sent = new CountDownLatch(1);
		host.stubs.route("services.example", portal, r -> {
			if ("upload".equals(r.param("action"))) {
				sent.await();
			}
			return host.stubs.portal.handle(r);
		});
		try {
			assertNull(host.findText("Sending"));
			host.tapText("Send the form");
			assertNotNull(host.texts().toString(), host.findText("Sending"));
		} finally {
			sent.countDown();
			host.stubs.route("services.example", portal, host.stubs.portal);
		}
		host.idleUntil(() -> host.findText("Sending") == null, AppHost.TIMEOUT);
		assertNull(host.findText("Sending"));
		assertEquals(1, host.stubs.portal.uploads().size());
	}

	private TextView text(String text) {
		View view = host.findText(text);
		assertNotNull(host.texts().toString(), view);
		return (TextView) view;
	}
}
