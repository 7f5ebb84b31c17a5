/*
 * Capability flags are fixed from the running API level when the nested class loads; since all
 * four use the same threshold, they are either all true or all false.
 */
package mobi.zallefen.utils;

import android.os.Build;

public class PAConfig {

	/**
	 * What the running platform offers the SDK. Rich notifications (priority, big text style, big
	 * content view) came with Android 4.1 (API 16), which is also the lowest level the SDK supports.
	 */
	public static class PADeviceCapabilities {
		public static final boolean PA_AVAILABLE = Build.VERSION.SDK_INT >= 16;
		public static final boolean PA_NOTIFICATION_PRIORITY = Build.VERSION.SDK_INT >= 16;
		public static final boolean PA_SUPPORT_BIT_TEXT_STYLE = Build.VERSION.SDK_INT >= 16;
		public static final boolean PA_SUPPORT_BIG_CONTENT_VIEW = Build.VERSION.SDK_INT >= 16;
	}
}
