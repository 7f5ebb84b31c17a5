/*
 * Runs the app's shop pages through AppHost the way a user would: commands open a page, taps and
 * typed text fill it in, and the assertions read back the visible texts, the current page number
 * and the requests the stubs recorded. Each test launches the app afresh, often through addMugs,
 * which leaves two mugs worth 25.00 in the cart on page 401. A test sets the stubs' state before
 * it acts (coupons, users, card approval, rights) and checks what they recorded afterwards (portal
 * requests, card orders, receipts). Billing is a singleton, so the subscription test sets its
 * listener and calls init itself after launch.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.cybetec.NewManager;
import com.cybetec.billing.Billing;
import com.cybetec.billing.utils.IabHelper;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.host.AppHost;
import com.cybetec.stubs.StandIns.Request;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Cart, promo code, card and PayPal checkout, store on the sample edition's pages 400-404. */
@RunWith(RobolectricTestRunner.class)
public class CommerceJobsTest {

	/**
	 * The JUnit rule builds a new AppHost for every test method, so each test gets its own host,
	 * pages and stubs.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void cartTotals() {
		host.launch();
		host.cmd("cmd://400");
		assertEquals(400, host.page());
		// Two taps on "One more" raise the quantity to 2, which the cart row "2 x 12.50 = 25.00"
		// then confirms.
		host.tapText("One more");
		host.tapText("One more");
		host.tapText("Add the mug to the cart");
		// The switch to the cart page 401 happens later, so the test idles until the page number
		// changes instead of asserting at once.
		assertTrue(host.idleUntil(() -> host.page() == 401, AppHost.TIMEOUT));
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Harbour mug"));
		assertTrue(texts.toString(), texts.contains("2 x 12.50 = 25.00"));
		host.tapText("Checkout");
		assertEquals(402, host.page());
		texts = host.texts();
		// Tax is 10% of the subtotal (25.00 x 0.10 = 2.50), and 25.00 + 4.00 + 2.50 gives the
		// 31.50 total.
		assertTrue(texts.toString(), texts.contains("Subtotal 25.00, shipping 4.00, tax 2.50"));
		assertTrue(texts.toString(), texts.contains("Total: 31.50"));

		// the T-shirt's SKU comes from its size option, which must be chosen first
		host.back();
		// Two backs lead from checkout 402, through the cart 401, to the product page 400.
		host.back();
		assertEquals(400, host.page());
		host.tapText("Add the T-shirt to the cart");
		// Without a size the add is refused with a message box naming the missing field, and OK
		// must close it before the size is picked.
		assertTrue(host.texts().toString(), host.texts().contains("Please fill in: Size"));
		host.tapText("OK");
		host.tapText("Size");
		host.tapText("M");
		host.tapText("Add the T-shirt to the cart");
		assertTrue(host.idleUntil(() -> host.page() == 401, AppHost.TIMEOUT));
		texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Size: M"));
		// The quantity still reads 2, so the row is 2 x 20.00 = 40.00, and the mug's 25.00 brings
		// the subtotal to 65.00.
		assertTrue(texts.toString(), texts.contains("2 x 20.00 = 40.00"));
		assertTrue(texts.toString(), texts.contains("Subtotal: 65.00"));

		// the last row's buttons are the T-shirt's
		host.tapText("-");
		assertTrue(host.texts().toString(), host.texts().contains("1 x 20.00 = 20.00"));
		assertTrue(host.texts().contains("Subtotal: 45.00"));
		host.tapText("Remove");
		assertTrue(host.idleUntil(() -> host.page() == 401, AppHost.TIMEOUT));
		// After Remove the test waits for page 401 again before it reads the texts; only the mug's
		// 25.00 is left.
		assertTrue(host.texts().toString(), !host.texts().contains("Harbour T-shirt") && host.texts().contains("Subtotal: 25.00"));
		host.tapText("Empty the cart");
		host.tapText("OK");
		assertTrue(host.texts().toString(), !host.texts().contains("Harbour mug") && host.texts().contains("Subtotal: 0.00"));

		// one lamp: its tax (4.675) is rounded to cents, so the total is the sum of the shown parts
		host.cmd("cmd://405");
		assertTrue(host.texts().toString(), host.texts().contains("Quantity: 1"));
		host.tapText("Add the lamp to the cart");
		assertTrue(host.idleUntil(() -> host.page() == 401, AppHost.TIMEOUT));
		host.tapText("Checkout");
		texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Subtotal 46.75, shipping 4.00, tax 4.68"));
		// 46.75 + 4.00 + 4.68 = 55.43; summing the unrounded 4.675 would give 55.425 instead.
		assertTrue(texts.toString(), texts.contains("Total: 55.43"));
	}

	@Test
	public void promoCode() {
		// This coupon gives a 10% discount and names no edition, unlike JUNEFREE in store().
		host.stubs.portal.addCoupon("HARBOUR10", "10%", null);
		addMugs();
		host.type("Promo code", "WRONG");
		host.tapText("Apply the code");
		// The unknown code gets a message box that must be closed with OK before the next code is
		// typed.
		host.waitFor(() -> host.texts().contains("Unknown coupon"));
		host.tapText("OK");
		host.type("Promo code", "HARBOUR10");
		host.tapText("Apply the code");
		host.waitFor(() -> host.texts().contains("The coupon was accepted: 10% discount."));
		host.tapText("OK");
		assertTrue(host.texts().toString(), host.texts().contains("Discount: 2.50"));
		List<Request> asked = host.stubs.requests("services.example", "/gaia-portal/");
		// The last portal request is the accepted check, with action=coupon and the code in its
		// Coupon parameter; 10% of 25.00 is the 2.50 shown.
		assertEquals("coupon", asked.get(asked.size() - 1).param("action"));
		assertEquals("HARBOUR10", asked.get(asked.size() - 1).param("Coupon"));
	}

	@Test
	@Config(qualifiers = "w360dp-h1280dp")
	public void cardCheckout() {
		host.stubs.portal.addUser("ann", "secret", "Country", "FD");
		addMugs();
		host.tapText("Checkout");
		host.tapText("Pay by card");
		// Paying with an empty form lists every required field in a single message.
		assertTrue(host.texts().toString(), host.texts().contains("Please fill in: First name, Last name, Email, Phone number, Street address,"
				+ " City, Zipcode, Country, Credit card number, Credit card expiration month, Credit card expiration year, Credit card SVN"));
		host.tapText("OK");
		// the country is the signed-in account's
		host.type("User name", "ann");
		host.type("Password", "secret");
		host.tapText("Sign in");
		assertTrue(host.idleUntil(() -> host.texts().contains("Country: FD"), AppHost.TIMEOUT));
		String[][] fields = { { "First name", "Ann" }, { "Last name", "Lee" }, { "Email", "ann@sample.example" }, { "Phone", "555 0100" },
				{ "Address", "1 Quay Street" }, { "City", "Harbour" }, { "Zip", "12345" }, { "Card number", "4111111111111111" }, { "CVN", "123" } };
		for (String[] field : fields) {
			host.type(field[0], field[1]);
		}
		// the expiry year, then the month
		String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 2);
		// The expiry year is two years past the clock's year, so it stays in the future whenever
		// the test runs.
		host.tapText("Select");
		host.tapText(year);
		host.tapText("Select");
		host.tapText("05");

		// the stand-in declines until the test lets it pay
		host.tapText("Pay by card");
		assertTrue(host.idleUntil(() -> host.texts().contains("The payment failed. The card was declined"), AppHost.TIMEOUT));
		host.tapText("OK");
		// Card payments are declined until approve(true); the same filled form is then sent again.
		host.stubs.cardPayments.approve(true);
		host.tapText("Pay by card");
		assertTrue(host.idleUntil(() -> host.page() == 403, AppHost.TIMEOUT));
		assertTrue(host.texts().toString(), host.texts().contains("Order number: EC-1001"));
		// Both attempts are recorded, so index 1 is the order sent after approval.
		String order = host.stubs.cardPayments.orders().get(1);
		// The order holds the unit price as 12.5 and the total as 31.5 (25.00 + 4.00 + 2.50), with
		// the month and year joined as MM/yyyy.
		assertTrue(order, order.contains("<Name>Ann Lee</Name>") && order.contains("<Item sku=\"MUG-1\" price=\"12.5\" quantity=\"2\"/>")
				&& order.contains("expires=\"05/" + year + "\"") && order.contains("<Total>31.5</Total>"));
		host.back();
		assertTrue(host.texts().toString(), host.texts().contains("Total: 0.00"));
	}

	@Test
	public void payPalCheckout() {
		addMugs();
		host.tapText("Checkout");
		host.tapText("Pay with PayPal");
		// the PayPal screen is asked to pay the cart's total to the template's recipient
		Intent intent = shadowOf(host.activity()).getNextStartedActivityForResult().intent;
		assertEquals("shop@sample.example", intent.getStringExtra(PaymentActivity.EXTRA_RECEIVER_EMAIL));
		// The payment is written to a Parcel and read back in order; the test expects the amount
		// first, then the currency.
		Parcel parcel = Parcel.obtain();
		((PayPalPayment) intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).writeToParcel(parcel, 0);
		// Writing leaves the position at the end of the data, so rewinding to 0 makes the reads
		// start at the first field.
		parcel.setDataPosition(0);
		assertEquals("31.50", parcel.readString());
		assertEquals("USD", parcel.readString());
		// the stand-in's screen closes unpaid
		PaymentActivity payPal = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
		// The PaymentActivity's result code and intent go back to the app's activity as if that
		// screen had finished; settle then runs the app's handling of them.
		shadowOf(host.activity()).receiveResult(intent, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
		host.settle();
		assertTrue(host.texts().toString(), host.texts().contains("The payment failed. Payment canceled"));
		host.tapText("OK");
		assertTrue(host.texts().toString(), host.texts().contains("Total: 31.50"));
	}

	@Test
	public void store() {
		host.stubs.portal.rights("[]", "[{\"ProductId\":\"edition-june\",\"GooglePlayId\":\"sample.edition.june\",\"ProductType\":1}]");
		// JUNEFREE names edition-june, so accepting it opens that edition rather than discounting
		// the cart.
		host.stubs.portal.addCoupon("JUNEFREE", "0", "edition-june");
		host.launch();
		host.cmd("cmd://404");
		assertTrue(host.texts().toString(), host.texts().contains("June edition"));
		// no store (the licence key is null): the purchase fails and nothing is confirmed
		host.tapText("Buy this edition");
		assertTrue(host.texts().toString(), host.texts().contains("In-app billing is not available"));
		host.tapText("OK");
		assertTrue(host.stubs.portal.receipts().isEmpty());
		host.tapText("Restore purchases");
		assertEquals(404, host.page());

		// an edition coupon opens the edition without the store
		host.cmd("cmd://401");
		host.type("Promo code", "JUNEFREE");
		host.tapText("Apply the code");
		host.waitFor(() -> host.texts().contains("The coupon was accepted. The edition is now available."));
		List<Request> asked = host.stubs.requests("services.example", "/gaia-portal/");
		assertEquals("1", asked.get(asked.size() - 1).param("Activate"));
		assertTrue(Billing.getInstance().isEditionPurchased("edition-june", "2026-06-01"));
	}

	@Test
	public void subscription() throws Exception {
		// the store reports a subscription bought on 1 January 2026 (its type read from the receipt, not a literal)
		long bought = new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01").getTime();
		// new String gives an object distinct from any "subs" literal, so only a comparison by
		// content, not by reference, matches the item type.
		IabHelper.addTestPurchase(new Purchase(new String("subs"), "{\"productId\":\"sample.subs\",\"purchaseTime\":" + bought + "}", ""));
		host.launch();
		// as MagazineActivity starts billing when the app has a licence key
		Billing.getInstance().setListener(NewManager.getInstance());
		// Any non-null key will do here; init starts billing on the activity that launch created.
		Billing.getInstance().init(host.activity(), "key");
		host.cmd("cmd://404");
		host.tapText("Restore purchases");
		assertTrue(Billing.getInstance().isEditionPurchased("edition-june", "2026-06-01"));
		assertFalse(Billing.getInstance().isEditionPurchased("edition-may", "2025-12-01"));
	}

	/** From the start: two mugs (25.00) into the cart, whose page is then shown. */
	private void addMugs() {
		// Returns only once the cart page 401 shows, so callers can go on to Checkout or the promo
		// field at once.
		host.launch();
		host.cmd("cmd://400");
		host.tapText("One more");
		host.tapText("One more");
		host.tapText("Add the mug to the cart");
		assertTrue(host.idleUntil(() -> host.page() == 401, AppHost.TIMEOUT));
	}
}
