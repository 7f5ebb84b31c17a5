package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.cybetec.host.AppHost;
import com.cybetec.stubs.StandIns.Request;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 11: cart, promo code, card and PayPal checkout, store (J22-J26) on the sample edition's pages 400-404. */
@RunWith(RobolectricTestRunner.class)
public class CommerceJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void j22_cartTotals() {
		host.launch();
		host.cmd("cmd://400");
		assertEquals(400, host.page());
		host.tapText("One more");
		host.tapText("One more");
		host.tapText("Add the mug to the cart");
		assertTrue(host.idleUntil(() -> host.page() == 401, AppHost.TIMEOUT));
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Harbour mug"));
		assertTrue(texts.toString(), texts.contains("2 x 12.50 = 25.00"));
		host.tapText("Checkout");
		assertEquals(402, host.page());
		texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Subtotal 25.00, shipping 4.00, tax 2.50"));
		assertTrue(texts.toString(), texts.contains("Total: 31.50"));

		// the T-shirt's SKU comes from its size option, which must be chosen first
		host.back();
		host.back();
		assertEquals(400, host.page());
		host.tapText("Add the T-shirt to the cart");
		assertTrue(host.texts().toString(), host.texts().contains("Please fill in: Size"));
		host.tapText("OK");
		host.tapText("Size");
		host.tapText("M");
		host.tapText("Add the T-shirt to the cart");
		assertTrue(host.idleUntil(() -> host.page() == 401, AppHost.TIMEOUT));
		texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Size: M"));
		assertTrue(texts.toString(), texts.contains("2 x 20.00 = 40.00"));
		assertTrue(texts.toString(), texts.contains("Subtotal: 65.00"));

		// the last row's buttons are the T-shirt's
		host.tapText("-");
		assertTrue(host.texts().toString(), host.texts().contains("1 x 20.00 = 20.00"));
		assertTrue(host.texts().contains("Subtotal: 45.00"));
		host.tapText("Remove");
		assertTrue(host.idleUntil(() -> host.page() == 401, AppHost.TIMEOUT));
		assertTrue(host.texts().toString(), !host.texts().contains("Harbour T-shirt") && host.texts().contains("Subtotal: 25.00"));
		host.tapText("Empty the cart");
		host.tapText("OK");
		assertTrue(host.texts().toString(), !host.texts().contains("Harbour mug") && host.texts().contains("Subtotal: 0.00"));
	}

	@Test
	public void j23_promoCode() {
		host.stubs.portal.addCoupon("HARBOUR10", "10%", null);
		addMugs();
		type("Promo code", "WRONG");
		host.tapText("Apply the code");
		assertTrue(host.texts().toString(), host.texts().contains("Unknown coupon"));
		host.tapText("OK");
		type("Promo code", "HARBOUR10");
		host.tapText("Apply the code");
		assertTrue(host.texts().toString(), host.texts().contains("The coupon was accepted: 10% discount."));
		host.tapText("OK");
		assertTrue(host.texts().toString(), host.texts().contains("Discount: 2.50"));
		List<Request> asked = host.stubs.requests("services.example", "/gaia-portal/");
		assertEquals("coupon", asked.get(asked.size() - 1).param("action"));
		assertEquals("HARBOUR10", asked.get(asked.size() - 1).param("Coupon"));
	}

	/** From the start: two mugs (25.00) into the cart, whose page is then shown. */
	private void addMugs() {
		host.launch();
		host.cmd("cmd://400");
		host.tapText("One more");
		host.tapText("One more");
		host.tapText("Add the mug to the cart");
		assertTrue(host.idleUntil(() -> host.page() == 401, AppHost.TIMEOUT));
	}

	/** Types text into the edit field on screen that shows hint. */
	private void type(String hint, String text) {
		for (View root : AppHost.windows()) {
			for (View v : AppHost.views(root)) {
				if (v instanceof EditText && AppHost.onScreen(v) && hint.equals(String.valueOf(((EditText) v).getHint()))) {
					((EditText) v).setText(text);
					host.settle();
					return;
				}
			}
		}
		throw new AssertionError("no field " + hint + " on screen; texts: " + host.texts());
	}
}
