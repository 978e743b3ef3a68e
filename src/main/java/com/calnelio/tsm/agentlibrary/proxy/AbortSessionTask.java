/*
 * Timer task scheduled by Agent.stopSession for a delayed stop. When the timer fires, it logs the
 * delay it was created with and asks the agent's worker to abort.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import java.util.TimerTask;

/**
 * Timer task that aborts the agent session after a delay.
 */
final class AbortSessionTask extends TimerTask
{
	private final long delay;
	private Agent agent;

	AbortSessionTask(Agent anAgent, final long delay)
	{
		super();
		this.agent = anAgent;
		this.delay = delay;
	}

	/**
	 * The action to be performed by this timer task. 
	 */
	@Override
	public final void run()
	{
		if (agent.configuration.isLogUsed()) {
		agent.logger.appendln("--> pal <-- ", " <!> Request by the client to abort the session after: " + this.delay + " msec");
		}
		// The delayed path calls requestAbort, while an immediate stop in Agent.stopSession calls
		// abortSession.
		agent.worker.requestAbort();
	}
}
