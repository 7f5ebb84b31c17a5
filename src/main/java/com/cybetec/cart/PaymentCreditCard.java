/*
 * Pays for the cart by card through two XML POST requests to SERVER, run on a background worker
 * thread that doPayment starts. The first request logs in with SERVER_LOGIN. The text the server
 * returns is put into ORDER_CALL along with order data built from the ORDER_DATA, SHIPPING and
 * PRODUCT templates, whose %Key% placeholders are filled from cart items, the coupon and form
 * fields. Each reply is parsed by ServerResponse, and the outcome reaches onSuccess or onError,
 * which both close the waiting dialog opened by doPayment. The public static templates must be
 * assigned before a payment runs.
 */
package com.cybetec.cart;

import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class PaymentCreditCard extends PaymentBase
{
	
	public static String SERVER;
	public static String SERVER_LOGIN;
	
	public static String ORDER_DATA;
	public static String PRODUCT;
	public static String SHIPPING;
	public static String ORDER_CALL;
	
	/**
	 * Three markers joined by "~": text whose presence means success, text after which the payload
	 * starts, and text before which it ends; ServerResponse applies them.
	 */
	public static String SERVER_RESPONSE;
	
	private static final String USER = "USERNAME_PLACEHOLDER";
	private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
	
	private static final FieldName[] REQUIRED_FIELDS = new FieldName[]
			{
				FieldName.DONATIONS,
				FieldName.SHIPMENT_METHOD,
				FieldName.FIRST_NAME,
				FieldName.LAST_NAME,
				FieldName.EMAIL,
				FieldName.PHONE,
				FieldName.ADDRESS,
				FieldName.CITY,
				FieldName.ZIP,
				FieldName.STATE,
				FieldName.COUNTRY,
				FieldName.CARD_TYPE,
				FieldName.CARD_NUMBER,
				FieldName.CARD_MONTH,
				FieldName.CARD_YEAR,
				FieldName.CARD_CVN,
			};
	
	/**
	 * Same as REQUIRED_FIELDS plus the separate shipping address, and chosen by getEmptyFields
	 * when the cart uses a shipping address, so the shared entries of the two lists must stay in
	 * step.
	 */
	private static final FieldName[] REQUIRED_SHIPPING_FIELDS = new FieldName[]
			{
				FieldName.DONATIONS,
				FieldName.SHIPMENT_METHOD,
				FieldName.FIRST_NAME,
				FieldName.LAST_NAME,
				FieldName.EMAIL,
				FieldName.PHONE,
				FieldName.ADDRESS,
				FieldName.CITY,
				FieldName.ZIP,
				FieldName.STATE,
				FieldName.COUNTRY,
				FieldName.CARD_TYPE,
				FieldName.CARD_NUMBER,
				FieldName.CARD_MONTH,
				FieldName.CARD_YEAR,
				FieldName.CARD_CVN,
				FieldName.SHIPPING_FIRST_NAME,
				FieldName.SHIPPING_LAST_NAME,
				FieldName.SHIPPING_PHONE,
				FieldName.SHIPPING_ADDRESS,
				FieldName.SHIPPING_CITY,
				FieldName.SHIPPING_ZIP,
				FieldName.SHIPPING_STATE,
				FieldName.SHIPPING_COUNTRY,
			};
	
	
	@Override
	public List<String> getEmptyFields()
	{
		FieldName[] fields = Cart.getInstance().useShippingAddress() ? REQUIRED_SHIPPING_FIELDS : REQUIRED_FIELDS;
		return FieldManager.getInstance().getEmptyFields(fields);
	}

	
	@Override
	public void doPayment()
	{
		// The dialog opened here is closed only in onError or onSuccess, so every path through the
		// worker must end in one of them.
		mListener.showWaitingDialog();
		mWorker.start();
	}
	
	
	@Override
	void onError(String message)
	{
		mListener.hideWaitingDialog();
		// Runs on the worker thread, not the caller's; the dialog is hidden before the base class
		// reports the result.
		super.onError(message);
	}
	
	@Override
	void onSuccess(String orderId)
	{
		mListener.hideWaitingDialog();
		super.onSuccess(orderId);
	}
	
	private final java.lang.Thread mWorker = new java.lang.Thread()
	{
		public void run()
		{	
			try
			{
				// refresh the active coupon, drop it if it gives no discount
				mCoupon = Cart.getInstance().getActiveCoupon();
				// A coupon whose refreshed discount is zero is dropped, so the discount amount
				// sent later becomes 0.
				if(mCoupon != null)
				{
					mCoupon.update();
					if(mCoupon.discount == 0)
						mCoupon = null;
				}
				
				// build the login request
				String string = SERVER_LOGIN.replace("%Username%", USER).replace("%Password%", PASSWORD);
				StringEntity entity = new StringEntity(string, "UTF-8");
				HttpPost request = new HttpPost(SERVER);
				request.setHeader("Content-Type", "text/xml");
				request.setEntity(entity);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				ServerResponse response;
        
				// log in to the server
				response = new ServerResponse(httpClient.execute(request, responseHandler));
				
				// After a failed login the order is never sent, and the trimmed server text
				// becomes the error message.
				if(!response.success)
					onError(response.string);
				else
				{
					// logged in, build the order data - shipping address, product list etc
					String data = ORDER_DATA;
					
					// format shipping data
					String shipping;
					// Without a separate shipping address, %Shipping% is replaced by an empty
					// string.
					if(Cart.getInstance().useShippingAddress())
						shipping = parseServerString(SHIPPING);
					else
						shipping = "";
					data = ORDER_DATA.replace("%Shipping%", shipping);
					
					// format proudct data
					String[] splt = PRODUCT.split("~");
					// PRODUCT holds a per-item template and a separator joined by "~"; anything
					// else falls back to the built-in pair. Example: item A at 2.5 x3 and item B
					// at 1.0 x1 give "A:2.5*3,B:1.0*1" and a totalPrice of 8.5.
					if(splt.length != 2)
					{
						splt = new String[2];
						splt[0] = "%SKU%:%Price%*%Quantity%";
						splt[1] = ",";
					}
					String products = "";
					float totalPrice = 0;
					ArrayList<String> lines = new ArrayList<String>();
					for(ProductDataItem item : Cart.getInstance().getProducts().getItems())
					{
						int qty = item.quantity;
						float price = item.price;
						lines.add(splt[0].replace("%SKU%", item.sku).replace("%Quantity%", String.valueOf(qty)).replace("%Price%", String.valueOf(price)));
						totalPrice += qty * price;
					}
					for(int i = 0; i < lines.size(); i++)
					{
						products += lines.get(i);
						if(i != lines.size() - 1)
							products += splt[1];
					}
					data = data.replace("%Products%", products);
					
					// set discount amount
					float discount = mCoupon != null ? mCoupon.getDiscount(totalPrice) : 0;
					data = data.replace("%DiscountAmount%", String.valueOf(discount));
					
					// set data into string that will be sent to server
					data = parseServerString(data);
					String params = ORDER_CALL;
					// The login reply, trimmed by ServerResponse, is passed back in the order
					// call.
					params = params.replace("%Login%", response.string);
					params = params.replace("%OrderData%", data);
					
					// setup connection to server
					request = new HttpPost(SERVER);
					request.setHeader("Content-Type", "text/xml");
					httpClient = new DefaultHttpClient();
					responseHandler = new BasicResponseHandler();
					entity = new StringEntity(params, "UTF-8");
					request.setEntity(entity);
				
					// try to place the order
					response = new ServerResponse(httpClient.execute(request, responseHandler));
					
					// report result
					if(response.success)
						onSuccess(response.string);
					else
						onError(response.string);
				}
			}
			catch(Exception e)
			{
				// Any failure, including a null template or a network error, ends in onError with
				// the exception's message, which may be null.
				e.printStackTrace();
				onError(e.getMessage());
			}
		}
		
		// replace %Key% placeholders with the values of the matching $Key$ fields
		private String parseServerString(String string)
		{
			// Keys come from consecutive pairs of '%': in "%A%x%B%" they are "%A%" and "%B%",
			// never "%x%".
			List<String> keys = new ArrayList<String>();
			
			int index = 0;
			while(true)
			{
				index = string.indexOf('%', index);
				if(index == -1 || index >= string.length() - 1)
					break;
				int index2 = string.indexOf('%', index + 1);
				if(index2 != -1)
				{
					String key = string.substring(index, index2 + 1);
					keys.add(key);
				}
				index = index2 + 1;
			}
			
			FieldManager manager =  FieldManager.getInstance();
			for(String key : keys)
			{
				String val = "";
				// The field is looked up as PATTERN + name + PATTERN. A key with no such field
				// becomes an empty string, and each replace covers every occurrence of that key.
				FieldBase field = manager.getField(FieldManager.PATTERN + key.substring(1, key.length() - 1) + FieldManager.PATTERN);
				if(field != null)
					val = field.getServerString();
				string = string.replace(key, val);
			}
			return string;
		}
	};
	
	
	/**
	 * Parses a raw reply with the three SERVER_RESPONSE markers; a null or empty reply leaves
	 * success false and string empty.
	 */
	private class ServerResponse
	{
		private boolean success = false;
		private String string = "";
		
		private ServerResponse(String string)
		{
			if(string != null && string.length() != 0)
			{
				String[] splt = SERVER_RESPONSE.split("~");
				// Success only means the first marker occurs anywhere in the reply. The payload is
				// kept even on failure, so it can serve as the error message.
				success = string.lastIndexOf(splt[0]) != -1;
				this.string = string;
				
				int index = this.string.lastIndexOf(splt[1]);
				if(index != -1)
				{
					index += 8;
					this.string = this.string.substring(index);
				}
				
				// The end marker is searched in the already trimmed text, so its last occurrence
				// there ends the payload.
				index = this.string.lastIndexOf(splt[2]);
				if(index != -1)
					this.string = this.string.substring(0, index);
			}
		}
	}
}
