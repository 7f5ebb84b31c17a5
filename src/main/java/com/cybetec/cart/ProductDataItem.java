/*
 * Cart line for one product that round-trips through a "~"-joined token of database id, price,
 * quantity, sku and summary. Attaching data replaces the price with the data's own price.
 */
package com.cybetec.cart;

import com.cybetec.model.data.Data;
import com.cybetec.util.Utils;

public class ProductDataItem extends CacheDataItem
{
	public int quantity;
	public float price;
	public String sku;
	public String summary;
	
	public ProductDataItem(Data data, String summary, String sku, int quantity)
	{
		this.summary = summary;
		this.sku = sku;
		this.quantity = quantity;
		setData(data);
	}
	
	public ProductDataItem(String string)
	{
		final String[] splt = string.split("~");
		this.dataBaseId = splt[0];
		// Missing numbers default to a price of 0 and a quantity of 1; the summary field is
		// optional.
		this.price = Utils.parseFloat(splt[1], 0);
		this.quantity = Utils.parseInteger(splt[2], 1);
		this.sku = splt[3];
		this.summary = splt.length == 5 ? splt[4] : "";
	}
	
	
	@Override
	public String toToken()
	{
		return dataBaseId + "~" + price + "~" + quantity + "~" + sku + "~" + summary;
	}
	
	
	@Override
	public String getId()
	{
		return sku;
	}
	
	@Override
	public void setData(Data data)
	{
		super.setData(data);
		resolvePrice();
	}
	
	public void resolvePrice()
	{
		if(data != null)
			this.price = data.getPrice();
	}
}
