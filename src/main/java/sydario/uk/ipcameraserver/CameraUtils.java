/*
 * Opens the default camera with Camera.open. Any exception is logged and turns into null, so every
 * caller must check for null before use.
 */
package sydario.uk.ipcameraserver;

import android.hardware.Camera;
import android.util.Log;

public class CameraUtils
{
    /**
     * Open the first back-facing camera.
     *
     * @return The camera, or null if it is in use or not available.
     */
    public static Camera getCameraInstance()
    {
        try
        {
            return Camera.open();
        }
        catch (Exception e)
        {
            Log.e("CameraUtils", "Camera is not available.", e);
        }
        return null;
    }
}
