/*
 * Opens two connections at class load, then main runs, under one trace, a bound query through
 * jasync, a plain query through the asyncer driver, and two Kafka sends, the second from a new
 * thread. WeavingTest reuses these static helpers under its own traces.
 */
package io.asyncer.r2dbc.mysql;

import com.github.jasync.r2dbc.mysql.JasyncConnectionFactory;
import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.mysql.pool.MySQLConnectionFactory;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.Statement;

import java.util.List;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;

/**
 * Runs the jobs under one trace, on the MariaDB server at localhost:3306, which lets any user in.
 */
public class Example {

	/**
	 * block() waits here during class initialization, so a failed connect fails every use of
	 * Example. Host, port and database give getDBC the hash of "localhost:3306/mysql".
	 */
	static final Connection jasync = Mono.from(new JasyncConnectionFactory(new MySQLConnectionFactory(
			new Configuration("example", "localhost", 3306, null, "mysql"))).create()).block();

	static final MySqlConnection asyncer = MySqlConnectionFactory.from(MySqlConnectionConfiguration.builder()
			.host("localhost").user("example").database("mysql").build()).create().block();

	public static void main(String[] args) throws Exception {
		var ctx = TxTrace.startTx("example");
		System.out.println("rows: " + rows(statement()));
		System.out.println("values: " + values().collectList().block());
		try (var producer = producer()) {
			var record = new ProducerRecord<String, String>("orders", "first");
			deliver(producer.send(record), record);
			var linked = new ProducerRecord<String, String>("orders", "second");
			// linked was built on the traced main thread, so its constructor kept main's trace
			// ids, while the send runs on this new thread.
			Thread scheduler = new Thread(() -> deliver(producer.send(linked), linked), "reactor-kafka-scheduler-1");
			scheduler.start();
			// Joining lets the second send end before the producer closes and the trace ends.
			scheduler.join();
		}
		TxTrace.endTx(ctx, null);
	}

	/**
	 * The statement captures the calling thread's trace now, not when it is executed.
	 */
	static Statement statement() {
		return jasync.createStatement("SELECT seq FROM seq_1_to_9 WHERE seq BETWEEN ? AND ?");
	}

	static List<Object> rows(Statement statement) {
		// Binding 2 at index 0 and 4 at index 1 yields rows 2, 3 and 4 and the parameter string
		// "2,4".
		return Flux.from(statement.bind(0, 2).bind(1, 4).execute()).flatMap(result -> result.map((row, meta) -> row.get(0)))
				.collectList().block();
	}

	/** Maps on the calling thread, after the query has ended, as the trace is bound to that thread. */
	static Flux<Object> values() {
		return asyncer.createStatement("SELECT seq FROM seq_1_to_2").execute().collectList().block().get(0)
				.map((row, meta) -> row.get(0));
	}

	/** No broker listens there: a send fails after max.block.ms. */
	static KafkaProducer<String, String> producer() {
		// A max.block.ms of 300 bounds how long send waits for metadata, so its future fails with
		// a TimeoutException.
		return new KafkaProducer<>(java.util.Map.of("bootstrap.servers", "localhost:9", "max.block.ms", 300),
				new StringSerializer(), new StringSerializer());
	}

	static void deliver(Future<?> future, ProducerRecord<?, ?> record) {
		record.headers().forEach(h -> System.out.println(h.key() + "=" + new String(h.value())));
		try {
			// get() blocks until the send ends, and a failure prints its cause instead of
			// throwing, so main still ends the trace.
			future.get();
		} catch (Exception e) {
			System.out.println("not sent: " + e.getCause());
		}
	}
}
