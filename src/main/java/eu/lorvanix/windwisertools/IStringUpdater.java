/*
 * Callback from the Bluetooth listener task to ConnectedActivity.
 */
package eu.lorvanix.windwisertools;

//used to update incoming strings
interface IStringUpdater {
    public void update(String line);
	/**
	 * A negative result code means the listener ended with an error.
	 */
	public void updateEnd(int resultcode);

}
