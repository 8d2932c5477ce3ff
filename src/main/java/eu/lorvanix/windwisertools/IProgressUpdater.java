/*
 * Callback from the flash and config tasks to ConnectedActivity.
 */
package eu.lorvanix.windwisertools;

//used to update progress as nr of tasks done against nr of all tasks
interface IProgressUpdater {
	public void pUpPercent(int percent);
	/**
	 * A result of 0 means success, and any other value means failure.
	 */
	public void pUpEnd(int result);
}
