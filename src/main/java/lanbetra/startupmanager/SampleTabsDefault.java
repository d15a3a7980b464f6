/*
 * Hosts a three-page tab screen and the work around it: an ad banner with a slide-in promotional
 * image, a pop-up menu, a one-time link dialog, a background root check and crash reporting.
 * onCreate must build CONTENT before the pager adapter reads it, and it must assign mTracker
 * before initExceptionReporter wraps the default handler. The root check writes to the same
 * preferences file that sharedPreferences opens, keyed by the package name. The back key needs two
 * presses within two seconds to finish the activity.
 */
package lanbetra.startupmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import lanbetra.util.CountManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.TimerTask;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import util.ui.BaseTrackActivity;

public class SampleTabsDefault extends BaseTrackActivity{
	
	/**
	 * Set in onCreate, together with myActivity, to the most recently created instance and its
	 * package manager.
	 */
	public static PackageManager packageManager;
	/**
	 * Holds the time of the last back press, or the gap since it while doubleClick runs; it starts
	 * at 0, so the first press always counts as a first tap.
	 */
	private long _delta;
	private boolean isfirstrun;
	SharedPreferences pre_ads;
	private boolean isroot;
	private AdView adView;
	Tracker mTracker = null;
	/**
	 * Page titles in tab order (user, system, customize); the adapter's count and titles come from
	 * this array.
	 */
	private static String[] CONTENT = null;    
	public static SampleTabsDefault myActivity = null;
	TabsAdapter mAdapter;
	PageIndicator mIndicator;
	ViewPager mPager;
	static SharedPreferences sharedPreferences;

