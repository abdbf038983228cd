package com.fh.crococryptmirror.datafile;

/**
 * Receives what a mirror run reports. Each receive is called only when its wants says true.
 */
public interface StatusUpdate {
	boolean wantsSummary();

	void receiveLatestMessageSummary(String msg);

	boolean wantsProgress();

	/**
	 * In percent.
	 */
	void receiveLatestProgress(int percent);

	boolean wantsDetails();

	void receiveLatestMessageDetails(String msg);
}
