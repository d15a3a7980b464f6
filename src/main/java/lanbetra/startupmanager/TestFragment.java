/*
 * Lists app components, each an Item carrying an applicationInfo and a component name in appName,
 * and switches each between enabled and disabled by writing a quoted "pm enable" or "pm disable"
 * command for package/component to an su shell. The "isroot" preference decides whether the
 * direction and the row's look come from the state PackageManager reports for the component or
 * from the Item's own isEnable flag. A row toggle goes through MyView.resetApp, which stores the
 * Item in optionView and calls sendMessage. About three seconds later the handler updates the
 * KILLLIST table through ManagerDBUtil, flips isEnable, shows a toast and refreshes the list. The
 * disable-all button asks for confirmation, then MyTask walks the static user list on a background
 * thread and calls resetApp1 for each chosen Item. The static user list, optionView,
 * componentState and the two progress dialogs are shared by all of these paths.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

/**
 * Rows are built by the inner MyView class, whose listeners call back into the fragment's toggle,
 * dialog and message methods.
 */
public final class TestFragment extends Fragment {
    /**
     * Bundle key under which mContent is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    /**
     * Static handle to the fragment, set to the most recent instance each time onCreateView runs.
     */
    public static TestFragment myFragment;
    /**
     * Static list shared by the adapter, the toggle paths and MyTask, all of which index into it
     * directly; initData empties it and then replaces it with the list returned by getUserList.
     */
    public static List<Item> user = new ArrayList<Item>();
    /**
     * FORM and TO are parallel arrays: the map key "KEY1" (an icon resource id) is bound to
     * R.id.linkIcon and "KEY2" (a label) to R.id.linkName in each row of the long-press menu.
     */
    private final String[] FORM = { "KEY1", "KEY2"};
    private final int[] TO = { R.id.linkIcon, R.id.linkName };
    Tracker mTracker = null;
    ListItem item;
    ManagerUtil util;
    private LayoutInflater layoutInflater;
    private ListView listViewuser;
    /**
     * Two slots are allocated, but only index 0 is filled, with the current user list.
     */
    private ListViewItem[] listViewItem;
    public PackageManager packageManager;
    Button btnDisAll;
    /**
     * The Item being toggled right now. resetApp and MyTask set it before a command is sent, and
     * both the handler and resetApp1 read it afterwards for the database step, so it must be set
     * before either runs.
     */
    Item optionView;
    /**
     * Spinner for a single-row toggle. sendMessage's thread dismisses it and then sets it back to
     * null.
     */
    ProgressDialog myDialog;
    /**
     * Last component state read by a row click or menu action. The handler reads it in root mode
     * to pick which toast to show.
     */
    int componentState;
    /**
     * Spinner shown for the whole disable-all run; MyTask creates it and dismisses it.
     */
    ProgressDialog myDialogall;
    /**
     * Preferences file named after the app's own package; this fragment reads "isroot" and
     * "isfirstrun" from it.
     */
    SharedPreferences sharedPreferences;
    private String mContent = "";

