/*
 * Checks a promo code against the portal with one blocking POST and keeps its answer: a discount,
 * flat or in percent, and an optional edition. The active coupon is saved in preferences through
 * toToken and read back with fromToken, which keep only the code and its discount. getDiscount and
 * getDiscountStr turn the stored discount into the amount taken off a given cart total and into
 * the text shown to the user.
 */
package com.cybetec.cart;

import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.EditionModel;
import com.cybetec.network.HttpClient;
import com.cybetec.network.RequestPost;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * A promo code checked with the portal. It gives either a discount on the cart ("Discount": an
 * amount, or a percentage when it ends with '%') or an edition ("Edition") that is unlocked once
 * the code is activated. update() blocks on the network, so it must run off the UI thread.
 */
public class Coupon
{
	/**
	 * The portal endpoint and credentials of services.portal.Portal.
	 */
	private static final String SERVER_URL = "https://%s/gaia-portal/endpoint/status.php";
	private static final String USER = "YOUR_PORTAL_USER";
	private static final String PASSWORD = "YOUR_PORTAL_PASSWORD";
	private static final String ACTION_COUPON = "coupon";

	public final String coupon;
	public float discount;
	/**
	 * True when discount is a percentage of the total rather than a flat amount.
	 */
	private boolean percent;
	public String edition;
	/**
	 * When set, update asks the portal to redeem the code, not only to check it.
	 */
	public boolean activate;
	public String error;

	public Coupon(String coupon, boolean activate)
	{
		this.coupon = coupon;
		this.activate = activate;
	}

	/**
	 * Asks the portal about the code (and activates it when activate is set). On return either
	 * error is set, or discount / edition hold the portal's answer.
	 */
	public void update()
	{
		// Results of an earlier call are cleared first, so after a failure only error is set.
		error = null;
		discount = 0;
		percent = false;
		edition = null;

		HttpClient client = new HttpClient();
		try
		{
			RequestPost request = new RequestPost(String.format(SERVER_URL, NewManager.SERVICES_HOST));
			request.addParam("action", ACTION_COUPON);
			TemplateUrl template = NewManager.getInstance().getTemplateUrl();
			// The template's GUID is sent only when known; without it the request names just the
			// code.
			if (template != null && template.guid != null)
				request.addParam("GUID", template.guid);
			request.addParam("Coupon", coupon);
			if (activate)
				request.addParam("Activate", 1);

			LogSystem.d(LogSystem.Tag.PORTAL, "Coupon " + request);

			client.setCredentials(USER, PASSWORD);
			HttpURLConnection connection = client.execute(request);
			int code = connection.getResponseCode();
			// A non-200 answer is read from the error stream, where its body is; a null stream
			// gives an empty response.
			InputStream stream = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			String response = stream != null ? HttpClient.getStringFromInputStream(stream) : "";
			LogSystem.d(LogSystem.Tag.PORTAL, "Coupon response (" + code + "):" + response);

			JSONObject json = null;
			// Only the text from the first '{' to the last '}' is parsed, so text around the JSON
			// object is ignored. A response with no such pair gives no JSON and counts as an
			// error.
			int start = response.indexOf('{');
			int end = response.lastIndexOf('}');
			if (start != -1 && end > start)
				json = new JSONObject(response.substring(start, end + 1));

			String message = json != null ? json.optString("Error", null) : null;
			if (code != HttpURLConnection.HTTP_OK || json == null || message != null)
			{
				// The portal's own message is preferred; otherwise Portal.UNEXPECTED_ERROR is
				// used, and when that is null the HTTP code, e.g. "HTTP 500".
				error = message != null ? message : Portal.UNEXPECTED_ERROR != null ? Portal.UNEXPECTED_ERROR : "HTTP " + code;
			}
			else
			{
				String value = json.optString("Discount", "").trim();
				// Example: "15%" becomes a percent discount of 15, while "5" is a flat amount of
				// 5; the number is parsed with 0 as the fallback.
				if (value.endsWith("%"))
				{
					percent = true;
					value = value.substring(0, value.length() - 1);
				}
				discount = Utils.parseFloat(value, 0);
				edition = json.optString("Edition", null);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			error = Portal.UNEXPECTED_ERROR != null ? Portal.UNEXPECTED_ERROR : String.valueOf(ex.getMessage());
		}
		finally
		{
			// This runs on success, error and exception alike, so the client is always destroyed.
			client.destroy();
		}
	}

	/**
	 * The code and its last known discount, as kept in preferences for the active coupon.
	 */
	String toToken()
	{
		// Example: code SAVE with a 10 percent discount gives "SAVE~10.0%", and with a flat 5
		// gives "SAVE~5.0".
		return coupon + "~" + discount + (percent ? "%" : "");
	}

	/**
	 * Reads a toToken() string; a bare code gives a coupon with no known discount.
	 */
	static Coupon fromToken(String token)
	{
		if (token == null || token.length() == 0)
			return null;
		// The last '~' splits the code from the discount, so a code that itself contains '~' still
		// reads back whole.
		int index = token.lastIndexOf('~');
		Coupon result = new Coupon(index != -1 ? token.substring(0, index) : token, false);
		if (index != -1)
		{
			String value = token.substring(index + 1);
			result.percent = value.endsWith("%");
			result.discount = Utils.parseFloat(result.percent ? value.substring(0, value.length() - 1) : value, 0);
		}
		return result;
	}

	/**
	 * @return the amount taken off a cart of the given total; never more than the total
	 */
	public float getDiscount(float total)
	{
		// Example: 10 percent of 50 gives 5; a flat 60 on a total of 50 is cut to 50, and a
		// negative value becomes 0.
		float value = percent ? total * discount / 100 : discount;
		return Math.max(0, Math.min(value, total));
	}

	/**
	 * @return the discount as shown to the user ("10%" or a price), or null when there is none
	 */
	public String getDiscountStr()
	{
		if (discount == 0)
			return null;
		// Example: a percent discount of 12.5 shows as "12.5%" and 10 shows as "10%"; a flat one
		// uses the edition price format.
		return percent ? new DecimalFormat("0.##").format(discount) + "%" : EditionModel.PRICE_FORMAT.format(discount);
	}
}
