/*
 * Read access to a container's child items by index, typed as T.
 */
package com.cybetec.ui.container;

public interface IAdapterContainer<T> {
	int getViewChildCount();
    T getViewChildAt(int index);
}
