// Stand-in for the belnofen driver's message from the server.
package io.belnofen.r2dbc.mysql.message.server;

public interface ServerMessage {
}
