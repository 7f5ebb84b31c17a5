/*
 * Drives the app end to end under Robolectric through the epub reader, the PDF page and the web
 * pages. Robolectric's WebView runs no JavaScript, so the ScriptWebView shadow records every URL
 * loaded into any web view. runScripts then walks the URLs recorded for book pages: it parses
 * loaded chapter files and answers each HTMLOUT script call by invoking the matching method on the
 * registered javascript interface. Tests poll with host.idleUntil and call runScripts inside the
 * condition, so the app's layout steps keep moving. openBook resets the recorded views and sets
 * the DOM factory property, and jdkDom clears that property after every test.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.epub.BookRegion;
import com.cybetec.epub.EpubWebView;
import com.cybetec.host.AppHost;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.view.PDFDrawView;
import com.cybetec.ui.view.MyWebView;
import com.radaee.view.PDFViewDual;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Epub, PDF and web views, run from the start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderJobsTest.ScriptWebView.class)
public class ReaderJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * The steps run in order and build on each other: the chapter jump leaves the reader on page
	 * 3, and the later bookmark, zoom and night checks all expect that page.
	 */
	@Test
	public void epub() throws Exception {
		openBook();
		// Exactly one download request is expected, because openBook downloads only when the
		// unzipped book folder is missing.
		assertEquals(1, host.stubs.requests("services.example", "/devices/demo2/demo/sample/files/book.epub").size());
		assertTrue(host.texts().toString(), host.texts().contains("The Harbour"));
		assertTrue(host.texts().contains("1"));
		assertTrue(host.texts().contains("The Lighthouse"));

		// page navigation: next page, then the chapter list jumps to chapter 2 (book page 3)
		host.tapText("Next");
		assertTrue(host.texts().toString(), host.texts().contains("2"));
		// With PAGES at 2 pages per chapter, chapter 2 starts at book page 2 × 1 + 1 = 3.
		host.tapText("The Lighthouse");
		assertTrue(host.texts().toString(), host.texts().contains("3"));

		// bookmark: kept in the book's preferences and listed
		host.tapText("Bookmark");
		// Only the presence of a non-empty bookmarks value is checked, not its format.
		String marks = prefs().getString("bookmarks", null);
		assertTrue(String.valueOf(marks), marks != null && !marks.isEmpty());
		// Previous then Next must land back on page 3 of the second chapter.
		host.tapText("Previous");
		host.tapText("Next");
		assertTrue(host.texts().toString(), host.texts().contains("The Lighthouse") && host.texts().contains("3"));

		// search over the chapters' text
		type("Search for", "harbour");
		host.tapText("Find");
		// The search queues onSearch calls that only get answered inside runScripts, so runScripts
		// is polled together with the search's text.
		host.idleUntil(() -> runScripts() && host.findText("sees the whole") != null, AppHost.TIMEOUT);
		assertTrue(host.texts().toString(), host.findText("boats come back to the") != null);

		// font bigger: the book is laid out again with the larger text
		host.tapText("Bigger");
		// (1.25 + 0.25) × 100 = 150, so this expects "\"150%\"", quoted as it appears in the
		// setting script loaded into the page.
		String bigger = "\"" + (int) ((1.25f + 0.25f) * 100) + "%\"";
		assertTrue(host.idleUntil(() -> runScripts() && lastSetting().contains(bigger), AppHost.TIMEOUT));
		host.settle();
		assertEquals(3, prefs().getInt("text_zoom_number", 0));
		assertTrue(host.texts().contains("The Lighthouse"));

		// night mode: dark background on the book's pages
		host.tapText("Night");
		// The wait ends when "3" is the second text on screen, that is, once the book has been
		// laid out again on the same page after the colour change.
		assertTrue(host.idleUntil(() -> runScripts() && host.texts().indexOf("3") == 1, AppHost.TIMEOUT));
		assertTrue(Preferences.getInstance().isEpubNight());
		assertTrue(lastSetting(), lastSetting().contains("\"#000000\""));

		// font choice: the book is laid out again in the chosen font
		host.tapText("Serif");
		// The wait ends when any URL loaded into a book page carries the serif font rule.
		host.idleUntil(() -> runScripts() && loaded().stream().anyMatch(u -> u.contains("font-family:serif")), AppHost.TIMEOUT);
		assertEquals("serif", Preferences.getInstance().getFontName());
	}

	@Test
	public void highlightsAndNotes() throws Exception {
		openBook();
		// the user selects "boats come back" in chapter 1 and picks Highlight in the selection menu
		EpubWebView web = bookView();
		// A down touch on the page comes before the action mode is started.
		touch(web, MotionEvent.ACTION_DOWN, 1, 1);
		// The callback does nothing itself; "Highlight" must come from the menu the book view
		// builds. menu() then answers the onSelection call with SELECTED.
		menu(web.startActionMode(new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
			public boolean onPrepareActionMode(ActionMode m, Menu menu) { return true; }
			public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
			public void onDestroyActionMode(ActionMode m) { }
		}), "Highlight");
		// the highlight's menu: green; a tap on the highlight (where the script drew it) opens it again: a note
		menu(ReflectionHelpers.getField(web, "mActionMode"), "Green");
		// The tap goes where runScripts reported the highlight's box.
		tapMark(web);
		menu(ReflectionHelpers.getField(web, "mActionMode"), "Note");
		// The Note entry opens page 730. Saving returns to the book page, 701.
		assertEquals(730, host.page());
		host.type("Note", "Meet at the pier");
		host.tapText("Save note");
		assertEquals(701, host.page());
		String stored = prefs().getString("highlights", "");
		// The stored record must hold the note as its own §~§-separated field, right after the
		// field 1.
		assertTrue(stored, stored.contains("§~§1§~§Meet at the pier§~§"));

		// kept across a relaunch and listed with the book's highlights
		host.relaunch(null);
		openBook();
		host.tapText("Highlights");
		// The listed entry is built from the before and after context that runScripts reported,
		// with the selection wrapped in bold.
		assertTrue(host.texts().toString(), host.texts().contains("...HarbourThe <b>boats come back</b> to the harbour in..."));
		assertTrue(host.texts().contains("Meet at the pier"));
		host.back();
		// Back on the shelf, reopening gives a new book web view; bookView is called again for it.
		openBook();
		// deleted from its menu
		web = bookView();
		tapMark(web);
		menu(ReflectionHelpers.getField(web, "mActionMode"), "Delete");
		// Deleting the only highlight leaves an empty string under the key; the key itself stays.
		assertEquals("", prefs().getString("highlights", null));
		host.tapText("Highlights");
		assertTrue(host.texts().toString(), host.findText("boats come back") == null);
	}

	@Test
	public void pdf() {
		host.launch();
		host.cmd("cmd://710");
		assertTrue(host.idleUntil(() -> renderer() != null, AppHost.TIMEOUT));
		PDFDrawView view = find(PDFDrawView.class);
		host.tapText("Fit width");
		// After Fit width the scale times 612 (the page width in PDF points) must equal the view
		// width, within one pixel.
		assertEquals(view.getWidth(), renderer().vGetScale() * 612, 1);
		assertTrue(container(view).isPdfFitWidth());
		host.tapText("Fit page");
		// After Fit page it is the height that matches, using the page height of 792 points.
		assertEquals(view.getHeight(), renderer().vGetScale() * 792, 1);
		assertTrue(container(view).isPdfFitPage() && !container(view).isPdfFitWidth());
	}

	@Test
	public void web() {
		host.launch();
		host.cmd("cmd://720");
		// (Robolectric's WebView measures 0x0: the web views are found in their shown frames)
		List<MyWebView> webs = new ArrayList<MyWebView>();
		// Each shown ViewWeb frame gives its web view through getWeb.
		for (UIContainerView.ViewWeb frame : findAll(UIContainerView.ViewWeb.class)) {
			webs.add(frame.getWeb());
		}
		assertEquals(2, webs.size());
		ShadowWebView site = shadowOf((WebView) webs.get(0));
		// The first web view loads the site URL. The second gets inline HTML data.
		assertEquals("http://web.example/site/index.html", site.getLastLoadedUrl());
		assertTrue(shadowOf((WebView) webs.get(1)).getLastLoadData().data.contains("Every day from nine"));

		// the browser's history: the user followed a link inside the site
		site.pushEntryToHistory("http://web.example/site/index.html");
		site.pushEntryToHistory("http://web.example/site/more.html");
		host.tapText("Previous");
		host.tapText("Next");
		host.tapText("Refresh");
		assertEquals(1, site.getGoBackInvocations());
		assertEquals(1, site.getGoForwardInvocations());
		assertEquals(1, site.getReloadInvocations());
		// page back goes back in the site first
		host.tapText("Back");
		assertEquals(2, site.getGoBackInvocations());
		assertEquals(720, host.page());

		// a link tapped in the page: cmd:// links open the app's page
		long now = android.os.SystemClock.uptimeMillis();
		// A touch is dispatched on the page before the link is handed to the web view client.
		webs.get(0).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 20, 20, 0));
		assertTrue(site.getWebViewClient().shouldOverrideUrlLoading(webs.get(0), "cmd://3/s-news-2"));
		host.settle();
		assertEquals(3, host.page());
		assertTrue(host.texts().contains("Library extends its hours"));
		host.back();
		assertEquals(720, host.page());

		// page back with no history goes back to the page before
		host.tapText("Back");
		assertEquals(1, host.page());
	}

	/**
	 * System property naming the DocumentBuilderFactory implementation that newInstance() returns.
	 */
	private static final String DOM = "javax.xml.parsers.DocumentBuilderFactory";

	@After
	public void jdkDom() {
		System.clearProperty(DOM);
	}

	// ---- helpers

	/** From the start: the book shelf, download and unzip, then open (each chapter laid out in two pages). */
	private void openBook() {
		// Drops web views recorded by earlier tests, so runScripts and loaded() see only this
		// book's views.
		ScriptWebView.sAll.clear();
		// the platform's DOM, as on a device (it takes "id" attributes as IDs, which the OPF reading needs)
		System.setProperty(DOM, "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
		// The running activity is reused when there is one, for example when the book is reopened.
		if (host.activity() == null) {
			host.launch();
		}
		host.cmd("cmd://700");
		assertTrue(host.texts().contains("The Harbour Book"));
		// The unzipped book lives in the template folder under book-book, the same name the
		// per-book preferences use.
		File book = new File(NewManager.getInstance().getTemplateFileDir(), "book-book");
		if (!book.isDirectory()) {
			host.tapText("Download the book");
			// toc.ncx existing means the unzip has finished.
			assertTrue(host.idleUntil(() -> new File(book, "OEBPS/toc.ncx").isFile(), AppHost.TIMEOUT));
			host.settle();
		}
		host.tapText("Read the book");
		// Scripts must be answered while waiting, because the book page only becomes 701 once its
		// layout calls are answered.
		assertTrue(host.idleUntil(() -> runScripts() && host.page() == 701, AppHost.TIMEOUT));
		host.settle();
	}

	/** The book page's live web view (Robolectric's WebView measures 0x0: found in its shown frame). */
	private static EpubWebView bookView() {
		for (UIContainerView.ViewEpub frame : findAll(UIContainerView.ViewEpub.class)) {
			// The view lives in the frame's private webView field. The first frame with a non-null
			// one wins.
			EpubWebView web = ReflectionHelpers.getField(frame, "webView");
			if (web != null) {
				return web;
			}
		}
		throw new AssertionError("no book page");
	}

	private void touch(View view, int action, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		// Down time and event time are both now, so the event reads as a fresh single touch.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		host.settle();
	}

	/** Taps the highlight where the script answers it is drawn (10, 10, 40 x 16 CSS pixels on its page). */
	private void tapMark(View web) {
		// The box's centre is (10 + 40/2, 10 + 16/2) = (30, 18) CSS pixels. Multiplying by density
		// gives view pixels, so at density 1.5 the tap lands at (45, 27). The box is taken to be
		// on the first page of the shown view.
		float d = web.getResources().getDisplayMetrics().density;
		long now = android.os.SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30 * d, 18 * d, 0));
		touch(web, MotionEvent.ACTION_UP, 30 * d, 18 * d);
	}

	/** Picks the entry titled title in an open action mode's menu. */
	private void menu(ActionMode mode, String title) {
		// getField may return null when no action mode is open.
		assertTrue("no menu for " + title, mode != null);
		Menu menu = mode.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				// Runs twice: first for the script calls the menu action makes, then for the
				// further calls the app makes on receiving those answers.
				host.idleUntil(() -> runScripts(), 500);
				host.settle();
				runScripts();
				host.settle();
				return;
			}
		}
		throw new AssertionError("no " + title + " in the menu");
	}

	private static android.content.SharedPreferences prefs() {
		// Per-book preferences, named after the book's folder.
		return RuntimeEnvironment.getApplication().getSharedPreferences("epub_book-book", Context.MODE_PRIVATE);
	}

	private void type(String hint, String text) {
		for (EditText v : findAll(EditText.class)) {
			// The field is matched by its hint. Its text is set directly, with no keyboard events.
			if (hint.equals(String.valueOf(v.getHint()))) {
				v.setText(text);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no field " + hint + "; texts: " + host.texts());
	}

	private PDFViewDual renderer() {
		PDFDrawView view = find(PDFDrawView.class);
		// Stays null until a PDFDrawView is on screen, which is why the pdf test polls it.
		return view != null ? ReflectionHelpers.getField(view, "mPDFView") : null;
	}

	private static SimplePageContainer container(View view) {
		// Walks up the parents until it reaches the SimplePageContainer that holds view.
		while (!(view instanceof SimplePageContainer)) {
			view = (View) view.getParent();
		}
		return (SimplePageContainer) view;
	}

	private static <T> T find(Class<T> type) {
		List<T> all = findAll(type);
		// Returns the first on-screen instance, or null.
		return all.isEmpty() ? null : all.get(0);
	}

	private static <T> List<T> findAll(Class<T> type) {
		List<T> result = new ArrayList<T>();
		// Scans every window, and within each its views as AppHost.views lists them. Only views
		// AppHost.onScreen accepts are kept.
		for (View root : AppHost.windows()) {
			for (View v : AppHost.views(root)) {
				if (type.isInstance(v) && AppHost.onScreen(v)) {
					result.add(type.cast(v));
				}
			}
		}
		return result;
	}

	// ---- the book's script, as the WebView would run it

	/** Pages each chapter takes in the "browser" */
	private static final int PAGES = 2;

	/**
	 * Robolectric's WebView runs no script: this shadow keeps every URL the app loads, so that the
	 * test can answer the book's script calls (layout and text) as the WebView would.
	 */
	@Implements(WebView.class)
	public static class ScriptWebView extends ShadowWebView {
		/**
		 * Static, so it is shared across tests; openBook clears it. Readers copy it before
		 * iterating, because answering a call can make a new view load a URL and register.
		 */
		static final List<ScriptWebView> sAll = new ArrayList<ScriptWebView>();
		@RealObject
		WebView real;
		/**
		 * Every URL loaded into this view, in order. done is the index of the next one not yet
		 * answered, and text is the body text of the last chapter file loaded.
		 */
		final List<String> urls = new ArrayList<String>();
		int done;
		String text;

		@Implementation
		protected void loadUrl(String url) {
			synchronized (sAll) {
				if (!sAll.contains(this)) {
					sAll.add(this);
				}
			}
			urls.add(url);
			super.loadUrl(url);
		}
	}

	private static List<String> loaded() {
		// Gathers URLs from book web views only, view by view.
		List<String> all = new ArrayList<String>();
		for (ScriptWebView w : new ArrayList<ScriptWebView>(ScriptWebView.sAll)) {
			if (w.real instanceof EpubWebView) {
				all.addAll(w.urls);
			}
		}
		return all;
	}

	/** The latest colours / font size script loaded into a book page. */
	private static String lastSetting() {
		// Returns the newest loaded URL containing background-color, or "" when there is none.
		List<String> all = loaded();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).contains("background-color")) {
				return all.get(i);
			}
		}
		return "";
	}

	private static final String SELECTED = "boats come back";

	/**
	 * Group 1 is Search or Highlight, group 2 the text before ';', and groups 3 to 5 the numbers
	 * passed to GMHighlight; group 3 is used as the start offset.
	 */
	private static final Pattern MARK = Pattern.compile("on(Search|Highlight)\\(\"([^;\"]*);\" \\+ GMHighlight\\((\\d+),(\\d+),(\\d+)\\)");

	/** Answers the script calls loaded into the book's web views since the last call; always true. */
	private static boolean runScripts() {
		try {
			for (ScriptWebView w : new ArrayList<ScriptWebView>(ScriptWebView.sAll)) {
				if (!(w.real instanceof EpubWebView)) {
					continue;
				}
				while (w.done < w.urls.size()) {
					String url = w.urls.get(w.done++);
					if (url.startsWith("file://")) {
						String path = java.net.URLDecoder.decode(url.substring(7), "UTF-8");
						w.text = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
								.getElementsByTagName("body").item(0).getTextContent();
						w.getWebViewClient().onPageFinished(w.real, url);
					} else if (url.contains("HTMLOUT.onPageCount(")) {
						call(w, "onPageCount", String.valueOf(PAGES));
					} else if (url.contains("HTMLOUT.onPageWidth(")) {
						// Width in CSS pixels. A 720 px layout width at density 2 gives 360.
						call(w, "onPageWidth", String.valueOf(pageWidth(w)));
					} else if (url.contains("HTMLOUT.onPaginated(")) {
						call(w, "onPaginated", (String) null);
					} else if (url.contains("HTMLOUT.onFullContent(")) {
						call(w, "onFullContent", w.text);
					} else if (url.contains("HTMLOUT.onSelection(")) {
						// the user's selection, as GMSelection reports it
						int start = w.text.indexOf(SELECTED), end = start + SELECTED.length();
						call(w, "onSelection", String.join(BookRegion.SEPARATOR, String.valueOf(start), String.valueOf(end), SELECTED,
								w.text.substring(Math.max(0, start - 28), start), w.text.substring(end, Math.min(w.text.length(), end + 28))));
					} else if (url.contains("HTMLOUT.onAnchor(")) {
						Matcher m = Pattern.compile("onAnchor\\(\"(\\w+)\"").matcher(url);
						m.find();
						// Every anchor is reported at offset "0".
						call(w, "onAnchor", m.group(1), "0");
					} else {
						Matcher m = MARK.matcher(url);
						while (m.find()) {
							int start = Integer.parseInt(m.group(3));
							// Maps the offset to a page. With a 1000-character text, offset 100
							// gives page 0 and offset 600 gives page 1. At a page width of 360,
							// page 1 is reported at left 370, so the box is "370~10~40~16~".
							int page = start * PAGES / Math.max(1, w.text.length());
							call(w, "on" + m.group(1), m.group(2) + ";" + (page * pageWidth(w) + 10) + "~10~40~16~");
						}
					}
				}
			}
		} catch (Exception e) {
			// Checked failures from parsing or reflection become test failures.
			throw new AssertionError(e);
		}
		return true;
	}

	private static int pageWidth(ScriptWebView w) {
		// Needs the layout params to carry an explicit width, since their width is divided as a
		// pixel count.
		return (int) (w.real.getLayoutParams().width / w.real.getResources().getDisplayMetrics().density);
	}

	private static void call(ScriptWebView w, String name, String... args) throws Exception {
		Object bridge = w.getJavascriptInterface("HTMLOUT");
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		// The method is looked up by name with one String parameter per argument. A single null
		// argument therefore still picks the one-String overload.
		Method m = bridge.getClass().getMethod(name, types);
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
	}
}
