// Stand-in for the analytics library's tracker: keeps the views and exceptions it is given in
// memory, in order, instead of sending them.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
	private final String trackingId;
	public final List<String> views = new ArrayList<String>();
	public final List<String> exceptions = new ArrayList<String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void trackView(String viewName) {
		views.add(viewName);
	}

	public synchronized void trackException(String description, boolean fatal) {
		exceptions.add(description);
	}
}
