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
import com.cybetec.host.AppHost;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9: J11 pop pages, J12 panels, J14 text, J15 visibility, from the start on the sample edition. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void j11_popPages() {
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
	public void j12_panels() {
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
		drag(scroll.getRootView(), 360, 1100, 500);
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
	}

	/** A finger drag from (x, fromY) to (x, toY) on the window root in steps. */
	private void drag(View root, float x, float fromY, float toY) {
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void j14_text() {
		host.launch();
		host.cmd("cmd://220");
		// the title in the bundled bold OSAran face; a text templated with the record's tags; HTML with a list
		assertSame(Fonts.findFont("OSAranBold", false), text("Harbour lights").getTypeface());
		assertNotSame(Typeface.DEFAULT, text("Harbour lights").getTypeface());
		assertNotNull(host.findText("Harbour lights by Sample Press"));
		assertNotNull(host.texts().toString(), host.findText("Boats in the harbour:\n\n\u2022 Sloop\n\u2022 Ketch"));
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
	public void j15_visibility() {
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

	private TextView text(String text) {
		View view = host.findText(text);
		assertNotNull(host.texts().toString(), view);
		return (TextView) view;
	}
}
