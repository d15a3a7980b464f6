/*
 * Launches the main screen through Host and checks what it does on its own: its three tabs, the
 * upgrade dialog on a first launch, the timed swap of the promo images, the two-step back key,
 * launch counting and crash reporting. Analytics results are read from the in-memory lists of the
 * Tracker that GoogleAnalytics returns for the app's tracking id. The launch count lives in the
 * "countManager" preferences, and the first-run flag lives in the preferences named after the
 * package.
 */
package lanbetra.startupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void showsThreeTabsAndTheUpgradeDialogOnlyOnTheFirstLaunch() throws Exception {
		SampleTabsDefault activity = Host.launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("User", pager.getAdapter().getPageTitle(0));
		assertEquals("System", pager.getAdapter().getPageTitle(1));
		assertEquals("Customize", pager.getAdapter().getPageTitle(2));
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade.isShowing());
		assertEquals("Upgrade", shadowOf(upgrade).getTitle().toString());
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
		// The flag is cleared off the main thread, so the test waits for it rather than reading it
		// at once.
		Host.waitFor(() -> !prefs.getBoolean("isfirstrun", true));
		Tracker tracker = GoogleAnalytics.getInstance(activity).getTracker("UA-XXXXXXXX-X");
		// Both fragment names must have been recorded as views once the tabs are built.
		assertTrue(tracker.views.contains("TestFrament"));
		assertTrue(tracker.views.contains("SystemFragment"));

		// The first-run flag is now false, so a second launch must not make a new dialog: the
		// latest dialog is still the same object.
		Host.launch();
		assertSame(upgrade, ShadowDialog.getLatestDialog());
	}

	@Test
	public void promoImagesSwapAfterSixSecondsAndOpenTheLink() throws Exception {
		SampleTabsDefault activity = Host.launch();
		View animated = activity.findViewById(R.id.timerad);
		View still = activity.findViewById(R.id.androidcap_ad);
		assertEquals(View.VISIBLE, animated.getVisibility());
		// Advances the main looper's clock six seconds so that the swap posted at launch runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.GONE, animated.getVisibility());
		assertEquals(View.VISIBLE, still.getVisibility());
		still.performClick();
		assertEquals("https://market.android.com/developer?pub=Example+Developer",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backWarnsOnceThenExits() throws Exception {
		SampleTabsDefault activity = Host.launch();
		// The first back press is consumed and only shows a toast; the second press on the same
		// activity finishes it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void countsLaunchesAndStartsAgainAfterAnUpdate() throws Exception {
		// Each launch adds one to "count" in the "countManager" preferences, so two launches give
		// 2.
		Host.launch();
		Host.launch();
		SharedPreferences counts = RuntimeEnvironment.getApplication().getSharedPreferences("countManager", 0);
		assertEquals(2, counts.getInt("count", 0));
		// Raising the installed versionCode to 7 makes the next launch start the count again at 1
		// and store 7.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("lanbetra.startupmanager").versionCode = 7;
		Host.launch();
		assertEquals(1, counts.getInt("count", 0));
		assertEquals(7, counts.getInt("versionCode", 0));
	}

	@Test
	public void reportsUncaughtExceptionsWithTheFullStackTrace() throws Exception {
		// The default handler is process-wide, so it is saved and put back in finally for the
		// tests that follow.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// Collects whatever the app's reporter hands on, which shows that the reporter chains to
		// the handler it found.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			Host.launch();
			// Two launches must still give one report and one hand-on per crash, so a second
			// launch must not stack another reporter on the first.
			SampleTabsDefault activity = Host.launch(); // made again, as on a rotation
			List<String> reported = GoogleAnalytics.getInstance(activity).getTracker("UA-XXXXXXXX-X").exceptions;
			int count = reported.size();
			Exception crash = new RuntimeException("outer", new IllegalStateException("inner"));
			// Calls the handler directly on this thread, which avoids a real crash and the
			// thread's death.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(count + 1, reported.size());
			String description = reported.get(reported.size() - 1);
			// The description must hold the printed stack trace: the outer exception's text, its
			// cause line and a frame of this test method, not only a short class name.
			assertTrue(description.startsWith("java.lang.RuntimeException: outer"));
			assertTrue(description.contains("Caused by: java.lang.IllegalStateException: inner"));
			assertTrue(description.contains("at lanbetra.startupmanager.MainScreenTest.reportsUncaught"));
			assertEquals(1, handedOn.size());
			assertSame(crash, handedOn.get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
