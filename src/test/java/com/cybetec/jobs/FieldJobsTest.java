package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetec.host.AppHost;
import com.cybetec.stubs.StandIns.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Fields, favourites, client search, server search and articles fetched by id, web search, each
 * run from the start on the sample edition's pages 300-350.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldJobsTest {

	/**
	 * A new host for each test owns the app and its stubbed servers, so no state carries over
	 * between tests; every test calls launch before any cmd or tap.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void fields() {
		// Set before launch so that the edition the app loads already holds the Donations choices
		// that are tapped later as "Give to" and "Night shelter".
		host.stubs.content.edition("sample").setTemplateAttributes("Donations=\"Give to~Lifeboats~LB;Night shelter~NS\"");
		host.launch();
		host.cmd("cmd://300");
		assertEquals(300, host.page());

		// typed text is kept for the edition across launches; the Clear button inside the field empties it
		edit(0).setText("Ada");
		// Restarts the app and opens the page again, so the text read back must come from kept
		// data rather than from the old view.
		host.relaunch(null);
		host.cmd("cmd://300");
		assertEquals("Ada", edit(0).getText().toString());
		// tab order (TB): "next" on the name moves to the number field
		assertEquals(edit(1).getId(), edit(0).getNextFocusDownId());
		host.tapText("Clear");
		assertEquals("", edit(0).getText().toString());

		// field combos (card month, donations from the template) and a data list combo (tag 23 "Size~S;M;L") choose in their dialogs
		host.tapText("Select");
		host.tapText("03");
		// The month is found on screen after its dialog's choice, which shows that the combo now
		// displays it.
		assertNotNull(host.texts().toString(), host.findText("03"));
		host.tapText("Give to");
		host.tapText("Night shelter");
		assertTrue(host.texts().toString(), host.texts().contains("Night shelter"));
		host.tapText("Size");
		host.tapText("M");
		assertTrue(host.texts().toString(), host.texts().contains("M"));
		// The data list combo shows the chosen "M" in place of its "Size" prompt, so the prompt
		// text is gone.
		assertFalse(host.texts().contains("Size"));

		// check boxes of one group (DP) work as radio buttons
		assertFalse(host.texts().contains("Tea is chosen"));
		// The check box has no text of its own, so it is reached through the position of its
		// label.
		tapLeftOf("Tea");
		assertTrue(host.texts().toString(), host.texts().contains("Tea is chosen"));
		tapLeftOf("Coffee");
		assertTrue(host.texts().contains("Coffee is chosen"));
		// Choosing Coffee clears Tea; that is what makes the group act as radio buttons.
		assertFalse(host.texts().contains("Tea is chosen"));

		// a page combo: the dropdown opens the choices (page 350 level 1), a choice is selected, the filter lists its places
		host.cmd("cmd://350");
		host.tapText("Choose region");
		// While the choices are open, level page 3501 shows over page 350; once a choice is made
		// only 350 is left.
		assertTrue(host.pages().contains(3501));
		host.tapText("North coast");
		assertEquals(Arrays.asList(350), host.pages());
		assertTrue(host.texts().contains("North coast"));
		host.tapText("Show places");
		assertTrue(host.texts().toString(), host.texts().contains("Seal cove"));
		// The filter lists only places of the chosen region: Seal cove is listed, Old vineyard is
		// not.
		assertFalse(host.texts().contains("Old vineyard"));

		// action-select: the chosen sub-article shows in its focused style (black), the other not
		assertFalse(Color.BLACK == ((TextView) host.findText("Large cup")).getCurrentTextColor());
		host.tapText("Large cup");
		assertEquals(Color.BLACK, ((TextView) host.findText("Large cup")).getCurrentTextColor());
		host.tapText("Small cup");
		assertEquals(Color.BLACK, ((TextView) host.findText("Small cup")).getCurrentTextColor());
		// Selecting Small cup takes the focused style off Large cup, so only one sub-article is
		// selected at a time.
		assertFalse(Color.BLACK == ((TextView) host.findText("Large cup")).getCurrentTextColor());
	}

	@Test
	public void donationsWithOneItemAndNoTitle() {
		// A Donations value with a single item and no title still yields a combo that shows the
		// item's text.
		host.stubs.content.edition("sample").setTemplateAttributes("Donations=\"Lifeboats~LB\"");
		host.launch();
		host.cmd("cmd://300");
		assertEquals(300, host.page());
		assertTrue(host.texts().toString(), host.texts().contains("Lifeboats"));
	}

	@Test
	public void favourites() {
		host.launch();
		host.cmd("cmd://310");
		assertTrue(host.texts().contains("No favourites yet"));

		// Mint tea is counted rather than just looked for, because it is already on the page once;
		// the favourites list adds a second copy.
		host.tapAndSee("Add to favourites", "Added to your favourites.");
		assertEquals(2, Collections.frequency(host.texts(), "Mint tea"));
		// This button toggles, so the same tap later removes the cake and shows the opposite
		// message.
		host.tapAndSee("Cake: favourite or not", "Added to your favourites.");
		assertTrue(host.texts().toString(), host.texts().contains("Lemon cake"));
		assertFalse(host.texts().contains("No favourites yet"));

		// kept across launches
		host.relaunch(null);
		host.cmd("cmd://310");
		assertEquals(2, Collections.frequency(host.texts(), "Mint tea"));
		assertTrue(host.texts().contains("Lemon cake"));

		host.tapAndSee("Remove from favourites", "Removed from your favourites.");
		host.tapAndSee("Cake: favourite or not", "Removed from your favourites.");
		assertEquals(1, Collections.frequency(host.texts(), "Mint tea"));
		assertFalse(host.texts().contains("Lemon cake"));
		assertTrue(host.texts().contains("No favourites yet"));
	}

	@Test
	public void unknownFavouriteNotListed() {
		// a favourite kept from an earlier launch whose article neither the edition nor the server has
		RuntimeEnvironment.getApplication().getSharedPreferences("common_settings", 0).edit().putString("favorites", "gone-favourite").commit();
		host.launch();
		// At startup the app asks the server for the id it can't resolve; the test waits for that
		// request and then settles, so the empty answer has been applied before page 310 is
		// checked.
		assertTrue(host.idleUntil(() -> !searches().isEmpty(), AppHost.TIMEOUT));
		host.settle();
		host.cmd("cmd://310");
		// An id that no one could resolve is left out, so the page still reads as empty.
		assertTrue(host.texts().toString(), host.texts().contains("No favourites yet"));
	}

	@Test
	public void clientSearch() {
		host.launch();
		host.cmd("cmd://320");
		assertTrue(host.texts().contains("Nothing found"));

		edit(0).setText("rose");
		// Find words matches whole words regardless of case: "rose" finds Rose garden but not
		// Rosemary hedge.
		host.tapText("Find words");
		assertTrue(host.texts().toString(), host.texts().contains("Rose garden"));
		assertFalse(host.texts().contains("Rosemary hedge"));
		assertFalse(host.texts().contains("Nothing found"));

		edit(0).setText("cactus");
		host.tapText("Find words");
		// A term with no match replaces the earlier results with the empty message.
		assertTrue(host.texts().contains("Nothing found"));

		edit(0).setText("rose");
		// Find parts of words also matches inside words, so the same term now finds Rosemary hedge
		// as well.
		host.tapText("Find parts of words");
		assertTrue(host.texts().contains("Rose garden"));
		assertTrue(host.texts().contains("Rosemary hedge"));

		// Clear search drops the results and empties the field too.
		host.tapText("Clear search");
		assertTrue(host.texts().contains("Nothing found"));
		assertFalse(host.texts().contains("Rose garden"));
		assertEquals("", edit(0).getText().toString());
	}

	@Test
	public void serverSearchAndMissingArticles() {
		// a favourite and a cart product kept from an earlier launch that the edition's control data doesn't hold
		RuntimeEnvironment.getApplication().getSharedPreferences("common_settings", 0).edit()
				.putString("favorites", "archive-map").putString("products", "archive-letter~4.5~1~LETTER-1~").commit();
		host.launch();
		assertTrue(host.idleUntil(() -> !searches().isEmpty(), AppHost.TIMEOUT));
		// The ids are compared as sets because the test does not depend on their order in the
		// space-separated parameter; trim drops spaces at either end.
		assertEquals(new HashSet<String>(Arrays.asList("archive-map", "archive-letter")),
				new HashSet<String>(Arrays.asList(searches().get(0).param("articleIds").trim().split(" "))));
		host.settle();
		// After settling, the map returned by that search is shown on page 330, although the
		// edition itself does not hold it.
		host.cmd("cmd://330");
		assertTrue(host.texts().toString(), host.texts().contains("Map of the old harbour"));

		edit(0).setText("lighthouse");
		host.tapText("Search the archive");
		host.waitFor(() -> host.texts().contains("Letter from the lighthouse keeper"));
		// The last recorded request is the one this search made; the startup search comes earlier
		// in the list.
		Request search = searches().get(searches().size() - 1);
		assertEquals("lighthouse", search.param("term"));
		assertEquals("2", search.param("type"));
		assertEquals("serverarchive", search.param("collection"));
		assertEquals("archive", search.param("scope"));

		// no answer from the server: the search-empty message
		host.stubs.offline = true;
		// With the stub offline the search gets no answer, and the app falls back to the
		// empty-search message.
		host.tapAndSee("Search the archive", "The search found nothing.");
	}

	@Test
	public void webSearch() {
		host.launch();
		host.cmd("cmd://340");
		EditText field = edit(0);
		field.setText("garden tools");
		// The search starts from the keyboard's search action, not from a button.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.settle();
		// Robolectric records started activities instead of opening them, so the intent is read
		// back from the application's shadow.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The query goes out as the q parameter of a view intent to the web search host, and after
		// decoding the space is still in it.
		assertEquals("websearch.example", intent.getData().getHost());
		assertEquals("garden tools", intent.getData().getQueryParameter("q"));
	}

	/** Taps the check box left of the text (its label). */
	private void tapLeftOf(String text) {
		View label = host.findText(text);
		assertNotNull(host.texts().toString(), label);
		int[] at = new int[2];
		label.getLocationInWindow(at);
		// Taps half the label's height to the left of its left edge, at its vertical middle: a
		// label at (200, 500) that is 40 high is tapped at (180, 520).
		host.tap(at[0] - label.getHeight() / 2f, at[1] + label.getHeight() / 2f);
	}

	/** Taps the text, sees the flash message box show message, and lets it close. */
	private List<Request> searches() {
		// All requests the stub recorded to the search endpoint; tests use the first to wait for
		// the startup search and the last to read a user search.
		return host.stubs.requests("services.example", "/coreapp/searchdata");
	}

	/** The n-th edit field on screen. */
	private static EditText edit(int n) {
		// Collects from every window, so fields in dialogs count; hidden fields are skipped, so n
		// counts only visible fields.
		List<EditText> edits = new ArrayList<EditText>();
		for (View root : AppHost.windows()) {
			for (View v : AppHost.views(root)) {
				if (v instanceof EditText && AppHost.onScreen(v)) {
					edits.add((EditText) v);
				}
			}
		}
		// Throws IndexOutOfBoundsException, and so fails the test, when fewer than n + 1 fields
		// are on screen.
		return edits.get(n);
	}
}
