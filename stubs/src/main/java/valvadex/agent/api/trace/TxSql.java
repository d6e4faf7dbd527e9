// Stand-in for the agent's SQL and fetch steps.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class TxSql {
	public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String param, int elapsed, Throwable error) {
		SqlStepX step = new SqlStepX();
		step.dbc = dbc;
		step.hash = sql.hashCode();
		step.sql = sql;
		step.param = param;
		step.elapsed = elapsed;
		ctx.steps.add(step);
		return step;
	}

	public static void fetch(TraceContext ctx, int dbc, int hash, int count, int elapsed) {
		ctx.steps.add("FETCH dbc=" + dbc + " hash=" + hash + " rows=" + count + " ms=" + elapsed);
	}
}
