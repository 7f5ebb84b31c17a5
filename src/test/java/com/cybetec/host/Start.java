/*
 * A single test that launches the app, optionally with the link system property as its deep link,
 * and then saves a picture of the screen. It prints the page shown, the pages and texts on screen
 * and the path of the saved file. An empty property counts as no link, and native graphics mode
 * gives the picture real pixels.
 */
package com.cybetec.host;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app as a user starts it, against the stand-in servers, shows the
 * first page and saves the screen as target/start.png.
 * <pre>
 *   mvn -B -ntp test -Dtest=Start [-Dlink=sample://...]
 * </pre>
 * -Dlink: a deep link in the app's scheme, delivered as the launcher intent's data (e.g.
 * sample://2 opens page 2 once the first page is shown). Named so that surefire runs it only when asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void start() throws Exception {
		String link = System.getProperty("link");
		host.launch(link == null || link.isEmpty() ? null : link);
		File png = host.saveScreen(new File("target/start.png"));
		System.out.println("START: page " + host.page() + " is shown (pages on screen " + host.pages() + ")");
		System.out.println("START: texts " + host.texts());
		System.out.println("START: screen saved as " + png.getAbsolutePath());
	}
}
