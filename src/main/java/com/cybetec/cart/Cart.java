/*
 * Holds the cart as one shared instance: the product list (restored in init from preferences and
 * saved there on every change), the active coupon, and listeners that are told whether the cart is
 * empty after each product change. Totals are worked out on demand from the ready products, the
 * coupon and the country and shipping method selected in the FieldManager fields, so they follow
 * changes to those fields without any call here. init has to run before any product method, since
 * mProducts is null until then.
 */
package com.cybetec.cart;

import android.view.View;

import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldComboItem;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.cart.Country;
import com.cybetec.field.cart.ShippingMethod;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.container.SimplePanelContainerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The shopping cart: products (kept in preferences, one per SKU), the active promo coupon and the
 * totals. Shipment and tax come from the selected shipping country and method.
 */
public class Cart
{
	public interface CartListener
	{
		void onChanged(boolean isEmpty);
	}

	/**
	 * The card fields that clearCardFields empties.
	 */
	private static final FieldName[] CARD_FIELDS = {FieldName.CARD_TYPE, FieldName.CARD_NUMBER, FieldName.CARD_MONTH,
		FieldName.CARD_YEAR, FieldName.CARD_CVN};

	private static Cart sInstance;

	public String merchantName = "";
	public String currency = "USD";
	/**
	 * Id of the panel with the separate shipping address fields, -1 for none.
	 */
	public int shippingPanel = -1;
	public boolean areCreditCardFieldsVisible;

	private CacheDataItems<ProductDataItem> mProducts;
	private Coupon mActiveCoupon;
	private final List<CartListener> mListeners = new ArrayList<CartListener>();

	public static Cart getInstance()
	{
		if (sInstance == null)
			sInstance = new Cart();
		return sInstance;
	}

	private Cart()
	{
	}

	/**
	 * Restores the products and the active coupon from preferences.
	 */
	public void init()
	{
		// Products are stored as ProductDataItem tokens through Preferences and are listed only
		// once checkDatas has found their articles in a loaded edition.
		mProducts = new CacheDataItems<ProductDataItem>()
		{
			@Override
			protected ProductDataItem newItem(String token)
			{
				return new ProductDataItem(token);
			}

			@Override
			protected void saveInPrefs(String value)
			{
				Preferences.getInstance().setProducts(value);
			}

			@Override
			protected String restoreFromPrefs()
			{
				return Preferences.getInstance().getProducts();
			}
		};
		// Coupon.fromToken gives null when no coupon was saved, and the cart then starts with no
		// active coupon.
		mActiveCoupon = Coupon.fromToken(Preferences.getInstance().getCoupon());
	}

	public CacheDataItems<ProductDataItem> getProducts()
	{
		return mProducts;
	}

	public ProductDataItem getProduct(String sku)
	{
		return mProducts.getItem(sku);
	}

	public boolean hasProduct(String sku)
	{
		return getProduct(sku) != null;
	}

	public boolean isEmpty()
	{
		return mProducts.isEmpty();
	}

	/**
	 * Puts the product in the cart with this quantity; a product already there takes the new
	 * quantity and summary. The add quantity field starts at 0 (not chosen): adding puts in at
	 * least one.
	 */
	public void addProduct(Data data, String summary, String sku, int quantity)
	{
		// Example: a quantity of 0 or -2 becomes 1.
		quantity = Math.max(quantity, 1);
		ProductDataItem product = getProduct(sku);
		if (product != null)
		{
			product.summary = summary;
			// setProductQuantity saves the changed summary together with the quantity and calls
			// the listeners.
			setProductQuantity(product, quantity);
		}
		else
		{
			mProducts.addItem(new ProductDataItem(data, summary, sku, quantity));
			onChanged();
		}
	}

	public boolean removeProduct(String sku)
	{
		boolean removed = mProducts.removeItem(sku);
		if (removed)
			onChanged();
		return removed;
	}

	/**
	 * A quantity below 1 takes the product out of the cart.
	 */
	public void setProductQuantity(ProductDataItem product, int quantity)
	{
		if (product != null)
		{
			// Decrementing stops at 1, but a direct call with 0 removes the product. removeItem
			// saves by itself, and the listeners are told in either case.
			if (quantity < 1)
			{
				mProducts.removeItem(product);
			}
			else
			{
				product.quantity = quantity;
				mProducts.save();
			}
			onChanged();
		}
	}

	public boolean incrementProductQuantity(String sku)
	{
		ProductDataItem product = getProduct(sku);
		if (product != null)
		{
			setProductQuantity(product, product.quantity + 1);
			return true;
		}
		return false;
	}

	/**
	 * Goes no lower than 1; removing is a command of its own.
	 */
	public boolean decrementProductQuantity(String sku)
	{
		ProductDataItem product = getProduct(sku);
		// Example: a quantity of 2 becomes 1 and the call gives true; at 1 nothing changes and
		// false comes back.
		if (product != null && product.quantity > 1)
		{
			setProductQuantity(product, product.quantity - 1);
			return true;
		}
		return false;
	}

