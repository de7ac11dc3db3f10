/*
 * Receives the progress of long work for display: its start, steps, messages and end.
 */
package model;

public interface ProgressListener {

	void startIndeterminateProgress();

	void startProgress(int max);

	void setProgressCurrent(int current);

	void writeProgressMessage(String message);

	void finishProgress();

	void terminateProgressDisplay();

}
