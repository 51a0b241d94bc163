/*
 * Drives the app's activity through Robolectric across its three pages: the launch page with its
 * sample, store and about links, gallery picks, the adjust page with its arrow and turn buttons,
 * the speed dialog, and the save that writes a looping GIF under external storage. Helpers build
 * the activity, click a view and drain the main looper, and answer a pick request with an image
 * URI. Because a save completes asynchronously, two helpers poll until the viewer intent appears
 * or until the saving dialog closes. The static speed choice is shared across activities, so every
 * test resets it first.
 */
package com.calretro.gif3d.free;

import static com.calretro.gif3d.free.TestMedia.assertColor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * MIX is the half-and-half blend of RED and BLUE, the colour the preview is expected to show
	 * wherever both pictures cover a pixel.
	 */
	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, MIX = 0xFF800080;

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		TestMedia.register();
		// SelectedSpeed is static and outlives any one activity in the test process; resetting it
		// to 2 gives every test the default that the speed dialog shows checked (24 fps).
		MainActivity.SelectedSpeed = 2;
	}

	private void start() {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out and ready for findViewById.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted before the test checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean shows(int page) {
		return activity.findViewById(page).getVisibility() == View.VISIBLE;
	}

	private Bitmap bitmapOf(int id) {
		// Assumes the view holds a BitmapDrawable; any other drawable, or none, makes this throw.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	private ShadowActivity.IntentForResult pick(int id, Uri image) {
		click(id);
		// Takes the pick request the click started and answers it with RESULT_OK and the image
		// URI, as a gallery app would.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
		return request;
	}

	/** Main page, gallery, a left and a right picture of 4:3, confirm. */
	private void onAdjustPage(int leftWidth, int leftColor, int rightWidth, int rightColor) throws Exception {
		start();
		click(R.id.btn_main_gal);
		// Heights are three quarters of the widths: 800 gives 600, 200 gives 150.
		pick(R.id.iv_gal_l, TestMedia.addImage("l.jpg", leftWidth, leftWidth * 3 / 4, leftColor, ExifInterface.ORIENTATION_NORMAL));
		pick(R.id.iv_gal_r, TestMedia.addImage("r.jpg", rightWidth, rightWidth * 3 / 4, rightColor, ExifInterface.ORIENTATION_NORMAL));
		click(R.id.btn_gal_confirm);
	}

	private AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private File saveAndWait() throws Exception {
		// Clears earlier started activities so that the poll below can only find the viewer
		// started by this save.
		shadowOf(activity).clearNextStartedActivities();
		click(R.id.btn_adjust_confirm);
		Intent view = null;
		// Polls up to 600 times at 50 ms, about 30 seconds in all, for the save to start the
		// viewer.
		for (int i = 0; i < 600 && view == null; i++) {
			Thread.sleep(50);
			view = shadowOf(activity).getNextStartedActivity();
		}
		// A final idle runs any main-thread work posted along with the viewer intent before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("the saved GIF is opened", view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		return new File(view.getData().getPath());
	}

	/** Confirms on the adjust page and waits until the saving dialog is gone. */
	private void saveAndWaitForTheDialog() throws Exception {
		click(R.id.btn_adjust_confirm);
		// The confirm click is expected to show a saving dialog; the loop idles the looper so that
		// a dismissal posted from the save can run.
		AlertDialog saving = latestAlert();
		for (int i = 0; i < 600 && saving.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(saving.isShowing());
		// Once the dialog is gone, the confirm button and the arrows are expected to be enabled
		// again.
		assertTrue(activity.findViewById(R.id.btn_adjust_confirm).isEnabled());
		assertTrue(activity.findViewById(R.id.iv_arrow_up).isEnabled());
	}

	@Test
	public void launcherStartsOnMainPageWithRunningSample() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.calretro.gif3d.free");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
		// The counters are read before launch, so the asserts check that start and stop each add
		// exactly one.
		int started = analytics.getActivitiesStarted(), stopped = analytics.getActivitiesStopped();
		// asSubclass throws if the launcher activity is not a MainActivity or one of its
		// subclasses.
		Class<? extends MainActivity> launcher = Class.forName(info.activityInfo.name).asSubclass(MainActivity.class);
		ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(launcher, launch).setup();
		activity = controller.get();

		assertTrue(shows(R.id.page_main));
		assertFalse(shows(R.id.page_selgal));
		assertFalse(shows(R.id.page_adjpic));
		ImageView sampleView = activity.findViewById(R.id.iv_main_sample);
		android.graphics.Point screen = new android.graphics.Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screen);
		// The sample is 0.9 of the screen width, truncated to an int.
		assertEquals((int) (screen.x * 0.9), sampleView.getLayoutParams().width);
		AnimationDrawable sample = (AnimationDrawable) sampleView.getDrawable();
		assertEquals(2, sample.getNumberOfFrames());
		assertTrue(sample.isRunning());
		assertColor(0xDC3C3C, ((BitmapDrawable) sample.getFrame(0)).getBitmap().getPixel(1, 1));
		assertColor(0x3C5ADC, ((BitmapDrawable) sample.getFrame(1)).getBitmap().getPixel(1, 1));
		assertNotNull(((AdView) activity.findViewById(R.id.adView)).getLoadedRequest());
		assertNotNull(activity.mTrackers.get(MainActivity.TrackerName.APP_TRACKER));
		assertEquals(started + 1, analytics.getActivitiesStarted());
		// Pausing and then stopping the activity is expected to report one stop to analytics.
		controller.pause().stop();
		assertEquals(stopped + 1, analytics.getActivitiesStopped());
	}

	@Test
	public void starOpensTheStorePage() {
		start();
		click(R.id.iv_icon_star);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.calretro.gif3d.free", intent.getDataString());
	}

	@Test
	public void aboutDialogLinksPrivacyAndMailsSupport() {
		start();
		click(R.id.iv_icon_info);
		Dialog about = ShadowDialog.getLatestDialog();
		TextView privacy = about.findViewById(R.id.tv_privacy);
		URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
		assertEquals("http://app.example/privacy/", links[0].getURL());

		about.findViewById(R.id.iv_email).performClick();
		AlertDialog subjects = latestAlert();
		// Three subjects are offered; clicking the second (index 1) is expected to start a send
		// intent with the feature-request subject.
		assertEquals(3, shadowOf(subjects).getItems().length);
		shadowOf(subjects).clickOnItem(1);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("New feature: GIF3D", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void galleryPicksShowUprightSwapAndGoBack() throws Exception {
		start();
		click(R.id.btn_main_gal);
		assertTrue(shows(R.id.page_selgal));
		// Before any pick, the two placeholders are expected to show these flat colours.
		assertColor(0x3C6EC8, bitmapOf(R.id.iv_gal_l).getPixel(1, 1));
		assertColor(0xC85A3C, bitmapOf(R.id.iv_gal_r).getPixel(1, 1));

		// 1600x1200 turned a quarter by EXIF, decoded at half size: 600x800
		ShadowActivity.IntentForResult left = pick(R.id.iv_gal_l, TestMedia.addImage("l.jpg", 1600, 1200, RED, ExifInterface.ORIENTATION_ROTATE_90));
		assertEquals(Intent.ACTION_PICK, left.intent.getAction());
		assertEquals("image/*", left.intent.getType());
		// The left picture is requested with code 1 and the right with code 2.
		assertEquals(1, left.requestCode);
		Bitmap shownLeft = bitmapOf(R.id.iv_gal_l);
		assertEquals(Arrays.asList(600, 800), Arrays.asList(shownLeft.getWidth(), shownLeft.getHeight()));

		click(R.id.btn_gal_confirm);
		assertTrue("confirm waits for both pictures", shows(R.id.page_selgal));
		pick(R.id.iv_gal_r, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99"));   // no file behind it
		click(R.id.btn_gal_confirm);
		assertTrue("and for both to be read", shows(R.id.page_selgal));

		ShadowActivity.IntentForResult right = pick(R.id.iv_gal_r, TestMedia.addImage("r.jpg", 640, 480, BLUE, ExifInterface.ORIENTATION_NORMAL));
		assertEquals(2, right.requestCode);
		assertEquals(640, bitmapOf(R.id.iv_gal_r).getWidth());

		// Swap exchanges the two shown bitmaps, so the widths trade places: 640 goes left and 600
		// goes right.
		click(R.id.btn_gal_swap);
		assertEquals(640, bitmapOf(R.id.iv_gal_l).getWidth());
		assertEquals(600, bitmapOf(R.id.iv_gal_r).getWidth());

		// Back from the gallery page returns to the main page.
		activity.onBackPressed();
		assertTrue(shows(R.id.page_main));
		assertFalse(shows(R.id.page_selgal));
	}

	@Test
	public void confirmPutsTheLargerPictureLeftAndDrawsTheMix() throws Exception {
		// The smaller picture is picked on the left, but the confirm is expected to move the
		// 400-wide one there; the preview is therefore 400x300, mixed where both pictures cover it
		// and red only at (350,250), which lies outside the 200x150 blue picture.
		onAdjustPage(200, BLUE, 400, RED);

		assertTrue(shows(R.id.page_adjpic));
		assertFalse(shows(R.id.page_selgal));
		Bitmap preview = bitmapOf(R.id.iv_adjust_img1);
		assertEquals(400, preview.getWidth());
		assertEquals(300, preview.getHeight());
		assertColor(MIX, preview.getPixel(50, 50));
		assertColor(RED, preview.getPixel(350, 250));
	}

	@Test
	public void arrowsAndTurnsRedrawThePreviewAndBackReturnsToGallery() throws Exception {
		onAdjustPage(800, RED, 800, BLUE);
		// Two 800x600 pictures with no offset overlap everywhere, so even the last column, 799, is
		// mixed.
		assertColor(MIX, bitmapOf(R.id.iv_adjust_img1).getPixel(799, 300));

		// After a move of 10 to the left, columns 790 to 799 show only the left picture, while
		// column 789 still mixes.
		click(R.id.iv_arrow_left);          // the right picture moves 10 left
		assertColor(RED, bitmapOf(R.id.iv_adjust_img1).getPixel(790, 300));
		assertColor(MIX, bitmapOf(R.id.iv_adjust_img1).getPixel(789, 300));
		// Right 10 undoes the earlier move, so with the small step the net move is 1 right and
		// only column 0 loses the right picture.
		click(R.id.iv_arrow_right);
		click(R.id.iv_arrow_right_small);   // and 1 right
		assertColor(RED, bitmapOf(R.id.iv_adjust_img1).getPixel(0, 300));
		assertColor(MIX, bitmapOf(R.id.iv_adjust_img1).getPixel(1, 300));
		click(R.id.iv_arrow_left_small);
		// Moving up 10 leaves rows 590 to 599 with only the left picture.
		click(R.id.iv_arrow_up);            // 10 up
		assertColor(RED, bitmapOf(R.id.iv_adjust_img1).getPixel(400, 590));
		assertColor(MIX, bitmapOf(R.id.iv_adjust_img1).getPixel(400, 589));
		// Down 10 then down 1 gives a net move of 1 down, which uncovers row 0.
		click(R.id.iv_arrow_down);
		click(R.id.iv_arrow_down_small);    // 1 down
		assertColor(RED, bitmapOf(R.id.iv_adjust_img1).getPixel(400, 0));
		// Each move is undone before the next check, so the offsets are back at zero and (0,0)
		// mixes again.
		click(R.id.iv_arrow_up_small);
		assertColor(MIX, bitmapOf(R.id.iv_adjust_img1).getPixel(0, 0));

		click(R.id.iv_arrow_ccw);           // a turn of 1 degree uncovers the corners
		assertColor(RED, bitmapOf(R.id.iv_adjust_img1).getPixel(0, 0));
		click(R.id.iv_arrow_cw);
		assertColor(MIX, bitmapOf(R.id.iv_adjust_img1).getPixel(0, 0));
		click(R.id.iv_arrow_cw_small);      // and so does one of 0.1 degree
		assertColor(RED, bitmapOf(R.id.iv_adjust_img1).getPixel(0, 0));
		click(R.id.iv_arrow_ccw_small);
		assertColor(MIX, bitmapOf(R.id.iv_adjust_img1).getPixel(0, 0));

		// Going back from the adjust page shows the gallery page again, with both picks still in
		// place.
		activity.onBackPressed();
		assertTrue(shows(R.id.page_selgal));
		assertColor(RED, bitmapOf(R.id.iv_gal_l).getPixel(1, 1));
		assertColor(BLUE, bitmapOf(R.id.iv_gal_r).getPixel(1, 1));
	}

	@Test
	public void speedDialogKeepsTheChoiceAcrossRestartsAndLocksTheRest() {
		start();
		activity.findViewById(R.id.iv_setting).performClick();
		AlertDialog speed = latestAlert();
		RadioGroup radios = speed.findViewById(R.id.speed_radiogroup);
		assertEquals("24", ((TextView) speed.findViewById(R.id.speed_fps)).getText().toString());
		assertEquals(R.id.speed_radio2, radios.getCheckedRadioButtonId());

		// Clicking a row, or the image in a row, checks the radio button of that row.
		speed.findViewById(R.id.speed_dlg_linear0).performClick();
		assertEquals(R.id.speed_radio0, radios.getCheckedRadioButtonId());
		speed.findViewById(R.id.speed_dlg_img_linear1).performClick();
		assertEquals(R.id.speed_radio1, radios.getCheckedRadioButtonId());
		speed.findViewById(R.id.speed_radio3).performClick();
		assertEquals(R.id.speed_radio3, radios.getCheckedRadioButtonId());

		// Each locked control is expected to show the full-version message; dismissing each alert
		// makes latestAlert find the next one.
		for (int locked : new int[]{R.id.speed_radio4, R.id.speed_dlg_linear4, R.id.speed_incre, R.id.speed_decre}) {
			speed.findViewById(locked).performClick();
			assertEquals(activity.getString(R.string.fullversiononly), shadowOf(latestAlert()).getMessage().toString());
			latestAlert().dismiss();
		}

		controller.pause().stop().destroy();
		MainActivity.SelectedSpeed = 2;     // a new process starts from the default
		start();
		activity.findViewById(R.id.iv_setting).performClick();
		// The static field was reset to 2, yet radio 3 is still expected to be checked, so the
		// choice must be kept outside that field.
		assertEquals(R.id.speed_radio3, ((RadioGroup) latestAlert().findViewById(R.id.speed_radiogroup)).getCheckedRadioButtonId());
	}

	@Test
	public void autoAlignIsForTheFullVersionOnly() throws Exception {
		onAdjustPage(800, RED, 800, BLUE);
		// assertSame at the end checks that the very same bitmap object is still shown after the
		// full-version dialog.
		Bitmap before = bitmapOf(R.id.iv_adjust_img1);
		click(R.id.btn_adjust_auto);
		AlertDialog dialog = latestAlert();
		assertEquals(activity.getString(R.string.fullversiononly), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.calretro.gif3d.pro", store.getDataString());
		assertSame("nothing was aligned", before, bitmapOf(R.id.iv_adjust_img1));
	}

	@Test
	public void confirmSavesTheAlignedPairAsALoopingGif() throws Exception {
		// Speed 3 is expected to give frame delays of 20 hundredths of a second.
		MainActivity.SelectedSpeed = 3;
		onAdjustPage(2000, RED, 2000, BLUE);   // the preview is decoded at 500, the save at 1000
		// The move is 10 on the 500-wide preview, which becomes 20 at the 1000-wide save size:
		// 1000 - 20 = 980 wide, and the height stays 1000 * 3 / 4 = 750.
		click(R.id.iv_arrow_left);
		File gif = saveAndWait();

		// After a save opens the viewer, the arrows and the confirm button are expected to stay
		// disabled.
		assertFalse(activity.findViewById(R.id.iv_arrow_up).isEnabled());
		assertFalse(activity.findViewById(R.id.btn_adjust_confirm).isEnabled());
		File folder = new File(Environment.getExternalStorageDirectory(), "GIF3D");
		assertEquals(folder, gif.getParentFile());
		// The file name is the year followed by five two-digit fields, each part joined by a dash.
		assertTrue(gif.getName().matches("GIF3D-\\d{4}(-\\d{2}){5}\\.gif"));
		assertEquals("the two JPEGs are deleted", Arrays.asList(gif.getName()), Arrays.asList(folder.list()));
		// The first broadcast is expected to ask the media scanner to add the saved GIF.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(gif), scan.getData());

		TestMedia.Gif frames = TestMedia.readGif(gif);
		assertEquals(2, frames.frames.size());
		assertEquals(Arrays.asList(20, 20), frames.delays);
		assertTrue(frames.loopsForever);
		for (int i = 0; i < 2; i++) {
			assertEquals("cut to the overlap of a move of 2 x 10", 980, frames.frames.get(i).getWidth());
			assertEquals(750, frames.frames.get(i).getHeight());
		}
		// Frame 0 comes from the left (red) picture and frame 1 from the right (blue) picture.
		assertColor(RED, frames.frames.get(0).getRGB(400, 300));
		assertColor(BLUE, frames.frames.get(1).getRGB(400, 300));
	}

	@Test
	public void aSaveThatFailsOrFindsNoViewerEnablesTheControlsAgain() throws Exception {
		onAdjustPage(200, RED, 200, BLUE);
		// Twenty moves of 10 on a 200-wide preview shift the right picture by its full width, so
		// no overlap is left and the save is expected to fail.
		for (int i = 0; i < 20; i++) click(R.id.iv_arrow_left);   // no overlap left to save
		shadowOf(activity).clearNextStartedActivities();
		saveAndWaitForTheDialog();
		assertNull("nothing is opened", shadowOf(activity).getNextStartedActivity());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		// The folder is expected to exist but hold no file at all.
		assertEquals("no partial GIF is left", 0, new File(Environment.getExternalStorageDirectory(), "GIF3D").list().length);

		for (int i = 0; i < 20; i++) click(R.id.iv_arrow_right);
		// With activity checking on, Robolectric throws when no activity resolves the viewer
		// intent; the save must still close its dialog and enable the controls again.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no app shows images
		saveAndWaitForTheDialog();
	}

	@Test
	public void anExistingGifOfTheSameNameIsLeftAsItIs() throws Exception {
		onAdjustPage(800, RED, 800, BLUE);
		File folder = new File(Environment.getExternalStorageDirectory(), "GIF3D");
		folder.mkdirs();
		Calendar time = Calendar.getInstance();
		// Creates a file for each of the next 30 seconds in the save's name format, so whatever
		// second the save falls in, its name is already taken.
		for (int i = 0; i < 30; i++, time.add(Calendar.SECOND, 1)) {
			Files.write(new File(folder, String.format(Locale.getDefault(), "GIF3D-%1$tY-%1$tm-%1$td-%1$tH-%1$tM-%1$tS.gif", time)).toPath(), "old".getBytes());
		}
		File gif = saveAndWait();
		// The opened file still holds "old" and the folder still holds 30 files, so nothing was
		// overwritten or added.
		assertEquals("old", new String(Files.readAllBytes(gif.toPath())));
		assertEquals(30, folder.list().length);
	}

	@Test
	public void pauseAndResumeRebuildThePreviewWithItsOffsets() throws Exception {
		onAdjustPage(800, RED, 800, BLUE);
		click(R.id.iv_arrow_up);
		saveAndWait();

		// Pausing is expected to drop the preview drawable.
		controller.pause();
		assertNull(((ImageView) activity.findViewById(R.id.iv_adjust_img1)).getDrawable());
		// Resume is expected to rebuild the preview with the offset kept: after the earlier move
		// up by 10, row 590 is red only and row 589 still mixes.
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.btn_adjust_confirm).isEnabled());
		assertTrue(activity.findViewById(R.id.iv_arrow_up).isEnabled());
		assertColor(RED, bitmapOf(R.id.iv_adjust_img1).getPixel(400, 590));
		assertColor(MIX, bitmapOf(R.id.iv_adjust_img1).getPixel(400, 589));
	}
}
