/*
 * Builds the lists of apps that receive the boot-completed broadcast, split by whether the app's
 * sourceDir starts with "/system". getBroadcast gathers two receiver queries plus the KILLLIST and
 * LIST table contents into a ListItem. getUserList and getSystemList then mark an app disabled
 * when its package appears in KILLLIST, drop apps whose package appears in LIST, sort, remove
 * adjacent duplicates and strip two fixed packages. Both list methods delete entries from the
 * ListItem's all list, so the same ListItem carries those removals into the next call.
 */
package lanbetra.startupmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManagerUtil {
	/**
	 * getSystemList appends to this list and returns it; nothing in this class clears it, so
	 * repeated calls add to the same entries.
	 */
	public List<Item> system = new ArrayList<Item>();
	public Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);

	SharedPreferences sharedPreferences;

	public ListItem getBroadcast() {
		ListItem item = new ListItem();

		item.resolveInfo = SampleTabsDefault.packageManager.queryBroadcastReceivers(intent, 0);
		// The second query uses different flags; the list methods later remove from it every
		// package already found in resolveInfo, so only the extra receivers remain for their
		// second pass.
		item.all = SampleTabsDefault.packageManager.queryBroadcastReceivers(intent, 600);

		SQLiteDatabase sqliteDatabase = SampleTabsDefault.myActivity.openOrCreateDatabase("CUSTOMIZEDATA", Context.MODE_PRIVATE, null);
		sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS KILLLIST(packageName TEXT,name TEXT)");

		Cursor cursor = sqliteDatabase.rawQuery("select * from KILLLIST", null);
		cursor.moveToFirst();
		// Each KILLLIST row becomes a [packageName, name] pair; an empty table yields a
		// zero-length array and the do-while is skipped, since the cursor then has no first row to
		// read.
		item.noRoot = new String[cursor.getCount()][2];
		if (cursor.getCount() > 0) {
			int i = 0;
			do {
				item.noRoot[i][0] = cursor.getString(0);
				item.noRoot[i++][1] = cursor.getString(1);
			} while (cursor.moveToNext());
		}
		cursor.close();

		sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS LIST(packageName TEXT,name TEXT)");//创建表和字段

		cursor = sqliteDatabase.rawQuery("SELECT * FROM LIST ", null);
		cursor.moveToFirst();
		// Only column 0 of each LIST row is copied, so index 1 of every userRoot pair stays null.
		item.userRoot = new String[cursor.getCount()][2];

		if (cursor.getCount() > 0) {
			int i = 0;
			do {
				item.userRoot[i++][0] = cursor.getString(0);
			} while (cursor.moveToNext());
		}

		cursor.close();
		sqliteDatabase.close();

		return item;
	}

	/**
	 * Enabled items come before disabled ones; when both share the same state, names decide, for
	 * example enabled a against disabled b returns -1.
	 */
	Comparator<Item> comparator = new Comparator<Item>() {
		@Override
		public int compare(Item a, Item b) {
			if(!a.isEnable||!b.isEnable){
				if(a.isEnable){
					return -1;
				}else if(b.isEnable){
					return 1;
				}
			}
			// The default-locale Collator orders names by the locale's collation rules instead of
			// raw character codes.
			Collator cmp = Collator.getInstance();
			return cmp.compare(a.name, b.name);
		}
	};
	/**
	 * Ascending componentState. For example, 3 against 5 gives -2, so 3 sorts first.
	 */
	Comparator<Item> comparator1 = new Comparator<Item>() {
		@Override
		public int compare(Item a, Item b) {
			return a.componentState - b.componentState;
		}
	};

	/**
	 * Builds a fresh list of non-system apps; the passed-in ListItem has its all list shortened
	 * while this runs.
	 */
	public List<Item> getUserList(ListItem item, List<Item> system, Context context) {
		sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		boolean isroot = sharedPreferences.getBoolean("isroot", false);
		List<Item> user = new ArrayList<Item>();
		user.clear();
		boolean enable;
		// An app starts enabled and is switched off when its package matches the first column of
		// any KILLLIST row.
		for (int i = 0; i < item.resolveInfo.size(); i++) {
			enable = true;
			for (int j = 0; j < item.noRoot.length; j++) {
				if (item.resolveInfo.get(i).activityInfo.packageName.equals(item.noRoot[j][0])) {
					enable = false;
				}
			}
			if (!item.resolveInfo.get(i).activityInfo.applicationInfo.sourceDir.startsWith("/system")) {
				user.add(new Item(
						item.resolveInfo.get(i).activityInfo.applicationInfo,
						enable,
						item.resolveInfo.get(i).activityInfo.name,
						context));
			}
			// Walking backward keeps indexes still to be checked from shifting as entries are
			// removed; every same-package entry in all is dropped.
			for (int j = item.all.size() - 1; j >= 0; j--) {
				if (item.resolveInfo.get(i).activityInfo.packageName.equals(item.all.get(j).activityInfo.packageName)) {
					item.all.remove(j);
				}
			}
		}
		for (int i = 0; i < item.all.size(); i++) {
			enable = true;
			for (int j = 0; j < item.noRoot.length; j++) {
				if (item.all.get(i).activityInfo.packageName.equals(item.noRoot[j][0])) {
					enable = false;
				}
			}
			if (!item.all.get(i).activityInfo.applicationInfo.sourceDir.startsWith("/system")) {
				user.add(new Item(
						item.all.get(i).activityInfo.applicationInfo,
						enable,
						item.all.get(i).activityInfo.name,
						context));
			}
		}
		// An entry whose package is listed in LIST is removed; the break stops the inner loop
		// because user.get(i) no longer refers to that entry.
		for (int i = user.size() - 1; i >= 0; i--) {
			for (int j = item.userRoot.length - 1; j >= 0; j--) {
				if (user.get(i).applicationInfo.packageName.equals(item.userRoot[j][0])) {
					user.remove(i);
					break;
				}
			}
		}
		// With no stored value this defaults to true, while getSystemList defaults the same key to
		// false.
		boolean isfirst = sharedPreferences.getBoolean("isfirstrun", true);

		// On a first run both isroot branches are identical, so only the su check decides; for
		// example, with /system/bin/su present the sort uses comparator1, otherwise comparator.
		if(isfirst){
			if(isroot){
				if(is_su_exist()){
					System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
					Collections.sort(user, comparator1);
				}else{
					Collections.sort(user, comparator);
				}
			}else {
				if(is_su_exist()){
					System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
					Collections.sort(user, comparator1);
				}else{
					Collections.sort(user, comparator);
				}
			}
		}else if(isroot){
			System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
			Collections.sort(user, comparator1);
		}else{
			Collections.sort(user, comparator);
		}
		// Only neighbouring entries with the same package are merged, and i-- rechecks the same
		// index after a removal; for example, [a, a, b] loses its first a, then a is compared with
		// b and both stay.
		for (int i=0; i<user.size()-1; i++){
			if(user.get(i).applicationInfo.packageName.equals(user.get(i+1).applicationInfo.packageName)){
				user.remove(i);
				i--;
			}
		}
		// Scanning backward removes every entry with this package without skipping the one after a
		// removal.
		for (int j=user.size()-1; j>=0; j--){
			if(user.get(j).applicationInfo.packageName.equals("com.android.vending")){
				user.remove(j);}
		}
		for (int j=user.size()-1; j>=0; j--){
			if(user.get(j).applicationInfo.packageName.equals("com.google.android.youtube")){
				user.remove(j);}
		}
		return user;
	}

	/**
	 * Returns true when any of three fixed su paths exists; an exception raised while checking is
	 * swallowed and leaves the result false.
	 */
	public boolean is_su_exist() {
		boolean type = false;
		try {
			String dataBinSu = "/data/bin/su";
			String systemBinSu = "/system/bin/su";
			String systemXbinSu = "/system/xbin/su";
			File fileSu = new File(dataBinSu);
			if (fileSu.exists() || new File(systemBinSu).exists()
					|| new File(systemXbinSu).exists()) {
				type = true;
			}
		} catch (Exception e) {
		}
		return type;
	}

	/**
	 * Mirrors getUserList but keeps only apps whose sourceDir starts with "/system", adding them
	 * to the shared system field.
	 */
	public List<Item> getSystemList(ListItem item, List<Item> listItem, Context context) {

		sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		boolean isroot = sharedPreferences.getBoolean("isroot", false);
		boolean enable;
		for (int i = 0; i < item.resolveInfo.size(); i++) {
			enable = true;
			for (int j = 0; j < item.noRoot.length; j++) {
				if (item.resolveInfo.get(i).activityInfo.packageName.equals(item.noRoot[j][0])) {
					enable = false;
				}
			}
			if (item.resolveInfo.get(i).activityInfo.applicationInfo.sourceDir.startsWith("/system")) {
				system.add(new Item(
						item.resolveInfo.get(i).activityInfo.applicationInfo,
						enable,
						item.resolveInfo.get(i).activityInfo.name,
						context));
			}
			for (int j = item.all.size() - 1; j >= 0; j--) {
				if (item.resolveInfo.get(i).activityInfo.packageName.equals(item.all.get(j).activityInfo.packageName)) {
					item.all.remove(j);
				}
			}
		}
		for (int i = 0; i < item.all.size(); i++) {
			enable = true;
			for (int j = 0; j < item.noRoot.length; j++) {
				if (item.all.get(i).activityInfo.packageName.equals(item.noRoot[j][0])) {
					enable = false;
				}
			}
			if (item.all.get(i).activityInfo.applicationInfo.sourceDir.startsWith("/system")) {
				system.add(new Item(
						item.all.get(i).activityInfo.applicationInfo,
						enable,
						item.all.get(i).activityInfo.name,
						context));
			}
		}
		for (int i = system.size() - 1; i >= 0; i--) {
			for (int j = item.userRoot.length - 1; j >= 0; j--) {
				if (system.get(i).applicationInfo.packageName.equals(item.userRoot[j][0])) {
					system.remove(i);
					break;
				}
			}
		}
		// Defaulting to false sends a device with no stored value straight to the isroot branch.
		boolean isfirst = sharedPreferences.getBoolean("isfirstrun", false);
		if(isfirst){
			if(isroot){
				if(is_su_exist()){
					System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
					Collections.sort(system, comparator1);
				}else{
					Collections.sort(system, comparator);
				}
			}else {
				if(is_su_exist()){
					System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
					Collections.sort(system, comparator1);
				}else{
					Collections.sort(system, comparator);
				}
			}
		}else if(isroot){
			System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
			Collections.sort(system, comparator1);
		}else{
			Collections.sort(system, comparator);
		}
		for (int i=0; i<system.size()-1; i++){
			if(system.get(i).applicationInfo.packageName.equals(system.get(i+1).applicationInfo.packageName)){
				system.remove(i);
				i--;
			}
		}
		for (int j=system.size()-1; j>=0; j--){
			if(system.get(j).applicationInfo.packageName.equals("com.android.vending")){
				system.remove(j);}
		}
		for (int j=system.size()-1; j>=0; j--){
			if(system.get(j).applicationInfo.packageName.equals("com.google.android.youtube")){
				system.remove(j);}
		}
		return system;
	}
}
