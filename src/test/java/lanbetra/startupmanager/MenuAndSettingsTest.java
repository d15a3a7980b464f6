/*
 * Drives the main screen's popup menu and the SettingsActivity list. The menu helper opens the
 * popup through the newmenu view, reads the entries' titles and can tap one; each test then checks
 * the dialog, started activity or chooser intent that the tap produced. Settings rows are tapped
 * by position, and the values they copy into the "ob_StartupManager" preferences are checked,
 * along with a notification that switching a row off must cancel.
 */
package lanbetra.startupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {

	/** Opens the menu and returns its entries' titles; with a position, taps that entry. */
	private static List<String> menu(SampleTabsDefault activity, int tap) {
		// The popup is read as the application's latest popup window, so each call must open a
		// fresh one.
		activity.findViewById(R.id.newmenu).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup entries = (ViewGroup) popup.getContentView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < entries.getChildCount(); i++) {
			// Each entry is expected to be a TextView directly inside the popup's content view, in
			// menu order.
			titles.add(((TextView) entries.getChildAt(i)).getText().toString());
		}
		// A negative position only lists the titles; any tap must also close the popup.
		if (tap >= 0) {
			entries.getChildAt(tap).performClick();
			assertFalse(popup.isShowing());
		}
		return titles;
	}

	@Test
	public void menuEntriesOpenTheirDialogsAndScreens() throws Exception {
		SampleTabsDefault activity = Host.launch();
		// A first launch shows the upgrade dialog, which is dismissed so that the later dialog
		// checks see only the menu's dialogs.
		ShadowDialog.getLatestDialog().dismiss();
		// These positions, 0 to 5, are the ones tapped below.
		assertEquals(List.of("Upgrade", "Settings", "Info", "About", "More apps", "Share"), menu(activity, -1));

		menu(activity, 0);
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade.isShowing());
		assertEquals("Upgrade", shadowOf(upgrade).getTitle().toString());
		upgrade.dismiss();

		menu(activity, 1);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		menu(activity, 2);
		Dialog info = ShadowDialog.getLatestDialog();
		// Tapping this text sends an email through a chooser; the wrapped intent is read from
		// EXTRA_INTENT.
		info.findViewById(R.id.textinifo1).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		// The info dialog's close view shares the about_close id with the about dialog.
		info.findViewById(R.id.about_close).performClick();
		assertFalse(info.isShowing());

		menu(activity, 3);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		about.findViewById(R.id.about_close).performClick();
		assertFalse(about.isShowing());

		menu(activity, 4);
		assertEquals("https://market.android.com/developer?pub=Example+Developer",
				shadowOf(activity).getNextStartedActivity().getDataString());

		menu(activity, 5);
		chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The shared text must end with the app's own package id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + activity.getPackageName()));
	}

	@Test
	public void settingsAreCopiedForTheReceiverAndSwitchingOffCancelsTheNotification() {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification with id 0 is posted first, so that switching notifications off has one to
		// cancel.
		notifications.notify(0, new Notification());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each settings tap is checked here, in preferences that are kept apart from the settings
		// screen's own.
		SharedPreferences copied = context.getSharedPreferences("ob_StartupManager", 0);

		// Position 0 is enablestartup1, 1 is notification and 2 is mute; each tap flips the stored
		// value, so a second tap reverts it.
		settings.getListView().performItemClick(null, 0, 0);
		assertTrue(copied.getBoolean("enablestartup1", false));
		settings.getListView().performItemClick(null, 2, 0);
		assertTrue(copied.getBoolean("mute", false));
		settings.getListView().performItemClick(null, 1, 0);
		assertFalse(copied.getBoolean("notification", true));
		// Turning notifications off must also cancel the posted id 0.
		assertNull(shadowOf(notifications).getNotification(0));

		settings.getListView().performItemClick(null, 1, 0);
		assertTrue(copied.getBoolean("notification", false));
		settings.getListView().performItemClick(null, 0, 0);
		assertFalse(copied.getBoolean("enablestartup1", true));
	}
}
