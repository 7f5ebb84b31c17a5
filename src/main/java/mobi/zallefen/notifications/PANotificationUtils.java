package mobi.zallefen.notifications;

import android.content.Context;
import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import mobi.zallefen.exceptions.PANotificationMissindIdException;

public class PANotificationUtils {

    /**
     * Looks up a resource named with the "zallefen_" prefix in the app's own package. For example,
     * name "icon" with defType "drawable" resolves zallefen_icon. getIdentifier returns 0 when
     * nothing matches, which is turned into an exception.
     */
    public static int getIdentifier(String name, String defType, Context context) throws PANotificationMissindIdException {
        String prefixedName = "zallefen_" + name;
        Resources resources = context.getResources();
        int id = resources.getIdentifier(prefixedName, defType, context.getPackageName());
        if (id == 0) {
            throw new PANotificationMissindIdException(name);
        } else {
            return id;
        }
    }

    /**
     * 24-hour "HH:mm" in the device's default time zone and locale, for example 14:05.
     */
    public static String getCurrentTimeStringInHoursMinuteFormat(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }
}
