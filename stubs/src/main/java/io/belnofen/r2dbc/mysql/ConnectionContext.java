// Stand-in for the belnofen driver's connection state.
package io.belnofen.r2dbc.mysql;

public class ConnectionContext {
}
