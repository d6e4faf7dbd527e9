package valvadex.spring2_7;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class KafkaProfile {

	/** Puts the thread's trace and a new step id, returned, in the headers; 0 without a trace. */
	public static long sendKafkaHeader(Headers headers) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if( ctx == null )
			return 0;
		long stepId = ThreadLocalRandom.current().nextLong();
		headers.add("valvadex_txid", ("" + ctx.txid).getBytes());
		headers.add("valvadex_mtid", ("" + mtid(ctx)).getBytes());
		headers.add("valvadex_stepid", ("" + stepId).getBytes());
		return stepId;
	}

	/** The trace's mtid, given one first when it has none. */
	public static long mtid(TraceContext ctx) {
		if( ctx.mtid == 0 )
			ctx.mtid = ThreadLocalRandom.current().nextLong();
		return ctx.mtid;
	}
}
