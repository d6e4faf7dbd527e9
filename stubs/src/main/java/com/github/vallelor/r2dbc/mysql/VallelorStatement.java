// Stand-in for the vallelor driver's statement: runs its SQL with the bound values.
package com.github.vallelor.r2dbc.mysql;

import com.github.vallelor.sql.db.Connection;

import io.r2dbc.spi.Result;

import java.util.function.Supplier;

import org.reactivestreams.Publisher;

public class VallelorStatement {
	private Supplier<Connection> clientSupplier;
	private String sql;
	private Bindings bindings;

	public VallelorStatement(Supplier<Connection> clientSupplier, String sql) {
		this.clientSupplier = clientSupplier;
		this.sql = sql;
		this.bindings = new Bindings();
	}

	public VallelorStatement bind(int index, Object value) {
		bindings.current().put(index, value);
		return this;
	}

	public Publisher<? extends Result> execute() {
		return clientSupplier.get().execute(sql, bindings.current());
	}
}
