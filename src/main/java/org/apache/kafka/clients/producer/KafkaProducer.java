package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.spring2_7.KafkaProfile;

/**
 * A Kafka client that publishes records to the Kafka cluster.
 */
@Weaving
public abstract class KafkaProducer<K,V> implements Producer<K,V> {

	@Override
	public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
		
		TraceContext sCtx = null;
		// A nonzero txid means the record carries a caller's trace, so a separate transaction is
		// started and linked to that caller through mtid, txid and stepId.
		if( record.txid != 0 ) {
			sCtx = TxTrace.startTx("[reactor-kafka-scheduler] " + record.topic());
			if( sCtx != null ) {
				sCtx.mtid = record.mtid;
				sCtx.mcaller_txid = record.txid;
				sCtx.mcaller_stepId = record.stepId;
			}
		}
		
		Headers header = record.headers();
		String topic = record.topic();
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = ConfTrace.trace_kafka_name_producer;
		spec.host = "";
		spec.port = 0;
		// The topic is reported as the url; no broker host or port is recorded.
		spec.url = topic;
		spec.stepId = KafkaProfile.sendKafkaHeader(header);
		HttpcContext ctx = TxHttpC.startHttpCall(spec);

		Future<RecordMetadata> out = null;

		try {
			out = (Future<RecordMetadata>) OriginMethod.call();
			
			if( sCtx != null ) {
				// The future is wrapped so that waiting on it or cancelling it also ends the
				// started transaction.
				out = new MyFuture(out, sCtx);
			}
			 
			return out;
		} finally {
			// The call step ends here with status 0, even when send throws.
			TxHttpC.endHttpCall(ctx, 0, null, null);
			// A wrapped future's get or cancel ends the transaction; else it ends here.
			if( !(out instanceof MyFuture) )
				TxTrace.endTx(sCtx, null);
		}

	}
	
	/**
	 * Delegates every method. Only get and cancel end the transaction, and they then clear sCtx so
	 * a repeated call does not end the same context again.
	 */
	public static class MyFuture implements Future<RecordMetadata> {
		Future<RecordMetadata> out;
		public MyFuture(Future<RecordMetadata> out, TraceContext sCtx) {
			this.out = out;
			this.sCtx = sCtx;
		}
		TraceContext sCtx;
		/**
		 * Tries to cancel the execution of this task.  This attempt will
		 * fail if the task has already completed, has already been cancelled,
		 * or could not be cancelled for some other reason. If successful,
		 * and this task has not started when <tt>cancel</tt> is called,
		 * this task should never run.  If the task has already started,
		 * then the <tt>mayInterruptIfRunning</tt> parameter determines
		 * whether the thread executing this task should be interrupted in
		 * an attempt to stop the task.
		 *
		 * <p>After this method returns, subsequent calls to {@link #isDone} will
		 * always return <tt>true</tt>.  Subsequent calls to {@link #isCancelled}
		 * will always return <tt>true</tt> if this method returned <tt>true</tt>.
		 *
		 * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
		 *                              task should be interrupted; otherwise, in-progress tasks are allowed
		 *                              to complete
		 * @return <tt>false</tt> if the task could not be cancelled,
		 * typically because it has already completed normally;
		 * <tt>true</tt> otherwise
		 */
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// The transaction ends whether cancel succeeds, fails or throws.
			try {
				return out.cancel(mayInterruptIfRunning);
			}finally {
				TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

		/**
		 * Returns <tt>true</tt> if this task was cancelled before it completed
		 * normally.
		 *
		 * @return <tt>true</tt> if this task was cancelled before it completed
		 */
		@Override
		public boolean isCancelled() {
			// Querying state does not end the transaction.
			return out.isCancelled();
		}

		/**
		 * Returns <tt>true</tt> if this task completed.
		 *
		 * Completion may be due to normal termination, an exception, or
		 * cancellation -- in all of these cases, this method will return
		 * <tt>true</tt>.
		 *
		 * @return <tt>true</tt> if this task completed
		 */
		@Override
		public boolean isDone() {
			return out.isDone();
		}

		/**
		 * Waits if necessary for the computation to complete, and then
		 * retrieves its result.
		 *
		 * @return the computed result
		 * @throws CancellationException if the computation was cancelled
		 * @throws ExecutionException    if the computation threw an exception
		 * @throws InterruptedException  if the current thread was interrupted
		 *                               while waiting
		 */
		@Override
		public RecordMetadata get() throws InterruptedException, ExecutionException {
			// The transaction ends even if get throws ExecutionException or InterruptedException.
			try {
				return out.get();
			}finally {
				TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

		/**
		 * Waits if necessary for at most the given time for the computation
		 * to complete, and then retrieves its result, if available.
		 *
		 * @param timeout the maximum time to wait
		 * @param unit    the time unit of the timeout argument
		 * @return the computed result
		 * @throws CancellationException if the computation was cancelled
		 * @throws ExecutionException    if the computation threw an
		 *                               exception
		 * @throws InterruptedException  if the current thread was interrupted
		 *                               while waiting
		 * @throws TimeoutException      if the wait timed out
		 */
		@Override
		public RecordMetadata get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// A TimeoutException also ends the transaction, even though the record may still be
			// sent afterwards.
			try {
				return out.get(timeout, unit);
			}finally {
				TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

	}
}
