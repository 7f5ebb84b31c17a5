package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cybetec.Fonts;
import com.cybetec.Preferences;
import com.cybetec.host.AppHost;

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
		System.out.println("PAGES " + host.pages() + " " + host.texts());
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			if (v instanceof com.cybetec.ui.container.UIContainerView || v instanceof android.widget.TextView)
				System.out.println("V " + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " shown=" + v.isShown() + (v instanceof android.widget.TextView ? " " + ((android.widget.TextView) v).getText() : ""));
		}
		host.tapText("Show panel");
		System.out.println("PAGES " + host.pages() + " " + host.texts());
		host.tapText("Hide panel");
		System.out.println("PAGES " + host.pages() + " " + host.texts());
		host.tapText("Flash panel");
		System.out.println("PAGES " + host.pages() + " " + host.texts());
		host.idle(3500);
		System.out.println("PAGES " + host.pages() + " " + host.texts());
		host.tapText("Last slide");
		host.idle(1000);
		System.out.println("PAGES " + host.pages() + " " + host.texts());
		host.tapText("Next slide");
		host.idle(1000);
		System.out.println("PAGES " + host.pages() + " " + host.texts());
		host.tapText("More panels");
		System.out.println("PAGES " + host.pages() + " " + host.texts());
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
