// Stand-in for the agent's SQL step.
package valvadex.lang.step;

public class SqlStepX {
	public int dbc, hash, elapsed;
	public String sql, param;

	@Override
	public String toString() {
		return "SQL dbc=" + dbc + " hash=" + hash + " sql=" + sql + " param=" + param + " ms=" + elapsed;
	}
}
