// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.query.util;

import com.vmware.cis.data.api.binding.QueryBindingService;

/**
 * Gives the query binding service over the queries of a query service factory.
 */
public class QueryBindingServiceFactory {
   private final QueryBindingService _queryBindingService;

   public QueryBindingServiceFactory(QueryServiceFactory queryServiceFactory) {
      _queryBindingService = new QueryBindingService(queryServiceFactory.engine());
   }

   public QueryBindingService getQueryBindingService() {
      return _queryBindingService;
   }
}
