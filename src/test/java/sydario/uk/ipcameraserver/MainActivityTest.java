/*
 * Drives MainActivity under Robolectric: each test starts it through start(), reaches its camera
 * by reflection and talks to its two picture servers over local sockets. CameraStandIn shoots the
 * bytes of the file named by camera.picture, so every received picture must equal PICTURE.
 * mController is shared: tests that start twice call pause() in between, and the @After pause
 * waits for both servers so the next test can bind the ports again.
 */
package sydario.uk.ipcameraserver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Seven bytes framed by the JPEG start-of-image and end-of-image markers, small enough to
     * compare byte for byte after a round trip.
     */
    private static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private ActivityController<MainActivity> mController;

    @Before
    public void setPicture() throws Exception
    {
        Path file = Files.createTempFile("picture", ".jpg");
        Files.write(file, PICTURE);
        // CameraStandIn reads this path on every takePicture, so a new file per test keeps tests
        // from sharing a picture.
        System.setProperty("camera.picture", file.toString());
    }

    @After
    public void pause() throws Exception
    {
        // Null when nothing was started or a test already paused; the connect calls below would
        // otherwise fail on closed ports.
        if (mController != null)
        {
            // Wait for both servers to listen before stopping them, so that none binds its port after the stop, when the next start needs it.
            for (int port : new int[] {CameraServer.PORT_TAKE_PICTURE, CameraServer.PORT_GET_PICTURE_FILE})
            {
                try (Socket socket = connect(port))
                {
                    // Half-closing ends the session like the close case tested below, and reading
                    // to end of stream waits until the server has closed its side.
                    socket.shutdownOutput();
                    while (socket.getInputStream().read() != -1);
                }
            }
            mController.pause();
            mController = null;
        }
    }

    @Test
    public void startShowsPreviewAndDialog()
    {
        MainActivity activity = start();

        assertTrue(((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        assertEquals("Capture", ((TextView) activity.findViewById(R.id.button)).getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("IP Camera Server 1.03", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The ratio is the picture width over its height, 800 / 600 = 1.333, shown with three
        // decimals.
        assertEquals("August 2026\r\n\r\nIP Address: " + IPUtils.getLocalIpv4Address() + ":5000, 5001\r\n\r\nPicture Size: 800 x 600, Aspect Ratio: 1.333\r\n",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cameraTakesLargestJpegWithWidestPreviewOfSameAspectScaledToScreen() throws Exception
    {
        // The test relies on parameters set through this opened camera being what the activity's
        // camera offers once it opens.
        Camera.Parameters offered = Camera.open().getParameters();
        // 2048x1536 must win over the wider 2400x900, so width alone does not decide the picture
        // size.
        offered.set("picture-size-values", "2400x900,2048x1536,1280x960");
        // Of the previews with the picture's 4:3 ratio (640x480, 1440x1080, 960x720) the widest is
        // chosen; 1600x900 is wider but 16:9.
        offered.set("preview-size-values", "640x480,1600x900,1440x1080,960x720");
        MainActivity activity = start();

        Camera.Parameters params = camera(activity).getParameters();
        assertEquals(ImageFormat.JPEG, params.getPictureFormat());
        assertEquals(90, params.getJpegQuality());
        assertEquals("2048x1536", params.get("picture-size"));
        assertEquals("1440x1080", params.get("preview-size"));
        ViewGroup.LayoutParams frame = activity.findViewById(R.id.camera_preview).getLayoutParams();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, frame.width);
        // The frame fills the screen width and keeps the preview's ratio in integer arithmetic: a
        // 480-pixel-wide screen gives 480 * 1080 / 1440 = 360.
        assertEquals(screenWidth * 1080 / 1440, frame.height);
        pause();

        // No preview size has the picture's aspect ratio: the widest one is taken.
        offered.set("picture-size-values", "800x600");
        // 800x600 is 4:3 while both previews are 16:9.
        offered.set("preview-size-values", "640x360,1280x720");
        assertEquals("1280x720", camera(start()).getParameters().get("preview-size"));
    }

    @Test
    public void previewRunsOnItsSurface()
    {
        MainActivity activity = start();
        ShadowCamera camera = shadowOf(camera(activity));
        // The preview starts only when a surface callback runs, so the test calls each registered
        // callback itself.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0)).getFakeSurfaceHolder();

        assertFalse(camera.isPreviewing());
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
        }
        assertTrue(camera.isPreviewing());
        assertSame(holder, camera.getPreviewDisplay());
    }

    @Test
    public void captureButtonFocusesThenTakesPicture()
    {
        MainActivity activity = start();
        ShadowCamera camera = shadowOf(camera(activity));

        // Clicking only requests focus; CameraStandIn posts the focus result to the main looper,
        // so nothing is shot until the looper is idled.
        activity.findViewById(R.id.button).performClick();
        assertTrue(camera.hasRequestedAutoFocus());
        assertNull(ShadowToast.getLatestToast());

        // Idling runs the focus callback, which shoots; CameraStandIn stops the preview when
        // shooting, so previewing again shows the activity restarted it.
        shadowOf(getMainLooper()).idle();
        assertEquals("Picture Taken", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void focusModeMacroBecomesAutoAndOtherModesShootWithoutAutoFocus() throws Exception
    {
        Camera.open().getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera(start()).getParameters().getFocusMode());
        pause();

        Camera.open().getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        MainActivity activity = start();
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, camera(activity).getParameters().getFocusMode());
        // With infinity focus the click shoots at once: the toast appears without idling the
        // looper and no focus was requested.
        activity.findViewById(R.id.button).performClick();
        assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus());
        assertEquals("Picture Taken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteClientReceivesNewPicture() throws Exception
    {
        start();
        // The client sends nothing before reading, so connecting to this port alone makes the
        // activity focus, shoot and send the picture.
        assertArrayEquals(PICTURE, receive(CameraServer.PORT_TAKE_PICTURE));
    }

    @Test
    public void endLineEmptyLineOrCloseEndsConnectionAndServerServesNextClient() throws Exception
    {
        start();
        // Each request ends one connection before the next is opened, so a server that stopped
        // after one client would fail the next connect.
        for (String request : new String[] {"END\r\n", "\r\n", null})
        {
            try (Socket socket = connect(CameraServer.PORT_TAKE_PICTURE))
            {
                if (request == null)
                {
                    socket.shutdownOutput();
                }
                else
                {
                    socket.getOutputStream().write(request.getBytes());
                }
                // The main looper is not run, so the camera is still focusing: nothing is sent.
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }

    @Test
    public void storedPictureIsSentOnce() throws Exception
    {
        MainActivity activity = start();
        assertEquals(0, receive(CameraServer.PORT_GET_PICTURE_FILE).length);

        activity.findViewById(R.id.button).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(PICTURE, receive(CameraServer.PORT_GET_PICTURE_FILE));
        // Asked again after its picture was sent, the port answers with zero length: a stored
        // picture is handed out once.
        assertEquals(0, receive(CameraServer.PORT_GET_PICTURE_FILE).length);
    }

    @Test
    public void pauseReleasesCameraAndClosesPorts() throws Exception
    {
        ShadowCamera camera = shadowOf(camera(start()));
        // Kept because pause() clears mController, and resuming needs the same controller.
        ActivityController<MainActivity> controller = mController;
        pause();

        assertTrue(camera.isReleased());
        assertRefused(CameraServer.PORT_TAKE_PICTURE);
        assertRefused(CameraServer.PORT_GET_PICTURE_FILE);

        // On resume the camera opens and both servers serve again.
        mController = controller.resume();
        mController.get().findViewById(R.id.button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Picture Taken", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(PICTURE, receive(CameraServer.PORT_GET_PICTURE_FILE));
        assertArrayEquals(PICTURE, receive(CameraServer.PORT_TAKE_PICTURE));
    }

    private MainActivity start()
    {
        // setup() takes the activity through create, start and resume, which opens the camera and
        // starts both servers.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        return mController.get();
    }

    private static Camera camera(MainActivity activity)
    {
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    // The servers bind their ports on their own threads: wait for them.
    private static Socket connect(int port) throws Exception
    {
        // Up to 201 tries 10 ms apart, about two seconds, before the last ConnectException is
        // thrown; the 10-second read timeout makes a stuck server fail the test instead of hanging
        // it.
        for (int attempt = 0; ; attempt++)
        {
            try
            {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(10000);
                return socket;
            }
            catch (ConnectException e)
            {
                if (attempt == 200)
                {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }

    // A closed server socket may take connections until its accepting thread has woken up.
    private static void assertRefused(int port) throws Exception
    {
        // Up to 100 tries 10 ms apart; each accepted connection is closed at once, and the first
        // refusal passes.
        for (int attempt = 0; attempt < 100; attempt++)
        {
            try
            {
                new Socket("127.0.0.1", port).close();
                Thread.sleep(10);
            }
            catch (ConnectException e)
            {
                return;
            }
        }
        fail("Port " + port + " is still open.");
    }

    // A client as in the README, while the main looper runs the camera's callbacks.
    private static byte[] receive(int port) throws Exception
    {
        // The client runs on its own thread because the camera callbacks run only when this thread
        // idles the main looper; reading here would block them forever.
        FutureTask<byte[]> client = new FutureTask<>(() ->
        {
            try (Socket socket = connect(port))
            {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                // The length comes first as four little-endian bytes while readInt reads
                // big-endian, hence reverseBytes: 07 00 00 00 reads as 0x07000000 and reverses to
                // 7. A length of 0 yields an empty array.
                byte[] picture = new byte[Integer.reverseBytes(input.readInt())];
                input.readFully(picture);
                socket.getOutputStream().write("END\r\n".getBytes());
                return picture;
            }
        });
        new Thread(client).start();
        // The looper is idled every 5 ms until the client finishes; get() then rethrows any client
        // failure wrapped in an ExecutionException.
        while (!client.isDone())
        {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        return client.get();
    }
}
