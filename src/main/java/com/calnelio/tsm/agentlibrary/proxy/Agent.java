/*
 * Entry point that keeps one shared Agent, built by the creating getInstance overloads, owning a
 * copied Configuration, the notification listener and an AdminSessionEngine worker. launch (pull)
 * adds a Request carrying the caller's URL to SessionManager's request list and starts the worker
 * on a new thread. notifyIncomingMessage (push) first parses the incoming bytes with
 * TrigSmsParser, then starts the worker the same way. Both refuse to start while the worker
 * reports it is running. The se* methods pass straight to the worker, and stopSession aborts it at
 * once or through an AbortSessionTask on a daemon Timer.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import com.calnelio.tsm.agentlibrary.notification.Notification;
import com.calnelio.tsm.agentlibrary.notification.UserNotification;
import com.calnelio.tsm.agentlibrary.util.LibraryInfo;
import com.calnelio.tsm.common.utils.debug.Logs;

import java.util.Date;
import java.util.Timer;

/**
 * The Agent class is the entry point of the library implementation.
 */
public class Agent
{
	/**
	 * Stays null until a creating getInstance overload runs, so the no-argument getInstance can
	 * return null.
	 */
	private static Agent instance = null;
	private Notification notification = null;
	private SessionManager session;
	/**
	 * Package-private, like configuration and logger, so AbortSessionTask can reach the worker and
	 * the log through its agent.
	 */
	AdminSessionEngine worker;
	Configuration configuration;
	Logs logger = null;
	/** Runs the delayed aborts, on one daemon thread made at the first delayed stop */
	private Timer delayedAbort = null;

	/**
	 * Private constructor
	 * @param aConfiguration - configuration object
	 * @param aNotification - notification object
	 */
	private Agent(Configuration aConfiguration, Notification aNotification, UserNotification userNotification)
	{
		// 1. Copies configuration
		configuration = new Configuration(aConfiguration);

		// 2. Stores notification object.
		this.notification = aNotification;

		// 3. Creates the "worker"
		worker = new AdminSessionEngine(aConfiguration, aNotification, userNotification);
		// The worker was given the caller's aConfiguration, while this agent keeps its own copy;
		// each log call below checks only the copy.
		logger  = Logs.getInstance();
	}

	public static Agent getInstance()
	{
		return instance;
	}

	/**
	 * Returns the agent, creating it if none exists yet.
	 * @param aConfiguration - configuration object
	 * @param aNotification - notification object
	 * @param userNotification 
	 * @return the agent
	 */
	public static Agent getInstance(Configuration aConfiguration, Notification aNotification, UserNotification userNotification)
	{
		return getInstance(aConfiguration, aNotification, userNotification, false);
	}

	/**
	 * Returns the agent, creating it if none exists yet or if a new one is forced.
	 * @param aConfiguration - configuration object
	 * @param aNotification - notification object
	 * @param userNotification 
	 * @param aForceInstanceCreation - if true, replaces the previously created instance.
	 * @return the agent
	 */
	 
