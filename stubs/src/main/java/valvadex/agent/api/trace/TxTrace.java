// Stand-in for the agent's transactions; an ended one is printed.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
	public static TraceContext startTx(String name) {
		if (TraceContextManager.getLocalContext() != null)
			return null;
		TraceContext ctx = new TraceContext();
		ctx.name = name;
		TraceContextManager.local.set(ctx);
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable error) {
		if (ctx == null || ctx.closed)
			return;
		ctx.closed = true;
		if (TraceContextManager.getLocalContext() == ctx)
			TraceContextManager.local.remove();
		System.out.println(ctx);
	}
}
