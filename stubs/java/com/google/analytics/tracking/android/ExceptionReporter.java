// Stand-in for the analytics library's uncaught-exception handler: records the parser's
// description of the exception on the tracker, then hands the exception on to the handler it wraps.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final GAServiceManager serviceManager;
	private final Thread.UncaughtExceptionHandler originalHandler;
	private ExceptionParser exceptionParser = new ExceptionParser() {
		public String getDescription(String threadName, Throwable t) {
			return t.getClass().getSimpleName() + " (@" + threadName + ")";
		}
	};

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler) {
		this.tracker = tracker;
		this.serviceManager = serviceManager;
		this.originalHandler = originalHandler;
	}

	public void setExceptionParser(ExceptionParser exceptionParser) {
		this.exceptionParser = exceptionParser;
	}

	public void uncaughtException(Thread thread, Throwable t) {
		String name = thread == null ? null : thread.getName();
		tracker.trackException(exceptionParser.getDescription(name, t), true);
		serviceManager.dispatch();
		if (originalHandler != null) {
			originalHandler.uncaughtException(thread, t);
		}
	}
}