	// Static, so the reporter that keeps it holds no activity.
	static ExceptionParser _exceptionParser = new ExceptionParser() {
		public String getDescription(String p, Throwable t) {
			// Replaces the exception description sent to analytics with the full printed stack
			// trace.
			return SampleTabsDefault.getStackTrace(t);
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_tabs);
        // Must run before the adapter is attached, because getCount and getPageTitle read CONTENT.
        CONTENT = new String[] { getResources().getString(R.string.userTitle), getResources().getString(R.string.systemTitle), getResources().getString(R.string.customizeTitle) };
        myActivity = this;
        packageManager = getPackageManager();

        mAdapter = new TabsAdapter(getSupportFragmentManager());

        mPager = ((ViewPager)findViewById(R.id.pager));
        mPager.setAdapter(mAdapter);        

        mIndicator = ((TabPageIndicator)findViewById(R.id.indicator));
        mIndicator.setViewPager(mPager);
        // The same file that onCommitRoot opens as pre_ads, so the "linktoaio", "isfirstrun" and
        // "isroot" flags share one store.
        sharedPreferences = getSharedPreferences(this.getPackageName(), MODE_PRIVATE );
        
		CountManager cm = CountManager.getCountInstance(this);
		// Calls the count manager that this activity uses to track its update alert and product
		// count data.
		cm.checkUpdateAlertRotation();
		cm.updateCountProductData();

        ////  Controller
        LinearLayout gotoPreference = (LinearLayout)findViewById(R.id.newmenu);
        gotoPreference.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Builds and shows a new menu anchored to the tapped view on each click.
				new MenuQuickAction(view);
			}
		});  	
        
		loadAd();
		
		//ROOT
        new RootTask().execute();
		
		////LauncherMessage
        new LauncherMessage(this);		
		
		////GA
		GoogleAnalytics gau = GoogleAnalytics.getInstance(getApplicationContext());	
		gau.setDebug(true);
		mTracker = gau.getTracker("UA-XXXXXXXX-X");
		// Must follow the tracker assignment, because the reporter keeps the tracker it is given
		// here.
		initExceptionReporter();	
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		////Link alert
		boolean isFirst = sharedPreferences.getBoolean("linktoaio", true);
		if (isFirst) {
			sharedPreferences.edit().putBoolean("linktoaio", false).commit();
			showDialog();
		}
	}
	
	/**
	 * Also reached from the menu's upgrade item, so it can appear more than once.
	 */
	public void showDialog() {
		new AlertDialog.Builder(SampleTabsDefault.this)
		.setTitle(getString(R.string.dialogue_title))
		.setMessage(getString(R.string.dialogue_content))
		.setPositiveButton(getString(R.string.dialogue_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=lanbetra.toolbox.full")));
			}
		})
		.setNegativeButton(getString(R.string.dialogue_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	//////////////////Adapter/////////////////////////////////////////
	class TabsAdapter extends FragmentPagerAdapter {
	    public TabsAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    @Override
	    public Fragment getItem(int position) {
	    	Fragment fragment = null;
	    	switch (position) {
	    	case 0:
	    		// With three titles, position % 3 leaves positions 0 to 2 unchanged, so each
	    		// fragment gets its own tab's title.
	    		fragment =  TestFragment.newInstance(CONTENT[position % CONTENT.length]);
				break;
	    	case 1:
	    		fragment =  SystemFragment.newInstance(CONTENT[position % CONTENT.length]);
				break;
	    	case 2:
	    		fragment =  CustomFragment.newInstance(CONTENT[position % CONTENT.length]);
				break;				
	    	default:
				break;
	    	}
	    	return fragment;
	    }
	    @Override
	    public int getCount() {
	        return CONTENT.length;
	    }
	    @Override
	    public CharSequence getPageTitle(int position) {
	        return CONTENT[position % CONTENT.length];
	    }

	}	
	
	///////////////////////////////////////////////////////////////

	public  void initExceptionReporter(){
		
    	////GA
    	// One reporter serves the process: a recreated activity doesn't wrap another around it.
    	if (Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter) {
    		return;
    	}
    	// Chains the handler that was installed before, so uncaught exceptions still reach it
    	// after being reported.
    	ExceptionReporter myHandler = new ExceptionReporter(mTracker, GAServiceManager.getInstance(),Thread.getDefaultUncaughtExceptionHandler());
    	myHandler.setExceptionParser(_exceptionParser);
    	Thread.setDefaultUncaughtExceptionHandler(myHandler);
	}

	public static String getStackTrace(Throwable t) {
		// Prints the trace into an in-memory writer and returns it as text, with each cause
		// included.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();	
		return sw.toString();
	}
		
	//////////////ROOT/////////////////////////////////////////////////
	private class RootTask extends AsyncTask<Integer, Void, Void> {
		
		protected Void doInBackground(Integer... params) {
			onCommitRoot();	
			return null;
		}
		
	}
	
	/**
	 * On the first run it records whether the device is rooted and clears isfirstrun. On later
	 * runs it checks again only while the stored result is false, so a true result is never tested
	 * again.
	 */
	public void onCommitRoot(){
		pre_ads = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		isfirstrun=pre_ads.getBoolean("isfirstrun", true);
		if(isfirstrun){
			pre_ads.edit().putBoolean("isroot", isRooted()).commit();
		  	pre_ads.edit().putBoolean("isfirstrun", false).commit();	
		}else{
		  	isroot=pre_ads.getBoolean("isroot", false);
		  	if(!isroot){
		  		pre_ads.edit().putBoolean("isroot", isRooted()).commit();	
		  	}
		}		
	}
	
	/**
	 * Starts "su", writes the command and then "exit" to its stdin, and closes stdin so the shell
	 * ends. It returns the process output to be read.
	 */
	public DataInputStream Terminal(String cmd) throws Exception{		
	      Process process = Runtime.getRuntime().exec("su");    
	      OutputStream outstream = process.getOutputStream();    
	      DataOutputStream DOPS = new DataOutputStream(outstream);    
	      InputStream instream = process.getInputStream();    
	      DataInputStream DIPS = new DataInputStream(instream);    
	      DOPS.writeBytes(cmd + "\n");
	      DOPS.writeBytes("exit\n");    
	      DOPS.flush();
	      DOPS.close();
	      return DIPS;	
	}
		
	public boolean isRooted(){
	    boolean isroot = false;
		try {
			DataInputStream instream = Terminal("ls /data/");
			// Any line of output from listing /data counts as root; an exception or empty output
			// leaves the result false.
			if(instream.readLine()!=null)isroot=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isroot;
	}	
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

    public void loadAd() {
    	
    	////New Ad
        adView = new AdView(this);
        // Set the ad unit ID and size.
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.SMART_BANNER);

		LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
		// Adds the ad banner at full width to the end of the main layout, under the views already
		// there.
		layout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
        // Initiate a generic request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load the adView.
        adView.loadAd(adRequest);
       
        ////Android Cap
        final ImageView staticAD = (ImageView)this.findViewById(R.id.androidcap_ad);
        final ImageView dynamicAD = (ImageView)this.findViewById(R.id.timerad);
        
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		 int width = displayMetrics.widthPixels;
		 
		 // Screens wider than 480 pixels get the banner2 image in both promotional views.
		 if(width>480){
			 staticAD.setImageResource(R.drawable.banner2);
			 dynamicAD.setImageResource(R.drawable.banner2);
		 }
		

        dynamicAD.setVisibility(ImageView.VISIBLE);
        
		// Slides from one view height below its place (Y delta 1.0) up to its place (0.0), with no
		// horizontal move, over 1000 ms.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setInterpolator(this, android.R.anim.accelerate_interpolator);
		animation.setDuration(1000);
		
		staticAD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.uri1))));
			}
		});
		
		dynamicAD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.uri1))));
			}
		});
		
		
        dynamicAD.startAnimation(animation);

		// After the slide-in, swap the animated banner for the static one
		Handler handler = new Handler();
		// Runs 6000 ms after setup, well after the 1000 ms slide has ended.
		handler.postDelayed(new TimerTask(){
			public void run() {
				dynamicAD.setVisibility(ImageView.GONE);
				staticAD.setVisibility(ImageView.VISIBLE);
			}
        }, 6000);		
		
    }
    
	//////////////////////////////////////////////////////////////////////////////////////
	private class MenuQuickAction implements QuickAction.OnActionItemClickListener {		
		private final String SORT_TYPE = "SORT_TYPE_" + MenuQuickAction.class.getName();

		private static final int UPDATE = 0;
		private static final int SETTING = 1;
		private static final int INFO = 2;
		private static final int ABOUT = 3;
		private static final int MORE = 4;
		private static final int SHARE = 5;
		
		private ActionItem updateitem;
		private ActionItem settingitem;
		private ActionItem infoitem;
		private ActionItem aboutitem;
		private ActionItem moreitem;
		private ActionItem shareitem;
		
		private QuickAction quickAction;
		
		/**
		 * Items must exist before the menu is built, and the menu before it is shown, so this
		 * order is required.
		 */
		public MenuQuickAction(View view) {
			initActionItem();
			initQuickAction();
			quickAction.show(view);
		}
		private void initActionItem() {

			updateitem = new ActionItem(UPDATE, getResources().getString(R.string.upgrade));
			settingitem = new ActionItem(SETTING, getResources().getString(R.string.main_settings));
			infoitem = new ActionItem(INFO, getResources().getString(R.string.main_info));
			aboutitem = new ActionItem(ABOUT, getResources().getString(R.string.main_about));
			moreitem = new ActionItem(MORE, getResources().getString(R.string.main_moreApps));
			shareitem = new ActionItem(SHARE, getResources().getString(R.string.share));
		}
		private void initQuickAction() {
			// The second argument sets the menu's layout mode in the QuickAction library.
			quickAction = new QuickAction(SampleTabsDefault.this, 1);

			quickAction.addActionItem(updateitem);//update
			quickAction.addActionItem(settingitem);//setting
			quickAction.addActionItem(infoitem);//info
			quickAction.addActionItem(aboutitem);//about
			quickAction.addActionItem(moreitem);//more
			quickAction.addActionItem(shareitem);//share

			quickAction.setOnActionItemClickListener(this);
		}
	    public void onItemClick(QuickAction source, int pos,	int actionId) {	    	
	    	if (actionId == UPDATE) {

				showDialog();
				
	    	}else if(actionId == SETTING){
				startActivity(new Intent(SampleTabsDefault.this, SettingsActivity.class));

	    	}else if(actionId == INFO){
				final AlertDialog.Builder builder1 = new AlertDialog.Builder(SampleTabsDefault.this);
				final AlertDialog dlg1 = builder1.create();
				View view1 = getLayoutInflater().inflate(R.layout.info, null);
				// The dialog is shown first and its window content is replaced afterwards. The
				// close button and text lookups then search the inflated info layout.
				dlg1.show();
				dlg1.getWindow().setContentView(view1);
				Button button1 = (Button) dlg1.findViewById(R.id.about_close);
				button1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						dlg1.dismiss();
					}
				});
				TextView textview1= (TextView) dlg1.findViewById(R.id.textinifo1);
				// Tapping the text opens a chooser for an email with the app name as subject.
				textview1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
                        Intent email1=new Intent(Intent.ACTION_SEND);
                        email1.putExtra(Intent.EXTRA_EMAIL,new String[]{"support@example.com"});
                        email1.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                        email1.setType("message/rfc822");
                        startActivity(Intent.createChooser(email1,getResources().getText(R.string.app_name)));
					}
				});
	    	}else if(actionId == ABOUT){
				final AlertDialog.Builder builder = new AlertDialog.Builder(SampleTabsDefault.this);
				final AlertDialog dlg = builder.create();
				View view = getLayoutInflater().inflate(R.layout.about, null);
				dlg.show();
				// Same pattern as the info dialog: show first, then swap the window content to the
				// about layout.
				dlg.getWindow().setContentView(view);
				Button button = (Button) dlg.findViewById(R.id.about_close);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						dlg.dismiss();
					}
				});
	    	}else if(actionId == MORE){
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://market.android.com/developer?pub=Example+Developer")));
	    	}else if(actionId == SHARE){
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				// The shared link is built from this app's own package name.
				share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
				startActivity(Intent.createChooser(share, getResources().getText(R.string.share)));
	    	}

	    }

	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;				
				// Only the back key is consumed; every other key returns false.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
	                doubleClick();
					handled = true;	
				}
		return handled;
	}

	private void doubleClick() {
		// Turns the stored time into the gap since the last press. For example, presses at 10000
		// and 11500 ms give a gap of 1500 ms, which finishes the activity. A gap of 2500 ms shows
		// the tip again and stores the new time.
		_delta = System.currentTimeMillis() - _delta;
		if (_delta > 2000) {
			Toast.makeText(SampleTabsDefault.this, getString(R.string.exit_tips), Toast.LENGTH_SHORT).show();
			_delta = System.currentTimeMillis();
		}else{
			this.finish();
		}
	}	
	
    @Override
    protected void onDestroy() {
    	// Sends any analytics hits still queued before the activity is torn down.
    	GAServiceManager.getInstance().dispatch();
		super.onDestroy();
	}
    
}
