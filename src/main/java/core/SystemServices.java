/*
 * Returns the context's notification manager as a plain, uncast Object.
 */
package core;

import android.content.Context;

public abstract class SystemServices {
    public static Object getNotificationManager(Context context) {
        return context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
