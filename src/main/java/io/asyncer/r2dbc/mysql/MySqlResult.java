/*
 * Counts the rows of a MySQL result and reports them, with fetch time, as a fetch on the SQL step
 * left in the current trace context. toResult builds the result with a MySqlSegments handler whose
 * row counter is shared with the result's rs_count, so each RowMessage passing through the handler
 * raises the count that map later reads. map takes and clears the context's rs_async_sql step.
 * When the returned Flux completes, errors or is cancelled, it records the count and the
 * milliseconds since map was called. A class-load check on OperatorUtils gates both counting
 * paths.
 */
package io.asyncer.r2dbc.mysql;

import io.asyncer.r2dbc.mysql.codec.Codecs;
import io.asyncer.r2dbc.mysql.message.server.RowMessage;
import io.asyncer.r2dbc.mysql.message.server.ServerMessage;
import io.asyncer.r2dbc.mysql.util.OperatorUtils;
import io.netty.util.ReferenceCounted;
import io.r2dbc.spi.Result;
import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SynchronousSink;
import reactor.util.annotation.Nullable;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.step.SqlStepX;

/**
 * Implementation of {@link Result} for the results of a MySQL query.
 *
 */
@Weaving
public class MySqlResult {

    /**
     * Set only if OperatorUtils loads; when false, map and toResult return the OriginMethod.call()
     * result without counting.
     */
    static boolean isSafe = false;
    
    static {
        try {
            Class.forName("io.asyncer.r2dbc.mysql.util.OperatorUtils");
            isSafe = true;
        } catch (Throwable t) {
        	isSafe = false;
        	Logger.println(t.getMessage());
        	Logger.println("io.asyncer", "io.asyncer-0.9.3 Failed to collect ResultSet.");
        }

    }    
    TraceContext ctx;
    SqlStepX sqlStepX;
    /**
     * Replaced in toResult by the segment handler's counter; this default is kept only when that
     * path is skipped.
     */
    INT rs_count = new INT();
    long rs_stime;
    
    public <T> Flux<T> map(BiFunction<Row, RowMetadata, ? extends T> f) {
    	
    	ctx = TraceContextManager.getLocalContext();
    	
    	if( ctx != null ) {
    		rs_stime = System.nanoTime();
	    	sqlStepX = ctx.rs_async_sql;
	    	// Clearing the step hands it to this result alone, so a later map call on the same
	    	// context finds null and records no fetch.
	    	ctx.rs_async_sql = null;
    	}
    	
    	@SuppressWarnings("unchecked")
		Flux<T> out = (Flux<T>)OriginMethod.call();
    	
    	if(!isSafe) return out;
    	
    	return out.doFinally(signalType->{
    		if( sqlStepX != null ) {
	    		// Nanoseconds to whole milliseconds, truncated: 2,700,000 ns gives 2.
	    		int ftime = (int) ((System.nanoTime() - rs_stime)/1000000L);
				TxSql.fetch(ctx, sqlStepX.dbc, sqlStepX.hash, rs_count.value, ftime); 
    		}
    	});
    }

    @Weaving
    private static final class MySqlSegments
            implements BiConsumer<ServerMessage, SynchronousSink<Result.Segment>> {

      INT count = new INT();
      
      private MySqlSegments(boolean binary, Codecs codecs, ConnectionContext context,
              @Nullable String generatedKeyName) {
      }

      @Override
      public void accept(ServerMessage message, SynchronousSink<Result.Segment> sink) {
          if (message instanceof RowMessage) {
        	  // Counted before OriginMethod.call(), so a row is counted even if that call then
        	  // throws.
        	  count.value++;
          }
          OriginMethod.call();
      }
    }

    private static final Consumer<ReferenceCounted> RELEASE = ReferenceCounted::release;

    /**
     * Creates a new result.
     *
     * @param binary         the binary protocol.
     * @param codecs         the {@link Codecs}.
     * @param context        the {@link ConnectionContext}.
     * @param generatedKeyName the column name of generated key for {@code last_insert_id()}, or
     *                       {@code null} if no need to fetch generated keys.
     * @param messages       the messages in segment.
     * @return the result.
     */
    static MySqlResult toResult(
            boolean binary,
            Codecs codecs,
            ConnectionContext context,
            @Nullable String generatedKeyName,
            Flux<ServerMessage> messages) {
    	
    	try {
    		if( isSafe ) {
		        MySqlSegments seg = new MySqlSegments(binary, codecs, context, generatedKeyName);
		        MySqlResult out = new MySqlResult(OperatorUtils.discardOnCancel(messages)
		                .doOnDiscard(ReferenceCounted.class, RELEASE)
		                .handle(seg));	
		        
		        // Sharing the INT object rather than copying its value lets rows counted after
		        // this point reach map.
		        out.rs_count = seg.count;
		        
		        return out;
    		}
    	}catch(Throwable e){ 
    	}
    	
    	// Reached when isSafe is false or when building the counted result threw.
    	return (MySqlResult) OriginMethod.call();
    	
    }
    
    private MySqlResult(Flux<Result.Segment> segments) {
    }
        
}
