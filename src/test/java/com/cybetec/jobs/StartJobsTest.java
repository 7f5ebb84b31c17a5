package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybetec.host.AppHost;
import com.cybetec.stubs.StandIns.Request;
import com.cybetec.ui.dialog.WaitingDialog;
import com.cybetec.ui.view.SplashScreen;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: launch, settings, template errors and versions, deep links, run from the start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	/**
	 * The edition's path on the content server. The template.zip and control.zip requests are
	 * looked up under it, and the settings override builds its draft template link from it.
	 */
	private static final String EDITION = "/devices/demo2/demo/sample/1/published/";

	/**
	 * JUnit makes a new test-class instance for every test method, so each test gets its own host
	 * and starts with nothing recorded in its stubs.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void launch() {
		// the splash screen with the waiting dialog over it, until the first page is shown
		host.start(null);
		// Checked right after start and before any idling: the splash screen must already be in
		// the window's view tree.
		assertTrue(AppHost.views(host.activity().getWindow().getDecorView()).stream().anyMatch(v -> v instanceof SplashScreen));
		// The waiting dialog must be the latest dialog and must be showing while the first page
		// loads.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WaitingDialog && ShadowDialog.getLatestDialog().isShowing());
		// host.page() is 0 until a page is shown, so this waits for the first page or gives up at
		// AppHost.TIMEOUT.
		host.idleUntil(() -> host.page() != 0, AppHost.TIMEOUT);
		// Once a page is up, the waiting dialog must have been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, host.page());
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Welcome to the sample edition"));
		assertTrue(texts.toString(), texts.contains("Library extends its hours"));
		// The first start must ask for the settings exactly once, at this platform and version
		// path.
		assertEquals(1, host.stubs.requests("settings.example", "/versions/android/cell/kikar.hashabat/4.2/settings.json").size());
		Request template = host.stubs.requests("services.example", EDITION + "template.zip").get(0);
		// On the first start nothing has been kept yet, so the template request carries no
		// If-None-Match header.
		assertEquals(null, template.header("If-None-Match"));

		// Started again, the app asks with the ETags it kept; the server answers 304 and the same page shows
		host.relaunch(null);
		List<Request> templates = host.stubs.requests("services.example", EDITION + "template.zip");
		List<Request> controls = host.stubs.requests("services.example", EDITION + "control.zip");
		// There is one template request per start, so index 1 is the request made by the relaunch.
		assertEquals(2, templates.size());
		assertTrue(templates.get(1).header("If-None-Match") != null);
		assertTrue(controls.get(1).header("If-None-Match") != null);
		assertEquals(1, host.page());
		assertTrue(host.texts().contains("Welcome to the sample edition"));
	}

	@Test
	public void settingsOverride() {
		// The settings name both a draft template on the same edition path and another services
		// host. Each of them must replace its default.
		host.stubs.content.settings("{\"template\": \"cybetec://services.example" + EDITION + "draft-template.zip\", \"services\": \"il2.example\"}");
		host.launch();
		assertEquals(1, host.page());
		assertEquals(1, host.stubs.requests("services.example", EDITION + "draft-template.zip").size());
		// When the settings name another template, the default template.zip is never fetched.
		assertTrue(host.stubs.requests("services.example", EDITION + "template.zip").isEmpty());
		// The status requests going to il2.example show that the services host from the settings
		// is in use.
		assertTrue(host.stubs.requests("il2.example", "/gaia-portal/endpoint/status.php").size() > 0);
	}

	@Test
	public void settingsWithoutTemplateKeepTheDefault() {
		host.stubs.content.settings("{\"template\": \"\"}");
		host.launch();
		// Exactly one request goes to the built-in default edition path, rather than to a link
		// taken from the settings.
		assertEquals(1, host.stubs.requests("services.example",
				"/devices/demo2/demo/00000000-0000-0000-0000-000000000000/1/published/template.zip").size());
		// the default edition is not on the content server: the error page shows
		assertTrue(host.texts().contains("No connection"));
	}

	@Test
	public void errorTemplate() {
		// With the stubs offline every request fails, so the start still ends on page 1, and that
		// page is the error page.
		host.stubs.offline = true;
		host.launch();
		assertEquals(1, host.page());
		assertTrue(host.texts().toString(), host.texts().contains("No connection"));
	}

	@Test
	public void stopVersion() {
		// The template sets a stop version of 99.0, and the test expects the start to be blocked
		// on page 2 instead of reaching page 1.
		host.stubs.content.edition("sample").setTemplateAttributes("StopVersionAndroid=\"99.0\"");
		host.launch();
		assertEquals(2, host.page());
		assertTrue(host.texts().contains("Update required"));
	}

	@Test
	public void warnVersion() {
		host.stubs.content.edition("sample").setTemplateAttributes("WarnVersionAndroid=\"99.0\"");
		host.launch();
		// A warn version does not block the start: page 1 opens first and page 50, the update
		// notice, follows it, in that order.
		assertEquals(java.util.Arrays.asList(1, 50), host.pages());
		assertTrue(host.texts().contains("A newer version of the app is available. Please update the app."));
	}

	@Test
	public void refreshErrorWithoutSplash() {
		// SplashOnLoad 1: a refresh keeps the page (no splash screen); when it fails the error page shows
		host.stubs.content.edition("sample").setTemplateAttributes("SplashOnLoad=\"1\"");
		host.launch();
		// The first launch runs online so that a page exists to keep. Only the refresh after it
		// runs offline.
		host.stubs.offline = true;
		host.cmd("cmd://edition-refresh");
		host.waitFor(() -> host.texts().contains("No connection"));
	}

	@Test
	public void deepLinks() {
		// held until the first page opens, then page 3 shows the article; back leads to page 1
		host.launch("sample://3/s-news-2");
		assertEquals(3, host.page());
		assertTrue(host.texts().contains("Library extends its hours"));
		host.cmd("cmd://page-back");
		assertEquals(1, host.page());
		// A link delivered while the app is running. The page-open:N form opens page N, here 2.
		host.deliver("sample://page-open:2/");
		assertEquals(2, host.page());
		assertTrue(host.texts().contains("About this edition"));
		// a command link without "//" names no page: nothing opens
		host.cmd("cmd:400");
		assertEquals(2, host.page());
	}
}
