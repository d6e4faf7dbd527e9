/*
 * Checks, with the weaver merging in the @Weaving classes, several cases. A jasync query records
 * an SQL step and leaves it pending. The next result mapping records a FETCH for that step and
 * clears it. Untraced statements record nothing. A Kafka send records a CALL step in the caller's
 * trace or in a linked one.
 */
package io.asyncer.r2dbc.mysql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.*;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.TimeoutException;
import org.junit.jupiter.api.*;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

class WeavingTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own trace on the test
	 * thread.
	 */
	TraceContext ctx = TxTrace.startTx("test");

	@AfterEach
	void end() {
		TxTrace.endTx(ctx, null);
	}

	@Test
	void statementRecordsPendingSqlStep() {
		assertEquals(List.of(2L, 3L, 4L), Example.rows(Example.statement()));
		var step = ctx.rs_async_sql;
		// The dbc is the hash getDBC builds from the jasync configuration, and the params come
		// back in index order.
		assertEquals(List.of(List.of(step), "localhost:3306/mysql".hashCode(), "SELECT seq FROM seq_1_to_9 WHERE seq BETWEEN ? AND ?", "2,4"),
				List.of(ctx.steps, step.dbc, step.sql, step.param));
	}

	@Test
	void resultRecordsFetchForPendingStep() {
		Example.rows(Example.statement());
		var step = ctx.rs_async_sql;
		assertEquals("[1, 2]", Example.values().collectList().block().toString());
		// steps.get(0) is the SQL step, and the FETCH carries its dbc and hash and counts two
		// rows.
		assertTrue(ctx.steps.get(1).toString().startsWith("FETCH dbc=" + step.dbc + " hash=" + step.hash + " rows=2 "));
		assertNull(ctx.rs_async_sql);
	}

	@Test
	void nothingRecordedWithoutTraceOrPendingStep() {
		// Ending the trace first means the next statement captures none, so its execute() records
		// nothing.
		TxTrace.endTx(ctx, null);
		var untraced = Example.statement();
		ctx = TxTrace.startTx("test");
		assertEquals(3, Example.rows(untraced).size());
		Example.values().blockLast();
		assertEquals(List.of(), ctx.steps);
	}

	@Test
	void cancelledResultStillRecordsItsFetch() {
		Example.rows(Example.statement());
		// blockFirst cancels after one row, yet the FETCH still counts as a second step.
		Example.values().blockFirst();
		assertEquals(2, ctx.steps.size());
	}

	@Test
	void sendFromUntracedThreadStartsLinkedTransaction() throws Exception {
		var record = new ProducerRecord<String, String>("orders", "linked");
		// The common pool thread has no trace, and the send keeps its linked trace in the future's
		// sCtx field.
		var future = CompletableFuture.supplyAsync(() -> Example.producer().send(record)).get();
		var linked = (TraceContext) field(future, "sCtx");
		// The linked trace shares ctx's mtid, assigned when the record was built, and points back
		// to ctx and the record's stepId.
		assertEquals(List.of("[reactor-kafka-scheduler] orders", false, ctx.mtid, ctx.txid, field(record, "stepId")),
				List.of(linked.name, linked.closed, linked.mtid, linked.mcaller_txid, linked.mcaller_stepId));
		assertCallStep(linked, record);
		assertInstanceOf(TimeoutException.class, assertThrows(ExecutionException.class, future::get).getCause());
		assertTrue(linked.closed);
	}

	@Test
	void sendOnTracedThreadRecordsCallInCallersTrace() {
		var record = new ProducerRecord<String, String>("orders", "traced");
		Example.producer().send(record);
		assertCallStep(ctx, record);
	}

	static void assertCallStep(TraceContext trace, ProducerRecord<?, ?> record) {
		String stepId = new String(record.headers().lastHeader("valvadex_stepid").value());
		assertEquals(1, trace.steps.size());
		assertTrue(trace.steps.get(0).toString().startsWith("CALL kafka-producer url=orders stepId=" + stepId + " "));
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the object's own class, and the weaver adds weaving
		// fields to that class itself.
		var field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
