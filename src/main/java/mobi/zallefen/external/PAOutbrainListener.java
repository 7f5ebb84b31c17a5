/*
 * A one-method callback through which a recommendations fetch reports its outcome and a message to
 * its caller.
 */
package mobi.zallefen.external;

/**
 * Called on the main thread when the Outbrain recommendations for a notification are fetched
 * (success) or could not be (message tells why).
 */
public interface PAOutbrainListener {

	public void onZalleFenOutbrainFinished(boolean success, String message);
}
