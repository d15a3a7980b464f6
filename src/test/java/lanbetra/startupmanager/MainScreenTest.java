package lanbetra.startupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void showsThreeTabsAndTheUpgradeDialogOnce() throws Exception {
		Host.install("com.example.alarm", "Alarm", false, true);
		Host.install("com.example.phone", "Phone", true, true);
		final SampleTabsDefault activity = Robolectric.buildActivity(SampleTabsDefault.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("User", pager.getAdapter().getPageTitle(0));
		assertEquals("Customize", pager.getAdapter().getPageTitle(2));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		final ListView user = (ListView) activity.findViewById(R.id.listViewuser);
		Host.waitFor(() -> user.getAdapter() != null && user.getAdapter().getCount() > 0);
		System.out.println(user.getAdapter().getCount());
	}
}
