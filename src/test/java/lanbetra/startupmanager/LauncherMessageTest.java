/*
 * Checks how LauncherMessage turns a version number and an XML message, served from a temporary
 * folder by a local MessageServer, into stored preferences and a message dialog. Before each test,
 * setUp starts the server on that folder and points LauncherMessage.SERVER_PROPERTY at it. After
 * each test, tearDown stops the server and puts the property back as it was before setUp. Each
 * test writes its files through serve or by hand, launches the main screen through Host, then
 * reads the "message" and "launcher" preferences and counts the message dialogs.
 */
package lanbetra.startupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import lanbetra.messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class LauncherMessageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MessageServer server;
	/**
	 * Preferences named "message", where the fields read from the served XML are stored and where
	 * a message from an earlier run is kept.
	 */
	private final SharedPreferences message = RuntimeEnvironment.getApplication().getSharedPreferences("message", 0);
	/**
	 * Read when the test object is built, before setUp replaces the property; the
	 * unreachable-server test puts it back to take the local server out of the fetch.
	 */
	private final String unreachable = System.getProperty(LauncherMessage.SERVER_PROPERTY);

	@Before
	public void setUp() throws Exception {
		server = new MessageServer(folder.getRoot().toPath());
		// Must be set before Host.launch, because the main screen fetches at its start.
		System.setProperty(LauncherMessage.SERVER_PROPERTY, server.baseUrl());
	}

	@After
	public void tearDown() {
		server.stop();
		System.setProperty(LauncherMessage.SERVER_PROPERTY, unreachable);
	}

	private void serve(int version, String event) throws Exception {
		Path root = folder.getRoot().toPath();
		// The version file holds only the number, for example "3", with no line break.
		Files.write(root.resolve("launcher_vc.txt"), String.valueOf(version).getBytes("UTF-8"));
		// The Java escape writes a backslash and an n into the content, and the first test expects
		// the dialog to show these as a real line break; `event` supplies the event element's
		// remaining attributes.
		Files.write(root.resolve("launchermessage.xml"), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><message>"
				+ "<display messagetitle=\"News\" messagecontent=\"Line one\\nLine two\" buttonTitle=\"Go\"/>"
				+ "<event eventURL=\"https://market.android.com/details?id=x\" " + event + "/></message>").getBytes("UTF-8"));
	}

	/** The message dialogs shown so far. */
	private static int messageDialogs() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only message dialogs have a tuisong_title view, so the upgrade dialog shown on a
			// first launch is not counted.
			count += dialog.findViewById(R.id.tuisong_title) != null ? 1 : 0;
		}
		return count;
	}

	/** One more check, as the main screen makes at its start. */
	private static void check(SampleTabsDefault activity) throws Exception {
		// get waits on the check's result, so the fetch and its stored values are complete before
		// the dialog count is read.
		new LauncherMessage(activity)._launchermessage.get();
		// Runs the work posted to the main looper, where the dialog is shown; without this the
		// count would lag one check behind.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewerMessageIsStoredAndShownAndItsButtonOpensTheEvent() throws Exception {
		// Served version 3 is above the stored default of 0, so the message is downloaded.
		serve(3, "eventType=\"0\" eventVc=\"2\"");
		SampleTabsDefault activity = Host.launch();
		assertEquals("News", message.getString("messagetitle", ""));
		// The served version is saved under "vc" in the "launcher" preferences, so a later launch
		// can compare against it.
		assertEquals(3, activity.getSharedPreferences("launcher", 0).getInt("vc", 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("News", ((TextView) dialog.findViewById(R.id.tuisong_title)).getText().toString());
		assertEquals("Line one\nLine two", ((TextView) dialog.findViewById(R.id.tuisong_info)).getText().toString());
		TextView button = (TextView) dialog.findViewById(R.id.tuisong_btn);
		assertEquals("Go", button.getText().toString());
		// The click must start a view of eventURL and also dismiss the dialog.
		button.performClick();
		assertEquals("https://market.android.com/details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aLongChunkedMessageAndAVersionEndingInALineBreakAreRead() throws Exception {
		// Sends with no Content-Length, so the app must read until the stream ends rather than by
		// length.
		server.chunked = true;
		Path root = folder.getRoot().toPath();
		// The trailing line break must still parse as version 3.
		Files.write(root.resolve("launcher_vc.txt"), "3\n".getBytes("UTF-8"));
		Files.write(root.resolve("launchermessage.xml"), ("<message><display messagetitle=\"News\" messagecontent=\""
				+ "x".repeat(100000) + "\"/></message>").getBytes("UTF-8"));
		SampleTabsDefault activity = Host.launch();
		assertEquals(100000, message.getString("messagecontent", "").length());
		assertEquals(3, activity.getSharedPreferences("launcher", 0).getInt("vc", 0));
	}

	@Test
	public void anEqualVersionDownloadsNothing() throws Exception {
		serve(3, "eventType=\"0\" eventVc=\"1\"");
		// The stored "vc" equals the served version 3, so nothing should be fetched.
		RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).edit().putInt("vc", 3).commit();
		message.edit().putString("messagetitle", "Old").commit();
		Host.launch();
		assertEquals("Old", message.getString("messagetitle", ""));
		// One entry proves that no served field was written beside the old title.
		assertEquals(1, message.getAll().size());
	}

	@Test
	public void anUnreachableServerLeavesTheStoredMessage() throws Exception {
		System.setProperty(LauncherMessage.SERVER_PROPERTY, unreachable);
		// An eventType of "0" is stored with the old title, and the dialog is still expected once,
		// shown from the stored values alone.
		message.edit().putString("messagetitle", "Old").putString("eventType", "0").putString("eventVc", "99").commit();
		Host.launch();
		assertEquals("Old", message.getString("messagetitle", ""));
		assertEquals(1, messageDialogs());
	}

	@Test
	public void eventType1ShowsInsideItsDatesOnItsInterval() throws Exception {
		// The date window covers any current date, with displaycount 1 and displayinterval 2.
		serve(3, "eventType=\"1\" startTime=\"1900-01-01\" endTime=\"2999-12-31\" displaycount=\"1\" displayinterval=\"2\"");
		SampleTabsDefault activity = Host.launch();
		int[] shown = new int[5];
		shown[0] = messageDialogs();
		for (int run = 1; run < 5; run++) {
			check(activity);
			shown[run] = messageDialogs();
		}
		// The launch and four more checks give counts 1, 1, 2, 2, 2, so the dialog appears on the
		// first and third of the five checks only, while currentCount counts all five.
		assertEquals("[1, 1, 2, 2, 2]", java.util.Arrays.toString(shown));
		assertEquals(5, message.getInt("currentCount", 0));

		// A newer version with a start date not yet reached must show nothing and clear the old
		// currentCount.
		serve(4, "eventType=\"1\" startTime=\"2999-01-01\" endTime=\"2999-12-31\" displaycount=\"9\" displayinterval=\"1\"");
		check(activity);
		assertEquals(2, messageDialogs());
		assertFalse(message.contains("currentCount"));
	}
}
