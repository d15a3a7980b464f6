/*
 * Holds one application's info together with one of its components, using appName as that
 * component's class name. The constructor loads the application label through SampleTabsDefault's
 * shared package manager, and the component's current enabled setting through the given context.
 */
package lanbetra.startupmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;

class Item {
	protected ApplicationInfo applicationInfo;
	protected boolean isEnable;
	protected String appName;
	Context context;
	String name;
    int componentState;
	public Item(ApplicationInfo applicationInfo, boolean isEnable,String appName,Context context) {
		this.applicationInfo = applicationInfo;
		this.isEnable=isEnable;
		this.appName=appName;
		this.context=context;
		name = applicationInfo.loadLabel(SampleTabsDefault.packageManager).toString();
		if (name == null) {
			name = "Unkown";
		}
		ComponentName receiver = new ComponentName(applicationInfo.packageName,appName );
		// componentState holds a COMPONENT_ENABLED_STATE value from PackageManager.
		componentState = context.getPackageManager().getComponentEnabledSetting(receiver);
	}

}
