// Stand-in for the agent's trace of a transaction and its steps.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import valvadex.lang.step.SqlStepX;

public class TraceContext {
	public String name;
	public long startTime = System.currentTimeMillis();
	public long txid = ThreadLocalRandom.current().nextLong();
	public long mtid, mcaller_txid, mcaller_stepId, rs_async_stime;
	public boolean closed;
	public SqlStepX rs_async_sql;
	public List<Object> steps = new ArrayList<>();

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	@Override
	public String toString() {
		String out = "TX " + name + " txid=" + txid + " mtid=" + mtid + " mcaller_txid=" + mcaller_txid
				+ " mcaller_stepId=" + mcaller_stepId + " ms=" + getElapsedTime();
		for (Object step : steps)
			out += "\n  " + step;
		return out;
	}
}
