// Stand-in for the belnofen driver's result: maps the rows of its server messages.
package io.belnofen.r2dbc.mysql;

import io.belnofen.r2dbc.mysql.codec.Codecs;
import io.belnofen.r2dbc.mysql.message.server.*;
import io.belnofen.r2dbc.mysql.util.OperatorUtils;
import io.netty.util.ReferenceCounted;
import io.r2dbc.spi.*;

import java.util.function.*;

import reactor.core.publisher.*;

public class MySqlResult {
	private static final Consumer<ReferenceCounted> RELEASE = ReferenceCounted::release;

	private final Flux<Result.Segment> segments;

	private MySqlResult(Flux<Result.Segment> segments) {
		this.segments = segments;
	}

	static MySqlResult toResult(boolean binary, Codecs codecs, ConnectionContext context, String generatedKeyName,
			Flux<ServerMessage> messages) {
		return new MySqlResult(OperatorUtils.discardOnCancel(messages).doOnDiscard(ReferenceCounted.class, RELEASE)
				.handle(new MySqlSegments(binary, codecs, context, generatedKeyName)));
	}

	public <T> Flux<T> map(BiFunction<Row, RowMetadata, ? extends T> f) {
		return segments.ofType(Result.RowSegment.class).map(s -> f.apply(s.row(), s.row().getMetadata()));
	}

	private static final class MySqlSegments implements BiConsumer<ServerMessage, SynchronousSink<Result.Segment>> {
		private MySqlSegments(boolean binary, Codecs codecs, ConnectionContext context, String generatedKeyName) {
		}

		@Override
		public void accept(ServerMessage message, SynchronousSink<Result.Segment> sink) {
			if (message instanceof RowMessage row)
				sink.next((Result.RowSegment) () -> row);
		}
	}
}
