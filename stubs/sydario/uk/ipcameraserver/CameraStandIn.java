/*
 * Unlike Android's asynchronous takePicture, this one reads the camera.picture file and runs the
 * shutter and JPEG callbacks before returning.
 */
package sydario.uk.ipcameraserver;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the phone's camera, a device that is not rebuilt here. It answers jpeg-quality
 * as a camera does, completes auto focus on the main looper, and takes as its JPEG picture the
 * bytes of the file that the setting camera.picture names (what the lens sees).
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera
{
    @RealObject
    private Camera mCamera;

    @Implementation
    protected Camera.Parameters getParameters()
    {
        Camera.Parameters parameters = super.getParameters();

        if (parameters.get("jpeg-quality") == null)
        {
            parameters.setJpegQuality(95);
        }
        return parameters;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback)
    {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // One callback for each focus still pending, as on a device.
                if (hasRequestedAutoFocus())
                {
                    invokeAutoFocusCallback(true, mCamera);
                }
            }
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
    {
        byte[] picture;

        try
        {
            picture = Files.readAllBytes(Paths.get(System.getProperty("camera.picture")));
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot read camera.picture.", e);
        }

        // As on a device, the preview stops when a picture is taken.
        stopPreview();

        // The raw callback is ignored here, whereas Android's Camera calls it when one is given.
        if (shutter != null)
        {
            shutter.onShutter();
        }

        if (jpeg != null)
        {
            jpeg.onPictureTaken(picture, mCamera);
        }
    }
}
