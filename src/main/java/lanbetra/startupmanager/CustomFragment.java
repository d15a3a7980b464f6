/*
 * Shows the rows of table LIST in the private CUSTOMIZEDATA database as a list, and edits that
 * table through an add dialog and a per-row delete button. onCreateView installs ListAdapter and
 * then calls load, which rereads every row into apps and notifies the adapter. add and remove each
 * open the database, write one statement, close it and call load again, so apps always mirrors the
 * table after a change. candidates reads apps to exclude packages already listed, so it depends on
 * load having run.
 */
package lanbetra.startupmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Customize tab: the apps in table LIST of CUSTOMIZEDATA, which BootBroadcastReceiver launches
 * at boot. The add button picks an installed app to put in LIST, and a row's button takes it out.
 */
public final class CustomFragment extends Fragment {
    /**
     * Set in onCreateView; load, add and remove use listView's adapter, so they need the view to
     * exist first.
     */
    private LayoutInflater layoutInflater;
    private PackageManager packageManager;
    private ListView listView;
    /** The LIST rows, each { packageName, name }. */
    private final List<String[]> apps = new ArrayList<String[]>();
    /**
     * Created in onCreate and used in onStart, which the fragment lifecycle runs after onCreate.
     */
    Tracker mTracker = null;

    public static CustomFragment newInstance(String content) {
        return new CustomFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getTracker("UA-XXXXXXXX-X");
    }

    @Override
    public void onStart() {
        mTracker.trackView("CustomFragment");
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.zcustomize, container, false);
        layoutInflater = inflater;
        packageManager = getActivity().getPackageManager();
        listView = (ListView) view.findViewById(R.id.zcustomize_list);
        // The adapter must be in place before load(), which casts listView.getAdapter() to
        // BaseAdapter to notify it.
        listView.setAdapter(new ListAdapter());
        view.findViewById(R.id.zcustomize_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        load();
        return view;
    }

    /**
     * Every access reopens the database and creates LIST if missing, so a fresh install reads an
     * empty table instead of failing; the caller must close the returned handle.
     */
    private SQLiteDatabase openList() {
        SQLiteDatabase db = getActivity().openOrCreateDatabase("CUSTOMIZEDATA", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS LIST(packageName TEXT,name TEXT)");
        return db;
    }

    private void load() {
        // Cleared first so a reload replaces the rows instead of appending a second copy.
        apps.clear();
        SQLiteDatabase db = openList();
        Cursor cursor = db.rawQuery("SELECT packageName,name FROM LIST", null);
        while (cursor.moveToNext()) {
            // Column order follows the SELECT, so index 0 is the package and index 1 the stored
            // label.
            apps.add(new String[] { cursor.getString(0), cursor.getString(1) });
        }
        cursor.close();
        db.close();
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The bound packageName matches every row with that package, so duplicate rows would all go at
     * once; load then rebuilds apps and the list.
     */
    private void remove(String packageName) {
        SQLiteDatabase db = openList();
        db.delete("LIST", "packageName=?", new String[] { packageName });
        db.close();
        load();
    }

    private void add(String packageName, String name) {
        SQLiteDatabase db = openList();
        // The label is stored as it read when added; the list shows this stored text later, not
        // the current label.
        db.execSQL("INSERT INTO LIST(packageName,name) VALUES(?,?)", new Object[] { packageName, name });
        db.close();
        load();
    }

    /** The installed apps that have a launch intent and are not in LIST yet, by label. */
    private List<ApplicationInfo> candidates() {
        List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
        // Flags 0 returns every installed app; each one is checked by a linear scan of apps, so 3
        // installed apps against 1 listed row take 3 comparisons.
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            boolean listed = false;
            for (String[] app : apps) {
                listed |= app[0].equals(info.packageName);
            }
            // Apps with no launcher activity give a null launch intent and are left out, since
            // they could not be started.
            if (!listed && packageManager.getLaunchIntentForPackage(info.packageName) != null) {
                result.add(info);
            }
        }
        // Collator gives locale-aware order: "alarm" sorts before "Weather", whereas
        // String.compareTo would put "Weather" first because 'W' has a lower code than 'a'.
        final Collator collator = Collator.getInstance();
        Collections.sort(result, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo a, ApplicationInfo b) {
                // Labels are loaded again on every comparison rather than cached.
                return collator.compare(a.loadLabel(packageManager).toString(),
                        b.loadLabel(packageManager).toString());
            }
        });
        return result;
    }

    private void showAddDialog() {
        // Computed once per dialog; the adapter and the click listener share this list, so a
        // clicked position indexes the same app that was drawn.
        final List<ApplicationInfo> choices = candidates();
        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
        // As in the other tabs, the content view is set after show().
        dlg.show();
        dlg.getWindow().setContentView(view);
        ((TextView) view.findViewById(R.id.dialogtext)).setText(R.string.customize_addItem);
        ListView list = (ListView) view.findViewById(R.id.listdialog);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return choices.size();
            }

            @Override
            public ApplicationInfo getItem(int position) {
                return choices.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is not reused, so each row is inflated anew and its icon and label
                // loaded again.
                View row = layoutInflater.inflate(R.layout.linklist_item, parent, false);
                ((ImageView) row.findViewById(R.id.linkIcon)).setImageDrawable(
                        getItem(position).loadIcon(packageManager));
                ((TextView) row.findViewById(R.id.linkName)).setText(
                        getItem(position).loadLabel(packageManager));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ApplicationInfo info = choices.get(position);
                // add writes the row and reloads the main list before the dialog closes; the app
                // just added drops out of the next candidates() call.
                add(info.packageName, info.loadLabel(packageManager).toString());
                dlg.dismiss();
            }
        });
    }

    /**
     * Positions are indices into apps, and each id is just the position.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public String[] getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String[] app = getItem(position);
            View row = layoutInflater.inflate(R.layout.aa, parent, false);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            try {
                // An app uninstalled after being added throws NameNotFoundException here; its row
                // stays with the default activity icon until it is deleted.
                icon.setImageDrawable(packageManager.getApplicationIcon(app[0]));
            } catch (PackageManager.NameNotFoundException e) {
                icon.setImageDrawable(packageManager.getDefaultActivityIcon());
            }
            ((TextView) row.findViewById(R.id.text)).setText(app[1]);
            ImageView delete = (ImageView) row.findViewById(R.id.check);
            delete.setImageResource(R.drawable.startup_del);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // app is captured per row, so the click deletes that package even after load
                    // has shifted positions.
                    remove(app[0]);
                }
            });
            return row;
        }
    }
}
