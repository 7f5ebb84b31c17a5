package mobi.zallefen;

import android.content.Context;
import android.content.Intent;

/**
 * Callback for failures while building a push notification before it is shown.
 */
public interface PABuildNotificationListener {

	/**
	 * This method is called when an error occurs while building the
	 * notification.
	 * 
	 * @param context - context.
	 * @param intent - the received push intent.
	 * @param error - error description.
	 */
    public void onZalleFenBuildNotificationFailure(Context context,
            Intent intent, String error);
}
