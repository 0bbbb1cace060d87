/*
 * Runs a blocking TCP server on one port that, for each accepted client, either triggers the
 * camera and sends the resulting JPEG back, or sends and then clears a stored picture. Which of
 * the two it does depends on whether the port equals PORT_TAKE_PICTURE. start() sets the running
 * flag and runs run() on a new thread, which accepts clients one at a time and hands each to
 * process(). process() holds the connection open until the client sends a line starting with END,
 * sends an empty line or closes its side. stop() clears the flag and closes the listening socket
 * from another thread. Every reply is a four-byte little-endian length followed by the bytes.
 */
package sydario.uk.ipcameraserver;

import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Server for the camera. Allows the camera to be controlled
 * remotely from a client, for example a browser on a PC. Also allows
 * the last picture to be sent to a client, depending on the port
 * number the server was started on.
 */

public class CameraServer implements Runnable
{
    public static final int PORT_TAKE_PICTURE     = 5000;
    public static final int PORT_GET_PICTURE_FILE = PORT_TAKE_PICTURE + 1;

    private static final String TAG = "CameraServer";

    private static final String CRLF                        = "\r\n";
    private static final String CLIENT_REQUESTS_END_CONNECTION = "END";

    private final int mPortNumber; // Allow port to be defined from constructor (allows for two servers to be started, one on each port).
    /**
     * Set by run() on the server thread and written to by sendDataToClient(), including from the
     * picture callback, so only one client is served at a time.
     */
    private Socket mClientSocket;
    /**
     * Volatile so that stop(), called from another thread, sees the socket that run() created and
     * can close it.
     */
    private volatile ServerSocket mServerSocket;
    private volatile boolean mIsRunning;
    private Camera  mCamera;
    private Camera.ShutterCallback mShutterCallback;
    /**
     * Read and replaced atomically because setCameraDataRaw() and sendPictureData() are called
     * from different threads.
     */
    private AtomicReference<byte[]> mCameraDataRaw;

    /**
     * Picture callback for when a picture is taken. Sends the
     * data received back to the client.
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // The camera passes the JPEG here, as the last argument of takePicture, and it is
            // written to the client in mClientSocket; the preview is restarted because the camera
            // stops it after a capture.
            sendDataToClient(data);
            camera.startPreview();
        }
    };

    public CameraServer(int portNumber, Camera camera, Camera.ShutterCallback shutterCallback)
    {
        mPortNumber     = portNumber;
        mCamera         = camera;
        mShutterCallback= shutterCallback;
        // Starts empty, so a client connecting before any picture is stored receives a zero length
        // and no data.
        mCameraDataRaw  = new AtomicReference<>(new byte[0]);
    }

    /**
     * Overloaded constructor, used where no camera
     * interaction is needed and only the stored picture
     * data is sent to the client.
     *
     * @param portNumber A specific port number, which
     *                   must match that used by the client.
     */
    public CameraServer(int portNumber)
    {
        mPortNumber     = portNumber;
        mCamera         = null;
        mShutterCallback= null;
        mCameraDataRaw       = new AtomicReference<>(new byte[0]);
    }

    public void start() {
        this.mIsRunning = true;
        // The flag is set before the thread starts so the loop in run() does not exit on its first
        // check.
        new Thread(this).start();
    }

    public void stop()
    {
        try {
            this.mIsRunning = false;
            if (this.mServerSocket != null)
            {
                // Closing the listening socket makes a blocked accept() throw SocketException,
                // which run() treats as a normal shutdown.
                this.mServerSocket.close();
                this.mServerSocket = null;
            }
        } catch (IOException e)
        {
            Log.e(TAG, "Error closing the server socket.", e);
        }
    }

    public void run()
    {
        try
        {
            ServerSocket serverSocket = new ServerSocket(this.mPortNumber);
            this.mServerSocket = serverSocket;

            // The flag is checked only between clients, so a stop() during a connection takes
            // effect at the next accept().
            while (true == this.mIsRunning)
            {
                this.mClientSocket = serverSocket.accept();
                this.process();
                this.mClientSocket.close();
            }

            // Stopped: stop() may have run before the server socket was made, and could not close it.
            serverSocket.close();
        }
        catch (SocketException se)
        {
            // Normal if server is being shutdown.
        }
        catch (IOException e)
        {
            Log.e(TAG, "Camera server error.", e);
        }
    }

