package io.belnofen.r2dbc.mysql;

import com.github.vallelor.r2dbc.mysql.VallelorStatement;
import com.github.vallelor.sql.db.Connection;

import io.belnofen.r2dbc.mysql.codec.Codecs;
import io.belnofen.r2dbc.mysql.message.server.*;

import java.util.List;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

import reactor.core.publisher.Flux;

import valvadex.agent.api.trace.TxTrace;

/**
 * Runs the jobs under one trace, from the package whose driver calls toResult.
 */
public class Example {

	static final Connection connection = new Connection("r2dbc:h2:mem:///example");

	public static void main(String[] args) throws Exception {
		var ctx = TxTrace.startTx("example");
		System.out.println("rows: " + rows(statement()));
		System.out.println("values: " + values(new RowMessage("a"), new RowMessage("b"), new ServerMessage() {}).collectList().block());
		try (var producer = producer()) {
			var record = new ProducerRecord<String, String>("orders", "first");
			deliver(producer.send(record), record);
			var linked = new ProducerRecord<String, String>("orders", "second");
			Thread scheduler = new Thread(() -> deliver(producer.send(linked), linked), "reactor-kafka-scheduler-1");
			scheduler.start();
			scheduler.join();
		}
		TxTrace.endTx(ctx, null);
	}

	static VallelorStatement statement() {
		return new VallelorStatement(() -> connection, "SELECT X FROM SYSTEM_RANGE($1, $2)");
	}

	static List<Object> rows(VallelorStatement statement) {
		return Flux.from(statement.bind(0, 2).bind(1, 4).execute()).flatMap(result -> result.map((row, meta) -> row.get(0)))
				.collectList().block();
	}

	static Flux<Object> values(ServerMessage... messages) {
		return MySqlResult.toResult(false, new Codecs(), new ConnectionContext(), null, Flux.just(messages))
				.map((row, meta) -> row.get(0));
	}

	/** No broker listens there: a send fails after max.block.ms. */
	static KafkaProducer<String, String> producer() {
		return new KafkaProducer<>(java.util.Map.of("bootstrap.servers", "localhost:9", "max.block.ms", 300),
				new StringSerializer(), new StringSerializer());
	}

	static void deliver(Future<?> future, ProducerRecord<?, ?> record) {
		record.headers().forEach(h -> System.out.println(h.key() + "=" + new String(h.value())));
		try {
			future.get();
		} catch (Exception e) {
			System.out.println("not sent: " + e.getCause());
		}
	}
}
