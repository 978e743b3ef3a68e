package com.calnelio.tsm.agentlibrary.notification;

/** Receives the progress and the user information of an administration session. */
public interface UserNotification
{
	/** Called while a script runs.
	 * @param progress percentage of the script's commands sent, 0 at its start
	 */
	public void notifyProgress(int progress);

	/** Called when a server reply carries user information.
	 * @param userInfo the information to show
	 */
	public void notifyUserInfo(UserInfo userInfo);
}
