/*
 * Lists the packages handed over in the bootList extra, each with its label and icon, and opens a
 * package's system details page when its row is tapped. Each resume drops entries whose package no
 * longer appears in any running process, so the list shrinks as the user stops them. Once none
 * remain, an info text is shown. Key presses are consumed, so the exit button is what closes the
 * screen.
 */
package lanbetra.startupmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BootList extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Rows shown, pruned in onResume. Adapter positions and the click handler both index this
	 * list.
	 */
	List<Item> bootItem;
	ListViewItem listAdapter;
	PackageManager pm;
	ActivityManager am;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bootlist);
		ListView listView = (ListView) this.findViewById(R.id.listView);
		pm = this.getPackageManager();
		am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Expects the extra to be present, as BootBroadcastReceiver supplies it when starting this
		// activity.
		List<String> bootList = this.getIntent().getStringArrayListExtra("bootList");
		bootItem = new ArrayList<Item>();
		for (int i = 0; i < bootList.size(); i++) {
			// Item here is the inner class below, which shadows the top-level Item in this
			// package. Its constructor needs pm, which is set just above.
			Item item = new Item(bootList.get(i));
			bootItem.add(item);
		}
		listAdapter = new ListViewItem();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		Button button = (Button) this.findViewById(R.id.exit);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BootList.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key press, the back key included.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		List<RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
		// Walks backward so that removing index j does not shift entries still to be checked.
		for (int j = bootItem.size() - 1; j >= 0; j--) {
			boolean isFind = false;
			for (int k = 0; k < processInfo.size(); k++) {
				for (int i = 0; i < processInfo.get(k).pkgList.length; i++) {
					if (bootItem.get(j).packageName
							.equals(processInfo.get(k).pkgList[i])) {
						isFind = true;
						break;
					}
				}
				if (isFind)
					break;
			}
			if (!isFind) {
				Log.d("w", bootItem.get(j).packageName);

				bootItem.remove(j);
			}
		}
		if (bootItem.size() == 0) {
			TextView text = (TextView) this.findViewById(R.id.info);
			text.setText(R.string.bootlist_infos);
		}
		listAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Above API 8 the public settings action is used with a package URI. Older systems get the
		// settings component directly, with the package in the pkg extra.
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO) {
			Intent intent = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri
					.fromParts("package", bootItem.get(position).packageName,
							null);
			intent.setData(uri);
			startActivity(intent);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			i.putExtra("pkg", bootItem.get(position).packageName);
			startActivity(i);
		}
	}

	/**
	 * Inside BootList this inner adapter is used, not the top-level ListViewItem of the same name.
	 * It reads bootItem directly, so its count follows the pruning in onResume.
	 */
	class ListViewItem extends BaseAdapter {

		public ListViewItem() {
		}

		@Override
		public int getCount() {
			return bootItem.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; callers look up the data in bootItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewgroup) {
			// Builds a new row on every call without reusing convertView. Each row holds a 30x30
			// icon, a bold label that takes the remaining width through weight 1, and a 30x30
			// arrow.
			ImageView imageView;
			LinearLayout l = new LinearLayout(BootList.this);
			l.setPadding(6, 6, 6, 6);
			l.setOrientation(LinearLayout.HORIZONTAL);
			ImageView iv = new ImageView(BootList.this);
			iv.setImageDrawable(bootItem.get(position).icon);
			l.addView(iv, 30, 30);
			TextView text = new TextView(BootList.this);
			text.setPadding(5, 0, 0, 0);
			text.setText(bootItem.get(position).appName);
			text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			text.setTextSize(18);
			text.setSingleLine(true);
			text.setTextColor(Color.parseColor("#a8e7ef"));
			text.setGravity(Gravity.CENTER_VERTICAL);
			l.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 1F));
			imageView = new ImageView(BootList.this);
			imageView.setBackgroundResource(R.drawable.arrows);
			l.addView(imageView, 30, 30);
			return l;
		}
	}

	class Item {
		String packageName;
		String appName;
		Drawable icon;

		public Item(String packageName) {
			this.packageName = packageName;
			// If the package is not found, the stack trace is printed and appName and icon stay
			// null.
			try {
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				appName = pi.applicationInfo.loadLabel(pm).toString();
				icon = pi.applicationInfo.loadIcon(pm);
				if (appName == null)
					appName = "Unkown";
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
