// Stand-in for the vallelor driver's client: runs SQL on an R2DBC connection, knows its URL.
package com.github.vallelor.sql.db;

import io.r2dbc.spi.*;

import java.util.SortedMap;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Mono;

public class Connection {
	private final String url;
	private final io.r2dbc.spi.Connection connection;

	public Connection(String url) {
		this.url = url;
		this.connection = Mono.from(ConnectionFactories.get(url).create()).block();
	}

	public String getUrl() {
		return url;
	}

	public Publisher<? extends Result> execute(String sql, SortedMap<Integer, Object> values) {
		Statement statement = connection.createStatement(sql);
		values.forEach(statement::bind);
		return statement.execute();
	}
}
