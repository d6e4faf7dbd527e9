package com.github.vallelor.r2dbc.mysql;

import com.github.vallelor.sql.db.Connection;

import java.util.SortedMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

class MyJsyncAccess {

  /** The bound values in index order, comma-separated; empty when none. */
  static String toParamString(SortedMap<Integer, Object> bindings) {
    return bindings.values().stream().map(String::valueOf).collect(Collectors.joining(","));
  }

  /** The id of the database, from the connection's URL. */
  static int getDBC(Supplier<Connection> clientSupplier) {
    return clientSupplier.get().getUrl().hashCode();
  }
}