	public void clearProducts()
	{
		mProducts.clearAll();
		onChanged();
	}

	/**
	 * Takes the prices from the products' data again, e.g. after secured tags were unlocked.
	 */
	public void updatePrices()
	{
		// Only ready products get new prices, but save still writes all stored products,
		// unresolved ones included.
		for (ProductDataItem product : mProducts.getItems())
			product.resolvePrice();
		mProducts.save();
	}

	public int getProductsTotalQuantity()
	{
		int total = 0;
		for (ProductDataItem product : mProducts.getItems())
			total += product.quantity;
		return total;
	}

	public float getSubTotal()
	{
		float total = 0;
		// A float sum of price times quantity, e.g. 2 × 4.50 plus 1 × 3.00 gives 12.00.
		for (ProductDataItem product : mProducts.getItems())
			total += product.price * product.quantity;
		return total;
	}

	/**
	 * The selected country's price for the selected method, less the method's discount for this
	 * subtotal; 0 while either is not chosen or the country has no price for the method.
	 */
	public float getShipment()
	{
		FieldManager fm = FieldManager.getInstance();
		Country country = fm.getSelectedCountry();
		FieldComboItem method = fm.getComboField(FieldName.SHIPMENT_METHOD).getValue();
		if (isEmpty() || country == null || method == null)
			return 0;
		// The country maps shipping methods to prices, so the selected combo item is used as the
		// key; it is then cast to ShippingMethod for its subtotal discount.
		Float price = country.getShippings().get(method);
		if (price == null)
			return 0;
		// Example: a price of 10 with a discount of 3 gives 7; a discount of 12 would give -2,
		// which is turned into 0.
		float shipment = price - ((ShippingMethod) method).getDiscount(getSubTotal());
		return shipment > 0 ? shipment : 0;
	}

	/**
	 * The selected country's tax, in percent of the subtotal, rounded to cents.
	 */
	public float getTax()
	{
		Country country = FieldManager.getInstance().getSelectedCountry();
		// Tax is a percentage of the subtotal, rounded to whole cents: a subtotal of 19.99 at 8
		// gives 159.92, rounded to 160, then 1.60.
		return country != null ? Math.round(getSubTotal() * country.getTax()) / 100f : 0;
	}

	private float getDiscount()
	{
		return mActiveCoupon != null ? mActiveCoupon.getDiscount(getSubTotal()) : 0;
	}

	/**
	 * @return the coupon's discount on this cart as a price, or null with no coupon
	 */
	public String getCouponDiscount()
	{
		return mActiveCoupon != null ? EditionModel.PRICE_FORMAT.format(getDiscount()) : null;
	}

	public float getGrandTotal()
	{
		// Shipment and tax are both worked out on the subtotal before the coupon discount.
		// Example: a subtotal of 50, a 10% coupon (5), shipment 7 and 8% tax (4.00) give 56.
		return getSubTotal() - getDiscount() + getShipment() + getTax();
	}

	public Coupon getActiveCoupon()
	{
		return mActiveCoupon;
	}

	public void setActiveCoupon(Coupon coupon)
	{
		mActiveCoupon = coupon;
		// The coupon is stored as its token with its last known discount, so fromToken can restore
		// it on the next init.
		Preferences.getInstance().setCoupon(coupon.toToken());
	}

	/**
	 * @param clearField also empties the promo code field, e.g. once the coupon was used
	 */
	public void removeActiveCoupon(boolean clearField)
	{
		mActiveCoupon = null;
		Preferences.getInstance().removeCoupon();
		if (clearField)
			FieldManager.getInstance().getCommonField(FieldName.COUPON).setValue(null);
	}

	/**
	 * Forgets the card data, so it is not kept once the cart is left.
	 */
	public void clearCardFields()
	{
		FieldManager fm = FieldManager.getInstance();
		// Fields exist only after FieldManager is set up; before that there is nothing to clear.
		if (fm.isInit())
		{
			for (FieldName name : CARD_FIELDS)
			{
				FieldBase field = fm.getField(name);
				if (field != null)
					field.clear();
			}
		}
	}

	/**
	 * True while the shipping address panel (ShippingPanel) is shown.
	 */
	public boolean useShippingAddress()
	{
		// A negative id means the template has no separate shipping address panel.
		if (shippingPanel < 0)
			return false;
		MagPageViewContainer container = NewManager.getInstance().getTemplateUIContainer();
		// The panel is looked up in the current template container, so the answer follows the
		// panel's visibility at call time.
		SimplePanelContainerView panel = container != null ? ContainerUtils.findPanel(container, shippingPanel) : null;
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	public void addNewCartListener(CartListener listener)
	{
		// A listener added twice is kept once, so it is told once per change.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void removeCartListener(CartListener listener)
	{
		mListeners.remove(listener);
	}

	private void onChanged()
	{
		boolean empty = isEmpty();
		// The loop runs over a copy, so a listener may add or remove listeners while being told.
		for (CartListener listener : new ArrayList<CartListener>(mListeners))
			listener.onChanged(empty);
	}
}
