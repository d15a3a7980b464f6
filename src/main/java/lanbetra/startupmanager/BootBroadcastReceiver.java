/*
 * Reacts to shutdown and boot broadcasts, the QUICKBOOT actions included. On shutdown it can save
 * the ringer mode and silence the phone, then records the uptime. On boot it shows a notification
 * and launches each package in the LIST table. A background thread then polls running processes
 * for up to 10 seconds to end those in the KILLLIST table, and when settings allow it hands any
 * that still run as services to BootList. When the mute flag is on, the ringer mode saved at
 * shutdown is restored on boot.
 */
package lanbetra.startupmanager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BootBroadcastReceiver extends BroadcastReceiver {

	public static final String HTC_BOOT = "android.intent.action.QUICKBOOT_POWERON";
	public static final String HTC_SHUTDOWN = "android.intent.action.QUICKBOOT_POWEROFF";
	/**
	 * Preferences named after the package. They are assigned at the start of every onReceive,
	 * before onShutdown or the kill thread reads them.
	 */
	SharedPreferences sharedPreferences_pre;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(final Context context, Intent BootIntent) {
		String action = BootIntent.getAction();
		sharedPreferences_pre = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences("ob_StartupManager", Context.MODE_PRIVATE);

		final AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (action.equals(Intent.ACTION_SHUTDOWN)
				|| HTC_SHUTDOWN.equals(action)) {
			if (sharedPreferences.getBoolean("mute", false)) {
				// commit writes synchronously, so the saved mode reaches storage before the ringer
				// is silenced and the phone goes down.
				sharedPreferences
						.edit()
						.putInt("lastMode", audio.getRingerMode())
						.commit();
				audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}

			onShutdown(context);
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)
				|| HTC_BOOT.equals(action)) {
			new Notifi(context).showNotification(context);
			// 启动锁定应用
			SQLiteDatabase sqliteDatabase = context.openOrCreateDatabase(
					"CUSTOMIZEDATA", Context.MODE_PRIVATE, null);
			// CREATE TABLE IF NOT EXISTS lets the query run when the table has never been created,
			// in which case it simply returns no rows.
			sqliteDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS LIST(packageName TEXT,name TEXT)");
			Cursor cursor = sqliteDatabase.rawQuery(
					"SELECT packageName,name FROM LIST", null);
			cursor.moveToFirst();
			PackageManager pm = context.getPackageManager();

			if (cursor.getCount() > 0) {
				while (!cursor.isAfterLast()) {
					// A failure for one row is logged, and the loop moves on to the next package.
					try {
						Intent intent = pm.getLaunchIntentForPackage(cursor
								.getString(0));
						if (intent != null) {
							// A receiver's context is not an activity, so starting one from it
							// needs FLAG_ACTIVITY_NEW_TASK.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					} catch (Exception e) {
						Log.d("w", e.getMessage());
					}
					cursor.moveToNext();
				}
			}
			cursor.close();

			// 关闭后台程序
			final long startTime = System.currentTimeMillis();
			// Maps package to name. A package listed twice keeps a single entry, holding the last
			// row read.
			final Hashtable<String, String> packageName = new Hashtable<String, String>();

			sqliteDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS KILLLIST(packageName TEXT,name TEXT)");
			cursor = sqliteDatabase.rawQuery(
					"SELECT packageName,name FROM KILLLIST", null);
			cursor.moveToFirst();
			sqliteDatabase.close();
			if (cursor.getCount() > 0) {
				while (!cursor.isAfterLast()) {
					packageName
							.put(cursor.getString(0), cursor.getString(1));
					cursor.moveToNext();
				}
			}
			cursor.close();
			final ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			new Thread() {
				// Deadline in milliseconds, measured from startTime, which is taken before the
				// thread starts.
				long time = 10000;

				@Override
				public void run() {
					if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR_MR1) {
						final ArrayList<String> list = new ArrayList<String>();
						while (true) {
							List<RunningAppProcessInfo> processInfo = am
									.getRunningAppProcesses();
							// In each process, only the first listed package found in the table is
							// handled; the break then moves on to the next process.
							for (RunningAppProcessInfo info : processInfo) {
								for (int i = 0; i < info.pkgList.length; i++) {
									if (packageName
											.containsKey(info.pkgList[i])) {
										// A match running as a service is recorded for BootList
										// and dropped from the table. Any other match gets
										// restartPackage and stays in the table, so polling
										// continues for it until the table empties or the 10
										// seconds pass.
										if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR_MR1
												&& info.importance == RunningAppProcessInfo.IMPORTANCE_SERVICE) {
											list.add(info.pkgList[i]);
											packageName.remove(info.pkgList[i]);
										} else {
											am.restartPackage(info.pkgList[i]);
										}
										break;
									}
								}
							}
							// 关闭所有要关闭的程序 然后 退出线程
							boolean isEnd = packageName.size() == 0;
							// 10秒后无法关闭 退出线程
							isEnd |= System.currentTimeMillis() - startTime > time;
							if (isEnd) {
								if (list.size() != 0) {
									if (context
											.getSharedPreferences(
													"ob_StartupManager",
													Context.MODE_PRIVATE)
											.getBoolean("enablestartup1", false)) {
										// The root flag is read from the package-named
										// preferences, not from ob_StartupManager.
										boolean isroot = sharedPreferences_pre
												.getBoolean("isroot", false);
										if (!isroot) {
											Intent bootListIntent = new Intent(context,
													BootList.class);
											bootListIntent.putStringArrayListExtra(
													"bootList", list);
											bootListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(bootListIntent);

										}
									}
								}
								return;
							}
							try {
								// Polls every 100 ms, so about 100 passes fit into the 10-second
								// window.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						while (true) {
							List<RunningAppProcessInfo> processInfo = am
									.getRunningAppProcesses();
							for (RunningAppProcessInfo info : processInfo) {
								for (int i = 0; i < info.pkgList.length; i++) {
									if (packageName
											.containsKey(info.pkgList[i])) {
										// 杀应用
										am.restartPackage(info.pkgList[i]);
										// In this branch every match is restarted and removed at
										// once, whatever its importance, and polling runs every 33
										// ms.
										packageName.remove(info.pkgList[i]);
									}
								}
							}
							// 关闭所有要关闭的程序 然后 退出线程
							boolean isEnd = packageName.size() == 0;
							// 10秒后无法关闭 退出线程
							isEnd |= System.currentTimeMillis() - startTime > time;
							if (isEnd) {
								return;
							}
							try {
								Thread.sleep(33);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
				}
			}.start();
			// Runs right after the thread starts, without waiting for it to finish. lastMode falls
			// back to normal if no shutdown saved one.
			if (sharedPreferences.getBoolean("mute", false)) {
				audio.setRingerMode(sharedPreferences.getInt("lastMode",
						AudioManager.RINGER_MODE_NORMAL));
			}

		}
	}

	private void onShutdown(Context context) {
		// Seconds since boot, so the stored value is the uptime reached at shutdown.
		long shutdown = SystemClock.elapsedRealtime() / 1000;
		sharedPreferences_pre.edit().putLong("shutdown_time", shutdown).commit();
	}
}
