/*
 * Opens the app's private CUSTOMIZEDATA database and keeps an open cursor over the KILLLIST rows
 * stored for one package. initSQLiteDB then checks whether that package has a receiver for the
 * boot-completed broadcast and, if so, marks the given item enabled. Call close when done, since
 * the cursor and database stay open from construction until then.
 */
package lanbetra.startupmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class ManagerDBUtil {
	public SQLiteDatabase sqliteDatabase;
	public PackageManager packageManager;
	public String packageName;
	public Item item;
	public Activity activity;
	public Cursor cursor;
	public ManagerDBUtil (Activity activity, Item item, String packageName){
		this.activity = activity;
		this.item = item;
		this.packageName=packageName;
		sqliteDatabase = this.activity.openOrCreateDatabase("CUSTOMIZEDATA", Context.MODE_PRIVATE, null);
		// The table is made before the query, as a fresh database has none yet.
		sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS KILLLIST(packageName TEXT,name TEXT)");
		// The package name is passed as a bound argument rather than spliced into the SQL.
		cursor = sqliteDatabase.rawQuery("select * from KILLLIST where packagename = ?", new String[]{String.valueOf(packageName)});
	}
	public void close(){
        cursor.close();
        sqliteDatabase.close();
	}
	/**
	 * Sets item.isEnable to true only on a match and never resets it to false, so an earlier true
	 * value survives a non-matching package.
	 */
	public void initSQLiteDB(PackageManager packageManager){
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS KILLLIST(packageName TEXT,name TEXT)");
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED,null);
        List<ResolveInfo> resolveInfo = packageManager.queryBroadcastReceivers(intent, 0);
        for(ResolveInfo info : resolveInfo){
         	if(info.activityInfo.packageName.equals(packageName)){
        		item.isEnable=true;
        	}
         }
	}

}
