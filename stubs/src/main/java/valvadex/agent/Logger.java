// Stand-in for the agent's log.
package valvadex.agent;

public class Logger {
	public static void println(String message) {
		System.out.println("[valvadex] " + message);
	}

	public static void println(String id, String message) {
		println(id + " " + message);
	}

	public static void println(String id, int level, String message) {
		println(id + " " + level + " " + message);
	}
}
