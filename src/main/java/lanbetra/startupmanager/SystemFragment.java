/*
 * Shows a list of apps' broadcast receivers and lets the user switch each one on or off with the
 * package manager's "pm" command run through "su", or a long-press menu. initData clears the
 * static system list and starts MyTask1, which fills the list in the background and then sets a
 * FragmentAdapter whose rows are built by MyView. A toggle stores the item in optionView and the
 * pre-command state in componentState, writes the command to a root shell, then sendMessage waits
 * 2000 ms and posts message 1. The handler then shows a toast, updates the KILLLIST table when not
 * rooted, flips isEnable and refreshes the list.
 */
package lanbetra.startupmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

public final class SystemFragment extends Fragment
{
	/**
	 * Preferences file named after the app's package. Rows and the handler read "isroot" and
	 * "isfirstrun" from it.
	 */
	SharedPreferences sharedPreferences;
	public PackageManager packageManager;
	/**
	 * Bundle key under which mContent is saved and restored across recreation.
	 */
	private final String KEY_CONTENT = "SystemFragment:Content";
	/**
	 * Set in onCreateView, so it points at the latest instance whose view was created.
	 */
	public static SystemFragment myFragment ;
    /**
     * Length 2, but only index 1 is ever filled, by MyTask1.
     */
    private ListViewItem[] listViewItem;
	private ListView listViewsystem;
	ProgressDialog myDialog;
	/**
	 * Item of the latest toggle, set by resetApp and read by the handler when message 1 arrives.
	 */
	Item optionView;
	/**
	 * Component state read by the latest click or menu action before the pm command runs, so it
	 * holds the old state.
	 */
	int componentState;
	boolean preFocus;
	/**
	 * FORM and TO pair up for the long-press menu's SimpleAdapter: the image under KEY1 goes to
	 * linkIcon and the title under KEY2 goes to linkName.
	 */
	private final String FORM[] = { "KEY1", "KEY2" };
	private final int TO[] = { R.id.linkIcon, R.id.linkName };
    private LayoutInflater layoutInflater;
	/**
	 * Static, so every instance shares it. FragmentAdapter reads it directly rather than keeping a
	 * copy.
	 */
	public static List<Item> system = new ArrayList<Item>();
	/**
	 * The content argument is ignored, so mContent starts empty.
	 */
	public static SystemFragment newInstance(String content)
	{
		SystemFragment fragment = new SystemFragment();
		return fragment;
	}
    private String mContent = "";
    ManagerUtil util;
    ListItem item;
    MyTask1 myTask1;
    Tracker mTracker = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT))
        {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
        // getActivity must be non-null here, which holds once the fragment is attached.
        sharedPreferences = getActivity().getSharedPreferences(
                getActivity().getPackageName(), Context.MODE_PRIVATE);
        GoogleAnalytics instance = GoogleAnalytics.getInstance(getActivity().getApplicationContext());
        instance.setDebug(true);
        mTracker = instance.getTracker("UA-XXXXXXXX-X");
    }

    @Override
    public void onStart() {
        // Reported every time the fragment starts; mTracker must already be set by onCreate.
        mTracker.trackView("SystemFragment");
        super.onStart();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.system, container,
				false);
        // The inflater and PackageManager are stored before initData because the row builder and
        // the background task use them.
        myFragment = this;
        this.layoutInflater = inflater;
        packageManager = getActivity().getPackageManager();
		initData(view);
		return view;
	}
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}
	/**
	 * The list view stays without an adapter until MyTask1 finishes. A new task object is needed
	 * on each call because an AsyncTask runs only once.
	 */
	public void initData(View view)
	{
		listViewsystem = (ListView) view.findViewById(R.id.listViewsystem);
		listViewItem = new ListViewItem[2];
		system.clear();
        util = new ManagerUtil();
        item = new ListItem();
        myTask1 = new MyTask1();
        myTask1.execute();

    }
    /**
     * A Handler made without a Looper binds to the thread that builds the fragment, so the toasts
     * and adapter refresh below run there, not on the sleeper thread.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    final String packName = optionView.applicationInfo.packageName;
                    final ManagerDBUtil managerDBUtil = new ManagerDBUtil(
                            getActivity(), optionView, packName);
                    // pre is the item's enabled flag before this toggle. The non-root branch and
                    // the flip below both depend on it.
                    boolean pre = optionView.isEnable;
                    // The handler uses managerDBUtil's cursor and database after this call and
                    // closes both at the end.
                    managerDBUtil.initSQLiteDB(packageManager);
                    boolean isroot = sharedPreferences.getBoolean("isroot", false);
                    if (isroot)
                    {
                        // componentState was read before the command ran. DEFAULT or ENABLED
                        // therefore means the receiver has just been disabled.
                        if (componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                || componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                        {
                            Toast.makeText(getActivity(),
                                    R.string.prohibitionSuccess,
                                    Toast.LENGTH_SHORT).show();
                        } else
                        {
                            Toast.makeText(getActivity(), R.string.openSuccessful,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else
                    {
                        // Without root, KILLLIST records disabled apps: re-enabling deletes the
                        // package's row, and disabling inserts its package name and label.
                        if (!pre)
                        {
                            Toast.makeText(getActivity(),
                                    R.string.openSuccessful, Toast.LENGTH_SHORT).show();
                            // The delete runs only when the cursor holds rows.
                            if (managerDBUtil.cursor.getCount() > 0)
                            {
                                managerDBUtil.sqliteDatabase.execSQL("delete from "
                                        + "KILLLIST" + " where " + "packageName"
                                        + "=?", new Object[] { packName });
                            }
                        } else
                        {
                            ContentValues values = new ContentValues();
                            values.put("packageName", packName);
                            values.put("name", optionView.applicationInfo
                                    .loadLabel(packageManager).toString());
                            managerDBUtil.sqliteDatabase.insert("KILLLIST", null,
                                    values);
                            Toast.makeText(getActivity(),
                                    R.string.prohibitionSuccess,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Flips the flag in both branches: pre true gives false, and pre false gives
                    // true.
                    optionView.isEnable = (pre == true) ? false : true;
                    managerDBUtil.cursor.close();
                    managerDBUtil.sqliteDatabase.close();
            }
            ((FragmentAdapter) listViewsystem.getAdapter()).notifyDataSetChanged();
        }
    };
    /**
     * Waits 2000 ms on a new thread, then posts message 1 to the handler and dismisses the
     * progress dialog that resetApp opened. An interrupt skips both the message and the dismissal.
     */
    public void sendMessage()
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    sleep(2000);
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    if (myDialog != null)
                    {
                        myDialog.dismiss();
                    }
                    myDialog = null;

                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }
	/**
	 * Restyles the row at once from the flag before the toggle. A disabled item turns white with
	 * the plus icon, and an enabled one turns grey with the add icon.
	 */
	public void noRootClick(Item itemnow,TextView textView1,ImageView spinner,int componentState)
	{
		if (!itemnow.isEnable)
		{
			textView1.setTextColor(Color.WHITE);
			spinner.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.startup_plus_button));
		} else
		{
			textView1.setTextColor(0xff8c8c8c);
			spinner.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.startup_add_button));
		}
	}
	/**
	 * Same as noRootClick but decided by the component state read before the command. DEFAULT or
	 * ENABLED turns the row grey with the add icon, since it is about to be disabled.
	 */
	public void hasRootClick(Item itemnow,TextView textView1,ImageView spinner,int componentState)
	{
		if (componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
				|| componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
		{
			textView1.setTextColor(0xff8c8c8c);
			spinner.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.startup_add_button));
		} else
		{
			textView1.setTextColor(Color.WHITE);
			spinner.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.startup_plus_button));
		}
	}
	/**
	 * Returns true if "su" exists at any of the three fixed paths. An exception is swallowed and
	 * the result found so far is returned.
	 */
	public boolean is_su_exist()
	{
        final String su = "su";
        final String[] locations = { "/data/bin/" + su, "/system/bin/" + su,
                "/system/xbin/" + su };
		boolean isexist = false;
		try
		{
			for (String location : locations)
			{
				if (new File(location).exists())
				{
					isexist = true;
				}
			}
		} catch (Exception e)
		{
		}
		return isexist;
	}
	/**
	 * The package is looked up by the name held in textView2. If it is not found, no dialog is
	 * shown.
	 */
	public void getAppInfo(MyView myView)
	{
	    // Four sections, joined with blank lines when the dialog text is set.
	    String appInfoStr[]=new String[4];
		try
		{
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                    myView.textView2.getText().toString(), 0);
			// The label is taken from the row's visible textView1, not reloaded from the package.
			appInfoStr[0] = getString(R.string.za_applicationName) + " " + myView.textView1.getText();
			appInfoStr[0] += "\n\n" +getString(R.string.za_processName)+" " +info.applicationInfo.processName;
            // The second section always names the boot-completed action, whatever receiver the row
            // holds.
            appInfoStr[1] = getString(R.string.main_permission) + " " +"android.intent.action.BOOT_COMPLETED";
            appInfoStr[1] += "\n\n"+  getString(R.string.za_sourceDirectory) + " "+info.applicationInfo.sourceDir;
            appInfoStr[2] = getString(R.string.za_versionCode) + " " + info.versionCode;
			String version = info.versionName;
			if (version != null)
				appInfoStr[2] += "\n" + getString(R.string.za_versionName) + " " + version;
			else
				appInfoStr[2] += "\n" + getString(R.string.za_versionName)+ " " + getString(R.string.unknown);
            // loadDescription returns a CharSequence, hence the cast. A null description falls
            // back to the "unknown" string.
            String description = (String) info.applicationInfo.loadDescription(getActivity().getPackageManager());
            if (description!=null)
            {
                appInfoStr[3] =getString(R.string.za_applicationDescription) + " " +description;
            }else {
                appInfoStr[3] =getString(R.string.za_applicationDescription)+" "+ getString(R.string.unknown)+"\n";
            }
        } catch (NameNotFoundException e)
		{
			return;
		}
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.alertdialog,null);
        builder.setView(layout);
        AlertDialog alertText = builder.create();
        TextView title = (TextView) layout.findViewById(R.id.title);
        alertText.setTitle(myView.textView1.getText().toString());
        alertText.setIcon(myView.imageView.getDrawable());
        title.setText(appInfoStr[0] + "\n\n" +appInfoStr[1]+"\n\n"+appInfoStr[2]+"\n\n"+appInfoStr[3]);
        // The listener is empty, and pressing an AlertDialog button closes it by default.
        alertText.setButton(getResources().getString(R.string.buttonName),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });
        alertText.show();

	}

    /**
     * Loads the receiver list off the main thread. When the fragment is not added, the load is
     * skipped, but onPostExecute still sets an adapter over the cleared list.
     */
    private class MyTask1 extends AsyncTask<Integer, Void, Void>
    {
        @Override
        protected Void doInBackground(Integer... params)
        {
            if (SystemFragment.this.isAdded())
            {
                // Both the receiver data and the shared list are replaced by what ManagerUtil
                // returns.
                item = util.getBroadcast();
                // system is static and shared across instances. initData clears it before this
                // reload.
                system = util.getSystemList(item, system, getActivity());
                listViewItem[1] = new ListViewItem(system, false);
            }
        return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            listViewsystem.setAdapter(new FragmentAdapter());
            super.onPostExecute(aVoid);
        }
    }

	private class FragmentAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return system.size();
		}
		@Override
		public Item getItem(int position)
		{
			return system.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}
        @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is ignored, so every call inflates and binds a new row.
			MyView myView = new MyView();
			return myView.getMyView(system.get(position), false);
		}
	}
	/**
	 * Holds the widgets of one row. getView creates one instance per row. componentState and
	 * optionView are fragment fields shared by all rows, so every click overwrites them.
	 */
	public final class MyView
	{
		ImageView imageView;
		TextView textView1;
		/**
		 * textView2 and textView3 are never added to the layout. They only carry the package and
		 * component names, and getAppInfo reads textView2 to look up the package.
		 */
		TextView textView2;
        TextView textView3;
        ImageView spinner;
		// Enables or disables the receiver component through "pm" in a root shell
		public void resetApp(Item the_item, int componentState)
		{
			String app = "";
			// Each call dismisses any open progress dialog and shows a new, non-cancelable one
			// before running the command.
			boolean isroot = sharedPreferences.getBoolean("isroot", false);
			try
			{
				if (myDialog != null)
				{
					myDialog.dismiss();
				}
				myDialog = new ProgressDialog(getActivity());
				myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				myDialog.setIndeterminate(false);
				myDialog.setCancelable(false);
				myDialog.setMessage(getString(R.string.main_wait));
				myDialog.show();
				// Set before the command so the handler knows which item to update once the
				// message arrives.
				optionView = the_item;
				if (isroot)
				{
					// With root, the current component state decides. A state other than ENABLED
					// or DEFAULT, such as DISABLED, gives "enable"; otherwise "disable".
					if (componentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
							&& componentState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
					{
						app = "enable ";
					} else
					{
						app = "disable ";
					}
                    // For example, package com.example and component com.example.Boot give: pm
                    // disable 'com.example/com.example.Boot'.
                    app = "LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:/system/lib\" pm "
                            + app + shellQuote(the_item.applicationInfo.packageName + "/"
                            + the_item.appName);
				} else
				{
					// Without root, the app's own isEnable flag decides instead of the system
					// state.
					if (the_item.isEnable)
					{
						app = "disable ";
					} else
					{
						app = "enable ";
					}
                    app = "LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:/system/lib\" pm "
                            + app + shellQuote(the_item.applicationInfo.packageName + "/"
                            + the_item.appName);
				}
                try {
                    // If the package is gone, an alert with only a button is shown, but the
                    // command is still sent.
                    packageManager.getApplicationInfo(the_item.applicationInfo.packageName,0);
                }catch(NameNotFoundException e)
                {
                    new AlertDialog.Builder(getActivity())
                            .setPositiveButton(getString(R.string.buttonName),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                        }
                                    })
                            .show();
                }

                // The command is written to the su process's stdin followed by "exit". Output is
                // not read and the process is not waited on.
                Process process = Runtime.getRuntime().exec("su");
				DataOutputStream dos = new DataOutputStream(
						process.getOutputStream());
				dos.writeBytes(app + "\n");
				dos.writeBytes("exit\n");
				dos.flush();
				dos.close();
                // Called on both success and failure, so the dialog is closed and the handler
                // flips isEnable either way.
                sendMessage();
			} catch (Exception e)
			{
                sendMessage();
            }
		}
		/**
		 * Wraps the value in single quotes and turns each ' into '\'' (close, escaped quote,
		 * reopen). For example, a'b becomes 'a'\''b'.
		 */
		private String shellQuote(String value)
		{
			return "'" + value.replace("'", "'\\''") + "'";
		}
		/**
		 * Styles the row from the real component state: not ENABLED or DEFAULT is shown grey with
		 * the add icon, otherwise white with the plus icon.
		 */
		public void setRootView(Item itemnow)
		{
			ComponentName componentName = new ComponentName(
					itemnow.applicationInfo.packageName, itemnow.appName);
			int componentState = getActivity().getPackageManager()
					.getComponentEnabledSetting(componentName);
			if (componentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					&& componentState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
			{
				textView1.setTextColor(0xff8c8c8c);
				spinner.setImageDrawable(getActivity().getResources()
						.getDrawable(R.drawable.startup_add_button));
			} else
			{
				textView1.setTextColor(Color.WHITE);
				spinner.setImageDrawable(getActivity().getResources()
						.getDrawable(R.drawable.startup_plus_button));
			}
		}
		/**
		 * Styles the row from the stored flag: enabled is white with the plus icon, disabled is
		 * grey with the add icon.
		 */
		public void setNoRootView(Item itemnow)
		{
			if (itemnow.isEnable)
			{
				textView1.setTextColor(Color.WHITE);
				spinner.setImageDrawable(getActivity().getResources()
						.getDrawable(R.drawable.startup_plus_button));
			} else
			{
				textView1.setTextColor(0xff8c8c8c);
				spinner.setImageDrawable(getActivity().getResources()
						.getDrawable(R.drawable.startup_add_button));
			}
		}
		/**
		 * Builds one row for the item, binds icon, label and hidden names, and attaches the
		 * toggle, long-press and click listeners. isUserApp is not read.
		 */
		public View getMyView(final Item item, final boolean isUserApp)
		{
			final View convertView = layoutInflater.inflate(R.layout.aa, null);
			imageView = (ImageView) convertView.findViewById(R.id.icon);
            textView1 = (TextView) convertView.findViewById(R.id.text);
            textView2 = new TextView(getActivity());
            textView3 = new TextView(getActivity());
			spinner = (ImageView) convertView.findViewById(R.id.check);
			// For this package while enabled, the toggle is disabled and given the plus
			// background, so the row cannot switch itself off.
			if (item.applicationInfo.packageName.equals("lanbetra.startupmanager")
			        && item.isEnable == true)
			{
				spinner.setEnabled(false);
                spinner.setBackgroundDrawable(getActivity()
						.getResources().getDrawable(R.drawable.startup_plus_button));
			}
			imageView.setImageDrawable(item.applicationInfo.loadIcon(getActivity()
					.getPackageManager()));
			textView1.setText(item.applicationInfo.loadLabel(getActivity()
					.getPackageManager()));
			textView2.setText(item.applicationInfo.packageName);
            textView3.setText(item.appName);
            final boolean isroot = sharedPreferences.getBoolean("isroot", false);
			boolean isfirst = sharedPreferences.getBoolean("isfirstrun", true);
            // On first run both isroot branches are the same, so the style depends only on
            // is_su_exist. Later runs follow the "isroot" preference.
            if (isfirst)
            {
                if (isroot)
                {
                    if (is_su_exist())
                    {
                        setRootView(item);
                    } else
                    {
                        setNoRootView(item);
                    }
                } else
                {
                    if (is_su_exist())
                    {
                        setRootView(item);
                    } else
                    {
                        setNoRootView(item);
                    }
                }
            } else
			{
				if (isroot)
				{
					setRootView(item);
				} else
				{
					setNoRootView(item);
				}
			}

			// Reads the state before the command runs, restyles the row for the expected result,
			// then calls resetApp with that old state.
			spinner.setOnClickListener(new OnClickListener()
			{
                public void onClick(View v)
                {
                    ComponentName componentName = new ComponentName(item.applicationInfo.packageName,item.appName);
                    componentState = getActivity().getPackageManager().getComponentEnabledSetting(componentName);
                    if (!isroot)
                    {
                        noRootClick(item, textView1,
                                spinner, componentState);
                    }else {
                        hasRootClick(item, textView1,
                                spinner, componentState);
                    }
                    resetApp(item, componentState);
                }
			});
			convertView.setTag(this);
			// Long-press opens a custom menu with toggle, info and store entries. The package
			// checked at 478 gets only info and store.
			convertView.setOnLongClickListener(new OnLongClickListener()
			{

				public boolean onLongClick(View v)
				{
					int[] images;
					String[] titles;
					ComponentName componentName = new ComponentName(
							item.applicationInfo.packageName, item.appName);
					componentState = getActivity().getPackageManager()
							.getComponentEnabledSetting(componentName);
					// The first entry's label and icon are picked by the same rule that resetApp
					// uses to choose enable or disable.
					if (isroot)
					{
						titles = new String[] {
								(componentState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && componentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ? getString(R.string.main_enable)
										: getString(R.string.main_disable),
								getString(R.string.za_applicationInfo),
								getString(R.string.za_findinMarket) };
						images = new int[] {
								(componentState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && componentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ? R.drawable.enable
										: R.drawable.disable, R.drawable.info,
								R.drawable.market };
					} else
					{
						titles = new String[] {
								(item.isEnable) ? getString(R.string.main_disable)
										: getString(R.string.main_enable),
								getString(R.string.za_applicationInfo),
								getString(R.string.za_findinMarket) };
						images = new int[] {
								(item.isEnable) ? R.drawable.disable
										: R.drawable.enable, R.drawable.info,
								R.drawable.market };
					}
					boolean min = item.applicationInfo.packageName
							.equals("lanbetra.startupmanager")
							&& item.isEnable == true;
					if (min)
					{
						titles = new String[] { getString(R.string.main_info),
								getString(R.string.za_findinMarket) };
						images = new int[] { R.drawable.info, R.drawable.market };
					}
					// Each map holds an icon id under KEY1 and a title under KEY2, for the
					// SimpleAdapter below.
					List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < titles.length; i++)
					{
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(FORM[0], images[i]);
						map.put(FORM[1], titles[i]);
						mylist.add(map);
					}
					final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
					LayoutInflater factory = getActivity().getLayoutInflater();
					final View view1 = factory.inflate(R.layout.dialog, null);
					// The window content is replaced only after show(), since the AlertDialog sets
					// up its own layout when first shown.
					dlg.show();
					Window window = dlg.getWindow();
					window.setContentView(view1);
					final TextView titletext = (TextView) window.findViewById(R.id.dialogtext);
					ListView listView = (ListView) window.findViewById(R.id.listdialog);
					SimpleAdapter mysimpleadapter = new SimpleAdapter(
							getActivity(), mylist, R.layout.linklist_item, FORM, TO)
					{
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent)
						{
							View view = super.getView(position, convertView, parent);
							if (position % 2 == 0)
							{
							}
							// Sets the dialog title to item.name every time a menu row is built.
							titletext.setText(item.name);
							return view;
						}
					};

					listView.setAdapter(mysimpleadapter);
					listView.setOnItemClickListener(new OnItemClickListener()
					{

						public void onItemClick(AdapterView<?> parent,
								View view,
								int position, long id)
						{
							// When the toggle entry is hidden, positions shift by one so the cases
							// still match: position 0 becomes 1 (info) and 1 becomes 2 (store).
							boolean min = item.applicationInfo.packageName
									.equals("lanbetra.startupmanager")
									&& item.isEnable == true;
							int tag = 0;
							if (min)
							{
								tag = position + 1;
							}else {
                                tag = position;
                            }
							switch (tag)
							{
							// Same steps as the toggle button: read the old state, restyle, run
							// the command, then close the menu.
							case 0:
								ComponentName componentName = new ComponentName(
										item.applicationInfo.packageName,
										item.appName);
								componentState = getActivity().getPackageManager()
										.getComponentEnabledSetting(componentName);
								if (!isroot)
								{
									noRootClick(item, textView1,
											spinner, componentState);
								}else {
                                     hasRootClick(item, textView1,
											spinner, componentState);
								}
                                resetApp(item, componentState);
								dlg.dismiss();
								break;
							case 1:
								getAppInfo((MyView) convertView.getTag());
								dlg.dismiss();
								break;
							case 2:
								// Opens a store search for the package through ACTION_VIEW.
								getActivity().startActivity(
										new Intent(Intent.ACTION_VIEW, Uri
												.parse("http://market.android.com/search?q=pname:"
														+ item.applicationInfo.packageName)));
								dlg.dismiss();
								break;
							default:
								break;
							}
						}
					});
					// Returns false, so the long press is not reported as consumed. The row's
					// click listener below does nothing.
					return false;
				}

			});

			convertView.setOnClickListener(new OnClickListener()
			{

				public void onClick(View v)
				{
				}
			});

			return convertView;
		}

		/**
		 * Reads a process's standard output on its own thread and keeps each non-blank line in
		 * stream until setOver(true) ends the outer loop.
		 */
		class WatchThread extends Thread
		{
			Process p;
			boolean over;
			ArrayList<String> stream;
			public WatchThread(Process p)
			{
				this.p = p;
				this.over = false;
				stream = new ArrayList<String>();
			}
			public void run()
			{
				try
				{
					if (p != null)
					{
						Scanner dis = new Scanner(p.getInputStream());
						while (p != null && over == false)
						{
							while (dis.hasNextLine())
							{
								String tempStream = dis.nextLine();
								// trim() never returns null, so in effect only lines that are
								// empty after trimming are dropped.
								if (tempStream.trim() != null
										&& !tempStream.trim().equals(""))
								{
									stream.add(tempStream);
								}
							}
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			public void setOver(boolean over)
			{
				this.over = over;
			}
			public ArrayList<String> getStream()
			{
				// Returns the same list the thread keeps adding to, not a snapshot.
				return stream;
			}
		}
	}

}
