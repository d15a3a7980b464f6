package lanbetra.startupmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;

/** The host's part in the tests and the start: installed apps, and waiting for the app's tasks. */
public final class Host {
	private Host() {
	}

	/**
	 * Installs an app with a BOOT_COMPLETED receiver named pkg.Boot, under /system/app or
	 * /data/app; a launchable one also gets a launcher activity.
	 */
	public static void install(String pkg, String label, boolean system, boolean launchable) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ShadowPackageManager spm = shadowOf(pm);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = 3;
		info.versionName = "1.3";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.processName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = (system ? "/system/app/" : "/data/app/") + pkg + ".apk";
		spm.installPackage(info);
		ComponentName receiver = new ComponentName(pkg, pkg + ".Boot");
		spm.addReceiverIfNotPresent(receiver);
		spm.addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
		if (launchable) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			spm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			spm.addIntentFilterForActivity(main, filter);
		}
	}

	/** Launches the main screen and waits until the System tab has loaded its list. */
	public static SampleTabsDefault launch() throws Exception {
		final SampleTabsDefault activity = org.robolectric.Robolectric.buildActivity(SampleTabsDefault.class).setup().get();
		waitFor(() -> ((android.widget.ListView) activity.findViewById(R.id.listViewsystem)).getAdapter() != null);
		return activity;
	}

	/** The rows of a CUSTOMIZEDATA table (LIST or KILLLIST), each as packageName=name. */
	public static java.util.List<String> rows(android.content.Context context, String table) {
		java.util.List<String> rows = new java.util.ArrayList<String>();
		android.database.sqlite.SQLiteDatabase db = context.openOrCreateDatabase("CUSTOMIZEDATA", 0, null);
		android.database.Cursor cursor = db.rawQuery("SELECT packageName,name FROM " + table, null);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0) + "=" + cursor.getString(1));
		}
		cursor.close();
		db.close();
		return rows;
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
