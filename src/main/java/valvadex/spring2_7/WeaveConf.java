package valvadex.spring2_7;

public class WeaveConf {

	/** Off unless the system property is true. */
	public static boolean debug_r2dbc_async_fail_trace_log = Boolean.getBoolean("debug_r2dbc_async_fail_trace_log");
}
