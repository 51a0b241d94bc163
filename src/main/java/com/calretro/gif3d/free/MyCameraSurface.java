/*
 * A SurfaceView that opens a camera when its surface is created, keeps the camera's picture sizes
 * whose pixel count falls inside a fixed window, picks one and pushes it into static state on
 * SimpleCamera, and starts a preview fitted to the surface when the surface changes. The three
 * SurfaceHolder callbacks share mCamera and mPreviewRunning: surfaceCreated opens the camera,
 * surfaceChanged stops and restarts the preview, and surfaceDestroyed stops the preview and
 * releases the camera.
 */
package com.calretro.gif3d.free;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

public  class MyCameraSurface extends SurfaceView implements SurfaceHolder.Callback {

    SurfaceHolder mHolder;
    Camera mCamera;
    Camera.Parameters mParameters;
    /**
     * A picture size is kept only when width*height is strictly between these bounds, e.g. 640x480
     * = 307200 is kept, 1280x1024 = 1310720 is not.
     */
    int minImageSize = 70000;
    int maxImageSize = 1300000;

    public int nSupportedImageSizes;
    public int image_quality = 100;
    /**
     * Flattened pairs: size i has its width at [2i] and its height at [2i+1], and
     * nSupportedImageSizes counts the pairs.
     */
    public int[] SupportedImageSize = null;

    public boolean mPreviewRunning = false;
    /**
     * Static, so every instance uses the facing from the last instance built with the first
     * constructor; the attribute constructor never sets it, leaving the default 0 if none was.
     */
    private static int mCameraFacing;

    public MyCameraSurface(Context context, int cameraFacing) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
        try {
            // A NoSuchMethodError from setType is swallowed so construction still succeeds.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (NoSuchMethodError e) {

        }
        mCameraFacing = cameraFacing;
        mPreviewRunning = false;

    }

    public MyCameraSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolder = getHolder();
        mHolder.addCallback(this);

        try {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (NoSuchMethodError e) {

        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opening throws while another app holds the camera.
            mCamera =Camera.open(mCameraFacing);
            // On failure the camera is released and nulled, so the other callbacks see no camera,
            // and the size list is not rebuilt.
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException | RuntimeException e) {
            if (mCamera != null) mCamera.release();
            mCamera = null;
            e.printStackTrace();
            return;
        }
        if (SupportedImageSize != null) {
            SupportedImageSize=null;
        }

        Camera.Parameters params = mCamera.getParameters();
        params.setJpegQuality(image_quality); // set image quality
        mCamera.setParameters(params);

        // fill supportedImageSize list
        List<Camera.Size> arSize = params.getSupportedPictureSizes(); // get supported image resolution
        // The first pass counts matches to size the array and the second fills it; both must test
        // the same condition or the pair indexes fall out of step.
        nSupportedImageSizes = 0;
        for (int i = 0; i < arSize.size(); i++) {
            Camera.Size s = arSize.get(i);
            if (s.width * s.height < maxImageSize && s.width * s.height > minImageSize) // show only appropriate size
            {
                nSupportedImageSizes++;
            }
        }
        SupportedImageSize = new int[nSupportedImageSizes * 2];
        nSupportedImageSizes = 0;
        for (int i = 0; i < arSize.size(); i++) {
            Camera.Size s = arSize.get(i);
            if (s.width * s.height < maxImageSize && s.width * s.height > minImageSize) // show only appropriate size
            {

                SupportedImageSize[nSupportedImageSizes * 2] = s.width;
                SupportedImageSize[nSupportedImageSizes * 2 + 1] = s.height;

                nSupportedImageSizes++;
            }

        }
        if (nSupportedImageSizes != 0) {
            // Get the index that have the smallest resolution in the list
            int min = java.lang.Integer.MAX_VALUE;
            int min_index = 0;
            for (int i = 0; i < nSupportedImageSizes; i++) {
                if (SupportedImageSize[i * 2] * SupportedImageSize[i * 2 + 1] < min) {
                    min = SupportedImageSize[i * 2] * SupportedImageSize[i * 2 + 1];
                    min_index = i;
                }
            }
            int temp;

            // With saved preferences the stored index for this facing picks the size and must be
            // below this camera's nSupportedImageSizes; otherwise the smallest size is used and
            // its index is stored back for this facing.
            if (SimpleCamera.IsSharedPreferencesExist == 100) // Has SharedPreferences
            {
                if ( mCameraFacing== Camera.CameraInfo.CAMERA_FACING_BACK)
                    temp = SimpleCamera.SelectedResolutionIndex;
                else
                    temp = SimpleCamera.SelectedResolutionIndex_front;

                SimpleCamera.mPicWidth= SupportedImageSize[temp*2];
                SimpleCamera.mPicHeight= SupportedImageSize[temp*2+1];
            }
            else
            {
                SimpleCamera.mPicWidth= SupportedImageSize[min_index*2];
                SimpleCamera.mPicHeight= SupportedImageSize[min_index*2+1];
                if ( mCameraFacing== Camera.CameraInfo.CAMERA_FACING_BACK)
                    SimpleCamera.SelectedResolutionIndex = min_index;
                else
                    SimpleCamera.SelectedResolutionIndex_front = min_index;
            }

            // Reached only when at least one size matched; with none, SimpleCamera's size and the
            // controls are left as they were.
            SimpleCamera.Change_Picture_and_View_Size(SimpleCamera.mPicWidth, SimpleCamera.mPicHeight);

            SimpleCamera.m_relative_cameracontrol.setVisibility( View.VISIBLE );

        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            if (mPreviewRunning) {
                mCamera.stopPreview();
                mPreviewRunning = false;
            }
            mCamera.release();
            mCamera = null;
        }
        // Clearing the list lets the next surfaceCreated rebuild it for whichever camera it opens.
        if (SupportedImageSize != null) {
            SupportedImageSize=null;
        }

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Without a camera (it could not be set up) there is no preview to size.
        if (mCamera == null) return;

        if (mPreviewRunning) {
            mCamera.stopPreview();
            mPreviewRunning = false;
        }
        final double ASPECT_TOLERANCE = 0.1;
        // E.g. a 1920x1080 surface gives 1.78, so a 1280x720 preview (1.78) is within tolerance
        // and 640x480 (1.33) is not.
        double targetRatio = (double) width / height;
        Camera.Parameters params = mCamera.getParameters();
        try {
            List<Camera.Size> arSize = params.getSupportedPreviewSizes();
            if (arSize==null) {
                params.setPreviewSize(width, height);
            } else {
                int diff = Integer.MAX_VALUE;
                Camera.Size opti = null;
                for (Camera.Size s : arSize) {
                    double ratio = (double) s.width / s.height;
                    if ( Math.abs( ratio - targetRatio ) > ASPECT_TOLERANCE ) continue;
                    // Among sizes within tolerance, the height nearest the surface height wins,
                    // the first on ties.
                    if ( Math.abs( s.height - height ) < diff ) {
                        diff = Math.abs( s.height - height );
                        opti = s;
                    }
                }
                // When no size is within tolerance, opti stays null and the exception is caught
                // below, so the preview size is left unchanged.
                params.setPreviewSize(opti.width, opti.height);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mCamera.setParameters(params);
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // Set only after startPreview returns, so later stops happen only for a preview that
            // started.
            mPreviewRunning = true;
        } catch (IOException e) {
            mCamera.release();
            mCamera = null;
            // The controls work on the camera, so they go with it.
            SimpleCamera.m_relative_cameracontrol.setVisibility(View.GONE);
            e.printStackTrace();
        }

    }
}