    public static TestFragment newInstance(String content) {
        TestFragment fragment = new TestFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContent keeps its empty default unless a saved state holds the key.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
        // getActivity() must be non-null here, which holds because onCreate runs after the
        // fragment is attached.
        sharedPreferences = this.getActivity().getSharedPreferences(this.getActivity().getPackageName(),
                Context.MODE_PRIVATE);

        // setDebug(true) turns on the analytics library's debug logging; the tracker obtained here
        // is used again in onStart.
        GoogleAnalytics myInstance = GoogleAnalytics.getInstance(getActivity().getApplicationContext());
        myInstance.setDebug(true);
        mTracker = myInstance.getTracker("UA-XXXXXXXX-X");
        Log.i("Test",String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void onStart() {
        // Records a screen view each time the fragment becomes visible, before the superclass's
        // onStart runs.
        mTracker.trackView("TestFrament");
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        View view = inflater.inflate(R.layout.user, container, false);

        myFragment = this;
        // The inflater is kept because each adapter row inflates its layout through
        // MyView.getMyView.
        layoutInflater = inflater;
        // packageManager must be set before initData and before any toggle, since resetApp,
        // resetApp1 and the handler all call it.
        packageManager = getActivity().getPackageManager();
        // Binds the list and the disable-all button before the view is returned, so the rows exist
        // as soon as it is shown.
        initData(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

    public void initData(View view) {
        listViewuser = (ListView) view.findViewById(R.id.listViewuser);
        listViewItem = new ListViewItem[2];

        util = new ManagerUtil();
        // The ListItem returned by getBroadcast is passed to getUserList as the source it builds
        // the list from.
        item = util.getBroadcast();

        // The shared list is emptied first. getUserList then receives it, and its return value
        // becomes the field, so the adapter and MyTask read the refreshed list.
        user.clear();
        user = util.getUserList(item, user, getActivity());
        listViewItem[0] = new ListViewItem(user, false);
        // The adapter reads the user field on every getCount and getView call, so a later change
        // to the list shows up after notifyDataSetChanged or a new adapter.
        listViewuser.setAdapter(new FragmentAdapter());

        btnDisAll = (Button) view.findViewById(R.id.btnuser_disall);

        btnDisAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog: the negative button only closes it, and only the positive
                // button starts disableAll.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.disableall_window)
                        .setIcon(R.drawable.icon3)
                        .setNegativeButton(
                                getString(R.string.disableall_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                })
                        .setPositiveButton(getString(R.string.disableall_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        disableAll();
                                    }

                                }).show();

            }
        });
    }

    /**
     * MyTask shows a spinner in onPreExecute, sends commands from its background thread, then
     * rebinds the list and shows a summary toast in onPostExecute.
     */
    public void disableAll() {
        new MyTask().execute();
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into close-quote, escaped
     * quote, reopen. For example x'y becomes 'x'\''y', which sh reads back as the single word x'y
     * with no expansion of $ or spaces.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Background-thread variant of MyView.resetApp, used by MyTask. It shows no spinner and sends
     * no Handler message, and it writes the database step itself. The componentState parameter
     * hides the fragment field of the same name.
     */
    public void resetApp1(Item item, int componentState) {
        boolean isroot = sharedPreferences
                .getBoolean("isroot", false);
        Process process;
        DataOutputStream dataOutputStream;

        try {
            // Only checks that the package still exists. If it is gone, an OK dialog is shown, but
            // the command below still runs.
            packageManager.getApplicationInfo(
                    item.applicationInfo.packageName, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            // resetApp1 runs in MyTask's background thread, so the notice is shown on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setPositiveButton(getString(R.string.buttonName),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    }).show();
                }
            });
        }
        try {

            String command;
            // In root mode the direction comes from the reported state: enabled or default sends
            // disable, and any other state sends enable. For example,
            // COMPONENT_ENABLED_STATE_DISABLED produces "pm enable 'pkg/component'".
            if (isroot) {
                String chmd = null;
                if (componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        || componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                    chmd = "disable ";

                } else {
                    chmd = "enable ";
                }
                // The LD_LIBRARY_PATH assignment applies only to this pm invocation and appends
                // /system/lib to the library search path.
                command = "LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:/system/lib\" pm "
                        + chmd + shellQuote(item.applicationInfo.packageName + "/"
                        + item.appName);
            } else {
                // Without root the direction comes from isEnable: true sends disable and false
                // sends enable.
                command = "LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:/system/lib\" pm "
                        + (item.isEnable ? "disable " : "enable ")
                        + shellQuote(item.applicationInfo.packageName + "/"
                        + item.appName);
            }
            // Run the pm command through a root shell
            process = Runtime.getRuntime().exec("su");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            // The command is followed by "exit" so the su shell ends after running it. The stream
            // is closed, and the process is neither waited on nor read.
            dataOutputStream.writeBytes(command + "\n");
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            dataOutputStream.close();

        } catch (Exception e) {
            // Any failure here, such as su not being present, is only logged, and the database
            // step below still runs.
            Log.i("error", "erroe");
        }
        boolean pre;
        // The database step works on optionView. MyTask sets it to the same Item just before each
        // call, so it matches the item parameter.
        final String packageName1 = optionView.applicationInfo.packageName;
        // initSQLiteDB opens sqliteDatabase and cursor on the helper; both are closed at the end
        // of this method.
        ManagerDBUtil util1 = new ManagerDBUtil(getActivity(), optionView,
                packageName1);
        pre = optionView.isEnable;
        util1.initSQLiteDB(packageManager);
        ContentValues contentValues = new ContentValues();
        // Builds a KILLLIST row of package name and display label and inserts it whatever
        // direction the command took.
        contentValues.put("packageName", packageName1);

