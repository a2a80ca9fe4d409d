/*
 * Robolectric tests that build MainActivity, AboutActivity, RecommendActivity and cPhoneActivity,
 * act on them, and check which activities and services they launch. Robolectric queues launches as
 * intents, and each getNext call removes one, so the asserts read the launches in the order they
 * happened. Each test builds its own activity. Launches are checked through started(), services
 * through the application shadow, and private state such as isExit by reflection.
 */
package com.galsadex.cPhoneTool.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.galsadex.cPhoneSyncPhone.SyncPhoneActivity;
import com.galsadex.cPhoneTool.AdHocActivity.AdHocActivity;
import com.galsadex.cPhoneTool.AdHocActivity.InternetShareActivity;
import com.galsadex.cPhoneTool.AndroidService.AndroidService;
import com.galsadex.cPhoneTool.AndroidService.WifiService;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.function.FocusActivity;
import com.galsadex.cPhoneTool.service.cPhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Removes and returns the class name of the next activity launched from this activity, so two
	 * calls in a row check two launches in order. It throws a NullPointerException if nothing was
	 * launched.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void mainListsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The two arrays pair by index: clicking the one row of lists[i] must launch screens[i].
		// For example, the share list must open InternetShareActivity.
		int[] lists = { R.id.listView_top, R.id.listView_middle, R.id.listView_middle_share, R.id.listView_bottom };
		Class<?>[] screens = { SyncPhoneActivity.class, AdHocActivity.class, InternetShareActivity.class, FocusActivity.class };
		for (int i = 0; i < lists.length; i++) {
			ListView list = (ListView) main.findViewById(lists[i]);
			assertEquals(1, list.getAdapter().getCount());
			// The row view comes from the list's own adapter, so the click goes through the same
			// item listener a tap would reach.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			assertEquals(screens[i].getName(), started(main));
		}
		// setup() has started AndroidService and then WifiService. These are read after the loop
		// because the service queue is kept apart from the activity queue.
		assertEquals(AndroidService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(WifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void mainMenuOpensRecommendAndAbout() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// RoboMenu gives onCreateOptionsMenu a menu to fill without showing an options panel. Item
		// 0 must lead to Recommend and item 1 to About.
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(2, menu.size());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		assertEquals(RecommendActivity.class.getName(), started(main));
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1));
		assertEquals(AboutActivity.class.getName(), started(main));
	}

	@Test
	public void firstBackPressWarnsAndArmsExitForTwoSeconds() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.Exit), ShadowToast.getTextOfLatestToast());
		// isExit is private, so it is read reflectively. The first press must set it, show the
		// Exit toast, stop no service and leave the activity running.
		assertTrue((Boolean) ReflectionHelpers.getField(main, "isExit"));
		assertNull(shadowOf(app).getNextStoppedService());
		assertFalse(main.isFinishing());
		// A real wall-clock wait. 2500 ms leaves half a second beyond the two-second window named
		// in the test, after which the flag must be clear again.
		Thread.sleep(2500);
		assertFalse((Boolean) ReflectionHelpers.getField(main, "isExit"));
	}

	@Test
	public void aboutShowsVersionAndBothReturnToMain() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textView3)).getText().toString());
		// The return image on each screen must launch MainActivity and finish the screen it sits
		// on.
		about.findViewById(R.id.imageReturn).performClick();
		assertEquals(MainActivity.class.getName(), started(about));
		assertTrue(about.isFinishing());

		RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		recommend.findViewById(R.id.imageReturn).performClick();
		assertEquals(MainActivity.class.getName(), started(recommend));
		assertTrue(recommend.isFinishing());
	}

	@Test
	public void cPhoneActivityAsksToDeleteNamedPackage() {
		Intent intent = new Intent(app, cPhoneActivity.class)
				.putExtra(cPhoneActivity.TAG_CMD_INSTALL, cPhoneActivity.CMD_INSTALL)
				.putExtra(cPhoneActivity.TAG_VALUE_INSTALL, "com.example.game");
		// Only create() is run, because the activity acts and finishes from onCreate with the
		// extras it is given.
		cPhoneActivity activity = Robolectric.buildActivity(cPhoneActivity.class, intent).create().get();
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// The delete request names the package from TAG_VALUE_INSTALL as a package: URI. The same
		// launch must start no service.
		assertEquals("package:com.example.game", delete.getDataString());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cPhoneActivityStartsServiceOrOpensMain() {
		// With no cPhoneService in the running list, the activity starts it with param "0" and a
		// screen string of five numbers joined by '*', then finishes.
		cPhoneActivity first = Robolectric.buildActivity(cPhoneActivity.class).create().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(cPhoneService.class.getName(), service.getComponent().getClassName());
		assertEquals("0", service.getStringExtra("param"));
		// The screen string is also the failure message, so a mismatch shows what was sent.
		assertTrue(service.getStringExtra("screen"), service.getStringExtra("screen").matches("\\d+\\*\\d+\\*\\d+\\*\\d+\\*\\d+"));
		assertTrue(first.isFinishing());

		// Lists cPhoneService as running in the ActivityManager shadow. The second launch then
		// opens MainActivity and starts nothing.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, "com.galsadex.cPhoneTool.service.cPhoneService");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		cPhoneActivity second = Robolectric.buildActivity(cPhoneActivity.class).create().get();
		assertEquals(MainActivity.class.getName(), started(second));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
