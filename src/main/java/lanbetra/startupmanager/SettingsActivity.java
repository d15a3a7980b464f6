/*
 * Shows the app's preference screen and mirrors three checkboxes into the "ob_StartupManager"
 * preferences file under their own keys. Turning the notification box off also cancels the
 * notification with id 0. Each listener returns false, so the checkbox still does its normal click
 * handling.
 */
package lanbetra.startupmanager;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class SettingsActivity extends PreferenceActivity {
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.layout.settings);
      final SharedPreferences sharedPreferences = getSharedPreferences("ob_StartupManager", MODE_PRIVATE);
      //////START_CHECKBOX////////////////////////////////////////////////
      final CheckBoxPreference enablestartup = (CheckBoxPreference) findPreference("enablestartup1");
        enablestartup.setOnPreferenceClickListener ( new Preference.OnPreferenceClickListener() {
 
        public boolean onPreferenceClick(Preference preference) {
        	// Copies the box's checked state under the same key the preference uses.
        	sharedPreferences.edit().putBoolean("enablestartup1", enablestartup.isChecked()).commit();
          return false;
        }
       });      
      
      //////END_CHECKBOX///////////////////////////////////////////////////      
      //////START__EVENT///////////////////////////////////////////////////
      final CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("showNotification");
      checkBox.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
          	  final NotificationManager mNotificationMgr = (NotificationManager)SettingsActivity.this.getSystemService(NOTIFICATION_SERVICE);
	      	     sharedPreferences.edit().putBoolean("notification", checkBox.isChecked()).commit();
	             // Reads back the value just written; the default true is never used here. When it
	             // is false, notification 0 is removed at once.
	             if(sharedPreferences.getBoolean("notification", true)==false){
	          	mNotificationMgr.cancel(0);
	              }	

          return false;
        }
      });

      final CheckBoxPreference mute = (CheckBoxPreference) findPreference("mute");
      mute.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
	     	     sharedPreferences.edit().putBoolean("mute", mute.isChecked()).commit();
               // Logs the stored mute value right after it is written, under the tag "w".
               Log.d("w",""+sharedPreferences.getBoolean("mute", false));
          return false;
        }
      });

      
     }
}
