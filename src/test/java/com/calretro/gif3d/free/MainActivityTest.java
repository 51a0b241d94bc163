package com.calretro.gif3d.free;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherStartsOnMainPageWithRunningSample() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.calretro.gif3d.free");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		@SuppressWarnings("unchecked")
		Class<MainActivity> cls = (Class<MainActivity>) Class.forName(info.activityInfo.name);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
		int started = analytics.getActivitiesStarted();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(cls, launch).setup();
		MainActivity activity = controller.get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.page_main).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.page_selgal).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.page_adjpic).getVisibility());
		AnimationDrawable sample = (AnimationDrawable) ((ImageView) activity.findViewById(R.id.iv_main_sample)).getDrawable();
		assertEquals(2, sample.getNumberOfFrames());
		assertTrue(sample.isRunning());
		for (int i = 0; i < 2; i++) {
			assertNotNull(((android.graphics.drawable.BitmapDrawable) sample.getFrame(i)).getBitmap());
		}
		assertNotNull(((AdView) activity.findViewById(R.id.adView)).getLoadedRequest());
		assertEquals(started + 1, analytics.getActivitiesStarted());
		int stopped = analytics.getActivitiesStopped();
		controller.pause().stop();
		assertEquals(stopped + 1, analytics.getActivitiesStopped());
	}
}
