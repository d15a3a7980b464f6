/*
 * Fetches a localized message from a server in the background and may show it as a dialog when the
 * task finishes. The task first reads a version number from the server. Only when it beats the
 * version stored locally for the current language does it download the message XML and save its
 * attributes as strings in the message preferences. Whatever the fetch outcome, onPostExecute then
 * reads those preferences and uses eventType to decide whether to show the dialog: for app
 * versions below eventVc, or on a counted schedule within a date window.
 */
package lanbetra.startupmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LauncherMessage {
	
	/** The message server's base address comes from this system property, if set. */
	static final String SERVER_PROPERTY = "lanbetra.startupmanager.messageServer";
	/**
	 * Default base address, used when the system property is unset. File names are appended to it
	 * directly.
	 */
	static final String SERVER = "https://messages.example/startupmanager/free/";
	Activity _activity;
	/**
	 * Created in initlaunchermessage and run once, from the constructor.
	 */
	AsyncTask<Void, Void, Boolean> _launchermessage;
	/**
	 * Because the task starts here, this object must be built on the main thread, as AsyncTask
	 * requires for execute.
	 */
	public LauncherMessage(Activity activity) {
	this._activity=activity;
	initlaunchermessage();
	_launchermessage.execute();

	}
private void initlaunchermessage() {
	
	_launchermessage = new AsyncTask<Void, Void, Boolean>() {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception, whether from the network, parsing or number format, makes the result
			// false. The stored version is raised only after a download succeeds, so a failed run
			// is retried the next time.
			boolean returned = true;

			
			try { 
				int sv=getServerVC();
				if(sv>getLocalVC())
				{
					downloadContent();
					setLocalVC(sv);
				}	
			} catch (Exception ex) {
				returned = false;
				ex.printStackTrace();
			}
			return returned;
		}

		public int getServerVC() throws IOException{
			URL url = new URL(
					System.getProperty(SERVER_PROPERTY, SERVER) + "launcher_vc.txt");
			HttpURLConnection mHttpURLConnection = (HttpURLConnection) url
					.openConnection();
			InputStream inputStream = mHttpURLConnection.getInputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					inputStream);
			byte[] versionData = readAll(bufferedInputStream);

			bufferedInputStream.close();
			inputStream.close();
			mHttpURLConnection.disconnect();
			// The file may end with a line break.
			return Integer.parseInt(new String(versionData).trim());
		}
		// Reads to the end, as the length may be unknown and one read may bring only a part.
		private byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) != -1;)
				buffer.write(chunk, 0, n);
			return buffer.toByteArray();
		}
		// Version last downloaded for this language. It is 0 when none was stored, so any positive
		// server version triggers a download.
		public int getLocalVC(){
			SharedPreferences preferences= _activity.getSharedPreferences("launcher",Context.MODE_PRIVATE);
			return preferences.getInt("vc"+getLang(), 0);
		}
		// The app's own versionCode, or -1 if the lookup fails. It is compared with eventVc.
		public  int getDefaultVC() {
			int i=-1;
			try {
				
				PackageManager packageManager = _activity.getPackageManager(); 
				PackageInfo pi = packageManager.getPackageInfo(_activity.getPackageName(), 0);
				i = pi.versionCode;
				
			} catch (Exception e) {
			}
			return i;
		}
		public void setLocalVC(int vc){
			SharedPreferences preferences= _activity.getSharedPreferences("launcher",Context.MODE_PRIVATE);
			// Clearing first leaves only the current language's key. Example: with vczh_cn_
			// stored, switching to ja_JP reads vcja_jp_ as 0 and downloads again; switching back
			// then reads 0 too.
			preferences.edit().clear().commit();
			preferences.edit().putInt("vc"+getLang(), vc).commit();

		}
		
		// The prefix, ending in an underscore or empty, is appended to the vc key and put in front
		// of the XML file name. For example, zh_CN gives the key vczh_cn_ and the file
		// zh_cn_launchermessage.xml.
		public String  getLang(){
			String lang=Locale.getDefault().toString();
			// Whole locale strings are compared. Korean matches with or without its country part.
			return lang.equals("zh_CN")?"zh_cn_":(lang.equals("zh_TW")?"zh_tw_":(lang.equals("ja_JP")?"ja_jp_":(lang.equals("ko")||lang.equals("ko_KR")?"ko_kr_":(lang.equals("ru_RU")?"ru_ru_":""))));
		}
		
		// 下载网页文件
		private boolean downloadContent() throws IOException,
				XmlPullParserException {

			URL url = new URL(
					System.getProperty(SERVER_PROPERTY, SERVER)+getLang()+"launchermessage.xml");
			HttpURLConnection mHttpURLConnection = (HttpURLConnection) url
					.openConnection();
			InputStream inputStream = mHttpURLConnection.getInputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					inputStream);
			byte[] content = readAll(bufferedInputStream);

			bufferedInputStream.close();
			inputStream.close();
			mHttpURLConnection.disconnect();

			SharedPreferences preferences= _activity.getSharedPreferences("message",Context.MODE_PRIVATE);
			Editor editor = preferences.edit();

			 // Clearing also wipes currentCount, so the display schedule restarts with each new
			 // message. If parsing then fails, the final commit is never reached and the store
			 // stays empty.
			 editor.clear().commit();
			
			ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(
					content);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(arrayInputStream, "utf-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Attributes of display and event tags go into the same store, so a name used
					// in both keeps the later value. Only display values turn a literal
					// backslash-n into a line break.
					if (parser.getName().equals("display")) {
						for(int j=0;j<parser.getAttributeCount();j++){
							editor.putString(parser.getAttributeName(j), parser.getAttributeValue(j).replace("\\n", "\n"));
							System.out.println(parser.getAttributeName(j)+","+parser.getAttributeValue(j).replace("\\n", "\n"));
						}
					}
					else if (parser.getName().equals("event")) {
						for(int j=0;j<parser.getAttributeCount();j++){
							editor.putString(parser.getAttributeName(j), parser.getAttributeValue(j));
							System.out.println(parser.getAttributeName(j)+","+parser.getAttributeValue(j));
						}
					}

					break;
				case XmlPullParser.END_TAG:

					break;
				}
				event = parser.next();
			}
			editor.commit();
			arrayInputStream.close();
			return true;
		}

		// Parses a yyyy-MM-dd date to midnight at its start in the default time zone, or returns
		// -1 on failure. So an empty startTime passes the start check, while an empty endTime
		// fails the end check.
		private long format2long(String string){
			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			long time;
			try {
				date = dateFormat.parse(string);
				time=date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
				time=-1;
			}
			return time;

		}
		@SuppressLint("InflateParams")
		@Override
		protected void onPostExecute(final Boolean result) {
			// Nothing is shown if the activity is closing. The result is not consulted, so
			// messages stored by an earlier run still show after a failed fetch.
			if(!_activity.isFinishing())
			{
				final SharedPreferences content = _activity.getSharedPreferences("message",
						Context.MODE_PRIVATE);
				String eventType=content.getString("eventType", "");
				if(eventType.equals("0"))
				{
					// Type 0 shows the dialog only while the app's versionCode is below eventVc,
					// and does so each time this task finishes.
					if(getDefaultVC()<Integer.parseInt(content.getString("eventVc", "0")))
					{
						Builder builder =new AlertDialog.Builder(_activity);
						final AlertDialog dlg=builder.create();
						LayoutInflater factory = _activity.getLayoutInflater();
						final View view = factory.inflate(R.layout.tuixong, null);
						// The custom view is set after show(), since showing the dialog installs
						// its own content, which would otherwise replace this view.
						dlg.show();
						dlg.getWindow().setContentView(view);
						TextView textView_title=(TextView) view.findViewById(R.id.tuisong_title);
						textView_title.setText(content.getString("messagetitle", ""));
						TextView textView_info=(TextView) view.findViewById(R.id.tuisong_info);
						textView_info.setText(content.getString("messagecontent", ""));
						Button btn_tuisong=(Button) view.findViewById(R.id.tuisong_btn);
						btn_tuisong.setText(content.getString("buttonTitle", ""));
						btn_tuisong.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										"android.intent.action.VIEW", Uri.parse(content.getString("eventURL", "")));
								try {

									// This only tests whether the named package is installed. If
									// it is not, the exception leaves the intent without a
									// package, so any handler may open the URL.
									_activity.createPackageContext("com.android.vending",Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
									intent.setPackage("com.android.vending");
								} catch (NameNotFoundException ex) {
								}
								_activity.startActivity(intent);
								dlg.dismiss();
							}

						});
					}
					
				}
				else if(eventType.equals("1"))
				{
					long currentTime=System.currentTimeMillis();
					String startTime=content.getString("startTime", "");
					System.out.println("startTime"+startTime);
					String endTime=content.getString("endTime", "");
					System.out.println("endTime"+endTime);
					// endTime parses to its day's midnight, so the window covers that day only at
					// its first instant.
					if(format2long(startTime)<=currentTime&&format2long(endTime)>=currentTime)
					{
						int currentCount=content.getInt("currentCount", 0);
						int displaycount=Integer.parseInt(content.getString("displaycount", "-1"));
						int displayinterval=Integer.parseInt(content.getString("displayinterval", "-1"));
						System.out.println("currentCount="+currentCount+" displaycount="+displaycount+"displayinterval="+displayinterval);
						// Shows on counts that are multiples of displayinterval, up to
						// displaycount multiples. Example: with interval 3 and count 2 it shows at
						// currentCount 0, 3 and 6 (6/3 = 2), but not at 9.
						if(currentCount/displayinterval<=displaycount&&currentCount%displayinterval==0){
							Builder builder =new AlertDialog.Builder(_activity);
							final AlertDialog dlg=builder.create();
							LayoutInflater factory = _activity.getLayoutInflater();
							final View view = factory.inflate(R.layout.tuixong, null);
							dlg.show();
							dlg.getWindow().setContentView(view);
							TextView textView_title=(TextView) view.findViewById(R.id.tuisong_title);
							textView_title.setText(content.getString("messagetitle", ""));
							TextView textView_info=(TextView) view.findViewById(R.id.tuisong_info);
							textView_info.setText(content.getString("messagecontent", ""));
							Button btn_tuisong=(Button) view.findViewById(R.id.tuisong_btn);
							btn_tuisong.setText(content.getString("buttonTitle", ""));
							btn_tuisong.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String eventURL=content.getString("eventURL", "");
									// With an empty eventURL the click does nothing and the dialog
									// stays open.
									if(!eventURL.equals("")){
									Intent intent = new Intent(
											"android.intent.action.VIEW", Uri.parse(eventURL));
									try {

										_activity.createPackageContext("com.android.vending",Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
										intent.setPackage("com.android.vending");
									} catch (NameNotFoundException ex) {
									}
									_activity.startActivity(intent);
									dlg.dismiss();
									}
								}

							});
						}
						// The counter grows on every pass inside the date window, whether or not
						// the dialog was shown, and this drives the schedule above.
						Editor editor=content.edit();
						editor.putInt("currentCount", ++currentCount).commit();
					}
				}
			}
		}};
	}
}