    /**
     * Set the camera data that is sent to the next client
     * connecting to this server.
     *
     * @param cameraDataRaw The camera data.
     */
    public void setCameraDataRaw(byte [] cameraDataRaw)
    {
        // Stores a copy, so later changes to the caller's array do not alter what is sent.
        mCameraDataRaw.set(cameraDataRaw.clone());
    }

    /**
     * A picture is taken (or the stored picture is sent) when a connection is
     * made to this server. The data is sent back on the same socket. The client
     * should then send a message containing END, and the socket will be closed.
     *
     * @throws IOException
     */
    private void process() throws IOException
    {
        OutputStream outputStream = null;
        BufferedReader requestReader = null;

        try
        {
            // The picture is taken immediately a connection is made.
            if (mPortNumber == PORT_TAKE_PICTURE)
            {
                // The reply is written later from mPictureCallback, while this thread waits below
                // for the client's END line.
                takePicture(mPictureCallback);
            }
            else
            {
                sendPictureData();
            }

            outputStream = this.mClientSocket.getOutputStream();
            requestReader = new BufferedReader(new InputStreamReader(this.mClientSocket.getInputStream()));

            // Read lines until the line that starts with END is read. This is sent by the remote client.
            while(true)
            {
                String line = requestReader.readLine();

                // TextUtils.isEmpty is true for null, so a client closing its stream also ends the
                // wait, as does a blank line.
                if (TextUtils.isEmpty(line) || true == line.startsWith(CLIENT_REQUESTS_END_CONNECTION))
                {
                    break;
                }
            }

            outputStream.flush();
        }
        catch (Exception e)
        {
            // Errors end the connection; the streams are closed below.
            Log.e(TAG, "Error processing the client request.", e);
        }
        finally
        {
            if (outputStream != null)
            {
                outputStream.close();
            }

            if (requestReader != null)
            {
                requestReader.close();
            }
        }
    }

    /**
     * Take a picture using the specified picture callback.
     *
     * @param pictureCallback Call-back for when a picture is taken.
     */
    private void takePicture(final Camera.PictureCallback pictureCallback)
    {
        // Autofocus runs first only in auto or macro mode, and the shot is taken from the focus
        // callback whether or not focus succeeded; the null raw callback leaves only the shutter
        // and JPEG callbacks.
        String focusModeTarget = mCamera.getParameters().getFocusMode();

        if (true == focusModeTarget.equals(Camera.Parameters.FOCUS_MODE_AUTO) || true == focusModeTarget.equals(Camera.Parameters.FOCUS_MODE_MACRO))
        {
            mCamera.autoFocus(new Camera.AutoFocusCallback()
            {
                @Override
                public void onAutoFocus(boolean success, Camera camera)
                {
                    camera.takePicture(mShutterCallback, null, pictureCallback);
                }
            });
        }
        else
        {
            mCamera.takePicture(mShutterCallback, null, pictureCallback);
        }
    }

    // Sends the stored picture data once, then clears it.
    private void sendPictureData()
    {
        // getAndSet reads and clears in one step, so a second client after one picture gets a
        // length of zero.
        sendDataToClient(mCameraDataRaw.getAndSet(new byte[0]));
    }

    /**
     * Send the picture data to the client, preceded by its length
     * as four little-endian bytes. The data may be empty.
     *
     * @param cameraDataRaw  The picture data.
     */
    private void sendDataToClient(byte [] cameraDataRaw)
    {
        try
        {
            // This actually sends the picture.
            OutputStream outputStream = mClientSocket.getOutputStream();
            // The length is split low byte first: 70000 (0x00011170) becomes 0x70, 0x11, 0x01,
            // 0x00.
            byte[] size = new byte[]{(byte) cameraDataRaw.length, (byte) (cameraDataRaw.length >>> 8), (byte) (cameraDataRaw.length >>> 16), (byte) (cameraDataRaw.length >>> 24)};
            outputStream.write(size);
            outputStream.write(cameraDataRaw);
            outputStream.flush();
        }
        catch (Exception e)
        {
            // Failures are logged and not rethrown, so neither process() nor the picture callback
            // is interrupted.
            Log.d(TAG, "Error sending data: " + e.getMessage());
        }
    }
}
