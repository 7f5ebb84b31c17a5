/*
 * Gives callers a way to report an opened push; the method returns at once and does nothing.
 */
package mobi.zallefen.external;

import android.content.Intent;

/**
 * Hand-over to the Parse push provider. This app does not use Parse, so there is nothing to report.
 */
public class PAParseManager {

	public static void reportPushOpened(Intent intent) {
		// Parse is not used: no-op.
	}
}
