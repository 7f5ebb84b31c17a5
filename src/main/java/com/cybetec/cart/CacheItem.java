/*
 * An entry of a CacheItems list, stored as one text token and matched by its id.
 */
package com.cybetec.cart;

/**
 * One entry of a CacheItems list: written to preferences as a single token and looked up by id.
 */
public abstract class CacheItem
{
	/**
	 * The text stored for this item; the list's newItem(token) must read it back.
	 */
	public abstract String toToken();

	public abstract String getId();
}
