/*
 * Robolectric tests that run SimpleCamera through its lifecycle, using a shadow camera that can
 * refuse to open, can fail to attach the preview display, reports extra picture sizes and returns
 * a one-colour JPEG for each shot. setUp resets the shadow's static flags, mounts external
 * storage, registers TestMedia as the media provider, and adds a back camera and an accelerometer.
 * start() builds the activity and then plays the platform's surface callbacks. The helpers read
 * view state, tilt the phone, shoot and find saved files. The tests read the static
 * SimpleCamera.mSurface and screen-size fields, which each start() overwrites.
 */
package com.calretro.gif3d.free;

import static com.calretro.gif3d.free.TestMedia.assertColor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimpleCameraTest.ShadowShootingCamera.class)
public class SimpleCameraTest {

	/** The phone's camera as the tests play it: more picture sizes, and a real JPEG for each shot. */
	@Implements(Camera.class)
	public static class ShadowShootingCamera extends ShadowCamera {
		/**
		 * Colour of the JPEG that the next takePicture returns; shoot() sets it.
		 */
		static int nextShotColor;
		/**
		 * Static, so they outlive a test; setUp clears both.
		 */
		static boolean displayFails, busy;

		@Implementation
		protected static Camera open(int cameraId) {
			// Plays another app holding the camera; the activity must survive this exception, and
			// the test then expects no camera and hidden controls.
			if (busy) throw new RuntimeException("held by another app");
			return ShadowCamera.open(cameraId);
		}

		@Implementation
		@Override
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// sneakyThrow lets the checked IOException out of a method that declares none here, so
			// the activity's own catch for a failed display is exercised.
			if (displayFails) ShadowShootingCamera.<RuntimeException>sneakyThrow(new IOException("no display"));
			super.setPreviewDisplay(holder);
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void sneakyThrow(Throwable e) throws T {
			// The cast to T is erased, so nothing is checked at run time and the original
			// exception is thrown unchanged.
			throw (T) e;
		}

