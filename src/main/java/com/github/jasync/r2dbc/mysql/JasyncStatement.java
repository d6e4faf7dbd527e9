/*
 * Records a SQL step for a statement execution, using the trace context captured when the
 * statement was built. execute returns a publisher that, on each subscription, subscribes the
 * subscriber to the result of OriginMethod.call(). It then stores the step and its end time on the
 * context in rs_async_sql and rs_async_stime, where later code can pick them up.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Connection;

import io.r2dbc.spi.Result;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.spring2_7.WeaveConf;

/**
 * Jasync statement provide the basic implementation of statement.
 */
@Weaving
public class JasyncStatement {

  private Supplier<Connection> clientSupplier;

  private String sql;

  private Bindings bindings;
  
  TraceContext _ctx_;

  public JasyncStatement(@NotNull Supplier<Connection> clientSupplier, @NotNull String sql) {
    // Captured once here; when it is null, execute returns the publisher from OriginMethod.call()
    // unchanged and records nothing.
    _ctx_ = TraceContextManager.getLocalContext();
  }
  
  @SuppressWarnings("unchecked")
  public Publisher<? extends Result> execute() {
	  
	Publisher<? extends Result> out = (Publisher<? extends Result>) OriginMethod.call();
	
	if( _ctx_ == null ) {
		return out;
	}
	
	final String fsql = sql; 
	final String fparam = MyJasyncAccess.toParamString(bindings.current());
	// Elapsed time before subscription; the step's duration is the difference taken after
	// subscribe, e.g. 120 then 135 gives 15.
	final long stime = _ctx_.getElapsedTime();
	
	// The SQL step is recorded once the original publisher has been subscribed.
	return subscriber->{ 
		try{
			out.subscribe(subscriber);
		}finally {
			try {
				long etime = _ctx_.getElapsedTime();
				_ctx_.rs_async_stime = etime;
				if( _ctx_.closed && WeaveConf.debug_r2dbc_async_fail_trace_log) 
					Logger.println("JASYNC", 5, "Trace Closed: " + fsql); 
					
				int dbc = MyJasyncAccess.getDBC(clientSupplier);
				SqlStepX step = TxSql.sql(_ctx_, dbc, fsql, fparam, (int)(etime-stime), null);
				_ctx_.rs_async_sql = step;
			} catch (Throwable e) {
			}
		}
	};
  }  
}