        contentValues.put("name", optionView.applicationInfo.loadLabel(
                packageManager).toString());
        util1.sqliteDatabase.insert("KILLLIST", null, contentValues);
        // Flips the local flag so the non-root row look and the next pass of MyTask match the
        // command just sent.
        optionView.isEnable = !pre;
        util1.cursor.close();
        util1.sqliteDatabase.close();

    }

    /**
     * The Handler is bound to the looper of the thread that creates the fragment, so handleMessage
     * can show toasts and touch the list. Only what == 1 does any work, but every message ends in
     * a list refresh.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            boolean pre;
            switch (msg.what) {
                case 1:
                    // optionView was set by resetApp before it called sendMessage, so it names the
                    // Item that was just toggled.
                    final String packageName1 = optionView.applicationInfo.packageName;
                    ManagerDBUtil util1 = new ManagerDBUtil(getActivity(),
                            optionView, packageName1);
                    pre = optionView.isEnable;
                    // Opens the database and the cursor. The cursor's row count is used below to
                    // decide whether a delete is needed.
                    util1.initSQLiteDB(packageManager);

                    boolean isroot = sharedPreferences
                            .getBoolean("isroot", false);

                    // Root mode only chooses the toast here and makes no KILLLIST change; the
                    // state was read before the command, so enabled or default means the component
                    // was just disabled.
                    if (isroot) {
                        // Uses the fragment field componentState, last set by a click listener
                        // before resetApp, to pick the disabled or enabled toast.
                        if (componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                || componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                            Toast.makeText(getActivity(), R.string.prohibitionSuccess,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.openSuccessful, Toast.LENGTH_SHORT)
                                    .show();
                        }

                    } else {
                        // pre == false means the Item was disabled and has just been enabled, so
                        // any KILLLIST rows for its package are deleted, but only if the cursor
                        // holds rows.
                        if (pre == false) {

                            Toast.makeText(getActivity(), R.string.openSuccessful, Toast.LENGTH_SHORT)
                                    .show();
                            if (util1.cursor.getCount() > 0) {
                                util1.sqliteDatabase.delete("KILLLIST", "packageName=?",
                                        new String[] { packageName1 });
                            }
                        } else {
                            // The Item was enabled and has just been disabled, so a KILLLIST row
                            // with its package and label is added.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("packageName", packageName1);
                            contentValues.put("name", optionView.applicationInfo.loadLabel(
                                    packageManager).toString());

                            util1.sqliteDatabase.insert("KILLLIST", null,
                                    contentValues);
                            Toast.makeText(getActivity(), R.string.prohibitionSuccess,
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                    // isEnable flips in both modes after the database step. The non-root row look
                    // and the next toggle's direction depend on it.
                    optionView.isEnable = !pre;
                    util1.cursor.close();
                    util1.sqliteDatabase.close();
                    break;
                default:
                    break;
            }

            ((FragmentAdapter) listViewuser.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Uses a plain thread so the caller returns at once. After 3000 ms it posts a message whose
     * what is position; the shown callers pass 1, which the handler acts on. It then dismisses
     * myDialog and clears it. A toggle started at time 0 therefore shows its toast and refresh at
     * about 3 s.
     */
    public void sendMessage(final int position) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(3000);
                    Message message = new Message();
                    message.what = position;
                    handler.sendMessage(message);
                    if (myDialog != null) {
                        myDialog.dismiss();
                    }
                    myDialog = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sets the look the row should have after the toggle, since isEnable flips only later in the
     * handler. An enabled Item turns grey (0xff8c8c8c) with the add button, and a disabled one
     * turns white with the plus button, the reverse of setNoRootView.
     */
    public void noRootClick(Item item, TextView textView1, ImageView spinner,
                            int componentState) {
        if (!item.isEnable) {
            textView1.setTextColor(Color.WHITE);
            spinner.setImageDrawable(getActivity().getResources()
                    .getDrawable(R.drawable.startup_plus_button));
        } else {
            textView1.setTextColor(0xff8c8c8c);
            spinner.setImageDrawable(getActivity().getResources()
                    .getDrawable(R.drawable.startup_add_button));
        }
    }

    /**
     * Root-mode counterpart that uses the state read before the toggle: enabled or default goes
     * grey with the add button, and other states go white with the plus button, the reverse of
     * setRootView.
     */
    public void hasRootClick(Item item, TextView textView1, ImageView spinner,
                             int componentState) {
        if (componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            textView1.setTextColor(0xff8c8c8c);
            spinner.setImageDrawable(getActivity().getResources()
                    .getDrawable(R.drawable.startup_add_button));

        } else {
            textView1.setTextColor(Color.WHITE);
            spinner.setImageDrawable(getActivity().getResources()
                    .getDrawable(R.drawable.startup_plus_button));
        }
    }

    /**
     * Returns true if an su binary exists at any of three fixed paths. An exception from the
     * checks yields false.
     */
    public boolean is_su_exist() {
        boolean is_exist = false;
        String way1 = "/data/bin/su";
        String way2 = "/system/bin/su";
        String way3 = "/system/xbin/su";
        try {
            File su_file_way1 = new File(way1);
            File su_file_way2 = new File(way2);
            File su_file_way3 = new File(way3);

            if (su_file_way1.exists() || su_file_way2.exists()
                    || su_file_way3.exists()) {
                is_exist = true;
            }
        } catch (Exception e) {
            is_exist = false;
        }
        return is_exist;
    }

    /**
     * Builds the four-part app information dialog. The package name comes from the hidden
     * textView2 and the label from textView1, both set by getMyView.
     */
    public void getAppInfo(final MyView view) {
        String[] str = new String[4];
        try {
            // Flags of 0 ask for basic package data only. That is enough for the version fields
            // and the applicationInfo used below.
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(view.textView2.getText().toString(), 0);
            str[0] = getString(R.string.za_applicationName) + " "
                    + view.textView1.getText();
            str[0] = str[0] + "\n\n" + getString(R.string.za_processName) + " "
                    + packageInfo.applicationInfo.processName;
            str[1] = getString(R.string.main_permission) + " "
                    + "android.intent.action.BOOT_COMPLETED";
            str[1] = str[1] + "\n\n" + getString(R.string.za_sourceDirectory)
                    + " " + packageInfo.applicationInfo.sourceDir;
            str[2] = getString(R.string.za_versionCode) + " "
                    + packageInfo.versionCode;
            String versionName;
            // versionName can be null, and then the unknown string is shown in its place.
            if ((versionName = packageInfo.versionName) != null) {
                str[2] = str[2] + "\n" + getString(R.string.za_versionName)
                        + " " + versionName;
            } else {
                str[2] = str[2] + "\n" + getString(R.string.za_versionName)
                        + " " + getString(R.string.unknown);
            }
            String description;
            // loadDescription returns a CharSequence, which is cast to String. A null result shows
            // the unknown string followed by a newline.
            if ((description = (String) packageInfo.applicationInfo
                    .loadDescription(getActivity().getPackageManager())) != null) {
                str[3] = getString(R.string.za_applicationDescription) + " "
                        + description;
            } else {
                str[3] = getString(R.string.za_applicationDescription) + " "
                        + getString(R.string.unknown) + "\n";
            }

        } catch (PackageManager.NameNotFoundException e) {
            // A package removed since the list loaded has nothing to show.
            return;
        }

        // The body goes into the TextView with id title inside the custom layout. The dialog's own
        // title and icon are copied from the row.
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(
                R.layout.alertdialog, null);
        ab.setView(dialogView);
        AlertDialog alertText = ab.create();
        TextView textContent = (TextView) dialogView.findViewById(R.id.title);
        alertText.setTitle(view.textView1.getText().toString());
        alertText.setIcon(view.imageView.getDrawable());

        // The four sections are joined with blank lines in fixed order: name and process, then
        // action and source path, then versions, then description.
        textContent.setText(str[0] + "\n\n" + str[1] + "\n\n" + str[2]
                + "\n\n" + str[3]);
        // The button's listener is empty, so pressing it just closes the dialog.
        alertText.setButton(getResources().getString(R.string.buttonName),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });
        alertText.show();

    }

    /**
     * Reads the static user list live, so its count and rows always reflect the field's current
     * list. Each getView call builds a new MyView holder, which inflates a fresh row.
     */
    private class FragmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return user.size();
        }

        @Override
        public Item getItem(int position) {
            return user.get(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyView holder = new MyView();
            return holder.getMyView(user.get(position), false);
        }

    }

    /**
     * Reloads the list off the main thread; only onPostExecute, which runs on the main thread,
     * touches the ListView.
     */
    private class MyTask1 extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            item = util.getBroadcast();
            user = util.getUserList(item, user, getActivity());
            listViewItem[0] = new ListViewItem(user, false);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            listViewuser.setAdapter(new FragmentAdapter());
            super.onPostExecute(result);
        }

    }

    /**
     * count starts at 1, so a value above 1 means at least one Item was sent a command. This
     * task's own componentState field hides the fragment's field.
     */
    private class MyTask extends AsyncTask<Integer, Void, Void> {
        int count = 1;
        int componentState;

        @Override
        protected Void doInBackground(Integer... params) {
            // The preference is read once, so one run uses a single mode for every Item.
            boolean isroot = sharedPreferences.getBoolean("isroot", false);
            for (int i = 0; i < user.size(); i++) {
                if (isroot) {
                    ComponentName mComponentName = new ComponentName(
                            user.get(i).applicationInfo.packageName,
                            user.get(i).appName);
                    componentState = getActivity().getPackageManager()
                            .getComponentEnabledSetting(mComponentName);

                    // In root mode only components reported as enabled or default are picked;
                    // components already disabled are left alone.
                    if (componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                            || componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        optionView = user.get(i);
                        // This app's own package is skipped so the disable-all run never sends a
                        // command for it.
                        if (optionView.applicationInfo.packageName
                                .equals("lanbetra.startupmanager")
                                && (componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                        || componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {

                        } else {
                            // count grows by one per command. With three Items disabled, count
                            // ends at 4.
                            count++;

                            resetApp1(user.get(i), componentState);

                        }
                    }

                } else {
                    ComponentName mComponentName = new ComponentName(
                            user.get(i).applicationInfo.packageName,
                            user.get(i).appName);
                    componentState = getActivity().getPackageManager()
                            .getComponentEnabledSetting(mComponentName);

                    // Without root, items are chosen by the locally tracked isEnable flag. The
                    // reported state in componentState is only passed through.
                    if (user.get(i).isEnable) {
                        // optionView must be set before resetApp1, whose database step reads it.
                        optionView = user.get(i);
                        if (optionView.applicationInfo.packageName
                                .equals("lanbetra.startupmanager")
                                && optionView.isEnable) {
                        } else {
                            count++;

                            resetApp1(user.get(i), componentState);
                        }
                    }
                }


            }
            // Root mode sleeps count × 1000 ms before returning, so with count 4 onPostExecute
            // runs about 4 s later; without root there is no wait.
            if (isroot) {
                try {
                    Thread.sleep(count * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {

            // Dismisses any spinner left from an earlier run before creating a new one; it is not
            // cancelable, so it stays until onPostExecute.
            if (myDialogall != null) {
                myDialogall.dismiss();
            }

            myDialogall = new ProgressDialog(getActivity());
            myDialogall.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            myDialogall.setIndeterminate(false);
            myDialogall.setCancelable(false);
            myDialogall.setMessage(getString(R.string.main_wait));
            myDialogall.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // A fresh adapter redraws every row against the updated flags and states.
            listViewuser.setAdapter(new FragmentAdapter());
            if (myDialogall != null) {
                myDialogall.dismiss();
            }
            // count > 1 means at least one command went out and the done toast is shown; count ==
            // 1 shows the nothing-to-disable toast.
            if (count > 1) {
                Toast.makeText(getActivity(), R.string.disableall_toast,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.noappdisable,
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Reads a process's standard output line by line with a Scanner and collects the lines, until
     * setOver(true) is called.
     */
    class WatchThread extends Thread {
        Process p;
        boolean over;
        ArrayList<String> stream;

        public WatchThread(Process p) {
            this.p = p;
            over=false;
            stream = new ArrayList<String>();
        }

        public void run() {
            try {
                if(p!=null) {
                    Scanner reader = new Scanner(p.getInputStream());
                    while (p != null && !over) {
                        while (reader.hasNextLine()) {
                            String tempStream = reader.nextLine();
                            // Only lines with some non-whitespace content are stored, and they are
                            // stored untrimmed.
                            if (tempStream.trim() != null&&!tempStream.trim().equals("")) {
                                stream.add(tempStream);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public void setOver(boolean over) {
            this.over = over;
        }

        public ArrayList<String> getStream() {
            // Returns the same list the thread is adding to, not a snapshot.
            return stream;
        }

    }
    /**
     * Holder for one row's views. getMyView fills the fields, and the row's listeners and resetApp
     * read them back. textView2 and textView3 are not part of the layout: they only carry the
     * package name and component name as text.
     */
    public final class MyView {
        ImageView imageView;
        TextView textView1;
        TextView textView2;
        TextView textView3;
        ImageView spinner;

        /**
         * Interactive toggle run on the main thread. It shows a spinner, records the Item in
         * optionView, sends the command to su and then calls sendMessage(1), so the handler's
         * database step, flag flip and refresh follow about 3 s later.
         */
        public void resetApp(Item item, int componentState) {
            Process process;
            DataOutputStream dataOutputStream;
            String command;
            try {

                // Replaces any spinner still showing from an earlier toggle.
                if (myDialog != null) {
                    myDialog.dismiss();
                }

                myDialog = new ProgressDialog(getActivity());
                myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                myDialog.setIndeterminate(false);
                myDialog.setCancelable(false);
                myDialog.setMessage(getString(R.string.main_wait));
                myDialog.show();

                // Set before sendMessage, because the handler reads optionView when the message
                // arrives.
                optionView = item;
                boolean isroot = sharedPreferences
                        .getBoolean("isroot", false);
                // The command is built as in resetApp1: in root mode from the state passed in,
                // otherwise from isEnable.
                if (isroot) {
                    String chmd = null;
                    if (componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            || componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                        chmd = "disable ";

                    } else {
                        chmd = "enable ";
                    }
                    command = "LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:/system/lib\" pm "
                            + chmd
                            + shellQuote(item.applicationInfo.packageName
                            + "/" + item.appName);

                } else {
                    command = "LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:/system/lib\" pm "
                            + (item.isEnable ? "disable " : "enable ")
                            + shellQuote(item.applicationInfo.packageName
                            + "/" + item.appName);

                }
                try {
                    // This runs on the main thread, so the missing-package dialog is built
                    // directly. The command is still sent afterward.
                    packageManager.getApplicationInfo(
                            item.applicationInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e1) {
                    new AlertDialog.Builder(getActivity())
                            .setPositiveButton(
                                    getString(R.string.buttonName),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                        }
                                    }).show();
                }

                process = Runtime.getRuntime().exec("su");
                dataOutputStream = new DataOutputStream(process.getOutputStream());
                dataOutputStream.writeBytes(command + "\n");
                dataOutputStream.writeBytes("exit\n");
                dataOutputStream.flush();
                dataOutputStream.close();

                // sendMessage(1) is also called on the failure path below, so the spinner is
                // dismissed and the handler runs either way.
                sendMessage(1);

            } catch (Exception e) {
                sendMessage(1);
            }
        }

        /**
         * Shows the component's current reported state: any state other than enabled or default is
         * drawn grey with the add button, and enabled or default is drawn white with the plus
         * button.
         */
        public void setRootView(Item item) {
            ComponentName mComponentName = new ComponentName(
                    item.applicationInfo.packageName, item.appName);
            int componentState = getActivity().getPackageManager()
                    .getComponentEnabledSetting(mComponentName);

            if (componentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    && componentState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                textView1.setTextColor(0xff8c8c8c);
                spinner.setImageDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.startup_add_button));
            } else {
                textView1.setTextColor(Color.WHITE);
                spinner.setImageDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.startup_plus_button));
            }

        }

        /**
         * Non-root look, taken only from isEnable: true is white with the plus button, false is
         * grey with the add button.
         */
        public void setNoRootView(Item item) {
            if (item.isEnable) {
                textView1.setTextColor(Color.WHITE);
                spinner.setImageDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.startup_plus_button));
            } else {
                textView1.setTextColor(0xff8c8c8c);
                spinner.setImageDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.startup_add_button));
            }
        }

        /**
         * Builds one list row: it inflates the layout, binds the icon and label, stores package
         * and component names in the hidden text views, picks the root or non-root look and
         * attaches the click and long-press handlers.
         */
        public View getMyView(final Item item, boolean isSystem) {
            boolean isfirst;
            final View convertView = layoutInflater.inflate(R.layout.aa, null);
            imageView = (ImageView) convertView.findViewById(R.id.icon);
            textView1 = (TextView) convertView.findViewById(R.id.text);
            textView2 = new TextView(getActivity());
            textView3 = new TextView(getActivity());
            spinner = (ImageView) convertView.findViewById(R.id.check);

            imageView.setImageDrawable(item.applicationInfo.loadIcon(getActivity().getPackageManager()));
            textView1.setText(item.applicationInfo.loadLabel(
                    getActivity().getPackageManager()));
            textView2.setText(item.applicationInfo.packageName);
            textView3.setText(item.appName);

            // isroot is captured once per row, so the long-press menu keeps using the value read
            // when the row was built.
            final boolean finalisroot = sharedPreferences.getBoolean("isroot", false);
            isfirst = sharedPreferences
                    .getBoolean("isfirstrun", true);

            // On first run both branches are the same, so the look depends only on whether an su
            // binary is found. After that, the isroot preference decides.
            if (isfirst) {
                if (finalisroot) {
                    if (is_su_exist()) {
                        setRootView(item);
                    } else {
                        setNoRootView(item);
                    }

                } else {
                    if (is_su_exist()) {
                        setRootView(item);
                    } else {
                        setNoRootView(item);
                    }
                }

            } else {
                if (finalisroot) {
                    setRootView(item);

                } else {
                    setNoRootView(item);
                }
            }
            // This app's own entry, while enabled, gets a disabled spinner with a cant image, so
            // it cannot be toggled from the row.
            if (item.applicationInfo.packageName
                    .equals("lanbetra.startupmanager") && item.isEnable) {
                spinner.setEnabled(false);
                spinner.setImageDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.startup_cant_button));
            }
            // Reads a fresh state into the fragment's componentState, draws the post-toggle look
            // right away, then sends the command through resetApp.
            spinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    boolean isroot = sharedPreferences
                            .getBoolean("isroot", false);
                    ComponentName mComponentName = new ComponentName(
                            item.applicationInfo.packageName,
                            item.appName);
                    componentState = getActivity().getPackageManager()
                            .getComponentEnabledSetting(mComponentName);

                    if (!isroot) {
                        noRootClick(item, textView1, spinner, componentState);
                    } else {
                        hasRootClick(item, textView1, spinner, componentState);
                    }
                    resetApp(item, componentState);

                }
            });
            // The tag holds this holder so the menu's info action can get it back from the row
            // view.
            convertView.setTag(this);
            // Long press opens a menu of toggle, uninstall, app info and store search. The
            // toggle's label and icon follow the reported state in root mode and isEnable
            // otherwise.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {

                    ComponentName mComponentName = new ComponentName(
                            item.applicationInfo.packageName,
                            item.appName);
                    componentState = getActivity().getPackageManager()
                            .getComponentEnabledSetting(mComponentName);
                    String[] str;
                    int[] icon;
                    if (finalisroot) {

                        str = new String[4];
                        str[0] = (componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                || componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ? getString(R.string.main_disable)
                                : getString(R.string.main_enable);
                        str[1] = getString(R.string.main_uninstall);
                        str[2] = getString(R.string.za_applicationInfo);
                        str[3] = getString(R.string.za_findinMarket);
                        icon = new int[4];
                        icon[0] = (componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                || componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ? R.drawable.disable
                                : R.drawable.enable;
                        icon[1] = R.drawable.maine_uninstall;
                        icon[2] = R.drawable.info;
                        icon[3] = R.drawable.market;

                    } else {
                        str = new String[4];
                        str[0] = item.isEnable ? getString(R.string.main_disable)
                                : getString(R.string.main_enable);
                        str[1] = getString(R.string.main_uninstall);
                        str[2] = getString(R.string.za_applicationInfo);
                        str[3] = getString(R.string.za_findinMarket);
                        icon = new int[4];
                        icon[0] = item.isEnable ? R.drawable.disable
                                : R.drawable.enable;
                        icon[1] = R.drawable.maine_uninstall;
                        icon[2] = R.drawable.info;
                        icon[3] = R.drawable.market;

                    }
                    // For this app's own enabled entry the toggle is dropped, leaving three items,
                    // so the labels move up one place.
                    if (item.applicationInfo.packageName
                            .equals("lanbetra.startupmanager")
                            && item.isEnable) {
                        str = new String[3];
                        str[0] = getString(R.string.main_uninstall);
                        str[1] = getString(R.string.za_applicationInfo);
                        str[2] = getString(R.string.za_findinMarket);
                        icon = new int[3];
                        icon[0] = R.drawable.maine_uninstall;
                        icon[1] = R.drawable.info;
                        icon[2] = R.drawable.market;

                    }
                    // One map per menu item, with the icon id under KEY1 and the label under KEY2;
                    // str and icon always have the same length.
                    final List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < str.length; i++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("KEY1", icon[i]);
                        map.put("KEY2", str[i]);
                        list.add(map);
                    }

                    final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
                    LayoutInflater factory = getActivity().getLayoutInflater();
                    final View view = factory.inflate(R.layout.dialog, null);
                    // The dialog is shown first, then its window's content is set to the custom
                    // layout.
                    dlg.show();
                    Window win = dlg.getWindow();

                    win.setContentView(view);
                    final TextView titletext = (TextView) view
                            .findViewById(R.id.dialogtext);
                    final ListView listView = (ListView) view
                            .findViewById(R.id.listdialog);
                    SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                            list, R.layout.linklist_item, FORM, TO) {
                        @Override
                        public View getView(int position, View convertView,
                                            ViewGroup parent) {
                            View view = super.getView(position, convertView,
                                    parent);
                            if (position % 2 == 0) {
                            }

                            // Each row bind sets the dialog title to the Item's name.
                            titletext.setText(item.name);
                            return view;
                        }
                    };
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {

                            // This app's own entry has no enable/disable option, so its menu starts one item later
                            if (item.applicationInfo.packageName
                                    .equals("lanbetra.startupmanager")
                                    && item.isEnable) {
                                position++;
                            }
                            // With the shift above, positions always mean 0 toggle, 1 uninstall, 2
                            // info and 3 store. For example, tapping the first entry for this
                            // app's own enabled item becomes 1, uninstall.
                            switch (position) {
                                case 0:

                                    ComponentName mComponentName = new ComponentName(
                                            item.applicationInfo.packageName,
                                            item.appName);
                                    // Same steps as the row's click handler: fresh state,
                                    // post-toggle look, then resetApp.
                                    componentState = getActivity().getPackageManager()
                                            .getComponentEnabledSetting(
                                                    mComponentName);
                                    if (!finalisroot) {
                                        noRootClick(item, textView1, spinner,
                                                componentState);
                                    } else {
                                        hasRootClick(item, textView1, spinner,
                                                componentState);
                                    }
                                    resetApp(item, componentState);

                                    dlg.dismiss();
                                    break;

                                case 1:
                                    // A package: URI with ACTION_DELETE asks the system to
                                    // uninstall that package; the list is not rebuilt here.
                                    Uri uri = Uri.fromParts("package", item.applicationInfo.packageName, null);
                                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                                    startActivity(intent);
                                    dlg.dismiss();
                                    break;
                                case 2:

                                    // The tag set in getMyView is this row's MyView, so getAppInfo
                                    // reads its label and package views.
                                    getAppInfo((MyView) convertView.getTag());
                                    dlg.dismiss();
                                    break;

                                case 3:
                                    // Opens the store's search for this package name with
                                    // ACTION_VIEW, which is handled by whatever app claims that
                                    // URI.
                                    Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("http://market.android.com/search?q=pname:"
                                                    + item.applicationInfo.packageName));
                                    getActivity().startActivity(toMarket);
                                    dlg.dismiss();

                                    break;
                            }

                        }
                    });

                    // Returns false, so the long press is reported as not consumed.
                    return false;
                }
            });

            // Setting a listener makes the row clickable, but a tap does nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                }
            });

            return convertView;
        }

    }
}
