/*
 * Robolectric tests for the main screen's User and System tabs: toggling an app's boot state with
 * and without root, the long-press menus, the app info dialog and Disable all, plus one KILLLIST
 * lookup. setUp installs three fake apps through Host; each test writes the preferences and then
 * launches, and the helpers find a row by package name and wait for the asynchronous work to show
 * its toast.
 */
package lanbetra.startupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTabsTest {
	private SampleTabsDefault activity;

	@Before
	public void setUp() {
		// Alarm and Weather install under /data/app as user apps and Phone under /system/app; all
		// three get a BOOT_COMPLETED receiver named pkg.Boot and a launcher activity.
		Host.install("com.example.alarm", "Alarm", false, true);
		Host.install("com.example.weather", "Weather", false, true);
		Host.install("com.example.phone", "Phone", true, true);
	}

	private void launch(boolean root) throws Exception {
		// Written before the activity is built so that it reads them when it starts; isroot
		// selects which of the two toggle behaviours tested below applies.
		RuntimeEnvironment.getApplication().getSharedPreferences("lanbetra.startupmanager", 0).edit()
				.putBoolean("isfirstrun", false).putBoolean("isroot", root).commit();
		activity = Host.launch();
	}

	private View row(int listId, String packageName) {
		// Builds a fresh view for the matching adapter position through getView instead of using
		// an on-screen child, and fails with AssertionError when the package is absent.
		ListView list = (ListView) activity.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Item) adapter.getItem(i)).applicationInfo.packageName.equals(packageName)) {
				return adapter.getView(i, null, list);
			}
		}
		throw new AssertionError(packageName + " not listed");
	}

	private List<String> killList() {
		return Host.rows(activity, "KILLLIST");
	}

	/** Taps the row's button, checks the wait dialog, and waits for the toast. */
	private void toggle(int listId, String packageName, String toast) throws Exception {
		ShadowToast.reset();
		View row = row(listId, packageName);
		// The tap starts the work; the ProgressDialog must be showing right after it, before the
		// toast arrives.
		row.findViewById(R.id.check).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// Waiting for the wait dialog to close keeps a following toggle from seeing this run's
		// dialog or toast.
		Host.waitFor(() -> !wait.isShowing());
	}

	private int buttonImage(View row) {
		// getCreatedFromResId tells which drawable resource the button currently shows.
		return shadowOf(((ImageView) row.findViewById(R.id.check)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void togglesWithoutRootKeepTheStateInKillList() throws Exception {
		// Without root, stopping writes a packageName=name row to KILLLIST and turns the button
		// into startup_add_button; allowing deletes the row, and the system app Phone behaves the
		// same.
		launch(false);
		toggle(R.id.listViewuser, "com.example.alarm", "Stopped at boot");
		assertEquals(List.of("com.example.alarm=Alarm"), killList());
		View row = row(R.id.listViewuser, "com.example.alarm");
		assertEquals(R.drawable.startup_add_button, buttonImage(row));
		toggle(R.id.listViewuser, "com.example.alarm", "Allowed at boot");
		assertEquals(List.of(), killList());

		toggle(R.id.listViewsystem, "com.example.phone", "Stopped at boot");
		assertEquals(List.of("com.example.phone=Phone"), killList());
		toggle(R.id.listViewsystem, "com.example.phone", "Allowed at boot");
		assertEquals(List.of(), killList());
	}

	@Test
	public void togglesWithRootFollowTheComponentState() throws Exception {
		// With root, the button starts as startup_plus_button and stopping leaves KILLLIST empty.
		launch(true);
		View row = row(R.id.listViewuser, "com.example.alarm");
		assertEquals(R.drawable.startup_plus_button, buttonImage(row));
		toggle(R.id.listViewuser, "com.example.alarm", "Stopped at boot");
		assertEquals(List.of(), killList());
		// The receiver is disabled directly in the package manager, and the rebuilt row then shows
		// startup_add_button, so with root the button follows the component state.
		activity.getPackageManager().setComponentEnabledSetting(
				new ComponentName("com.example.alarm", "com.example.alarm.Boot"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		row = row(R.id.listViewuser, "com.example.alarm");
		assertEquals(R.drawable.startup_add_button, buttonImage(row));
		toggle(R.id.listViewuser, "com.example.alarm", "Allowed at boot");
	}

	/** Long-presses the row as the list shows it. */
	private ListView longPress(int listId, String packageName) {
		// One second of main-looper time lets the list lay out its children before they are
		// searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = (ListView) activity.findViewById(listId);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child index i stands for adapter position firstVisible + i, which maps the on-screen
			// child back to its Item.
			if (((Item) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).applicationInfo.packageName.equals(packageName)) {
				row = list.getChildAt(i);
			}
		}
		// The long click goes to the real child view, since a view built by getView is not
		// attached to the list.
		row.performLongClick();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listdialog);
	}

	private static List<String> entries(ListView menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View entry = menu.getAdapter().getView(i, null, menu);
			titles.add(((TextView) entry.findViewById(R.id.linkName)).getText().toString());
		}
		return titles;
	}

	@Test
	public void longPressMenusOfAnAppAndOfThisAppsOwnEntry() throws Exception {
		launch(false);
		ListView menu = longPress(R.id.listViewuser, "com.example.alarm");
		assertEquals(List.of("Disable", "Uninstall", "App info", "Find in market"), entries(menu));
		menu.performItemClick(null, 1, 0);
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.alarm", uninstall.getDataString());
		menu = longPress(R.id.listViewuser, "com.example.alarm");
		menu.performItemClick(null, 3, 0);
		assertEquals("http://market.android.com/search?q=pname:com.example.alarm",
				shadowOf(activity).getNextStartedActivity().getDataString());

		menu = longPress(R.id.listViewuser, "lanbetra.startupmanager");
		assertEquals(List.of("Uninstall", "App info", "Find in market"), entries(menu));
		menu.performItemClick(null, 0, 0);
		assertEquals("package:lanbetra.startupmanager", shadowOf(activity).getNextStartedActivity().getDataString());

		menu = longPress(R.id.listViewsystem, "com.example.phone");
		assertEquals(List.of("Disable", "App info", "Find in market"), entries(menu));
		menu.performItemClick(null, 2, 0);
		assertEquals("http://market.android.com/search?q=pname:com.example.phone",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void appInfoShowsThePackagesDetails() throws Exception {
		launch(false);
		// Position 2 is App info; the dialog title is the label, and its text lists the process,
		// the boot permission, the source dir and the version code 3 and name 1.3 that
		// Host.install set.
		longPress(R.id.listViewuser, "com.example.alarm").performItemClick(null, 2, 0);
		ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Alarm", info.getTitle().toString());
		TextView text = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title);
		assertEquals("Name: Alarm\n\nProcess: com.example.alarm\n\nPermission: android.intent.action.BOOT_COMPLETED"
				+ "\n\nSource: /data/app/com.example.alarm.apk\n\nVersion code: 3\nVersion name: 1.3"
				+ "\n\nDescription: unknown\n", text.getText().toString());
	}

	@Test
	public void disableAllStopsEveryEnabledUserAppButThisOne() throws Exception {
		// Disable all asks for confirmation and then writes both user apps to KILLLIST, leaving
		// this app out; a second run finds nothing left to stop and KILLLIST keeps its 2 rows.
		launch(false);
		activity.findViewById(R.id.btnuser_disall).performClick();
		// Reset before confirming, so waitFor sees only the toast from this run.
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("All user apps are stopped at boot", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("com.example.alarm=Alarm", "com.example.weather=Weather"), killList());

		activity.findViewById(R.id.btnuser_disall).performClick();
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No app to stop", ShadowToast.getTextOfLatestToast());
		assertEquals(2, killList().size());
	}

	@Test
	public void disableAllAfterAnAppIsUninstalledShowsANoticeAndGoesOn() throws Exception {
		launch(false);
		// Weather is removed from the package manager after the tab has loaded it, yet Disable all
		// still writes both rows and then shows a notice with an OK button.
		shadowOf(activity.getPackageManager()).removeReceiver(new ComponentName("com.example.weather", "com.example.weather.Boot"));
		shadowOf(activity.getPackageManager()).removePackage("com.example.weather");
		activity.findViewById(R.id.btnuser_disall).performClick();
		android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("All user apps are stopped at boot", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("com.example.alarm=Alarm", "com.example.weather=Weather"), killList());
		android.app.AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals("OK", notice.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void aKillListRowIsLookedUpOnAFreshDatabase() {
		// The activity is built but not set up, serving only as a Context; on a fresh database the
		// lookup for alarm returns a cursor with zero rows.
		ManagerDBUtil util = new ManagerDBUtil(org.robolectric.Robolectric.buildActivity(BootList.class).get(), null, "com.example.alarm");
		assertEquals(0, util.cursor.getCount());
		util.close();
	}
}
