// Stand-in for the analytics library's dispatcher: the tracker keeps its hits, so there is
// nothing to send.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager INSTANCE = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}

	public void dispatch() {
	}
}
