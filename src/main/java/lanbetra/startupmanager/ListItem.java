package lanbetra.startupmanager;

import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * What ManagerUtil.getBroadcast reads for the list builders: the BOOT_COMPLETED receivers of two
 * queries, the KILLLIST rows (noRoot) and the LIST rows (userRoot).
 */
public class ListItem {
	public List<ResolveInfo> resolveInfo;
	public List<ResolveInfo> all;
	public String[][] noRoot;
	public String[][] userRoot;
}
