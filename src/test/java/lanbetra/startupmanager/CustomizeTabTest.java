/*
 * Robolectric tests for CustomFragment through the main screen: the add dialog's choices, adding
 * and removing LIST rows, how LIST affects the User tab, and the boot launch. setUp installs two
 * launchable apps and Sync, which has no launcher activity, then moves the pager to page 2 and
 * waits until the Customize list exists.
 */
package lanbetra.startupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTabTest {
	private SampleTabsDefault activity;

	@Before
	public void setUp() throws Exception {
		Host.install("com.example.alarm", "Alarm", false, true);
		Host.install("com.example.weather", "Weather", false, true);
		// Sync has a boot receiver but no launcher activity, so its launch intent is null and the
		// add dialog must omit it.
		Host.install("com.example.sync", "Sync", false, false);
		activity = Host.launch();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		// The Customize page's view does not exist yet when the pager changes, so the test waits
		// for its list.
		Host.waitFor(() -> activity.findViewById(R.id.zcustomize_list) != null);
	}

	private ListView openAddDialog() {
		activity.findViewById(R.id.zcustomize_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (ListView) dialog.findViewById(R.id.listdialog);
	}

	private static List<String> packages(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((ApplicationInfo) adapter.getItem(i)).packageName);
		}
		return names;
	}

	private void add(String packageName) {
		ListView choices = openAddDialog();
		// The position is the package's index among the dialog's choices, and the dialog must be
		// closed after the click.
		choices.performItemClick(null, packages(choices.getAdapter()).indexOf(packageName), 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private List<String> listTable() {
		return Host.rows(activity, "LIST");
	}

	@Test
	public void addsAndRemovesAppsThatTheBootReceiverLaunches() throws Exception {
		add("com.example.alarm");
		add("com.example.weather");
		ListView list = (ListView) activity.findViewById(R.id.zcustomize_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(List.of("com.example.alarm=Alarm", "com.example.weather=Weather"), listTable());

		SampleTabsDefault next = Host.launch();
		List<String> userTab = new ArrayList<String>();
		for (Item item : TestFragment.user) {
			userTab.add(item.applicationInfo.packageName);
		}
		assertTrue(userTab.contains("com.example.sync"));
		assertFalse(userTab.contains("com.example.alarm"));
		assertFalse(userTab.contains("com.example.weather"));
		next.finish();

		// Tapping row 0's button removes alarm, leaving weather as the only LIST row.
		list.getAdapter().getView(0, null, list).findViewById(R.id.check).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(List.of("com.example.weather=Weather"), listTable());

		Application app = RuntimeEnvironment.getApplication();
		// Activities started earlier are drained, so after the boot broadcast the queue holds only
		// what boot launched: exactly one activity, from weather.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.weather", started.getComponent().getPackageName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void addDialogLeavesOutListedAppsAndAppsWithoutLaunchIntent() throws Exception {
		List<String> choices = packages(openAddDialog().getAdapter());
		assertTrue(choices.contains("com.example.alarm"));
		assertFalse(choices.contains("com.example.sync"));
		ShadowDialog.getLatestDialog().dismiss();
		add("com.example.alarm");
		choices = packages(openAddDialog().getAdapter());
		assertFalse(choices.contains("com.example.alarm"));
		assertTrue(choices.contains("com.example.weather"));
	}
}
