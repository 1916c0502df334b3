// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.internal.provider.profiler;

import com.vmware.cis.data.internal.util.QueryMarker;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A scope on the current thread: a query (with its own id, the enclosing query's id as parent) or
 * a provider invocation (with its query control). Closing it restores what the thread had before.
 */
public final class QueryIdLogConfigurator implements AutoCloseable {
   private static final AtomicLong QUERY_NUMBER = new AtomicLong();

   private final String _queryId;
   private final String _parentQueryId;
   private final String _queryControl;

   private QueryIdLogConfigurator() {
      _queryId = QueryMarker.getQueryId();
      _parentQueryId = QueryMarker.getParentQueryId();
      _queryControl = QueryMarker.getQueryControl();
   }

   /**
    * Starts a query scope. An empty or null query id gets a new one: the prefix and a number
    * unique in this process.
    */
   public static QueryIdLogConfigurator onQueryStart(String queryId, String idPrefix) {
      QueryIdLogConfigurator scope = new QueryIdLogConfigurator();
      String newId = (queryId == null || queryId.isEmpty())
            ? (idPrefix == null ? "" : idPrefix) + QUERY_NUMBER.incrementAndGet()
            : queryId;
      QueryMarker.set(newId, scope._queryId, scope._queryControl);
      return scope;
   }

   /** Starts a provider scope with the given query control; the query id stays. */
   public static QueryIdLogConfigurator onProviderStart(String queryControl, String providerName) {
      QueryIdLogConfigurator scope = new QueryIdLogConfigurator();
      QueryMarker.set(scope._queryId, scope._parentQueryId, queryControl);
      return scope;
   }

   @Override
   public void close() {
      QueryMarker.set(_queryId, _parentQueryId, _queryControl);
   }
}
