/*
 * Hosts the camera preview and the two camera servers. onCreate opens the camera, adds a preview
 * view, sets the picture and preview sizes, starts a take-picture server on PORT_TAKE_PICTURE and
 * a stored-picture server on PORT_GET_PICTURE_FILE, and shows a dialog with the device address and
 * settings. The on-screen button takes a picture whose JPEG goes to the stored-picture server, so
 * a remote client can then fetch it from the second port. The take-picture server shares the
 * camera, so onPause releases the camera and stops both servers, and onResume reopens it and
 * rebuilds that server around the new camera object.
 */
package sydario.uk.ipcameraserver;

import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Built with the activity's camera, so it must be replaced whenever mCamera is reopened.
     */
    private CameraServer mCameraServerTakePicture;
    /**
     * Holds the last picture taken with the button; the same instance is kept across pause and
     * resume.
     */
    private CameraServer mCameraServerGetPictureFile;
    private static final String FOLDER_CAPTURE_FILES = "IPCameraServer";

    /**
     * Picture callback for when a picture is taken. Stores the
     * data in the server that sends the picture file to clients.
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // Stores a copy in the second server; the preview is restarted because the camera
            // stops it after each capture.
            mCameraServerGetPictureFile.setCameraDataRaw(data);
            Toast.makeText(MainActivity.this, "Picture Taken", Toast.LENGTH_LONG).show();
            camera.startPreview();
        }
    };

    /**
     * Empty, but used as the shutter callback both here and by the take-picture server.
     */
    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback()
    {
        @Override
        public void onShutter()
        {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mCamera = CameraUtils.getCameraInstance();
        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this, mCamera);
        FrameLayout preview = findViewById(R.id.camera_preview);
        preview.addView(mPreview, 0);

        // Must run after the camera is opened, since it reads and writes the camera parameters and
        // also sizes the preview container.
        String cameraSettings = setCameraParameters();

        // Start the camera server that allows a picture to be taken from a remote client.
        this.mCameraServerTakePicture = new CameraServer(CameraServer.PORT_TAKE_PICTURE, mCamera, mShutterCallback);
        this.mCameraServerTakePicture.start();

        // Start the server that returns the previous picture.
        this.mCameraServerGetPictureFile = new CameraServer(CameraServer.PORT_GET_PICTURE_FILE);
        this.mCameraServerGetPictureFile.start();

        String appNameAndVersion = getString(R.string.app_name) + " 1.03";
        String versionDate = getString(R.string.version_date);
        // Shows the address and both port numbers; when no IPv4 address is found the address reads
        // null.
        String localIPAddress = "IP Address: " + IPUtils.getLocalIpv4Address() + ":" + CameraServer.PORT_TAKE_PICTURE + ", " + CameraServer.PORT_GET_PICTURE_FILE;


        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(appNameAndVersion);
        alertDialog.setMessage(versionDate + "\r\n\r\n" + localIPAddress + "\r\n" + cameraSettings);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();

        // Add a listener to the Capture button
        Button captureButton = findViewById(R.id.button);
        captureButton.setOnClickListener(new View.OnClickListener()
                                         {
                                             @Override
                                             public void onClick(View v)
                                             {
                                                 // Uses the activity's callback, so the picture goes
                                                 // to the stored-picture server rather than to a
                                                 // socket.
                                                 takePicture(mPictureCallback);
                                             }
                                         }
        );
    }

    private String setCameraParameters()
    {
        String cameraSettings = "";

        Camera.Parameters params = mCamera.getParameters();

        int jpegQuality = params.getJpegQuality();
        int pictureFormat = params.getPictureFormat();
        Camera.Size picSize = params.getPictureSize();
        List<Integer> supportedPictureFormats = params.getSupportedPictureFormats();
        List<String> focusModes = params.getSupportedFocusModes();
        String focusModeTarget = params.getFocusMode();

        // Both the picture and its thumbnail use JPEG quality 90.
        params.setJpegQuality(90);
        params.setJpegThumbnailQuality(90);

        // Take JPEG pictures.
        params.setPictureFormat(ImageFormat.JPEG);

        List<Camera.Size> pictureSizeList = params.getSupportedPictureSizes();
        int cameraPictureWidth = 0;
        int cameraPictureHeight = 0;
        int maxPictureSizePixels = 0; // Based on multiplying the width and height of the picture size.
        String supportedResolutions = "";

        // Take the picture at the highest resolution.
        for (Camera.Size size : pictureSizeList)
        {
            supportedResolutions += size.width + " x " + size.height + ", ";

            // Area decides the size, so 4000x3000 (12,000,000 pixels) beats 4608x2592
            // (11,943,936); on equal area the first listed size is kept.
            int pictureSizePixels = size.width * size.height;

            if (pictureSizePixels > maxPictureSizePixels)
            {
                maxPictureSizePixels = pictureSizePixels;

                cameraPictureWidth = size.width;
                cameraPictureHeight = size.height;
            }
        }

        List<Camera.Size> previewSizeList = params.getSupportedPreviewSizes();
        // Sorted widest first, so the first aspect match below is the widest one, and index 0 is
        // the fallback.
        Collections.sort(previewSizeList, new Comparator<Camera.Size>() {
            @Override
            public int compare(final Camera.Size camSize1, final Camera.Size camSize2) {
                return (camSize2.width - camSize1.width);
            }
        });

        double targetAspectRatio = (double) cameraPictureWidth / (double) cameraPictureHeight;
        int selectedPreviewWidth = previewSizeList.get(0).width;
        int selectedPreviewHeight = previewSizeList.get(0).height;

        // Select the biggest preview picture that matches the aspect ratio of the target picture, else the biggest one.
        for (Camera.Size size : previewSizeList)
        {
            double currentAspectRatio = (double) size.width / (double) size.height;

            // The tolerance is 0.05: for a 4000x3000 picture (1.333), 1920x1080 (1.778) is skipped
            // and 1440x1080 (1.333) is taken.
            if (Math.abs(targetAspectRatio - currentAspectRatio) < 0.05)
            {
                selectedPreviewWidth = size.width;
                selectedPreviewHeight = size.height;

                break;
            }
        }

        params.setPictureSize(cameraPictureWidth, cameraPictureHeight);
        params.setPreviewSize(selectedPreviewWidth, selectedPreviewHeight);

        String setPictureResolution = "Picture Size: " + cameraPictureWidth + " x " + cameraPictureHeight + ", Aspect Ratio: " + String.format("%.3f", targetAspectRatio);
        String setPreviewResolution = "";

        // Macro is switched to auto and other modes are left alone; takePicture reads this mode to
        // decide whether to autofocus first.
        if (focusModeTarget.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusModeTarget.equals(Camera.Parameters.FOCUS_MODE_MACRO))
        {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        mCamera.setParameters(params);

        cameraSettings += setPreviewResolution + "\r\n" + setPictureResolution + "\r\n";

        int statusBarHeightPixels = 0;
        // Looks up the system status bar height by resource name; when the lookup returns 0 the
        // full display height is used.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0)
        {
            statusBarHeightPixels = getResources().getDimensionPixelSize(resourceId);
        }

        int screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
        int screenHeightPixels = getResources().getDisplayMetrics().heightPixels - statusBarHeightPixels;

        // Scale the preview to fit the screen while keeping its aspect ratio.
        double baseValue = Math.max((double) selectedPreviewWidth / (double) screenWidthPixels, (double) selectedPreviewHeight / (double) screenHeightPixels);
        double cameraPreviewWidthPixels = (double) selectedPreviewWidth / baseValue;
        double cameraPreviewHeightPixels = (double) selectedPreviewHeight / baseValue;

        // Centres the preview horizontally; the padding is added to the container width so the
        // preview keeps its scaled width.
        int leftPaddingPixels = (screenWidthPixels - (int) cameraPreviewWidthPixels) / 2;

        FrameLayout cameraPreview = findViewById(R.id.camera_preview);
        cameraPreview.setPadding(leftPaddingPixels, 0, 0, 0);
        cameraPreview.setLayoutParams(new LinearLayout.LayoutParams((int) cameraPreviewWidthPixels + leftPaddingPixels, (int)  cameraPreviewHeightPixels));

        return cameraSettings;
    }

    public void takePicture(final Camera.PictureCallback pictureCallback)
    {
        // Autofocuses first in auto or macro mode and takes the picture once focusing finishes,
        // whatever its result; other modes capture at once.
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

    private void releaseCamera()
    {
        if (mCamera != null)
        {
            // The preview callback is cleared before release, and mCamera is set to null so that
            // onResume knows to reopen the camera.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    protected void onPause()
    {
        super.onPause();
        releaseCamera();

        // Stop the camera servers.
        this.mCameraServerTakePicture.stop();
        this.mCameraServerGetPictureFile.stop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Open the camera and start the camera servers again after a pause.
        if (mCamera == null)
        {
            mCamera = CameraUtils.getCameraInstance();
            FrameLayout preview = findViewById(R.id.camera_preview);
            // The old preview was built with the released camera, so it is replaced with one built
            // for the new instance.
            preview.removeView(mPreview);
            mPreview = new CameraPreview(this, mCamera);
            preview.addView(mPreview, 0);
            setCameraParameters();

            // The old take-picture server still refers to the released camera, so a new one is
            // built; the stored-picture server is restarted as is and keeps its stored picture.
            this.mCameraServerTakePicture = new CameraServer(CameraServer.PORT_TAKE_PICTURE, mCamera, mShutterCallback);
            this.mCameraServerTakePicture.start();
            this.mCameraServerGetPictureFile.start();
        }
    }
}
