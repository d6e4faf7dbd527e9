// Stand-in for the agent's trace settings.
package valvadex.agent.conf;

public class ConfTrace {
	public static String trace_kafka_name_producer = "kafka-producer";
}
