/*
 * Thin static wrappers for permission checks and requests on the picker and main screens. The
 * check methods return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. The request methods
 * fix the request code, which comes back in the activity's onRequestPermissionsResult so that each
 * request can be told apart. The picker uses codes 1 and 2, and the main screen uses codes 3 and
 * 4.
 */
package app.callbacks;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.activity.main.MainActivity;

public abstract class PermissionHelper {
    /**
     * On the picker this overload tests read access. The MainActivity overload below tests write
     * access to external storage.
     */
    public static int checkStoragePermission(FilePickerActivity activity) {
        return activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
    }

    public static void requestStoragePermission(FilePickerActivity activity, String[] permissions) {
        // Code 2 marks the storage request among the picker's results.
        activity.requestPermissions(permissions, 2);
    }

    public static int checkMediaImagesPermission(FilePickerActivity activity) {
        return activity.checkSelfPermission("android.permission.READ_MEDIA_IMAGES");
    }

    public static void requestMediaPermission(FilePickerActivity activity, String[] permissions) {
        // Code 1 marks the media request.
        activity.requestPermissions(permissions, 1);
    }

    public static int checkMediaAudioPermission(FilePickerActivity activity) {
        return activity.checkSelfPermission("android.permission.READ_MEDIA_AUDIO");
    }

    public static int checkMediaVideoPermission(FilePickerActivity activity) {
        return activity.checkSelfPermission("android.permission.READ_MEDIA_VIDEO");
    }

    public static int checkPermission(MainActivity activity) {
        return activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
    }

    public static boolean shouldShowRationale(MainActivity activity) {
        // True when the system advises explaining the notification permission before asking for it
        // again.
        return activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
    }

    public static int checkStoragePermission(MainActivity activity) {
        return activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    // Code 3: on a grant the main screen starts or stops the server it was asked to
    public static void requestPermissions(MainActivity activity, String[] permissions) {
        activity.requestPermissions(permissions, 3);
    }

    public static void requestLegacyStorage(MainActivity activity, String[] permissions) {
        // Code 4 marks this request among the main screen's results.
        activity.requestPermissions(permissions, 4);
    }
}
