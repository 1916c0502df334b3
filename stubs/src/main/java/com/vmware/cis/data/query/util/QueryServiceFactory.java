// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.query.util;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.internal.query.QueryEngine;
import com.vmware.cis.data.provider.DataProvider;

/**
 * Gives the query service that runs over a data source (the platform's data service) and serves
 * the properties of the registered beans and models as well.
 */
public class QueryServiceFactory {
   private final QueryEngine _engine;
   private final QueryService _queryService;

   public QueryServiceFactory(DataProvider dataSource) {
      _engine = new QueryEngine(dataSource);
      _queryService = new QueryService(_engine::execute);
   }

   public QueryService getQueryService() {
      return _queryService;
   }

   /**
    * Registers a bean's property provider, derived and predicate property methods, or, given a
    * class, its static ones and its query model fields. Other objects are ignored.
    */
   public void register(Object beanOrModelClass) {
      _engine.register(beanOrModelClass);
   }

   QueryEngine engine() {
      return _engine;
   }
}
