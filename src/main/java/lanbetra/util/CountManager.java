package lanbetra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Counts the launches of the installed version in a private preferences file, and starts the
 * count again when the app has been updated to another versionCode.
 */
public class CountManager {
	private static final String PREFS = "countManager";
	private static final String COUNT = "count";
	private static final String VERSION_CODE = "versionCode";
	private static CountManager instance;
	private Context context;

	private CountManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns the one shared instance, bound to the application context of the caller.
	 */
	public static synchronized CountManager getCountInstance(Context context) {
		if (instance == null) {
			instance = new CountManager(context.getApplicationContext());
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Counts this launch. */
	public void updateCountProductData() {
		SharedPreferences preferences = preferences();
		preferences.edit().putInt(COUNT, preferences.getInt(COUNT, 0) + 1).commit();
	}

	/** When the installed versionCode differs from the stored one, the count starts again. */
	public void checkUpdateAlertRotation() {
		int versionCode;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		SharedPreferences preferences = preferences();
		if (preferences.getInt(VERSION_CODE, -1) != versionCode) {
			preferences.edit().putInt(VERSION_CODE, versionCode).putInt(COUNT, 0).commit();
		}
	}
}
