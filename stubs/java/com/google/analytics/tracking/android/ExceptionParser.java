// Stand-in for the analytics library's interface: turns an uncaught exception into the
// description that is recorded.
package com.google.analytics.tracking.android;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable t);
}
