package org.apache.kafka.clients.producer;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_7.KafkaProfile;

/**
 * A record that keeps the trace it was made under, for a send from another thread.
 */
@Weaving
public abstract class ProducerRecord<K, V> {

	long txid;
	long mtid;
	long stepId;

	// The other constructors delegate to this one.
	public ProducerRecord(String topic, Integer partition, Long timestamp, K key, V value, Iterable<Header> headers) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if( ctx != null ) {
			txid = ctx.txid;
			mtid = KafkaProfile.mtid(ctx);
			stepId = ThreadLocalRandom.current().nextLong();
		}
	}

	public abstract String topic();

	public abstract Headers headers();
}
