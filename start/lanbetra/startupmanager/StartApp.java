/*
 * The message folder comes from the messageFiles system property, and the app reaches it through
 * LauncherMessage.SERVER_PROPERTY, which is set before the activity is built. After setup, the run
 * waits until both app lists have adapters and the message check has written the "launcher"
 * preferences, so the printed rows and dialogs are final. The screenshot is drawn from the
 * window's decor view at its laid-out size, with native graphics.
 */
package lanbetra.startupmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import lanbetra.messageserver.MessageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

/**
 * Starts the app on its host: installs a few apps that start at boot, serves the stand-in
 * message, launches the main screen, prints each tab with its rows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.install("com.example.alarm", "Alarm Clock", false, true);
		Host.install("com.example.weather", "Weather", false, true);
		Host.install("com.example.phone", "Phone", true, true);
		Host.install("com.example.sync", "Sync Service", true, false);
		// Made absolute so that the served root does not depend on where the run starts.
		MessageServer server = new MessageServer(Paths.get(System.getProperty("messageFiles")).toAbsolutePath());
		System.setProperty(LauncherMessage.SERVER_PROPERTY, server.baseUrl());
		SampleTabsDefault activity = Robolectric.buildActivity(SampleTabsDefault.class).setup().get();
		final ListView user = (ListView) activity.findViewById(R.id.listViewuser);
		final ListView system = (ListView) activity.findViewById(R.id.listViewsystem);
		// Both lists are filled and the preferences written after setup returns, so the wait is
		// needed; an empty "launcher" file means the message check has not finished.
		Host.waitFor(() -> user.getAdapter() != null && system.getAdapter() != null
				&& activity.getSharedPreferences("launcher", 0).getAll().size() > 0);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The third tab, Customize, has no list, so its null entry prints only the tab's title.
		ListView[] lists = { user, system, null };
		for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
			System.out.println("== " + pager.getAdapter().getPageTitle(tab));
			for (int i = 0; lists[tab] != null && i < lists[tab].getAdapter().getCount(); i++) {
				Item item = (Item) lists[tab].getAdapter().getItem(i);
				System.out.println("   " + item.name + " (" + item.applicationInfo.packageName + ") "
						+ (item.isEnable ? "starts at boot" : "stopped"));
			}
		}
		// Only dialogs with a tuisong_title view that are still showing are message dialogs.
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			View title = dialog.findViewById(R.id.tuisong_title);
			if (title != null && dialog.isShowing()) {
				System.out.println("message shown: " + ((android.widget.TextView) title).getText());
			}
		}
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out width and height, so it must run after setup has laid out
		// the window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		// Only the server is stopped; the property keeps the server's address.
		server.stop();
	}
}
