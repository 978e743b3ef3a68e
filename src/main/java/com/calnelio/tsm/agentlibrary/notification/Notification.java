package com.calnelio.tsm.agentlibrary.notification;

/** Receives the end of an administration session. */
public interface Notification
{
	/** Called once when the session ends.
	 * @param result the session result (10 is a successful session)
	 */
	public void notifyEnd(int result);
}
