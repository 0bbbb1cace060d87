/*
 * Shows the camera's live image: the view is its own holder's callback, so once the surface exists
 * the camera draws onto it and starts previewing. The caller owns the camera, and surface changes
 * and destruction are ignored.
 */
package sydario.uk.ipcameraserver;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface on which the camera draws its preview.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String TAG = "CameraPreview";

    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera)
    {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        }
        catch (IOException e)
        {
            // On failure the preview stays off and the error is only logged.
            Log.e(TAG, "Error setting the camera preview.", e);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }
}
