// Stand-in for the agent's call steps.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		HttpcContext call = new HttpcContext();
		call.ctx = TraceContextManager.getLocalContext();
		if (call.ctx == null)
			return null;
		call.spec = spec;
		call.stime = call.ctx.getElapsedTime();
		return call;
	}

	public static void endHttpCall(HttpcContext call, int status, String error, Throwable thrown) {
		if (call != null)
			call.ctx.steps.add("CALL " + call.spec.driver + " url=" + call.spec.url + " stepId=" + call.spec.stepId
					+ " ms=" + (call.ctx.getElapsedTime() - call.stime) + " status=" + status);
	}
}
