/*
 * Keeps the app serving by idling the main looper every 10 ms until serve.seconds elapse, 60 by
 * default, after firing the surface callbacks by hand so the camera previews.
 */
package sydario.uk.ipcameraserver;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Launcher, not a test: starts the app under Robolectric as Android would (create, start, resume),
 * does the part of Android's window that Robolectric leaves out (the preview's surface is created
 * and changed), prints the start dialog, keeps the main looper running while the servers serve
 * clients for serve.seconds seconds, then pauses the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    @Test
    public void run() throws InterruptedException
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        CameraPreview preview = (CameraPreview) ((FrameLayout) controller.get().findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(((TextView) dialog.findViewById(R.id.alertTitle)).getText());
        System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());

        long end = System.currentTimeMillis() + 1000 * Long.getLong("serve.seconds", 60);
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller.pause();
    }
}
