package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity;

/**
 * Class with helper methods for starting camera preview activity
 */

public class CameraLauncher {

    /**
     * Start camera for result helper method
     * @param activity The activity on which camera is started
     * @param requestCode a code that can distinguish different activity call back
     */
    public static void startCameraForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CameraPreviewActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Start camera helper method
     * @param context calling context
     */
    public static void startCamera(Context context) {
        Intent intent = new Intent(context, CameraPreviewActivity.class);
        context.startActivity(intent);
    }

}
