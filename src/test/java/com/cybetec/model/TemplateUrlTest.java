/*
 * Checks how TemplateUrl.fromHtmlLink splits a link in the app's scheme into login, password,
 * host, GUID and edition, and how it then rebuilds the edition's other file links from those
 * parts.
 */
package com.cybetec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateUrlTest {

	@Test
	public void linkInAppSchemeNamesTheEditionAndItsFiles() {
		TemplateUrl url = TemplateUrl.fromHtmlLink("cybetec://user:pw@content.example/devices/site/g-1/7/published/template.zip");
		// From .../g-1/7/published/template.zip, the GUID is g-1 and the edition is the part that
		// follows it, 7.
		assertEquals("7", url.edition);
		assertEquals("g-1", url.guid);
		assertEquals("user", url.login);
		assertEquals("content.example", url.host);
		// The app scheme becomes http. The credentials and the path stay as they were, and
		// control.zip takes the place of template.zip.
		assertEquals("http://user:pw@content.example/devices/site/g-1/7/published/control.zip", url.getControlUrl());
		// With false the picture path goes under the GUID's large folder: here the name abc gives
		// large/a/abc.zip.
		assertEquals("http://user:pw@content.example/devices/site/g-1/large/a/abc.zip", url.getPicPath("abc", false));
	}

	@Test
	public void linkWithAnEmptyPasswordKeepsTheLogin() {
		TemplateUrl url = TemplateUrl.fromHtmlLink("cybetec://user:@content.example/devices/site/g-1/7/published/template.zip");
		assertEquals("user", url.login);
		assertEquals("", url.password);
	}

	@Test
	public void linkWithTooFewPartsIsRefused() {
		// A link with too few path parts gives null rather than an exception.
		assertNull(TemplateUrl.fromHtmlLink("edition/template.zip"));
	}
}
