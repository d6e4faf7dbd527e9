// Stand-in for the agent's open call step.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
	public TraceContext ctx;
	public HttpCallSpec spec;
	public long stime;
}
