package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybetec.host.AppHost;
import com.cybetec.stubs.StandIns.Request;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7, the start: J01, J02, J03, J07 run from the start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	private static final String EDITION = "/devices/demo2/demo/sample/1/published/";

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void j01_launch() {
		host.launch();
		assertEquals(1, host.page());
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Welcome to the sample edition"));
		assertTrue(texts.toString(), texts.contains("Library extends its hours"));
		assertEquals(1, host.stubs.requests("settings.example", "/versions/android/cell/kikar.hashabat/4.2/settings.json").size());
		Request template = host.stubs.requests("services.example", EDITION + "template.zip").get(0);
		assertEquals(null, template.header("If-None-Match"));

		// Started again, the app asks with the ETags it kept; the server answers 304 and the same page shows
		host.relaunch(null);
		List<Request> templates = host.stubs.requests("services.example", EDITION + "template.zip");
		List<Request> controls = host.stubs.requests("services.example", EDITION + "control.zip");
		assertEquals(2, templates.size());
		assertTrue(templates.get(1).header("If-None-Match") != null);
		assertTrue(controls.get(1).header("If-None-Match") != null);
		assertEquals(1, host.page());
		assertTrue(host.texts().contains("Welcome to the sample edition"));
	}
}
