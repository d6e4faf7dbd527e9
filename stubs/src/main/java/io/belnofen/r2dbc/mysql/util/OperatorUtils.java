// Stand-in for the belnofen driver's operators.
package io.belnofen.r2dbc.mysql.util;

import reactor.core.publisher.*;

public class OperatorUtils {
	// After a cancel, the rest of the source goes to the discard hook.
	@SuppressWarnings("deprecation")
	public static <T> Flux<T> discardOnCancel(Flux<T> source) {
		return Flux.create(sink -> source.subscribe(value -> {
			if (sink.isCancelled())
				Operators.onDiscard(value, sink.currentContext());
			else
				sink.next(value);
		}, sink::error, sink::complete));
	}
}
