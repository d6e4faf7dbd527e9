// Stand-in for the belnofen driver's row message: a row of values, read by index.
package io.belnofen.r2dbc.mysql.message.server;

import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

public class RowMessage implements ServerMessage, Row {
	private final Object[] values;

	public RowMessage(Object... values) {
		this.values = values;
	}

	@Override
	public <T> T get(int index, Class<T> type) {
		return type.cast(values[index]);
	}

	@Override
	public <T> T get(String name, Class<T> type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RowMetadata getMetadata() {
		return null;
	}
}
