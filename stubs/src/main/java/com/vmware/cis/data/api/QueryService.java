// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;


import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

/**
 * Starts queries: select(properties).from(models).where(...).fetch(). Properties are named
 * "Model/path" or, relative to the model queried, "path"; "@modelKey" is the object's reference.
 */
public final class QueryService {
   private final Function<Query, ResultSet> _executor;

   /** @param executor runs the built queries */
   public QueryService(Function<Query, ResultSet> executor) {
      _executor = executor;
   }

   public QueryCommand.Builder select(String... properties) {
      return select(Arrays.asList(properties));
   }

   public QueryCommand.Builder select(Collection<String> properties) {
      return new QueryCommand.Builder(_executor, properties);
   }
}
