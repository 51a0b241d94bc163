/*
 * Turns a left and a right photo into a looping two-frame GIF across three pages shown one at a
 * time. Pictures arrive as URIs from the gallery picker or a camera activity and are previewed on
 * the selection page. They are then handed as ARGB pixel arrays to the native helper held in
 * opencv, which renders the shifted and rotated overlay shown on the adjust page. Confirming
 * re-reads both pictures at a larger size, has the helper write two aligned frames, and encodes
 * them with AnimatedGifEncoder on a worker thread before opening the result in a viewer.
 * current_page picks the visible page, and the lifecycle methods free and rebuild the native
 * images around the background; they and the save share the activity's lock.
 */
package com.calretro.gif3d.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends Activity {

	private static final String PROPERTY_ID         = "UA-00000000-0";
	private static final boolean PRO_VERSION        = false;
	/**
	 * Name of the folder under external storage where the GIF and its two temporary frames are
	 * written.
	 */
	static final String STEREOFOLDER 		  = "GIF3D";

	public static int GENERAL_TRACKER = 0;

	/**
	 * Keys for mTrackers; getTracker builds each kind from a different configuration.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Caches trackers so getTracker creates each kind at most once per activity.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	// Variables for saving application status
	static int IsSharedPreferencesExist = 0;
	/**
	 * Index 0 to 4 of the frame-delay choice; the save maps 0, 1, 2 and 3 to 50, 100, 150 and 200
	 * ms, and 4 to a delay derived from SelectedFPS. It is static, so the value loaded in onCreate
	 * and written in onPause is shared by every instance.
	 */
	static int SelectedSpeed    = 2;			// default:150ms
	/**
	 * Frames per second, used only by speed choice 4: at 24 the delay is (int)(1000/24 + 0.5) = 42
	 * ms.
	 */
	static int SelectedFPS      = 24;

	/**
	 * Exactly one of the three pages is visible at a time; PageSelection switches them according
	 * to current_page.
	 */
	View Page_Main, Page_SelGal, Page_AdjPic;
	private ImageView iv_main_sample, iv_setting, iv_gal_l, iv_gal_r;
	private ImageView iv_arrow_up, iv_arrow_down, iv_arrow_left, iv_arrow_right, iv_arrow_cw, iv_arrow_ccw, iv_adjust_img;
	private ImageView iv_arrow_up_small, iv_arrow_down_small, iv_arrow_left_small, iv_arrow_right_small, iv_arrow_cw_small, iv_arrow_ccw_small;
	private Button btn_autoalign, btn_confirm;
	/**
	 * 0 is the main page, 1 the picture selection page and 2 the adjust page; it is set before
	 * each PageSelection call and read by onPause, onResume and PageSelection.
	 */
	private int current_page;
	/**
	 * Rotation passed to the native helper; the rotate buttons change it by 1 or 0.1, and
	 * confirming a new pair resets it to zero.
	 */
	private float angle;
	private boolean IsAutoAlignSelected = false;
	/**
	 * Longest side, in pixels, that previews are decoded to (800), and the longest side used when
	 * saving (1280, set in onCreate).
	 */
	private int imageSizeToShow = 800, imageSizeToProcess;
	/**
	 * Offsets in preview pixels; SaveStereoImage multiplies them by the ratio of the preview and
	 * save sample sizes before passing them on.
	 */
	private int trans_x, trans_y;
	private int height_bitmap1, width_bitmap1, height_bitmap2, width_bitmap2;
	String mRootPath;
	FileUtils fileUtils;
	/**
	 * Sample size the previews used, computed in ReadImagesToBeAdjusted from the left picture;
	 * SaveStereoImage divides it by its own sample size to scale the offsets.
	 */
	private int imageScale_show;
	/**
	 * Path of the most recent GIF; set by SaveStereoImage and read by the save thread to open the
	 * viewer.
	 */
	private String mFilePathName;

	/**
	 * Frames of the main page's demo animation, filled once by loadSampleImages.
	 */
	ArrayList<Bitmap> MainBitmapList = new ArrayList<Bitmap>();
	AnimationDrawable animDrawable;
	BitmapDrawable[] bDrawable;
	int delay_msec;

	/**
	 * Content URIs of the chosen left and right pictures; null until picked, and cleared when a
	 * new gallery selection starts.
	 */
	private Uri image_URI_L = null, image_URI_R = null;
	/**
	 * bitmap1 and bitmap2 hold the selection-page previews, bitmap_drawimage the rendered overlay
	 * on the adjust page. Each is recycled before it is replaced or when its page is left.
	 */
	private Bitmap bitmap1, bitmap2, bitmap_drawimage;

	/**
	 * Native helper that keeps the left and right images between calls; it is released before new
	 * images are loaded and when the activity is destroyed.
	 */
	private mycv opencv = new mycv();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Variables for saving application status
		SharedPreferences pref = getSharedPreferences("SaveState", MODE_PRIVATE);
		// Values persisted by onPause; on the first start the field defaults remain.
		IsSharedPreferencesExist = pref.getInt("IsSharedPreferencesExist", 0);
		SelectedSpeed    = pref.getInt("SelectedSpeed"   , SelectedSpeed);
		SelectedFPS      = pref.getInt("SelectedFPS"     , SelectedFPS);

		setContentView(R.layout.activity_main);

		// Creates and caches the app tracker; the return value is not needed here.
		getTracker(TrackerName.APP_TRACKER);

		Page_Main   = this.findViewById(R.id.page_main);
		Page_SelGal = this.findViewById(R.id.page_selgal);
		Page_AdjPic = this.findViewById(R.id.page_adjpic);

		Display display;
		DisplayMetrics metrics;
		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;

		// The status bar height is estimated as 25 dp rather than measured; at density 3 this is
		// 75 px.
		int statusBarHeight_px = (int)(25f*density);

		Point outSize = new Point();
		// Full display size in pixels; each page height below subtracts the banner, the estimated
		// status bar and a margin from it.
		display.getSize(outSize);
		int window_width_px = outSize.x;
		int window_height_px = outSize.y;

		// Load ads
		current_page = 0;
		// Shows the main page and hides the other two before any layout is sized.
		PageSelection();
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// Height of the adaptive banner, subtracted from every page height so that each page and
		// the ad fit on screen together.
		int ad_height_px = AdSize.SMART_BANNER.getHeightInPixels(this);

		// Bound on the longest side when the pictures are decoded for saving.
		imageSizeToProcess = 1280;

		// Initialize Page_Main
		int height_main = window_height_px - ad_height_px - statusBarHeight_px - (int)(30*density);
		RelativeLayout relative_main_icons = (RelativeLayout)this.findViewById(R.id.main_icons);
		LinearLayout  linear_main_margin2  = (LinearLayout)this.findViewById(R.id.main_margin2);
		LinearLayout  linear_main_margin3  = (LinearLayout)this.findViewById(R.id.main_margin3);
		LinearLayout  linear_main_margin4  = (LinearLayout)this.findViewById(R.id.main_margin4);
		LinearLayout  linear_main_margin5  = (LinearLayout)this.findViewById(R.id.main_margin5);
		ImageView iv_icon_info = (ImageView) this.findViewById(R.id.iv_icon_info);
		ImageView iv_icon_star = (ImageView) this.findViewById(R.id.iv_icon_star);
		Button btn_cam = (Button) this.findViewById(R.id.btn_main_cam);
		Button btn_gal = (Button) this.findViewById(R.id.btn_main_gal);
		iv_main_sample = (ImageView) this.findViewById(R.id.iv_main_sample);

		LayoutParams params_main_icons = relative_main_icons.getLayoutParams();
		LayoutParams params_main_margin2  = linear_main_margin2.getLayoutParams();
		LayoutParams params_main_margin3  = linear_main_margin3.getLayoutParams();
		LayoutParams params_main_margin4  = linear_main_margin4.getLayoutParams();
		LayoutParams params_main_margin5  = linear_main_margin5.getLayoutParams();
		LayoutParams params_btn_cam = btn_cam.getLayoutParams();
		LayoutParams params_btn_gal = btn_gal.getLayoutParams();
		LayoutParams params_iv_main_sample = iv_main_sample.getLayoutParams();

		// The main page's heights take 5, 50, 6, 15, 3, 15 and 6 percent of height_main, which add
		// up to 100 percent; changing one share means rebalancing another.
		params_main_margin2.height  = (int)(height_main*0.05); params_main_margin2.width  = 10;
		params_iv_main_sample.height  = (int)(height_main*0.5); params_iv_main_sample.width  = (int)(window_width_px*0.9);
		params_main_margin3.height  = (int)(height_main*0.06); params_main_margin3.width  = 10;
		params_btn_cam.height = (int)(height_main*0.15); params_btn_cam.width = (int)(window_width_px*0.9);
		params_main_margin4.height  = (int)(height_main*0.03); params_main_margin4.width  = 10;
		params_btn_gal.height = (int)(height_main*0.15); params_btn_gal.width = (int)(window_width_px*0.9);
		params_main_margin5.height  = (int)(height_main*0.06); params_main_margin5.width  = 10;
		// The icon row gets the 30 dp that height_main leaves out.
		params_main_icons.height = (int)(30f*density);

		relative_main_icons.setLayoutParams(params_main_icons);
		linear_main_margin2.setLayoutParams(params_main_margin2);
		linear_main_margin3.setLayoutParams(params_main_margin3);
		linear_main_margin4.setLayoutParams(params_main_margin4);
		linear_main_margin5.setLayoutParams(params_main_margin5);
		iv_main_sample.setLayoutParams(params_iv_main_sample);
		btn_cam.setLayoutParams(params_btn_cam);
		btn_gal.setLayoutParams(params_btn_gal);

		btn_cam.setOnClickListener(mClickListener);
		btn_gal.setOnClickListener(mClickListener);
		iv_icon_info.setOnClickListener(mClickListener);
		iv_icon_star.setOnClickListener(mClickListener);

		// Initialize Page_SelGal
		int height_selgal = window_height_px - ad_height_px - statusBarHeight_px - (int)(30*density);
		iv_gal_l          = (ImageView) this.findViewById(R.id.iv_gal_l);
		iv_gal_r          = (ImageView) this.findViewById(R.id.iv_gal_r);
		Button btn_gal_swap    = (Button) this.findViewById(R.id.btn_gal_swap);
		Button btn_gal_confirm = (Button) this.findViewById(R.id.btn_gal_confirm);
		TextView tv_leftpic    = (TextView) this.findViewById(R.id.tv_leftpic);
		TextView tv_rightpic   = (TextView) this.findViewById(R.id.tv_rightpic);
		LinearLayout linear_gal_mid  = (LinearLayout)this.findViewById(R.id.linear_gal_mid);

		LayoutParams params_iv_gal_l = iv_gal_l.getLayoutParams();
		LayoutParams params_iv_gal_r = iv_gal_r.getLayoutParams();
		LayoutParams params_tv_leftpic = tv_leftpic.getLayoutParams();
		LayoutParams params_tv_rightpic = tv_rightpic.getLayoutParams();
		LayoutParams params_btn_gal_swap = btn_gal_swap.getLayoutParams();
		LayoutParams params_btn_gal_confirm = btn_gal_confirm.getLayoutParams();
		LayoutParams params_linear_gal_mid  = linear_gal_mid.getLayoutParams();

		// The two picture areas, the two caption rows and the middle button strip take 37.5, 37.5,
		// 5, 5 and 14 percent of height_selgal.
		params_iv_gal_l.height  = (int)(height_selgal*0.375); params_iv_gal_l.width = window_width_px;
		params_iv_gal_r.height  = (int)(height_selgal*0.375); params_iv_gal_r.width = window_width_px;
		params_linear_gal_mid.height = (int)(height_selgal*0.14); params_linear_gal_mid.width = window_width_px;
		params_tv_leftpic.height  = (int)(height_selgal*0.05);
		params_tv_rightpic.height = (int)(height_selgal*0.05);
		int midHeight = params_linear_gal_mid.height;
		// The swap and confirm buttons are each 40 percent of 85 percent of the screen width, and
		// 80 percent of the middle strip's height.
		int sizeGlass = (int)(window_width_px*0.85);
		params_btn_gal_swap.height    = (int)(midHeight*0.8); params_btn_gal_swap.width    = (int)(sizeGlass*0.4);
		params_btn_gal_confirm.height = (int)(midHeight*0.8); params_btn_gal_confirm.width = (int)(sizeGlass*0.4);

		iv_gal_l.setLayoutParams(params_iv_gal_l);
		iv_gal_r.setLayoutParams(params_iv_gal_r);
		tv_leftpic.setLayoutParams(params_tv_leftpic);
		tv_rightpic.setLayoutParams(params_tv_rightpic);
		btn_gal_swap.setLayoutParams(params_btn_gal_swap);
		btn_gal_confirm.setLayoutParams(params_btn_gal_confirm);
		linear_gal_mid.setLayoutParams(params_linear_gal_mid);
		// Placeholder images shown until a picture is chosen; the same ones are restored when a
		// new selection starts.
		iv_gal_l.setImageResource(R.drawable.talk_touch_left);
		iv_gal_r.setImageResource(R.drawable.talk_touch_right);

		// Tapping a picture area opens the gallery picker for that side.
		iv_gal_l.setOnClickListener(mClickListener);
		iv_gal_r.setOnClickListener(mClickListener);
		btn_gal_swap.setOnClickListener(mClickListener);
		btn_gal_confirm.setOnClickListener(mClickListener);

		// Initialize Page_AdjPic
		LinearLayout  linear_adjust_image = (LinearLayout)this.findViewById(R.id.linear_adjust_image);
		iv_arrow_cw           = (ImageView) this.findViewById(R.id.iv_arrow_cw);
		iv_arrow_ccw          = (ImageView) this.findViewById(R.id.iv_arrow_ccw);
		iv_arrow_cw_small     = (ImageView) this.findViewById(R.id.iv_arrow_cw_small);
		iv_arrow_ccw_small    = (ImageView) this.findViewById(R.id.iv_arrow_ccw_small);
		iv_arrow_up           = (ImageView) this.findViewById(R.id.iv_arrow_up);
		iv_arrow_down         = (ImageView) this.findViewById(R.id.iv_arrow_down);
		iv_arrow_left         = (ImageView) this.findViewById(R.id.iv_arrow_left);
		iv_arrow_right        = (ImageView) this.findViewById(R.id.iv_arrow_right);
		iv_adjust_img         = (ImageView) this.findViewById(R.id.iv_adjust_img1);

		iv_arrow_up_small = (ImageView) this.findViewById(R.id.iv_arrow_up_small);
		iv_arrow_down_small = (ImageView) this.findViewById(R.id.iv_arrow_down_small);
		iv_arrow_left_small = (ImageView) this.findViewById(R.id.iv_arrow_left_small);
		iv_arrow_right_small = (ImageView) this.findViewById(R.id.iv_arrow_right_small);

		iv_setting            = (ImageView) this.findViewById(R.id.iv_setting);
		btn_autoalign         = (Button) this.findViewById(R.id.btn_adjust_auto);
		btn_confirm           = (Button) this.findViewById(R.id.btn_adjust_confirm);

		LayoutParams params_linear_adjust_image = linear_adjust_image.getLayoutParams();
		LayoutParams params_view_picadj       = Page_AdjPic.getLayoutParams();
		LayoutParams params_iv_arrow_cw       = iv_arrow_cw.getLayoutParams();
		LayoutParams params_iv_arrow_ccw      = iv_arrow_ccw.getLayoutParams();
		LayoutParams params_iv_arrow_cw_small       = iv_arrow_cw_small.getLayoutParams();
		LayoutParams params_iv_arrow_ccw_small      = iv_arrow_ccw_small.getLayoutParams();
		LayoutParams params_iv_arrow_up       = iv_arrow_up.getLayoutParams();
		LayoutParams params_iv_arrow_down     = iv_arrow_down.getLayoutParams();
		LayoutParams params_iv_arrow_left     = iv_arrow_left.getLayoutParams();
		LayoutParams params_iv_arrow_right    = iv_arrow_right.getLayoutParams();
		LayoutParams params_iv_arrow_up_small       = iv_arrow_up_small.getLayoutParams();
		LayoutParams params_iv_arrow_down_small     = iv_arrow_down_small.getLayoutParams();
		LayoutParams params_iv_arrow_left_small     = iv_arrow_left_small.getLayoutParams();
		LayoutParams params_iv_arrow_right_small    = iv_arrow_right_small.getLayoutParams();
		LayoutParams params_btn_confirm       = btn_confirm.getLayoutParams();
		LayoutParams params_btn_autoalign      = btn_autoalign.getLayoutParams();
		LayoutParams params_iv_setting        = iv_setting.getLayoutParams();
		LayoutParams params_iv_adjust_img     = iv_adjust_img.getLayoutParams();

		// Adjust page height is the display height less the banner and the estimated status bar,
		// less 2 px.
		int height_picadj = window_height_px - ad_height_px - statusBarHeight_px - 2;
		// The image viewer is 4:3 across the full width, rounded: a 1080 px wide screen gives 810.
		int imageviewer_height = (int)((float)(window_width_px)*3f/4f+0.5f);
		// What is left under the viewer, less 35 dp of margins, is split into quarters for the
		// control height. With height_picadj 1600, a viewer of 810 and density 3: (1600 − 810 −
		// 105)/4 + 0.5 = 171.75, truncated to 171.
		int arrow_height = (int)(((float)(height_picadj - imageviewer_height) - 35f*density)/4f+0.5f);
		// A quarter of the width less 15 dp: (1080 − 45)/4 = 258.75, truncated to 258.
		int arrow_width  = (int)(((float)window_width_px - 15f*density)/4f);
		// The two wide buttons share the width left after 10 dp and one square of side
		// arrow_height, which is the settings icon's size: (1080 − 30 − 171)/2 = 439.5, truncated
		// to 439.
		int big_button_width = (int)((window_width_px - 10*density - (float)arrow_height)/2f);

		params_linear_adjust_image.width = window_width_px;   params_linear_adjust_image.height = imageviewer_height;
		params_view_picadj.width = window_width_px;           params_view_picadj.height = height_picadj;
		params_iv_arrow_up.width = arrow_width;               params_iv_arrow_up.height = arrow_height;
		params_iv_arrow_down.width = arrow_width;             params_iv_arrow_down.height = arrow_height;
		params_iv_arrow_left.width = arrow_width;             params_iv_arrow_left.height = arrow_height;
		params_iv_arrow_right.width = arrow_width;            params_iv_arrow_right.height = arrow_height;
		params_iv_arrow_up_small.width = arrow_width;               params_iv_arrow_up_small.height = arrow_height;
		params_iv_arrow_down_small.width = arrow_width;             params_iv_arrow_down_small.height = arrow_height;
		params_iv_arrow_left_small.width = arrow_width;             params_iv_arrow_left_small.height = arrow_height;
		params_iv_arrow_right_small.width = arrow_width;            params_iv_arrow_right_small.height = arrow_height;
		params_iv_arrow_cw.width = arrow_width;               params_iv_arrow_cw.height = arrow_height;
		params_iv_arrow_ccw.width = arrow_width;              params_iv_arrow_ccw.height = arrow_height;
		params_iv_arrow_cw_small.width = arrow_width;               params_iv_arrow_cw_small.height = arrow_height;
		params_iv_arrow_ccw_small.width = arrow_width;              params_iv_arrow_ccw_small.height = arrow_height;
		params_btn_confirm.width = big_button_width;          params_btn_confirm.height = arrow_height;
		params_btn_autoalign.width = big_button_width;        params_btn_autoalign.height = arrow_height;
		params_iv_setting.width = arrow_height;               params_iv_setting.height = arrow_height;
		params_iv_adjust_img.width = window_width_px;         params_iv_adjust_img.height = imageviewer_height;

		Page_AdjPic.setLayoutParams(params_view_picadj);
		linear_adjust_image.setLayoutParams(params_linear_adjust_image);
		iv_arrow_cw.setLayoutParams(params_iv_arrow_cw);
		iv_arrow_ccw.setLayoutParams(params_iv_arrow_ccw);
		iv_arrow_cw_small.setLayoutParams(params_iv_arrow_cw_small);
		iv_arrow_ccw_small.setLayoutParams(params_iv_arrow_ccw_small);
		iv_arrow_up.setLayoutParams(params_iv_arrow_up);
		iv_arrow_down.setLayoutParams(params_iv_arrow_down);
		iv_arrow_left.setLayoutParams(params_iv_arrow_left);
		iv_arrow_right.setLayoutParams(params_iv_arrow_right);
		iv_arrow_up_small.setLayoutParams(params_iv_arrow_up_small);
		iv_arrow_down_small.setLayoutParams(params_iv_arrow_down_small);
		iv_arrow_left_small.setLayoutParams(params_iv_arrow_left_small);
		iv_arrow_right_small.setLayoutParams(params_iv_arrow_right_small);
		btn_confirm.setLayoutParams(params_btn_confirm);
		btn_autoalign.setLayoutParams(params_btn_autoalign);
		iv_setting.setLayoutParams(params_iv_setting);
		iv_adjust_img.setLayoutParams(params_iv_adjust_img);

		// Every adjust control goes through mClickListener, which dispatches on the view id.
		iv_arrow_up.setOnClickListener(mClickListener);
		iv_arrow_down.setOnClickListener(mClickListener);
		iv_arrow_left.setOnClickListener(mClickListener);
		iv_arrow_right.setOnClickListener(mClickListener);
		iv_arrow_up_small.setOnClickListener(mClickListener);
		iv_arrow_down_small.setOnClickListener(mClickListener);
		iv_arrow_left_small.setOnClickListener(mClickListener);
		iv_arrow_right_small.setOnClickListener(mClickListener);
		btn_confirm.setOnClickListener(mClickListener);
		btn_autoalign.setOnClickListener(mClickListener);
		iv_arrow_cw.setOnClickListener(mClickListener);
		iv_arrow_ccw.setOnClickListener(mClickListener);
		iv_arrow_cw_small.setOnClickListener(mClickListener);
		iv_arrow_ccw_small.setOnClickListener(mClickListener);
		iv_setting.setOnClickListener(mClickListener);

		// Starts the main page's demo animation.
		loadSampleImages();
	}

	@Override
	protected synchronized void onPause() {
		// Save the application status
		super.onPause();
		SharedPreferences pref = getSharedPreferences("SaveState", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Both speed values are saved on every pause; the marker value written with them is read
		// back in onCreate.
		edit.putInt("SelectedSpeed", SelectedSpeed);
		edit.putInt("SelectedFPS", SelectedFPS);
		edit.putInt("IsSharedPreferencesExist", 100);
		// apply writes asynchronously, so the pause does not wait for storage.
		edit.apply();

		// On the adjust page the native images and the preview bitmap are freed while the activity
		// is in the background. onResume rebuilds them. A save that is running (SaveStereoImage)
		// finishes first.
		switch (current_page) {
			case 2:

				// releaseImages frees the native copies. bitmap_drawimage is detached from its
				// view before recycle, so the view never draws a recycled bitmap.
				opencv.releaseImages();
				if (bitmap_drawimage != null) {
					iv_adjust_img.setImageDrawable(null);
					bitmap_drawimage.recycle();
					bitmap_drawimage = null;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected synchronized void onResume() {
		// Reload the previous status if back from another application

		super.onResume();
		switch (current_page) {
			case 2:
				// Rebuilds the native images from the kept URIs at preview size and redraws with
				// the kept trans_x, trans_y and angle, so the adjustment survives a trip to the
				// background. Enabling the controls here also ends the disabled state set when a
				// save starts.
				ReadImagesToBeAdjusted();
				Enable_All_Buttons();
				DrawAdjustedImage();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the native images whatever page was showing.
		opencv.releaseImages();
	}

	/**
	 * Makes the page named by current_page visible and recycles the bitmaps that page does not
	 * show. Page 0 drops every bitmap, and page 1 redecodes both previews from their URIs and
	 * drops the overlay. Page 2 drops the previews, whose place ReadImagesToBeAdjusted fills with
	 * native copies. The URIs themselves are kept in every case.
	 */
	private void PageSelection() {

		switch (current_page) {
			case 0:
				// Main Page

				if (image_URI_L != null)  {
					// A view is cleared before its bitmap is recycled, so no view is left drawing
					// a recycled bitmap.
					iv_gal_l.setImageDrawable(null);
				}
				if (bitmap1 != null) {
					bitmap1.recycle();
					bitmap1 = null;
				}
				if (image_URI_R != null)  {
					iv_gal_r.setImageDrawable(null);
				}
				if (bitmap2 != null) {
					bitmap2.recycle();
					bitmap2 = null;
				}
				if (bitmap_drawimage != null) {
					iv_adjust_img.setImageDrawable(null);
					bitmap_drawimage.recycle();
					bitmap_drawimage = null;
				}
				Page_Main.setVisibility(View.VISIBLE);
				Page_SelGal.setVisibility(View.GONE);
				Page_AdjPic.setVisibility(View.GONE);

				break;
			case 1:
				// Select Image Page

				if (image_URI_L != null)  {
					// Coming back from the adjust page reloads the previews, which page 2 had
					// recycled.
					setImageView_L();
				}
				if (image_URI_R != null)  {
					setImageView_R();
				}
				if (bitmap_drawimage != null) {
					iv_adjust_img.setImageDrawable(null);
					bitmap_drawimage.recycle();
					bitmap_drawimage = null;
				}

				Page_Main.setVisibility(View.GONE);
				Page_SelGal.setVisibility(View.VISIBLE);
				Page_AdjPic.setVisibility(View.GONE);
				break;
			case 2:
				// Image Adjustment Page

				if (image_URI_L != null)  {
					iv_gal_l.setImageDrawable(null);
				}
				if (bitmap1 != null) {
					bitmap1.recycle();
					bitmap1 = null;
				}
				if (image_URI_R != null)  {
					iv_gal_r.setImageDrawable(null);
				}
				if (bitmap2 != null) {
					bitmap2.recycle();
					bitmap2 = null;
				}
				Page_Main.setVisibility(View.GONE);
				Page_SelGal.setVisibility(View.GONE);
				Page_AdjPic.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {

		// The visible page is found with hasFocusable: a page set to GONE reports no focusable
		// view.
		if (Page_Main.hasFocusable()) {
			this.finish();
		}
		else if (Page_SelGal.hasFocusable()) {
			current_page = 0;
			PageSelection();
			return;
		}
		else if (Page_AdjPic.hasFocusable()) {
			// Leaving the adjust page frees the native images and re-enables the controls, which a
			// save may have left disabled; page 1 then redecodes both previews.
			opencv.releaseImages();
			Enable_All_Buttons();
			current_page = 1;
			PageSelection();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			// Request code 1 is the left gallery pick and 2 the right; each replaces one URI and
			// redecodes only that preview, so the page stays the same.
			if (requestCode == 1) {
				try {
					image_URI_L = data.getData();
					setImageView_L();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (requestCode == 2) {
				try {
					image_URI_R = data.getData();
					setImageView_R();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (requestCode == 1001) {
				// 1001 is the camera activity, which returns the left picture as the result data
				// and the right one as the right_pic string extra. With both present the selection
				// page opens showing them; otherwise the main page is shown.
				image_URI_L = data.getData();
				image_URI_R = Uri.parse(data.getStringExtra("right_pic"));
				if (image_URI_L != null && image_URI_R != null) {
					current_page = 1;
					PageSelection();
					setImageView_L();
					setImageView_R();
				}
				else {
					current_page = 0;
					PageSelection();
				}
			}
		}
	}

	public void loadSampleImages() {
		// The demo bitmaps are decoded only while the list is empty, so later calls keep the
		// animation that is already running.
		if (MainBitmapList.isEmpty()) {
			int resId, DefaultImageNum = 2;
			String fileName;
			Bitmap tBitmap;
			for (int i = 0; i < DefaultImageNum; i++) {
				fileName = String.format(Locale.US, "sample%d", i);
				// Resources are looked up by name, giving sample0 and sample1 from the drawable
				// folder.
				resId    = getResources().getIdentifier(fileName, "drawable", getPackageName());
				tBitmap  = BitmapFactory.decodeResource(getResources(), resId);
				MainBitmapList.add(tBitmap);
			}
			ImageViewAnimation();
		}
	}

	private void ImageViewAnimation() {
		// The loop is built only when exactly two frames are loaded, and any earlier animation is
		// stopped and replaced. Each frame shows for 100 ms, and setOneShot(false) repeats the
		// pair until the view is cleared.
		if (MainBitmapList.size() == 2) {
			delay_msec = 100;
			if (animDrawable != null) {
				if (animDrawable.isRunning()) {
					animDrawable.stop();
				}
				animDrawable = null;
			}
			animDrawable = new AnimationDrawable();
			animDrawable.setOneShot(false);
			if (bDrawable != null) { bDrawable = null; }
			bDrawable = new BitmapDrawable[MainBitmapList.size()];

			for (int i = 0; i < MainBitmapList.size(); i++) {
				bDrawable[i] = new BitmapDrawable(getResources(), MainBitmapList.get(i));
				animDrawable.addFrame(bDrawable[i], delay_msec);
			}
			iv_main_sample.setImageDrawable(animDrawable);
			animDrawable.start();
		}
	}

	/**
	 * ExifInterface and decodeFile need a file path, so content URIs are resolved through
	 * FileUtils.getPath.
	 */
	private String getRealPathFromUri(Context context, Uri uri) {
		return FileUtils.getPath(context, uri);
	}

	/**
	 * Returns the power of two that brings image_width down to at most desired_width while staying
	 * above half of it. For 4000 and 800: 4·800 = 3200 < 4000 and 8·800 = 6400 ≥ 4000, so the
	 * result is 8, giving 500. When the image already fits, including a width of 0, it returns 1.
	 * Only powers up to 1024 are tried, so a larger ratio also leaves 1.
	 */
	private int getSampleSize(int desired_width, int image_width) {
		int SampleSize = 1;
		if (desired_width < image_width) {
			for (int i = 0; i < 10; i++) {
				if ((int)Math.pow(2.0, i)*desired_width < image_width && (int)Math.pow(2.0, (i+1))*desired_width >= image_width) {
					SampleSize = (int)(Math.pow(2.0,(i+1)));
					// Setting i past the bound ends the loop after the first match.
					i = 1000;
				}
			}
		}
		return SampleSize;
	}

	public static int getBitmapMaxLength(String fileName) {
		// return one side length of an image
		// INPUT:
		//          filename: input image file
		// OUTPUT:
		//          height or width of the bitmap
		//

		int maxLength = 0;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is read, so no pixel memory is allocated; the catch turns a thrown
			// exception into 0.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			maxLength      = options.outHeight;
			int w    = options.outWidth;

			// Keeps the longer side: an image 3000 high and 4000 wide gives 4000.
			if (maxLength <= w) {
				maxLength = w;
			}
		} catch (Exception e) {
			maxLength = 0;
		}

		return maxLength;
	}

	/**
	 * Reads only the header, like getBitmapMaxLength, and returns the stored width before any EXIF
	 * rotation.
	 */
	public static int getBitmapOfWidth(String fileName) {

		int outWidth      = 0;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			outWidth = options.outWidth;
		} catch (Exception e) {
			outWidth = 0;
		}

		return outWidth;
	}

	/**
	 * Header-only counterpart of getBitmapOfWidth for the stored height.
	 */
	public static int getBitmapOfHeight(String fileName) {

		int outHeight      = 0;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			outHeight = options.outHeight;
		} catch (Exception e) {
			outHeight = 0;
		}

		return outHeight;
	}

	/**
	 * Redecodes the left preview from image_URI_L at up to 800 px, upright, and shows it. A file
	 * that cannot be decoded leaves bitmap1 null, which the confirm button treats as a missing
	 * picture.
	 */
	private void setImageView_L() {

		if (bitmap1 != null) {
			bitmap1.recycle();
			bitmap1 = null;
		}

		String filename = getRealPathFromUri(this.getApplicationContext(), image_URI_L);
		bitmap1 = GetRotatedBitmap(filename, imageSizeToShow);
		iv_gal_l.setImageBitmap(bitmap1);
	}

	/**
	 * Mirror of setImageView_L for the right side, using image_URI_R, bitmap2 and iv_gal_r.
	 */
	private void setImageView_R() {

		if (bitmap2 != null) {
			bitmap2.recycle();
			bitmap2 = null;
		}
		String filename = getRealPathFromUri(this.getApplicationContext(), image_URI_R);
		bitmap2 = GetRotatedBitmap(filename, imageSizeToShow);
		iv_gal_r.setImageBitmap(bitmap2);
	}

	/**
	 * Decodes the file subsampled by a power of two, then turns it upright by its EXIF
	 * orientation. The sample size comes from the longer side, which rotation does not change. A
	 * 4000-pixel side with maxResolution 800 is decoded at 500. If EXIF cannot be read, the image
	 * is left unrotated. A file that can't be decoded gives null.
	 */
	private Bitmap GetRotatedBitmap(String bitmap_filepath, int maxResolution) {

		// The matrix starts as identity; only the three rotation orientations change it, and any
		// other EXIF value, including a flip, leaves the image unrotated.
		Matrix matrix = new Matrix();

		try {
			ExifInterface exif = new ExifInterface(bitmap_filepath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			}
			else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			}
			else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
			else {
				matrix.postRotate(0);
			}
		}
		catch (Exception e) {
			matrix.postRotate(0);
		}

		BitmapFactory.Options bitOption = new BitmapFactory.Options();
		bitOption.inSampleSize = getSampleSize(maxResolution, getBitmapMaxLength(bitmap_filepath));
		Bitmap myBitmap = BitmapFactory.decodeFile(bitmap_filepath, bitOption);
		if (myBitmap == null) return null;

		// Applies the rotation with filtering into a new bitmap. A 90 or 270 turn swaps the sides,
		// so a 500×375 decode becomes 375×500.
		return Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
	}

	/**
	 * Reads four bytes as a little-endian int: {0x20, 0x03, 0x00, 0x00} gives 0x320 = 800. Masking
	 * with 0xFF keeps a byte's sign from spreading into the higher bits.
	 */
	private int ByteArray2Int(byte[] bytes) {

		return   (bytes[3] & 0xFF) << 24 |
				(bytes[2] & 0xFF) << 16 |
				(bytes[1] & 0xFF) << 8  |
				(bytes[0] & 0xFF);
	}

	/**
	 * Decodes the bytes from the native helper as an image. When the platform decoder cannot read
	 * them, they are read as an uncompressed 24-bit BMP; otherwise the platform decoder's result
	 * is returned.
	 */
	private Bitmap decodeByteArray(byte[] data, int length) {

		Bitmap tempBitmap1, tempBitmap2;
		byte[] tempByte1 = new byte[4];
		byte[] tempByte2 = new byte[4];
		int[] pixelData;
		int i, nPixels;
		int width, height;

		// tempBitmap1=null if the data can't be decoded
		tempBitmap1 = BitmapFactory.decodeByteArray(data, 0, length);

		if (tempBitmap1 == null) {
			// read raw 24-bit BMP data directly from buffer data

			for (i=0; i<4; i++) {
				// Width and height are the little-endian fields at byte offsets 18 and 22 of the
				// BMP header, and pixel data starts at offset 54.
				tempByte1[i] = data[i+18];
				tempByte2[i] = data[i+22];
			}

			width  = ByteArray2Int(tempByte1);
			height = ByteArray2Int(tempByte2);

			nPixels = width*height;
			pixelData = new int[nPixels];

			// Each pixel takes three bytes in blue, green, red order, packed here into an opaque
			// ARGB int.
			for (i=0; i<nPixels; i++) {
				pixelData[i] = 0xFF000000 |
						(data[(i*3)+2 + 54] & 0xFF) << 16 |
						(data[(i*3)+1 + 54] & 0xFF) << 8  |
						(data[i*3 + 54]     & 0xFF);
			}

			tempBitmap2 = Bitmap.createBitmap(pixelData, width, height, Bitmap.Config.ARGB_8888);
			if (tempBitmap2 != null) {
				// BMP rows are stored bottom-up, so the image is mirrored vertically to stand
				// upright, and the intermediate bitmap is then recycled.
				Matrix matrix = new Matrix();
				matrix.postScale(1.0f, -1.0f);
				tempBitmap1 = Bitmap.createBitmap(tempBitmap2, 0, 0, tempBitmap2.getWidth(), tempBitmap2.getHeight(), matrix, true);
				tempBitmap2.recycle();
			}
		}

		return tempBitmap1;
	}

	/**
	 * Asks the native helper to render with the current offsets and angle, then decodes its bytes
	 * into bitmap_drawimage and shows them. The native images loaded by ReadImagesToBeAdjusted
	 * must already be in place; every arrow click calls this again.
	 */
	private void DrawAdjustedImage() {

		byte[] imageData;

		opencv.adjustImages(trans_x, trans_y, angle);
		imageData = opencv.getAdjustedImage();

		// The previous render is recycled before the next is decoded, so at most one overlay
		// bitmap is held.
		if (bitmap_drawimage != null) {
			bitmap_drawimage.recycle();
			bitmap_drawimage = null;
		}

		bitmap_drawimage = decodeByteArray(imageData, imageData.length);

		if (bitmap_drawimage != null) {
			iv_adjust_img.setImageBitmap(bitmap_drawimage);
			Log.d("TEST", "decodeByteArray returns Bitmap");
		}
		else {
			Log.d("TEST", "decodeByteArray returns null");
		}
	}

	/**
	 * Loads both pictures into the native helper at preview size. Each is decoded upright, copied
	 * out as ARGB ints, passed on and recycled at once, so afterwards only the native copies
	 * remain and bitmap1 and bitmap2 are null.
	 */
	private void ReadImagesToBeAdjusted() {

		opencv.releaseImages();

		int MaxImageLength = getBitmapMaxLength(getRealPathFromUri(this.getApplicationContext(), image_URI_L));
		// imageScale_show is derived from the left picture alone; SaveStereoImage later uses it to
		// scale the offsets.
		imageScale_show = getSampleSize(imageSizeToShow, MaxImageLength);

		if (bitmap1 != null) {
			bitmap1.recycle();
			bitmap1 = null;
		}

		bitmap1 = GetRotatedBitmap(getRealPathFromUri(this.getApplicationContext(), image_URI_L), imageSizeToShow);
		height_bitmap1 = bitmap1.getHeight();
		width_bitmap1 = bitmap1.getWidth();
		int[] pixels1 = new int[width_bitmap1*height_bitmap1];
		// The stride equals the width, so rows lie back to back: pixel (x, y) sits at y·width + x.
		bitmap1.getPixels(pixels1, 0, width_bitmap1, 0, 0, width_bitmap1, height_bitmap1);

		opencv.setSourceImageL(pixels1, width_bitmap1, height_bitmap1);

		bitmap1.recycle();
		bitmap1 = null;

		if (bitmap2 != null) {
			bitmap2.recycle();
			bitmap2 = null;
		}

		bitmap2 = GetRotatedBitmap(getRealPathFromUri(this.getApplicationContext(), image_URI_R), imageSizeToShow);
		height_bitmap2 = bitmap2.getHeight();
		width_bitmap2 = bitmap2.getWidth();
		int[] pixels2 = new int[width_bitmap2*height_bitmap2];
		bitmap2.getPixels(pixels2, 0, width_bitmap2, 0, 0, width_bitmap2, height_bitmap2);

		opencv.setSourceImageR(pixels2, width_bitmap2, height_bitmap2);

		bitmap2.recycle();
		bitmap2 = null;
	}

	/**
	 * Produces the GIF at mFilePathName from both pictures at up to 1280 px. It replaces the
	 * native preview images with larger ones and has the helper write the aligned left and right
	 * frames to two temporary files. Those files are read back and encoded as a two-frame GIF with
	 * the given delay. A failure deletes the partial GIF and is rethrown as a RuntimeException.
	 */
	private synchronized void SaveStereoImage(int delay) {

		String mFilePathNameL, mFilePathNameR;
		BitmapFactory.Options bitOption2;
		Bitmap bitmap_L2;
		Bitmap bitmap_R2;

		// If the folder neither exists nor can be made, the method returns without writing or
		// throwing.
		mRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + STEREOFOLDER;
		File dir = new File(mRootPath);
		if (dir.exists() || dir.mkdirs()) {
			Calendar calendar = Calendar.getInstance();
			// Calendar months count from 0, hence the +1; the name has one-second resolution.
			String FileName = String.format(Locale.getDefault(), "GIF3D-%04d-%02d-%02d-%02d-%02d-%02d.gif",
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE),
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
			mFilePathName = mRootPath + "/" + FileName;

			mFilePathNameL = mRootPath + "/GIF3D_TEMP_L.jpg";
			mFilePathNameR = mRootPath + "/GIF3D_TEMP_R.jpg";

			File file = new File(mFilePathName);
			try {
				// When a file with the same name already exists, nothing is written.
				if (!file.exists()) {

					int MaxImageLength = getBitmapMaxLength(getRealPathFromUri(this.getApplicationContext(), image_URI_L));
					int imageScale_proc = getSampleSize(imageSizeToProcess, MaxImageLength);
					// Scales preview offsets to save size. A 4000-pixel side gives sample size 8
					// for the preview and 4 for saving, so imageScale is 2 and a 10-pixel shift in
					// the preview becomes 20.
					int imageScale = (int) ((float) imageScale_show / (float) imageScale_proc);

					// The native preview images are released here, so after any save the adjust
					// page needs ReadImagesToBeAdjusted before it can draw again.
					opencv.releaseImages();
					if (bitmap1 != null) {
						bitmap1.recycle();
						bitmap1 = null;
					}
					bitmap1 = GetRotatedBitmap(getRealPathFromUri(this.getApplicationContext(), image_URI_L), imageSizeToProcess);
					height_bitmap1 = bitmap1.getHeight();
					width_bitmap1 = bitmap1.getWidth();
					int[] pixels1 = new int[width_bitmap1 * height_bitmap1];
					bitmap1.getPixels(pixels1, 0, width_bitmap1, 0, 0, width_bitmap1, height_bitmap1);

					// A load failure is reported by a toast, but the save goes on.
					if (!opencv.setSourceImageLforStereo(pixels1, width_bitmap1, height_bitmap1)) {
						ShowToastOnUiThread(R.string.left_picture_load_fail);
					}
					bitmap1.recycle();
					bitmap1 = null;

					if (bitmap2 != null) {
						bitmap2.recycle();
						bitmap2 = null;
					}
					bitmap2 = GetRotatedBitmap(getRealPathFromUri(this.getApplicationContext(), image_URI_R), imageSizeToProcess);
					height_bitmap2 = bitmap2.getHeight();
					width_bitmap2 = bitmap2.getWidth();
					int[] pixels2 = new int[width_bitmap2 * height_bitmap2];
					bitmap2.getPixels(pixels2, 0, width_bitmap2, 0, 0, width_bitmap2, height_bitmap2);

					if (!opencv.setSourceImageRforStereo(pixels2, width_bitmap2, height_bitmap2, trans_x * imageScale, trans_y * imageScale)) {
						ShowToastOnUiThread(R.string.right_picture_load_fail);
					}

					bitmap2.recycle();
					bitmap2 = null;

					// The helper writes the final left and right frames, already shifted and
					// rotated, to the temporary files.
					opencv.saveStereoImages(mFilePathNameL, mFilePathNameR, trans_x * imageScale, trans_y * imageScale, angle);

					bitOption2 = new BitmapFactory.Options();
					bitmap_L2 = BitmapFactory.decodeFile(mFilePathNameL, bitOption2);
					bitmap_R2 = BitmapFactory.decodeFile(mFilePathNameR, bitOption2);

					AnimatedGifEncoder AniGIF = new AnimatedGifEncoder();
					AniGIF.start(mFilePathName);
					AniGIF.setDelay(delay);		// ms  (delay of speed)
					AniGIF.setRepeat(0);        // loop forever, 0
					// written stays true only if both frames are added and the file is finished.
					boolean written = AniGIF.addFrame(bitmap_L2);
					written &= AniGIF.addFrame(bitmap_R2);
					written &= AniGIF.finish();

					boolean DeleteStatusFlag;
					// The temporary frames are deleted whether or not the GIF was written; a
					// failed delete is only logged.
					DeleteStatusFlag = (new File(mFilePathNameL)).delete();
					if (!DeleteStatusFlag) {
						Log.d("TEST", "mFilePathNameL delete error");
					}
					DeleteStatusFlag = (new File(mFilePathNameR)).delete();
					if (!DeleteStatusFlag) {
						Log.d("TEST", "mFilePathNameR delete error");
					}
					// The exception is thrown after the cleanup, so the catch below also removes
					// the incomplete GIF.
					if (!written) throw new IOException("GIF not written");
					bitmap_L2.recycle(); bitmap_R2.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A save that failed leaves no partial GIF, and the caller is told.
				file.delete();
				throw new RuntimeException(e);
			}
		}
	}

	/** SaveStereoImage runs on the save thread, and a toast must be shown from the UI thread. */
	private void ShowToastOnUiThread(final int resId) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Turns off the same fifteen adjust controls that Enable_All_Buttons turns back on.
	 */
	private void Disable_All_Buttons() {
		iv_arrow_cw.setEnabled(false);
		iv_arrow_ccw.setEnabled(false);
		iv_arrow_cw_small.setEnabled(false);
		iv_arrow_ccw_small.setEnabled(false);
		iv_arrow_up.setEnabled(false);
		iv_arrow_down.setEnabled(false);
		iv_arrow_up_small.setEnabled(false);
		iv_arrow_down_small.setEnabled(false);
		btn_autoalign.setEnabled(false);
		iv_arrow_left.setEnabled(false);
		iv_arrow_right.setEnabled(false);
		iv_arrow_left_small.setEnabled(false);
		iv_arrow_right_small.setEnabled(false);
		btn_confirm.setEnabled(false);
		iv_setting.setEnabled(false);
	}

	private void Enable_All_Buttons() {
		iv_arrow_cw.setEnabled(true);
		iv_arrow_ccw.setEnabled(true);
		iv_arrow_cw_small.setEnabled(true);
		iv_arrow_ccw_small.setEnabled(true);
		iv_arrow_up.setEnabled(true);
		iv_arrow_down.setEnabled(true);
		iv_arrow_left.setEnabled(true);
		iv_arrow_right.setEnabled(true);
		iv_arrow_up_small.setEnabled(true);
		iv_arrow_down_small.setEnabled(true);
		iv_arrow_left_small.setEnabled(true);
		iv_arrow_right_small.setEnabled(true);
		btn_confirm.setEnabled(true);
		btn_autoalign.setEnabled(true);
		iv_setting.setEnabled(true);
	}

	/**
	 * Tells the user that a feature is only in the full edition; OK opens the full edition's store
	 * page and Cancel just closes the dialog.
	 */
	private void ShowFullVersionOnlyDialog() {
		new AlertDialog.Builder(MainActivity.this)
				.setMessage(R.string.fullversiononly)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent_fullversion = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calretro.gif3d.pro"));
						startActivity(intent_fullversion);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * One handler for every control on the three pages, dispatching on the view id; each arrow
	 * changes one of trans_x, trans_y or angle and redraws at once.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.iv_icon_star: {
					// Opens this app's own store page.
					Intent intent_star = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calretro.gif3d.free"));
					startActivity(intent_star);
					break;
				}
				case R.id.iv_icon_info: {

					final Dialog dialog = new Dialog(MainActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.about);
					dialog.setCancelable(true);

					TextView tv_privacy  = (TextView) dialog.findViewById(R.id.tv_privacy);
					// LinkMovementMethod makes the anchor produced by Html.fromHtml clickable.
					String linkText = "<a href='http://app.example/privacy/'>Privacy Policy</a>";
					tv_privacy.setText(Html.fromHtml(linkText));
					tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());

					ImageView iv_email  = (ImageView) dialog.findViewById(R.id.iv_email);
					iv_email.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// items and itmes_with_appname are kept in the same order, so the
							// index of the tapped title picks the subject with the app name
							// appended.
							final CharSequence[] items = {
									getString(R.string.email_bugreport),
									getString(R.string.email_newfeature),
									getString(R.string.email_others)
							};
							final CharSequence[] itmes_with_appname = {
									String.format("%s: %s", getString(R.string.email_bugreport),getString(R.string.app_name)),
									String.format("%s: %s", getString(R.string.email_newfeature),getString(R.string.app_name)),
									String.format("%s: %s", getString(R.string.email_others),getString(R.string.app_name))
							};
							new AlertDialog.Builder(MainActivity.this).setTitle(R.string.email_subject)
									.setItems(items, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent_email = new Intent(Intent.ACTION_SEND);
											intent_email.setType("text/email");
											intent_email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
											intent_email.putExtra(Intent.EXTRA_SUBJECT, itmes_with_appname[which]);
											startActivity(intent_email);
										}
									})
									.show();
						}
					});

					dialog.show();
					break;
				}
				// Starts a fresh selection: both URIs and previews are cleared and the
				// placeholders come back.
				case R.id.btn_main_gal: {
					current_page = 1;
					PageSelection();
					if (image_URI_L != null) { image_URI_L = null; }
					if (bitmap1 != null) { bitmap1.recycle(); bitmap1 = null; }
					if (image_URI_R != null) { image_URI_R = null; }
					if (bitmap2 != null) { bitmap2.recycle(); bitmap2 = null; }
					iv_gal_l.setImageDrawable(null); iv_gal_l.setImageResource(R.drawable.talk_touch_left);
					iv_gal_r.setImageDrawable(null); iv_gal_r.setImageResource(R.drawable.talk_touch_right);
					break;
				}
				case R.id.btn_main_cam: {
					// The camera activity answers with request code 1001, which onActivityResult
					// handles.
					Intent intent_camera = new Intent(MainActivity.this, SimpleCamera.class);
					startActivityForResult(intent_camera, 1001);
					break;
				}
				case R.id.iv_gal_l: {
					Intent intent_gal_left = new Intent(Intent.ACTION_PICK);
					intent_gal_left.setType("image/*");
					startActivityForResult(intent_gal_left, 1);
					break;
				}
				case R.id.btn_gal_swap: {
					// Swapping needs both pictures; each preview is then redecoded for its new
					// side.
					if (image_URI_L != null && image_URI_R != null) {
						Uri temp_uri = image_URI_L; image_URI_L = image_URI_R; image_URI_R = temp_uri;
						setImageView_L(); setImageView_R();
					}
					break;
				}
				case R.id.btn_gal_confirm: {
					// Both previews must have been decoded; a picture that can't be read counts as
					// missing.
					if (image_URI_L != null && image_URI_R != null && bitmap1 != null && bitmap2 != null) {
						String path_L = getRealPathFromUri(getApplicationContext(), image_URI_L);
						String path_R = getRealPathFromUri(getApplicationContext(), image_URI_R);
						// Sizes come from the file headers, before EXIF rotation. The picture with
						// more pixels becomes the left one: 1280×960 on the left and 4000×3000 on
						// the right are swapped.
						int width_L = getBitmapOfWidth(path_L); int height_L = getBitmapOfHeight(path_L);
						int width_R = getBitmapOfWidth(path_R); int height_R = getBitmapOfHeight(path_R);
						if (width_L*height_L < width_R*height_R) {
							Uri temp_uri = image_URI_L; image_URI_L = image_URI_R; image_URI_R = temp_uri;
							setImageView_L(); setImageView_R();
						}

						// Page 2 recycles the previews, ReadImagesToBeAdjusted loads the native
						// images, and the offsets and angle start at zero for each new pair.
						current_page = 2;
						PageSelection();
						ReadImagesToBeAdjusted();
						trans_x = 0; trans_y = 0; angle = 0f;
						DrawAdjustedImage();
					}
					break;
				}
				case R.id.iv_gal_r: {
					Intent intent_gal_right = new Intent(Intent.ACTION_PICK);
					intent_gal_right.setType("image/*");
					startActivityForResult(intent_gal_right, 2);
					break;
				}
				case R.id.iv_arrow_ccw: {
					// Rotation steps are 1 for the large buttons and 0.1 for the small ones, with
					// ccw adding and cw subtracting.
					angle += 1.0f;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_cw: {
					angle -= 1.0f;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_ccw_small: {
					angle += 0.1f;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_cw_small: {
					angle -= 0.1f;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_up_small: {
					// Shift steps are in preview pixels: 1 for the small arrows and 10 for the
					// large ones.
					trans_y += 1;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_down_small: {
					trans_y -= 1;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_left_small: {
					trans_x += 1;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_right_small: {
					trans_x -= 1;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_up: {
					trans_y += 10;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_down: {
					trans_y -= 10;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_left: {
					trans_x += 10;
					DrawAdjustedImage();
					break;
				}
				case R.id.iv_arrow_right: {
					trans_x -= 10;
					DrawAdjustedImage();
					break;
				}
				case R.id.btn_adjust_auto: {
					// Auto-align is only offered in the full edition.
					ShowFullVersionOnlyDialog();
					break;
				}
				case R.id.iv_setting: {
					RelativeLayout relative_speed = (RelativeLayout) View.inflate(MainActivity.this, R.layout.speedselection, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.speed_dlg_title);
					builder.setView(relative_speed);

					Button btn_Incre = (Button) relative_speed.findViewById(R.id.speed_incre);
					Button btn_Decre = (Button) relative_speed.findViewById(R.id.speed_decre);
					LinearLayout linear_dlg0 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear0);
					LinearLayout linear_dlg1 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear1);
					LinearLayout linear_dlg2 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear2);
					LinearLayout linear_dlg3 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear3);
					LinearLayout linear_dlg4 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear4);
					LinearLayout linear_img_dlg0 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear0);
					LinearLayout linear_img_dlg1 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear1);
					LinearLayout linear_img_dlg2 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear2);
					LinearLayout linear_img_dlg3 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear3);
					LinearLayout linear_img_dlg4 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear4);
					RadioButton  radio_dlg0 = (RadioButton) relative_speed.findViewById(R.id.speed_radio0);
					RadioButton  radio_dlg1 = (RadioButton) relative_speed.findViewById(R.id.speed_radio1);
					RadioButton  radio_dlg2 = (RadioButton) relative_speed.findViewById(R.id.speed_radio2);
					RadioButton  radio_dlg3 = (RadioButton) relative_speed.findViewById(R.id.speed_radio3);
					RadioButton  radio_dlg4 = (RadioButton) relative_speed.findViewById(R.id.speed_radio4);
					final RadioGroup  rgroup_dlg = (RadioGroup) relative_speed.findViewById(R.id.speed_radiogroup);
					TextView tv_fps  = (TextView) relative_speed.findViewById(R.id.speed_fps);

					// The dialog shows the stored FPS and checks the radio button for
					// SelectedSpeed; a value outside 0 to 4 leaves none checked.
					tv_fps.setText(String.format(Locale.getDefault(), "%d", SelectedFPS));
					switch (SelectedSpeed) {
						case 0: rgroup_dlg.check(R.id.speed_radio0); break;
						case 1: rgroup_dlg.check(R.id.speed_radio1); break;
						case 2: rgroup_dlg.check(R.id.speed_radio2); break;
						case 3: rgroup_dlg.check(R.id.speed_radio3); break;
						case 4: rgroup_dlg.check(R.id.speed_radio4); break;
						default: break;
					}

					View.OnClickListener DlgClickListner = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								// The FPS buttons and speed choice 4 only show the full-edition
								// dialog, while choices 0 to 3 take effect at once.
								case R.id.speed_decre:
									ShowFullVersionOnlyDialog();
									break;
								case R.id.speed_incre:
									ShowFullVersionOnlyDialog();
									break;
								case R.id.speed_dlg_linear0:
								case R.id.speed_dlg_img_linear0:
								case R.id.speed_radio0:
									rgroup_dlg.check(R.id.speed_radio0);
									// The static field is written directly, so the choice holds
									// even if the dialog is dismissed without OK, and onPause then
									// saves it.
									SelectedSpeed = 0;
									break;
								case R.id.speed_dlg_linear1:
								case R.id.speed_dlg_img_linear1:
								case R.id.speed_radio1:
									rgroup_dlg.check(R.id.speed_radio1);
									SelectedSpeed = 1;
									break;
								case R.id.speed_dlg_linear2:
								case R.id.speed_dlg_img_linear2:
								case R.id.speed_radio2:
									rgroup_dlg.check(R.id.speed_radio2);
									SelectedSpeed = 2;
									break;
								case R.id.speed_dlg_linear3:
								case R.id.speed_dlg_img_linear3:
								case R.id.speed_radio3:
									rgroup_dlg.check(R.id.speed_radio3);
									SelectedSpeed = 3;
									break;
								case R.id.speed_dlg_linear4:
								case R.id.speed_dlg_img_linear4:
								case R.id.speed_radio4:
									ShowFullVersionOnlyDialog();
									break;
								default:
									break;
							}
						}
					};
					btn_Incre.setOnClickListener(DlgClickListner);
					btn_Decre.setOnClickListener(DlgClickListner);
					linear_dlg0.setOnClickListener(DlgClickListner);
					linear_dlg1.setOnClickListener(DlgClickListner);
					linear_dlg2.setOnClickListener(DlgClickListner);
					linear_dlg3.setOnClickListener(DlgClickListner);
					linear_dlg4.setOnClickListener(DlgClickListner);
					linear_img_dlg0.setOnClickListener(DlgClickListner);
					linear_img_dlg1.setOnClickListener(DlgClickListner);
					linear_img_dlg2.setOnClickListener(DlgClickListner);
					linear_img_dlg3.setOnClickListener(DlgClickListner);
					linear_img_dlg4.setOnClickListener(DlgClickListner);
					radio_dlg0.setOnClickListener(DlgClickListner);
					radio_dlg1.setOnClickListener(DlgClickListner);
					radio_dlg2.setOnClickListener(DlgClickListner);
					radio_dlg3.setOnClickListener(DlgClickListner);
					radio_dlg4.setOnClickListener(DlgClickListner);

					// OK only closes the dialog; the choice was already applied.
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					builder.show();
					break;
				}
				case R.id.btn_adjust_confirm: {

					IsAutoAlignSelected = false;
					// The controls are disabled before the worker starts, so no click can reach
					// the native images that the save is replacing.
					Disable_All_Buttons();
					final ProgressDialog progressDialog1 = ProgressDialog.show(MainActivity.this, "" , getResources().getString(R.string.saving), true);
					progressDialog1.show();

					// Decoding at 1280 pixels and encoding the GIF run off the UI thread. Only the
					// dismiss, and after a failed save or viewer the page's rebuild, is posted back
					// to the UI thread. The buttons stay disabled until onResume or Back enables
					// them again, or until the save or the viewer fails.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								int delay_ms = 0;
								// Maps SelectedSpeed to the frame delay in ms. Choice 4 rounds
								// 1000/SelectedFPS, so 24 gives 42, and any other value leaves 0.
								switch (SelectedSpeed) {
									case 0: delay_ms = 50; break;
									case 1: delay_ms = 100; break;
									case 2: delay_ms = 150; break;
									case 3: delay_ms = 200; break;
									case 4: delay_ms = (int)(1000.0/(double)SelectedFPS+0.5); break;
									default: break;
								}
								SaveStereoImage(delay_ms);

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri imgUri = Uri.fromFile(new File(mFilePathName));
								MainActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imgUri));
								intent.setDataAndType(imgUri, "image/*");
								startActivity(intent);

								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (progressDialog1.isShowing()) progressDialog1.dismiss();
									}
								});
							} catch (Exception e) {
								// Reached when SaveStereoImage throws or when no activity can open
								// the file.
								e.printStackTrace();
								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (progressDialog1.isShowing()) progressDialog1.dismiss();
										// The save replaced the preview's native images: they
										// are rebuilt as onResume does.
										ReadImagesToBeAdjusted();
										Enable_All_Buttons();
										DrawAdjustedImage();
									}
								});
							}
						}
					}).start();
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the activity's visible period to the analytics library; onStop closes it.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Creates a tracker on its first request and caches it in mTrackers. The app tracker comes
	 * from its XML configuration, the global one from PROPERTY_ID, and any other from the
	 * ecommerce configuration. The method is synchronized, so concurrent callers cannot create two
	 * trackers for one key.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;

			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(R.xml.app_tracker);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}
}