		@Implementation
		@Override
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			// The list starts with 1600 only after it is set here, so the rewrite happens once. Of
			// these five entries the tests expect the activity to keep 640x480, 320x240 and
			// 800x600.
			if (!parameters.get("picture-size-values").startsWith("1600")) {
				parameters.set("picture-size-values", "1600x1200,640x480,320x240,160x120,800x600");
			}
			return parameters;
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Shutter and raw callbacks are ignored, and the JPEG is always 320x240 whatever
			// picture size was set; any EXIF orientation comes from the activity.
			jpeg.onPictureTaken(TestMedia.jpeg(320, 240, nextShotColor), null);
		}
	}

	/**
	 * Full alpha, so these match bitmap pixels read back through getPixel.
	 */
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	private ActivityController<SimpleCamera> controller;
	private SimpleCamera camera;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		ShadowShootingCamera.displayFails = ShadowShootingCamera.busy = false;
		// Saving needs mounted storage; withoutSdCardItSaysSoAndEnds overrides this.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Saved shots are inserted into MediaStore, so the provider must be in place before the
		// activity runs.
		TestMedia.register();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Id 0 faces back; without a registered camera the activity finds none to open.
		ShadowCamera.addCameraInfo(0, back);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The activity's tilt listener needs an accelerometer in the shadow SensorManager.
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	/**
	 * Used before start() so that the activity sees two cameras and shows its switch button.
	 */
	private void addFrontCamera() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
	}

	/** The screen starts and the platform creates its preview surface. */
	private void start() {
		// setup() takes the activity through create, start and resume, but no preview surface
		// exists until createSurface runs.
		controller = Robolectric.buildActivity(SimpleCamera.class).setup();
		camera = controller.get();
		createSurface();
	}

	private void createSurface() {
		MyCameraSurface surface = camera.findViewById(R.id.preview);
		surface.surfaceCreated(surface.getHolder());
		// Created first and then changed, as the platform orders them; 640x480 is the surface size
		// the activity is given.
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 640, 480);
	}

	private Camera.Parameters parameters() {
		// Goes through the static surface, so it reads whichever camera was opened last.
		return SimpleCamera.mSurface.mCamera.getParameters();
	}

	private View view(int id) {
		return camera.findViewById(id);
	}

	private int colorOf(int id) {
		// Reads one pixel, so each icon drawable must be a BitmapDrawable of at least 25 by 25
		// pixels.
		return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap().getPixel(24, 24);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void tilt(float x, float y) {
		SensorManager sensors = (SensorManager) camera.getSystemService(Context.SENSOR_SERVICE);
		// Gravity of 9.8 on y means held upright; on x, held sideways; z stays 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0}).build());
	}

	private void shoot(int color) {
		ShadowShootingCamera.nextShotColor = color;
		view(R.id.shutter).performClick();
		// Running the main looper's queue lets posted work finish, such as saving the shot, before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean played(int sound) {
		// The pool is a private field, read by reflection.
		return shadowOf((SoundPool) ReflectionHelpers.getField(camera, "sound_pool")).wasResourcePlayed(sound);
	}

	private static File savedShot(String suffix) {
		File[] shots = new File(Environment.getExternalStorageDirectory(), "GIF3D_Camera").listFiles(
				(dir, name) -> name.matches("M3Dc-\\d{4}(-\\d{2}){5}_" + suffix + "\\.jpg"));
		// Exactly one file per side; a second shot saved for the same side fails here.
		assertEquals(1, shots.length);
		return shots[0];
	}

	@Test
	public void withoutSdCardItSaysSoAndEnds() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Only create() runs, so the storage check alone decides the outcome.
		SimpleCamera activity = Robolectric.buildActivity(SimpleCamera.class).create().get();
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startOpensTheCameraWithTheSmallestListedSizeFittedToTheScreen() {
		start();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "GIF3D_Camera").isDirectory());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// Width and height pairs in list order: three of the five listed sizes.
		assertArrayEquals(new int[]{640, 480, 320, 240, 800, 600}, SimpleCamera.mSurface.SupportedImageSize);
		assertEquals(320, parameters().getPictureSize().width);
		assertEquals("320 x 240", text(R.id.resolution));
		// The preview box is the picture scaled to fit the screen and rounded, for example a
		// 480x800 screen gives min(1.5, 3.33) = 1.5, so 480 by 360.
		float scale = Math.min(SimpleCamera.mScreenWidth / 320f, SimpleCamera.mScreenHeight / 240f);
		assertEquals((int) (320 * scale + 0.5f), view(R.id.relative_takepic).getLayoutParams().width);
		assertEquals((int) (240 * scale + 0.5f), view(R.id.relative_takepic).getLayoutParams().height);
		assertEquals(View.VISIBLE, view(R.id.relative_cameracontrol).getVisibility());
		assertTrue(shadowOf(SimpleCamera.mSurface.mCamera).isPreviewing());
	}

	@Test
	public void aCameraThatCannotBeOpenedOrShownLeavesTheControlsHidden() {
		ShadowShootingCamera.displayFails = true;
		// The first start() fails at the preview display, after the camera has opened.
		start();
		assertNull(SimpleCamera.mSurface.mCamera);
		assertEquals(View.GONE, view(R.id.relative_cameracontrol).getVisibility());

		// displayFails stays true, but open now throws first, so the second activity never reaches
		// the display.
		ShadowShootingCamera.busy = true;
		start();
		assertNull(SimpleCamera.mSurface.mCamera);
		assertEquals(View.GONE, view(R.id.relative_cameracontrol).getVisibility());
	}

	@Test
	public void aSavedResolutionChoiceIsTakenAtStart() {
		// The value 100 is the marker the activity writes on pause; index 2 selects the third kept
		// pair, 800x600.
		RuntimeEnvironment.getApplication().getSharedPreferences("SaveState", 0).edit()
				.putInt("IsSharedPreferencesExist", 100).putInt("SelectedResolutionIndex", 2).commit();
		start();
		assertEquals(800, parameters().getPictureSize().width);
		assertEquals("800 x 600", text(R.id.resolution));
	}

	@Test
	public void focusAnimatesAndAnswersWithIconAndSound() {
		start();
		// One click both starts the focus animation and asks the camera to autofocus.
		view(R.id.autof).performClick();
		assertTrue(((AnimationDrawable) view(R.id.autof).getBackground()).isRunning());
		assertTrue(shadowOf(SimpleCamera.mSurface.mCamera).hasRequestedAutoFocus());
		// The callback only runs when the test invokes it, so the icon and sound are checked after
		// it.
		shadowOf(SimpleCamera.mSurface.mCamera).invokeAutoFocusCallback(true, SimpleCamera.mSurface.mCamera);
		assertColor(0x28BE3C, colorOf(R.id.autof));
		assertTrue(played(R.raw.focus_success));
		assertFalse(played(R.raw.focus_fail));

		view(R.id.autof).performClick();
		shadowOf(SimpleCamera.mSurface.mCamera).invokeAutoFocusCallback(false, SimpleCamera.mSurface.mCamera);
		// A failed focus stops the animation.
		assertFalse(((AnimationDrawable) view(R.id.autof).getBackground()).isRunning());
		assertColor(0xDC2828, colorOf(R.id.autof));
		assertTrue(played(R.raw.focus_fail));
	}

	@Test
	public void flashCyclesAndIsSetJustBeforeTheShot() {
		start();
		assertColor(0x6E6E6E, colorOf(R.id.flash));     // off
		view(R.id.flash).performClick();
		assertColor(0xFFD600, colorOf(R.id.flash));     // on
		view(R.id.flash).performClick();
		assertColor(0xFF7800, colorOf(R.id.flash));     // auto
		view(R.id.flash).performClick();
		assertColor(0x6E6E6E, colorOf(R.id.flash));
		// Three clicks bring the icon back to off, but the camera still holds "auto" until a shot
		// applies the chosen mode.
		assertEquals("the mode waits for the shot", "auto", parameters().getFlashMode());
		shoot(RED);
		assertEquals("off", parameters().getFlashMode());
	}

	@Test
	public void directionTogglesBeforeTheFirstShot() {
		start();
		assertEquals("Left picture", text(R.id.direction));
		view(R.id.direction).performClick();
		assertEquals("Right picture", text(R.id.direction));
		view(R.id.direction).performClick();
		assertEquals("Left picture", text(R.id.direction));
	}

	@Test
	public void resolutionDialogSetsTheSizeUntilTheFirstShot() {
		start();
		view(R.id.resolution).performClick();
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists the kept sizes in the same order as SupportedImageSize, so item 2 is
		// 800x600.
		assertEquals(Arrays.asList("640 x 480", "320 x 240", "800 x 600"), Arrays.asList(shadowOf(sizes).getItems()).stream().map(Object::toString).toList());
		shadowOf(sizes).clickOnItem(2);
		assertEquals(800, parameters().getPictureSize().width);
		assertEquals(600, parameters().getPictureSize().height);
		assertEquals("800 x 600", text(R.id.resolution));
		assertEquals(2, SimpleCamera.SelectedResolutionIndex);

		shoot(RED);
		// After the first shot the size is fixed: the label turns grey and clicking it opens
		// nothing.
		assertEquals(Color.GRAY, ((TextView) view(R.id.resolution)).getCurrentTextColor());
		view(R.id.resolution).performClick();
		assertSame("no new dialog", sizes, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void overlayIconShowsOrHidesTheFirstShot() {
		start();
		// Before any shot the overlay view is already visible and the icon shows it on.
		assertEquals(View.VISIBLE, view(R.id.iv_image).getVisibility());
		assertColor(0x00C8DC, colorOf(R.id.iv_super_onoff));
		view(R.id.iv_super_onoff).performClick();
		assertEquals(View.GONE, view(R.id.iv_image).getVisibility());
		assertColor(0x464646, colorOf(R.id.iv_super_onoff));
		view(R.id.iv_super_onoff).performClick();
		assertEquals(View.VISIBLE, view(R.id.iv_image).getVisibility());
	}

	@Test
	public void switchingSavesTheStateAndRebuildsForTheFrontCamera() {
		addFrontCamera();
		start();
		assertEquals(View.VISIBLE, view(R.id.camchange).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.flash).getVisibility());
		// Switching saves the new facing and hides the controls until a new surface is created,
		// which opens camera id 1.
		view(R.id.camchange).performClick();

		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.getSharedPreferences("SaveState", 0).getInt("mCameraFacing", -1));
		assertEquals(View.GONE, view(R.id.flash).getVisibility());
		assertEquals(View.GONE, view(R.id.relative_cameracontrol).getVisibility());
		createSurface();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, view(R.id.relative_cameracontrol).getVisibility());
	}

	@Test
	public void pairOfShotsIsSavedAndOpensTheGalleryPage() throws Exception {
		start();
		// Upright on the back camera: the left file must carry ROTATE_90.
		tilt(0, 9.8f);       // held upright: the back camera's picture is turned a quarter
		shoot(RED);
		assertTrue(played(R.raw.shutter));
		File left = savedShot("L");
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(left.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		ImageView overlay = (ImageView) view(R.id.iv_image);
		// About half alpha, so the first shot shows through over the live preview.
		assertEquals(127, overlay.getImageAlpha());
		assertColor(RED, ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(10, 10));
		assertEquals("Right picture", text(R.id.direction));
		// After the first shot the side is locked, so the click changes nothing.
		view(R.id.direction).performClick();
		assertEquals("Right picture", text(R.id.direction));
		// Switching camera and flash are hidden for the second shot, and the shutter stays usable.
		assertEquals(View.GONE, view(R.id.camchange).getVisibility());
		assertEquals(View.GONE, view(R.id.flash).getVisibility());
		assertTrue(view(R.id.shutter).isEnabled());

		tilt(9.8f, 0);       // held sideways
		shoot(BLUE);
		File right = savedShot("R");
		// Sideways gives no rotation.
		assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(right.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertTrue(camera.isFinishing());
		Intent result = shadowOf(camera).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The result carries the left picture as its data and the right as a "right_pic" string;
		// both resolve back to files through TestMedia's _data rows.
		assertEquals(left.getPath(), FileUtils.getPath(camera, result.getData()));
		assertEquals(right.getPath(), FileUtils.getPath(camera, Uri.parse(result.getStringExtra("right_pic"))));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_main_cam).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SimpleCamera.class.getName(), request.intent.getComponent().getClassName());
		// MainActivity asks for the camera with request code 1001 and shows the gallery page when
		// an OK result returns.
		assertEquals(1001, request.requestCode);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals(View.VISIBLE, main.findViewById(R.id.page_selgal).getVisibility());
		BitmapDrawable shownLeft = (BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_gal_l)).getDrawable();
		// The 320x240 left shot with ROTATE_90 is shown 240 wide, which is upright.
		assertEquals("upright", 240, shownLeft.getBitmap().getWidth());
		assertColor(RED, shownLeft.getBitmap().getPixel(10, 10));
		assertColor(BLUE, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_gal_r)).getDrawable()).getBitmap().getPixel(10, 10));
	}

	@Test
	public void backEndsAndPauseSavesTheStateAndStopsTheAccelerometer() {
		start();
		view(R.id.direction).performClick();
		SensorManager sensors = (SensorManager) camera.getSystemService(Context.SENSOR_SERVICE);
		// The listener is registered while resumed; pause must remove it and save the chosen side
		// and the 100 marker.
		assertTrue(shadowOf(sensors).hasListener(camera.mSensorListener));
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(camera.mSensorListener));
		assertFalse(camera.getSharedPreferences("SaveState", 0).getBoolean("isLeftFirst", true));
		assertEquals(100, camera.getSharedPreferences("SaveState", 0).getInt("IsSharedPreferencesExist", 0));
		// Resumed again before back, so finishing happens from a running activity.
		controller.resume();
		camera.onBackPressed();
		assertTrue(camera.isFinishing());
	}
}
