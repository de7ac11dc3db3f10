package model;

/**
 * One instance that relays progress and errors to the handlers the current window set. Until a
 * window sets its own, progress goes to standard output and errors to standard error.
 */
public class Globals {

	private static final Globals	instance	= new Globals();

	private ProgressListener		progressHandler;
	private ErrorMessageHandler		errorHandler;
	private int						finishLocks	= 0;
	private boolean					messagesStopped	= false;
	private String					prefix		= null;

	private Globals() {
		progressHandler	= new ProgressListener(){
			public void startIndeterminateProgress() {}
			public void startProgress(int max) {}
			public void setProgressCurrent(int current) {}
			public void writeProgressMessage(String message) {
				System.out.println(message);
			}
			public void finishProgress() {}
			public void terminateProgressDisplay() {}
		};
		errorHandler	= new ErrorMessageHandler(){
			public void showError(String message) {
				System.err.println(message);
			}
			public void showException(String message, Throwable e) {
				System.err.println(message + "\n\n" + e.getMessage());
			}
		};
	}

	public static Globals getInstance() {
		return instance;
	}

	public synchronized void setProgressHandler(ProgressListener handler) {
		progressHandler	= handler;
	}

	public synchronized void setErrorHandler(ErrorMessageHandler handler) {
		errorHandler	= handler;
	}

	public synchronized void startIndeterminateProgress() {
		progressHandler.startIndeterminateProgress();
	}

	public synchronized void startProgress(int max) {
		progressHandler.startProgress(max);
	}

	public synchronized void setProgressCurrent(int current) {
		progressHandler.setProgressCurrent(current);
	}

	/**
	 * Shows nothing while messages are stopped; otherwise shows the message after the prefix, if
	 * one is set.
	 */
	public synchronized void writeProgressMessage(String message) {
		if (messagesStopped)
			return;
		progressHandler.writeProgressMessage(prefix == null ? message : prefix + ": " + message);
	}

	public synchronized void setProgressMessagePrefix(String prefix) {
		this.prefix	= null;
		writeProgressMessage(prefix);
		this.prefix	= prefix;
	}

	public synchronized void stopProgressMessages() {
		messagesStopped	= true;
	}

	public synchronized void resumeProgressMessages() {
		messagesStopped	= false;
	}

	public synchronized void lockFinishProgress() {
		finishLocks++;
	}

	public synchronized void unlockFinishProgress() {
		finishLocks--;
	}

	/**
	 * Does nothing while locked; otherwise also forgets the message prefix.
	 */
	public synchronized void finishProgress() {
		if (finishLocks > 0)
			return;
		prefix	= null;
		progressHandler.finishProgress();
	}

	// Not synchronized: a handler may hold a modal dialog open while other threads go on.
	public void showError(String message) {
		errorHandler.showError(message);
	}

	public void showException(String message, Throwable e) {
		errorHandler.showException(message, e);
	}

}
