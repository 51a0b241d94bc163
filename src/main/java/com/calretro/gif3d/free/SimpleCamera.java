/*
 * Shoots a stereo pair with one camera: the user takes a first picture, moves sideways, and takes
 * a second while a half-transparent copy of the first lies over the live preview as a guide.
 * onCreate restores settings from the "SaveState" preferences and, once the picture folder exists,
 * init builds the screen, sounds and listeners. The shutter click applies the flash mode, plays a
 * sound and calls takePicture, whose jpeg callback inserts a MediaStore row, writes the bytes,
 * sets EXIF orientation, and then either shows the overlay or returns both URIs and finishes.
 * nPictureTakens and isFirstPictureTaken carry the step between shots, and shotFailed rolls them
 * back. onPause saves the settings and stops the accelerometer listener that onResume starts.
 */
package com.calretro.gif3d.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SimpleCamera extends Activity {
    /**
     * Folder under the external storage root that holds the pictures; onCreate and the jpeg
     * callback both build the save path from it.
     */
    static final String PICFOLDER = "GIF3D_Camera";
    static boolean isSuperPositionOn = true;
    static boolean isLeftFirst = true;
    /**
     * Position in the surface's list of supported sizes chosen for the back camera; it is restored
     * from and written back to the preferences.
     */
    static int SelectedResolutionIndex;
    /**
     * Same as SelectedResolutionIndex, but for the front camera; the resolution dialog picks which
     * one to set by mCameraFacing.
     */
    static int SelectedResolutionIndex_front;
    /**
     * Reads 0 when no state has been saved yet and is written as 100 on every save, both by the
     * camera switch and by onPause.
     */
    static int IsSharedPreferencesExist;
    /**
     * Click counter for the flash button; only mFlashFlag % 3 is used: 0 on, 1 auto, 2 off. It
     * grows without wrapping, e.g. 5 clicks from 0 give 5 % 3 = 2, off. The default 2 starts with
     * the flash off.
     */
    private static int mFlashFlag = 2;
    /**
     * The running instance; init hands it to the MyCameraSurface constructor.
     */
    private static SimpleCamera me;
    /**
     * Static so the static Change_Picture_and_View_Size can reach the camera through
     * mSurface.mCamera.
     */
    static MyCameraSurface mSurface;
    FileUtils fileUtils;

    String mRootPath;
    private SoundPool sound_pool;
    private int sound_focus_success;
    private int sound_focus_fail;
    private int sound_shutter;
    SensorManager mSm;
    static int mScreenWidth;
    static int mScreenHeight;
    static int mPicWidth;
    static int mPicHeight;
    private int nCameras;
    /**
     * Screen pixels per picture pixel, set by Change_Picture_and_View_Size so the picture frame
     * fits the screen.
     */
    static float mScreenScale;
    ImageView m_iv_AutoFocus;
    static ImageView m_iv_Image;
    ImageView m_iv_Shutter;
    ImageView m_iv_CamChange;
    ImageView m_iv_Flash;
    static TextView m_tv_Resolution;
    TextView m_tv_Direction;
    ImageView iv_super_onoff;

    static RelativeLayout m_relative_TakePicture;
    static RelativeLayout m_relative_cameracontrol;
    AnimationDrawable animation;

    /**
     * MediaStore rows of the left and right pictures; which one the first shot fills depends on
     * isLeftFirst, and both go back in the result intent.
     */
    Uri SavedFileUri_L = null;
    Uri SavedFileUri_R = null;
    /**
     * Subsampled decode of the first shot used for the overlay; recycled before it is replaced and
     * before the activity finishes.
     */
    Bitmap bitmap_super = null;
    /**
     * Shots counted in the current pair: raised at the start of each jpeg callback, reset by init,
     * and rolled back by shotFailed.
     */
    int nPictureTakens;

    /**
     * Written by the accelerometer listener as 1 when the x axis dominates and 0 when y dominates;
     * the EXIF switch also accepts 2 and 3.
     */
    private int cameraOrientation;

    /**
     * Icons in the same order as the modes in flashChanged, indexed by mFlashFlag % 3.
     */
    private final Integer[] icon_flash = {
            R.drawable.flash1, R.drawable.flash2, R.drawable.flash3};

    /**
     * A Camera.CameraInfo facing constant; restored from preferences, flipped by the switch button
     * and passed to MyCameraSurface.
     */
    private int mCameraFacing;


    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read saved state
        SharedPreferences pref = getSharedPreferences("SaveState", Activity.MODE_PRIVATE);
        mFlashFlag = pref.getInt("mFlashFlag", 2);
        mCameraFacing = pref.getInt("mCameraFacing", Camera.CameraInfo.CAMERA_FACING_BACK);
        isSuperPositionOn = pref.getBoolean("isSuperPositionOn", true);
        // The default is the static's current value, so a value kept in memory from an earlier
        // instance in the same process survives when nothing was saved.
        SelectedResolutionIndex = pref.getInt("SelectedResolutionIndex", SelectedResolutionIndex);
        SelectedResolutionIndex_front = pref.getInt("SelectedResolutionIndex_front", SelectedResolutionIndex_front);
        IsSharedPreferencesExist = pref.getInt("IsSharedPreferencesExist", 0);
        isLeftFirst = pref.getBoolean("isLeftFirst", true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        me = this;
        // init hides the camera switch button when this count is below 2.
        nCameras = Camera.getNumberOfCameras();

        // 스크린 해상도 얻기
        WindowManager w = getWindowManager();
        Display ScreenDisp = w.getDefaultDisplay();
        Point outSize = new Point();
        ScreenDisp.getSize(outSize);
        // Full display size that Change_Picture_and_View_Size fits the picture frame into.
        mScreenWidth = outSize.x;
        mScreenHeight = outSize.y;


        // Pictures are written under the external storage root, so without mounted storage the
        // activity ends at once.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            Toast.makeText(this, "No SD card", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mRootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + PICFOLDER;
            File fRoot = new File(mRootPath);
            if (!fRoot.exists()) {
                // mkdir creates only the last folder level; if it fails the activity ends before
                // init runs.
                if (!fRoot.mkdir()) {
                    Toast.makeText(this, "no folder to save picture.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // init
                    mSm = (SensorManager) getSystemService(SENSOR_SERVICE);
                    init();
                }
            } else {
                // init
                mSm = (SensorManager) getSystemService(SENSOR_SERVICE);
                init();
            }
        }
    } // end of onCreate

    /**
     * Runs at start and again after each camera switch, rebuilding the content view and the sound
     * pool with the current mCameraFacing.
     */
    private void init() {

        mSurface = new MyCameraSurface(me, mCameraFacing);

        setContentView(R.layout.simplecamera);

        // Resetting the pair state means a rebuilt screen always starts again from the first shot.
        isFirstPictureTaken = false;
        nPictureTakens = 0;

        // 오토포커스 애니메이션 로딩
        animation = new AnimationDrawable();

        // Two frames of 150 ms each loop until mAutoFocus stops the animation when focusing ends.
        animation.addFrame(ResourcesCompat.getDrawable(getResources(),R.drawable.autofocus_no, null), 150);
        animation.addFrame(ResourcesCompat.getDrawable(getResources(),R.drawable.autofocus_yes, null), 150);
        animation.setOneShot(false);

        // 소리 재생에 대한 설정
        // A rebuilt screen (camera switch) replaces the previous pool.
        if (sound_pool != null) sound_pool.release();
        // The builder needs Lollipop; older versions use the constructor on the system stream.
        // Both allow up to 5 sounds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioattrib = new AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            sound_pool = new SoundPool.Builder()
                    .setAudioAttributes(audioattrib)
                    .setMaxStreams(5)
                    .build();
        } else {
            sound_pool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);
        }

        // 소리 불러오기
        sound_focus_success = sound_pool.load(this, R.raw.focus_success, 1);
        sound_focus_fail = sound_pool.load(this, R.raw.focus_fail, 1);
        sound_shutter = sound_pool.load(this, R.raw.shutter, 1);

        // 기타 설정
        mSurface = (MyCameraSurface) findViewById(R.id.preview);
        m_relative_TakePicture = (RelativeLayout) findViewById(R.id.relative_takepic);
        m_relative_cameracontrol = (RelativeLayout) findViewById(R.id.relative_cameracontrol);
        m_iv_AutoFocus = (ImageView) findViewById(R.id.autof);
        m_iv_Shutter = (ImageView) findViewById(R.id.shutter);
        m_iv_Flash = (ImageView) findViewById(R.id.flash);
        m_tv_Resolution = (TextView) findViewById(R.id.resolution);
        m_tv_Direction = (TextView) findViewById(R.id.direction);
        m_iv_Image = (ImageView) findViewById(R.id.iv_image);
        m_iv_CamChange = (ImageView) findViewById(R.id.camchange);
        iv_super_onoff = (ImageView) findViewById(R.id.iv_super_onoff);

        // 이미지 세트 제거
        m_relative_cameracontrol.setVisibility(View.GONE);

        // setBackground exists only from Jelly Bean on, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            m_iv_AutoFocus.setBackgroundDrawable(animation);
        } else {
            m_iv_AutoFocus.setBackground(animation);
        }

        // 플래시 세트
        m_iv_Flash.setImageResource(icon_flash[mFlashFlag % 3]);

        // With two cameras the flash button shows only for the back camera; for the front one the
        // flag is forced to 2, off, so flashChanged turns the flash off.
        if ( nCameras < 2 ) {
            m_iv_CamChange.setVisibility(View.GONE);
        } else {
            if ( mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                m_iv_Flash.setVisibility(View.VISIBLE);
            } else {
                mFlashFlag = 2;
                m_iv_Flash.setImageResource(icon_flash[mFlashFlag % 3]);
                m_iv_Flash.setVisibility(View.GONE);
            }
        }
        // Neither call flips a value; both only bring the views in line with the restored
        // settings.
        toggleSuperPositionOnOff();
        toggleDirection();

        // 이벤트 설정
        m_iv_AutoFocus.setOnClickListener(mClickListener);
        m_iv_Flash.setOnClickListener(mClickListener);
        m_iv_Shutter.setOnClickListener(mClickListener);
        m_tv_Resolution.setOnClickListener(mClickListener);
        iv_super_onoff.setOnClickListener(mClickListener);
        m_tv_Direction.setOnClickListener(mClickListener);

        // The switch button is hidden after the first shot, so switching happens only before a
        // pair begins.
        m_iv_CamChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The facing is flipped and saved before init runs, so the new surface is built
                // for the other camera.
                if (nCameras > 1) {
                    if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    } else {
                        mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }

                    SharedPreferences pref = getSharedPreferences("SaveState", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();

                    edit.putInt("mFlashFlag", mFlashFlag);
                    edit.putInt("mCameraFacing", mCameraFacing);
                    edit.putBoolean("isSuperPositionOn", isSuperPositionOn);
                    edit.putInt("SelectedResolutionIndex", SelectedResolutionIndex);
                    edit.putInt("SelectedResolutionIndex_front", SelectedResolutionIndex_front);
                    edit.putInt("IsSharedPreferencesExist", 100);
                    edit.putBoolean("isLeftFirst", isLeftFirst);

                    edit.apply();

                    init();
                }
            }
        });

    } // end of init

    /**
     * Static so it can be called without the instance; it uses the static surface and views and
     * needs mScreenWidth and mScreenHeight set first.
     */
    public static void Change_Picture_and_View_Size(int width, int height) {

        // 실제로 카메라 설정 변경함.
        Camera.Parameters params = mSurface.mCamera.getParameters();
        params.setPictureSize(width, height);
        mSurface.mCamera.setParameters(params);

        // 변경된 설정을 표시
        m_tv_Resolution.setText(String.format(Locale.getDefault(), "%d x %d", width, height));

        // The smaller ratio is taken so the whole picture fits. Screen 1080 x 1920 with picture
        // 4000 x 3000 gives 0.27 and 0.64, so the scale is 0.27 and the frame is 1080 x 810.
        float scalewidth = (float) mScreenWidth / (float) width;
        float scaleheight = (float) mScreenHeight / (float) height;

        if (scalewidth >= scaleheight) mScreenScale = scaleheight;
        else mScreenScale = scalewidth;

        ViewGroup.LayoutParams params_takepic = m_relative_TakePicture.getLayoutParams();
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of down.
        params_takepic.width = (int) (width * mScreenScale + 0.5f);
        params_takepic.height = (int) (height * mScreenScale + 0.5f);
        m_relative_TakePicture.setLayoutParams(params_takepic);

        // The overlay gets the same size as the frame so the first shot lines up with the live
        // preview.
        ViewGroup.LayoutParams params_imageview = m_iv_Image.getLayoutParams();
        params_imageview.width = (int) (width * mScreenScale + 0.5f);
        params_imageview.height = (int) (height * mScreenScale + 0.5f);
        m_iv_Image.setLayoutParams(params_imageview);
    }

    /**
     * Only shows the current state; the click handler flips isSuperPositionOn before calling it.
     */
    void toggleSuperPositionOnOff() {
        if ( isSuperPositionOn == true ) {
            iv_super_onoff.setImageResource(R.drawable.super_on);
            m_iv_Image.setVisibility(View.VISIBLE);
        } else {
            iv_super_onoff.setImageResource(R.drawable.super_off);
            m_iv_Image.setVisibility(View.GONE);
        }
    }

    /**
     * Shows which side the next shot will be, left or right.
     */
    void toggleDirection() {
        m_tv_Direction.setText((isLeftFirst == true) ? R.string.leftpic : R.string.rightpic);
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.autof:
                    // Clearing the image lets the background animation show while focusing runs.
                    m_iv_AutoFocus.setImageDrawable(null);

                    animation.start();
                    // Any pending focus is cancelled first; mAutoFocus receives the result and
                    // ends the animation.
                    mSurface.mCamera.cancelAutoFocus();
                    mSurface.mCamera.autoFocus(mAutoFocus);
                    break;

                case R.id.flash:
                    // Only the icon changes here; the mode reaches the camera when flashChanged
                    // runs at the shutter.
                    mFlashFlag++;
                    m_iv_Flash.setImageResource(icon_flash[mFlashFlag % 3]);
                    break;

                case R.id.shutter:

                    // The flash mode is set just before each shot, so the setting on the button at
                    // that moment applies.
                    flashChanged();

                    // The shutter stays disabled until the first shot is saved. It is re-enabled
                    // after the first shot or a shot that could not be saved; the second shot
                    // ends the activity.
                    m_iv_Shutter.setEnabled(false);

                    AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // The stream volume index is divided by 15, e.g. an index of 9 plays at 0.6.
                    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    // As for the focus sounds, the stream index is scaled to SoundPool's 0.0 to 1.0.
                    sound_pool.play(sound_shutter, streamVolumeCurrent / 15.0f,
                            streamVolumeCurrent / 15.0f, 1, 0, 1f);
                    // Only the JPEG callback is given; the shutter and raw callbacks are null.
                    mSurface.mCamera.takePicture(null, null, jpeg);
                    break;

                case R.id.direction:
                    // After the first shot is saved its side is fixed in the file name, so the
                    // direction can change only before it.
                    if (isFirstPictureTaken == false) {
                        isLeftFirst = !isLeftFirst;
                        toggleDirection();
                    }
                    break;

                case R.id.resolution:
                    // Locked after the first shot so both pictures share one size.
                    if (isFirstPictureTaken == false) {

                        // SupportedImageSize holds width and height in turn, so size i sits at 2i
                        // and 2i+1.
                        CharSequence[] items = new CharSequence[mSurface.nSupportedImageSizes];
                        for (int i = 0; i < mSurface.nSupportedImageSizes; i++) {
                            items[i] = String.format(Locale.getDefault(), "%d x %d",
                                    mSurface.SupportedImageSize[2 * i],
                                    mSurface.SupportedImageSize[2 * i + 1]);
                        }
                        new AlertDialog.Builder(SimpleCamera.this).setTitle(R.string.resolution).setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mPicWidth = mSurface.SupportedImageSize[which * 2];
                                mPicHeight = mSurface.SupportedImageSize[which * 2 + 1];

                                // The chosen index is stored for the camera in use so each camera
                                // keeps its own choice.
                                if ( mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                                    SelectedResolutionIndex = which;
                                } else {
                                    SelectedResolutionIndex_front = which;
                                }

                                // The preview is stopped while the picture size changes and
                                // started again afterwards.
                                if (mSurface.mPreviewRunning == true) mSurface.mCamera.stopPreview();
                                mSurface.mPreviewRunning = false;

                                // Sizes with more pixels than maxImageSize bring a warning that
                                // shows the limit in millions with one decimal, e.g. 8000000 as
                                // 8.0; the size is still applied.
                                if ( mPicWidth * mPicHeight > mSurface.maxImageSize ) {
                                    String str1 = SimpleCamera.this.getResources().getString(R.string.imagesize_warning1);
                                    String str2 = SimpleCamera.this.getResources().getString(R.string.imagesize_warning2);

                                    AlertDialog alert = new AlertDialog.Builder(SimpleCamera.this)
                                            .setMessage(String.format(Locale.getDefault(), "%s %3.1f%s", str1, (float) mSurface.maxImageSize / 1000000f, str2))
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).show();
                                }

                                Change_Picture_and_View_Size(mPicWidth, mPicHeight);
                                if (mSurface.mPreviewRunning == false) mSurface.mCamera.startPreview();
                                mSurface.mPreviewRunning = true;
                            }
                        }).show();
                    }
                    break;
                case R.id.iv_super_onoff:
                    isSuperPositionOn = !isSuperPositionOn;

                    toggleSuperPositionOnOff();
                    break;
            }
        }
    };

    /**
     * Called by the camera when focusing ends; the volume comes from the system stream the same
     * way as for the shutter sound.
     */
    Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {

            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_SYSTEM);
            float volume = streamVolumeCurrent / 15.0f;

            // The looping animation is stopped and a still icon plus sound tell whether focus
            // held.
            if (success) {
                animation.stop();
                m_iv_AutoFocus.setImageResource(R.drawable.autofocus_yes);
                sound_pool.play(sound_focus_success, volume, volume, 1, 0, 1f);
            } else {
                animation.stop();
                m_iv_AutoFocus.setImageResource(R.drawable.autofocus_no);
                sound_pool.play(sound_focus_fail, volume, volume, 1, 0, 1f);
            }
        }
    };

    /**
     * Integer ratio of the widths, e.g. 4000 and 640 give 6; BitmapFactory rounds that down to the
     * power of two 4, so the decode is 1000 wide. Widths up to 640 give 1, full size.
     */
    private int getSampleSize(int desired_width, int image_width) {
        if (image_width > desired_width) return (image_width / desired_width);
        return 1;
    }

    /**
     * Decodes only the bounds, so no pixels are loaded; a failed decode leaves outWidth at -1, and
     * an exception gives 0, both of which getSampleSize turns into 1.
     */
    public static int getBitmapOfWidth(String fileName) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);

            return options.outWidth;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Maps mFlashFlag % 3 to 0 on, 1 auto, 2 off, matching the icon order, and writes it into the
     * camera parameters.
     */
    private void flashChanged() {
        Camera.Parameters params = mSurface.mCamera.getParameters();
        switch (mFlashFlag % 3) {
            case 0:
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                break;

            case 1:
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                break;

            case 2:
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
        }
        mSurface.mCamera.setParameters(params);
    }

    SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Whichever of x and y is larger decides the orientation; the sign of that axis does
            // not change the value set.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (Math.abs(event.values[0]) > Math.abs(event.values[1])) {
                    if (event.values[0] > 0) cameraOrientation = 1;
                    else cameraOrientation = 1;

                    // With x dominant the icons stay upright at 0 degrees; with y dominant they
                    // turn to 270 degrees.
                    m_iv_CamChange.setRotation(0);
                    m_iv_AutoFocus.setRotation(0);
                    m_iv_Flash.setRotation(0);
                    iv_super_onoff.setRotation(0);
                } else {
                    if (event.values[1] > 0) cameraOrientation = 0;
                    else cameraOrientation = 0;

                    m_iv_CamChange.setRotation(270);
                    m_iv_AutoFocus.setRotation(270);
                    m_iv_Flash.setRotation(270);
                    iv_super_onoff.setRotation(270);
                }
            }
        }
    };

    /**
     * True once the first shot is saved; it locks direction and resolution, and shotFailed uses it
     * to restore the count.
     */
    boolean isFirstPictureTaken;

    Camera.PictureCallback jpeg = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // The folder is checked again with mkdirs, which also creates missing parent folders.
            mRootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + PICFOLDER;
            File fRoot = new File(mRootPath);
            if (!fRoot.exists()) {
                if (!fRoot.mkdirs()) { shotFailed(); return; }
            }

            Calendar now = Calendar.getInstance();

            // The count is raised before saving, so every failure path goes through shotFailed to
            // undo it.
            nPictureTakens++;
            if (nPictureTakens != 1) {
                // After the second shot the activity finishes, so the preview is not restarted.
                mSurface.mPreviewRunning = false;
            }

            String FileName;
            // The first shot is named _L and the second _R when isLeftFirst is set, and the other
            // way round otherwise. Time goes to the second, and Calendar months start at 0, hence
            // the +1.
            if (isLeftFirst) {
                FileName = String.format(Locale.getDefault(), (nPictureTakens == 1) ? "M3Dc-%04d-%02d-%02d-%02d-%02d-%02d_L.jpg" : "M3Dc-%04d-%02d-%02d-%02d-%02d-%02d_R.jpg",
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH) + 1,
                        now.get(Calendar.DATE),
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        now.get(Calendar.SECOND)
                );
            } else {
                FileName = String.format(Locale.getDefault(), (nPictureTakens == 1) ? "M3Dc-%04d-%02d-%02d-%02d-%02d-%02d_R.jpg" : "M3Dc-%04d-%02d-%02d-%02d-%02d-%02d_L.jpg",
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH) + 1,
                        now.get(Calendar.DATE),
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        now.get(Calendar.SECOND)
                );
            }
            String mFilePathName = mRootPath + "/" + FileName;
            File mFile = new File(mFilePathName);
            // An existing file of the same name ends this callback before any MediaStore insert or
            // write, as a shot that failed.
            if (mFile.exists()) { shotFailed(); return; }
            // Parent folder path and name feed the bucket columns below.
            String mFolderPath = mFile.getParent();
            String mFolderPath_lower_case = mFolderPath.toLowerCase();
            String mLabel = mFile.getParentFile().getName().toLowerCase();

            // Capacity 7 matches the seven columns put below.
            ContentValues image = new ContentValues(7);
            image.put(MediaStore.Images.Media.TITLE, FileName);
            image.put(MediaStore.Images.Media.DISPLAY_NAME, FileName);
            image.put(MediaStore.Images.Media.DATE_TAKEN, (new Date()).getTime());
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // BUCKET_ID is the String.hashCode of the lower-cased folder path, and
            // BUCKET_DISPLAY_NAME is the lower-cased folder name.
            image.put(MediaStore.Images.ImageColumns.BUCKET_ID, mFolderPath_lower_case.hashCode());
            image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, mLabel);
            // The DATA column gives the provider the target path under PICFOLDER, so the stream
            // opened below writes to that file.
            image.put(MediaStore.Images.Media.DATA, mFilePathName);

            ContentResolver cr = getApplicationContext().getContentResolver();
            // The new row goes to the L or R slot with the same rule as the file name.
            if (isLeftFirst) {
                if (nPictureTakens == 1) {
                    SavedFileUri_L = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                } else {
                    SavedFileUri_R = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                }
            } else {
                if (nPictureTakens == 1) {
                    SavedFileUri_R = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                } else {
                    SavedFileUri_L = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                }
            }


            // 사진 저장
            Uri PreviouslySavedFilePathUri;
            // Picks the URI just inserted for this shot.
            if (isLeftFirst) {
                PreviouslySavedFilePathUri = (nPictureTakens == 1) ? SavedFileUri_L : SavedFileUri_R;
            } else {
                PreviouslySavedFilePathUri = (nPictureTakens == 1) ? SavedFileUri_R : SavedFileUri_L;
            }

            // A failed insert gives null and counts as a failed shot.
            if (PreviouslySavedFilePathUri == null) { shotFailed(); return; }

            OutputStream outStream = null;
            try {
                // write the image data to the OutputStream provided by the MediaStore provider
                outStream = cr.openOutputStream(PreviouslySavedFilePathUri);
                // A provider without a stream also counts as a failed shot.
                if (outStream == null) { shotFailed(); return; }

                outStream.write(data);
                outStream.flush();
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (outStream != null) outStream.close();
                } catch (IOException ignored) {
                }
                shotFailed();
                return;
            }

            // ExifInterface here takes a file path, so FileUtils turns the URI back into one.
            String PreviouslySavedFilePath = FileUtils.getPath(getApplicationContext(), PreviouslySavedFilePathUri);
            ExifInterface exif;
            // 방향정보 처리
            try {
                exif = new ExifInterface(PreviouslySavedFilePath);
                // 0 and 2 get a 90-degree rotation tag for the back camera and 270 for the front
                // one; 1 and 3 are tagged normal.
                switch (cameraOrientation) {
                    case 0:
                    case 2:
                        if ( mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
                        } else {
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_270));
                        }
                        break;

                    case 1:
                    case 3:
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
                        break;
                }

                // For this one device model with the back camera the tag is replaced: 0 and 2
                // become 270 and 1 and 3 become 180.
                if (Build.MODEL.equals("Nexus 5X") && mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {  // 기종이 Nexus 5X인 경우 회전조정 추가 180도 회전함.
                    switch (cameraOrientation) {
                        case 0:
                        case 2:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_270));
                            break;

                        case 1:
                        case 3:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_180));
                            break;
                    }
                }

                // saveAttributes rewrites the file; an IOException is only logged and the saved
                // picture is kept.
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // First shot: show it as the overlay and wait for the second; otherwise return the
            // pair.
            if (nPictureTakens == 1) {
                BitmapFactory.Options bitOption = new BitmapFactory.Options();

                // The sample size keeps the overlay near 640 pixels wide however large the picture
                // is.
                bitOption.inSampleSize = getSampleSize(640, getBitmapOfWidth(FileUtils.getPath(getApplicationContext(), (isLeftFirst == true) ? SavedFileUri_L : SavedFileUri_R)));

                if (bitmap_super != null) {
                    bitmap_super.recycle();
                    bitmap_super = null;
                }

                bitmap_super = BitmapFactory.decodeFile(FileUtils.getPath(getApplicationContext(), (isLeftFirst == true) ? SavedFileUri_L : SavedFileUri_R), bitOption);
                // Back camera pictures are shown as decoded, turned 180 degrees for the one device
                // model; front camera pictures are mirrored left to right by the -1 x scale.
                if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (Build.MODEL.equals("Nexus 5X")) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(180);
                        Bitmap bitmap2 = Bitmap.createBitmap(bitmap_super, 0, 0, bitmap_super.getWidth(),
                                bitmap_super.getHeight(), matrix, true);
                        m_iv_Image.setImageBitmap(bitmap2);
                    } else {
                        m_iv_Image.setImageBitmap(bitmap_super);
                    }
                } else {
                    Matrix m = new Matrix();
                    m.preScale(-1, 1);
                    Bitmap dst = Bitmap.createBitmap(bitmap_super, 0, 0, bitmap_super.getWidth(), bitmap_super.getHeight(), m, false);
                    dst.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    m_iv_Image.setImageBitmap(dst);
                }

                // half-transparent overlay of the first picture
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) m_iv_Image.setAlpha(255/2);
                else m_iv_Image.setImageAlpha(255/2);

                // The label now names the side the second shot will be.
                m_tv_Direction.setText((isLeftFirst == true) ? R.string.rightpic : R.string.leftpic);

                m_iv_Shutter.setEnabled(true);
                // Gray text marks the resolution as locked for the second shot.
                m_tv_Resolution.setTextColor(Color.GRAY);

                m_iv_AutoFocus.setImageDrawable(null);
                m_iv_AutoFocus.setImageResource(R.drawable.autofocus_no);
                // The switch and flash buttons are hidden so the second shot is taken with the
                // same camera.
                m_iv_CamChange.setVisibility(View.GONE);
                m_iv_Flash.setVisibility(View.GONE);
                // takePicture stops the preview, so it must be started again for the second shot.
                mSurface.mCamera.startPreview();
                mSurface.mPreviewRunning = true;
                isFirstPictureTaken = true;
            } else {
                // The view is cleared before recycling so it never draws a recycled bitmap.
                if (bitmap_super != null) {
                    m_iv_Image.setImageDrawable(null);
                    bitmap_super.recycle();
                    bitmap_super = null;
                }

                // The result carries the left URI as data and the right URI as the "right_pic"
                // string extra, whatever order the shots were taken in.
                Intent intent_result = new Intent();
                intent_result.setData(SavedFileUri_L);
                intent_result.putExtra("right_pic", SavedFileUri_R.toString());

                SimpleCamera.this.setResult(RESULT_OK, intent_result);
                SimpleCamera.this.finish();
            }

        } // end of jpeg


    };

    /**
     * A shot that could not be saved: the count goes back to the shots kept, and the preview that
     * takePicture stopped and the shutter are ready for another try.
     */
    private void shotFailed() {
        // A failure on the first shot sets 0; on the second it sets 1, so the next good shot is
        // again treated as the second.
        nPictureTakens = isFirstPictureTaken ? 1 : 0;
        mSurface.mCamera.startPreview();
        mSurface.mPreviewRunning = true;
        m_iv_Shutter.setEnabled(true);
    }

    @Override
    public void onBackPressed()
    {
        // finish runs before the default back handling ends the activity.
        finish();
        super.onBackPressed();  // 카메라 종료
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 현재 상태를 기억해 둔다.
        SharedPreferences pref = getSharedPreferences("SaveState", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("mFlashFlag", mFlashFlag);
        edit.putBoolean("isSuperPositionOn", isSuperPositionOn);
        edit.putInt("SelectedResolutionIndex", SelectedResolutionIndex);
        edit.putInt("SelectedResolutionIndex_front", SelectedResolutionIndex_front);
        edit.putInt("mCameraFacing", mCameraFacing);
        edit.putInt("IsSharedPreferencesExist", 100);
        edit.putBoolean("isLeftFirst", isLeftFirst);
        edit.apply();

        // Pairs with the registration in onResume so the sensor stops while the activity is
        // paused.
        mSm.unregisterListener(mSensorListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SENSOR_DELAY_UI gives a rate fit for turning the icons.
        mSm.registerListener(mSensorListener, mSm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pool is released once here; init releases the previous one when it rebuilds the
        // screen.
        if (sound_pool != null) sound_pool.release();
    }

} // end of class
