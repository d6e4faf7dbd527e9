// Stand-in for the belnofen driver's codecs.
package io.belnofen.r2dbc.mysql.codec;

public class Codecs {
}
