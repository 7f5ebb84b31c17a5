/*
 * Receives a payment's requests to show or hide the wait dialog and its final success or error.
 */
package com.cybetec.cart;

/**
 * Reports a payment's progress; the calls may come from a worker thread.
 */
public interface PaymentListener
{
	void showWaitingDialog();

	void hideWaitingDialog();

	void success(String orderId);

	void error(String message);
}
