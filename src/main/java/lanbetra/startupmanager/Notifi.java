/*
 * Posts a status-bar notification that reports the boot-up time as mm:ss. The time comes from
 * seconds since boot, less a stored "shutdown_time" value, and is then clamped. Display is gated
 * by a "notification" flag in separate preferences that defaults to on, and tapping the
 * notification opens SampleTabsDefault and dismisses it.
 */
package lanbetra.startupmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class Notifi {

    SharedPreferences sharedPreferences;
    Context _context;
    public Notifi(Context context){
        _context = context;
        sharedPreferences = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
    }


    /**
     * For example, 45 seconds since boot with a stored value of 0 gives 45; if the stored value is
     * not below the current one, the elapsed seconds are used as they are, so 5 seconds becomes 5,
     * then 50 after the under-10 rule; anything above 600 is capped at 600.
     */
    private long calculateBootupTime() {
        long detect = sharedPreferences.getLong("shutdown_time", 0);
        long now = SystemClock.elapsedRealtime() / 1000;
        long bootUpTime;
        if(now > detect){
            bootUpTime = now - detect;
        }else{
            bootUpTime = now;
        }
        if (bootUpTime<10) {
            bootUpTime = bootUpTime*10;
        } else if(bootUpTime>600) {
            bootUpTime = 600;
        }
        return bootUpTime;
    }
    /**
     * Hours are discarded by the modulo; for example, 125 gives "02:05", and the 600 cap gives at
     * most "10:00".
     */
    private String convert(long t) {
        int sec = (int) (t % 60);
        int mins = (int) (t / 60 % 60);
        return pad(mins) + ":" + pad(sec);

    }
    /**
     * Values under 10 get a leading zero, so 7 becomes "07".
     */
    private String pad(int c) {
        if (c >= 10) {
            return String.valueOf(c);
        } else {
            return "0" + String.valueOf(c);
        }
    }
    /**
     * Each call posts with id 0, so a new notification replaces any earlier one still shown.
     */
    public void showNotification(Context context) {
        // 检查是否应该显示通知
        SharedPreferences statusPrefs = context.getSharedPreferences("ob_StartupManager", Context.MODE_PRIVATE);
        boolean curStatus = statusPrefs.getBoolean("notification", true);
        if (curStatus == false) {
            return;
        }
        // 显示框的标题
        String tickerText = context.getString(R.string.app_name);
        // 显示框的内容，这里显示系统启动耗时
        String bootUpTime = context.getString(R.string.rebootTime) + " " + convert(calculateBootupTime());
        // 初始化NotificationManager
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 设置图标，状态栏文字，时间
        Notification statusNotif = new Notification(R.drawable.icon2, bootUpTime,
                System.currentTimeMillis());
        // 设置flags，点击此通知时，让notification消失
        statusNotif.flags = Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(context, SampleTabsDefault.class);// 点击通知后启动的Activity
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // 设置notification的图标，标题，内容和启动的Activity
        statusNotif.setLatestEventInfo(context, tickerText, bootUpTime, pendingIntent);
        // 发出通知
        notifManager.notify(0, statusNotif);
    }

}
