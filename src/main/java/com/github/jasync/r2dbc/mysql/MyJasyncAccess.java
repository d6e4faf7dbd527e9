package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.Connection;
import com.github.jasync.sql.db.mysql.pool.MySQLConnectionFactory;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

class MyJasyncAccess {

  /**
   * Where the client connection keeps its configuration, looked up once; null when the driver has no
   * such field, so that only getDBC fails and toParamString still serves execute().
   */
  static final Field factory = factoryField();

  static Field factoryField() {
    try {
      Field field = JasyncClientConnection.class.getDeclaredField("mySQLConnectionFactory");
      field.setAccessible(true);
      return field;
    } catch (NoSuchFieldException e) {
      return null;
    }
  }

  /** The bound values in index order, comma-separated; empty when none. */
  static String toParamString(Map<Integer, Object> bindings) {
    return new TreeMap<>(bindings).values().stream().map(String::valueOf).collect(Collectors.joining(","));
  }

  /** The id of the database, from host, port and name in the connection's configuration. */
  static int getDBC(Supplier<Connection> clientSupplier) throws ReflectiveOperationException {
    Configuration conf = ((MySQLConnectionFactory) factory.get(clientSupplier)).getConfiguration();
    return (conf.getHost() + ":" + conf.getPort() + "/" + conf.getDatabase()).hashCode();
  }
}