	public static Agent getInstance(Configuration aConfiguration, Notification aNotification, UserNotification userNotification, boolean aForceInstanceCreation)
	{
		// Example: a first call creates the agent; a second call with a different configuration
		// and force false returns that same agent and ignores the new arguments.
		if (instance == null || aForceInstanceCreation)
		{
			instance = new Agent(aConfiguration, aNotification, userNotification);
		}

		return instance;
	}

	
	/**
	 * Returns true only when the worker was idle and parameters holds a non-null URL. A running
	 * worker leaves everything unchanged and returns false.
	 */
	public boolean launch(ServiceParameters parameters)
	{
		if (configuration.isLogUsed()) {
		Date currentTime = new Date();
		logger.appendln("--> pal <-- ", "LOG FILE Proxy Agent Library v" + LibraryInfo.getVersion() + " - " + currentTime.toString() + " .PULL.");
		logger.appendln("--> pal <-- ", "PHONE = " + LibraryInfo.getDeviceInformation());
		logger.appendln("--> pal <-- ", "RELEASE NOTES = " + LibraryInfo.getReleaseNote());
		}

		boolean	result = false;

		try
		{
			if (!worker.isRunning())
			{
				// Launches a new secure channel opening session
				Request request = null;
				// Created lazily on first use; the Request below is queued into this shared list,
				// which the worker reads.
				session = SessionManager.getInstance();

				request = new Request();
				// With no URL the request built above is dropped, the listener, if any, gets end
				// code 6, and launch returns false.
				if ((parameters == null) || (parameters.getUrl() == null))
				{
					if (configuration.isLogUsed()) {
					logger.appendln("--> pal <-- ", "The ServiceParameters object or the URL attribute is null.");
					}

					if (notification != null)
					{
						if (configuration.isLogUsed()) {
						logger.appendln("--> pal <-- ", "notifyEnd: 6");
						}
						notification.notifyEnd(6);
					}
				}
				else
				{
					request.url = parameters.getUrl();
					// Locks the vector that SessionManager.removeRequest and findRequest also
					// lock.
					synchronized (session.requests)
					{
						session.requests.addElement(request);
					}
					// Every successful launch starts a new Thread over the same worker Runnable,
					// which is why isRunning is checked first.
					new Thread(worker).start(); // Create a thread and launch the operation.
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is only logged, and the method returns false.
			if (configuration.isLogUsed()) {
			logger.appendln("--> pal <-- ", "Exception : " + e);
			}
		}

		return result;
	}

	
	/**
	 * Push path: returns true only when the worker was idle and the data parsed without throwing.
	 */
	public boolean notifyIncomingMessage(byte[] data)
	{
		if (configuration.isLogUsed()) {
		Date currentTime = new Date();
		logger.appendln("--> pal <-- ", "LOG FILE Proxy Agent Library v" + LibraryInfo.getVersion() + " - " + currentTime.toString() + " .PUSH.");
		logger.appendln("--> pal <-- ", "PHONE = " + LibraryInfo.getDeviceInformation());
		logger.appendln("--> pal <-- ", "RELEASE NOTES = " + LibraryInfo.getReleaseNote());
		}

		boolean result = false;

		try
		{
			if (!worker.isRunning())
			{
				// Parsing comes before the thread start, so bytes that make TrigSmsParser throw
				// never start a session.
				TrigSmsParser trigParser = new TrigSmsParser(data);
				trigParser.processSms();
				new Thread(worker).start(); // Create a thread and launch the operation. Initiate a PUSH.
				result = true;
			}
		}
		catch (Exception e)
		{
			if (configuration.isLogUsed()) {          
			logger.appendln("--> pal <-- ", "Exception while receiving and decoding SMS. " + e);
			}
		}

		return result;
	}

	public void seClose()
	{		
		worker.closeSecureElement();
	}

	/**
	 * The se* pass-throughs add no checks; worker exceptions reach the caller unchanged.
	 */
	public byte[] seExchangeAPDU(byte[] aCommands) throws Exception
	{
		return worker.exchangeApdu(aCommands);
	}

	public String seGetUniqueID() throws Exception
	{
		return worker.getUniqueId();
	}

	public String seGetVersions() throws Exception
	{
		return worker.getSeVersions();
	}

	public void seOpen() throws Exception
	{		
		worker.openSecureElement();
	}

	/** Sets the notification object
	 * @param aNotification notification object
	 */
	public void setProxyNotificationListener(Notification aNotification)
	{
		// Kept here too, because launch calls notifyEnd on this field directly.
		notification = aNotification;
		worker.setNotification(aNotification);
	}
	
	/** Sets the user notification object
	 * @param aNotification notification object
	 */
	public void setUserNotificationListener( UserNotification aNotification)
	{		
		worker.setUserNotification(aNotification);
	}

	/**
	 * Aborts the running session, at once or after the given delay.
	 * @param aDelay delay in milliseconds
	 * @return 1 if a session was running, 0 otherwise
	 */
	public int stopSession(long aDelay)
	{
		int result = 0;

		// Returns 1 whenever the worker is running, even if the abort is only scheduled and hasn't
		// happened yet.
		if (worker.isRunning())
		{
			result = 1;

			if ( aDelay > 0 )
			{
				// Request delayed abort ...
				Date now = new Date();
				// Example: aDelay 2000 schedules the task 2000 ms after the current time.
				Date executionDate = new Date(now.getTime() + aDelay);

				// A daemon timer, created once and reused, so several delayed stops can be pending
				// on it together; it never blocks JVM exit.
				if (delayedAbort == null) delayedAbort = new Timer(true);

				delayedAbort.schedule(new AbortSessionTask(this, aDelay), executionDate);

			}
			else
			{
				if (configuration.isLogUsed()) {
				logger.appendln("--> pal <-- ", " <!> Request by the client to abort the session");
				}
				worker.abortSession();
			}
		}
		else
		{
			if (configuration.isLogUsed()) {
			logger.appendln("--> pal <-- ", "Agent is not running... session cannot be aborted.");
			}
		}

		return result;
	}

}
