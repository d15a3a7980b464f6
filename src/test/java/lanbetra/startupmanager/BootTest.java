/*
 * Robolectric tests for the boot and shutdown broadcasts and the BootList screen: ringer muting
 * and restoring, the boot-time notification, BootList opening for stopped apps that still run, and
 * BootList refreshing on resume. Settings live in ob_StartupManager, while shutdown_time lives in
 * the app's own preferences file. running() replaces the process list that ActivityManager
 * reports, and setUp starts each test with only this app's process.
 */
package lanbetra.startupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("ob_StartupManager", 0);
	private final SharedPreferences own = app.getSharedPreferences("lanbetra.startupmanager", 0);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	@Before
	public void setUp() {
		running();
	}

	private void broadcast(String action) {
		// Idling the main looper runs the receivers before the caller's assertions.
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The running processes: this app's own, and the given ones. */
	private void running(String... importanceAndPackage) {
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
		processes.add(new RunningAppProcessInfo(app.getPackageName(), 1, new String[] { app.getPackageName() }));
		for (int i = 0; i < importanceAndPackage.length; i += 2) {
			RunningAppProcessInfo info = new RunningAppProcessInfo(importanceAndPackage[i + 1], 1, new String[] { importanceAndPackage[i + 1] });
			info.importance = Integer.parseInt(importanceAndPackage[i]);
			processes.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	@Test
	public void shutdownSilencesTheRingerOnlyWithMuteAndBootRestoresIt() {
		// Advancing the clock 3600 s makes the stored shutdown_time predictable; the plain
		// shutdown leaves the ringer alone and stores no lastMode while mute is off.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3600));
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		broadcast(Intent.ACTION_SHUTDOWN);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertFalse(settings.contains("lastMode"));
		assertEquals(3600, own.getLong("shutdown_time", 0));

		// With mute on, the HTC shutdown action saves VIBRATE as lastMode and silences the ringer;
		// boot then puts VIBRATE back.
		settings.edit().putBoolean("mute", true).commit();
		broadcast(BootBroadcastReceiver.HTC_SHUTDOWN);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, settings.getInt("lastMode", -1));
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void bootPostsTheBootTimeUnlessSwitchedOff() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixing shutdown_time and the clock advance fixes the boot time shown in notification 0.
		own.edit().putLong("shutdown_time", 88).commit();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(95));
		broadcast(BootBroadcastReceiver.HTC_BOOT);
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals(R.drawable.icon2, notification.icon);
		assertEquals("Startup Manager", shadowOf(notification).getContentTitle().toString());
		assertEquals("Boot time 01:10", shadowOf(notification).getContentText().toString());

		notifications.cancelAll();
		// With notification switched off, a later boot posts nothing under id 0.
		settings.edit().putBoolean("notification", false).commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(notifications).getNotification(0));
	}

	private void killList(String packageName) {
		// Creates KILLLIST if needed and stores the package name in both columns.
		SQLiteDatabase db = app.openOrCreateDatabase("CUSTOMIZEDATA", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS KILLLIST(packageName TEXT,name TEXT)");
		db.execSQL("INSERT INTO KILLLIST VALUES(?,?)", new Object[] { packageName, packageName });
		db.close();
	}

	@Test
	public void bootOpensTheBootListWithStoppedAppsStillRunningAsServices() throws Exception {
		Host.install("com.example.alarm", "Alarm", false, true);
		killList("com.example.alarm");
		running(String.valueOf(RunningAppProcessInfo.IMPORTANCE_SERVICE), "com.example.alarm");
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		Thread.sleep(500);
		assertNull(shadowOf(app).getNextStartedActivity());

		settings.edit().putBoolean("enablestartup1", true).commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		Intent[] started = new Intent[1];
		Host.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(BootList.class.getName(), started[0].getComponent().getClassName());
		assertEquals(Arrays.asList("com.example.alarm"), started[0].getStringArrayListExtra("bootList"));
	}

	@Test
	public void bootListDropsStoppedAppsAndOpensDetails() {
		Host.install("com.example.alarm", "Alarm", false, true);
		Host.install("com.example.weather", "Weather", false, true);
		running("300", "com.example.alarm", "300", "com.example.weather");
		Intent intent = new Intent(app, BootList.class).putStringArrayListExtra("bootList",
				new ArrayList<String>(Arrays.asList("com.example.alarm", "com.example.weather")));
		ActivityController<BootList> controller = Robolectric.buildActivity(BootList.class, intent).setup();
		BootList bootList = controller.get();
		ListView list = (ListView) bootList.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());

		running("300", "com.example.weather");
		controller.pause().resume();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(bootList).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.weather", details.getDataString());

		// With nothing running the list is empty and shows the info text; Back is consumed without
		// finishing, and only the exit button finishes the activity.
		running();
		controller.pause().resume();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("All of them have stopped.", ((TextView) bootList.findViewById(R.id.info)).getText().toString());
		assertTrue(bootList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(bootList.isFinishing());
		bootList.findViewById(R.id.exit).performClick();
		assertTrue(bootList.isFinishing());
	}
}
