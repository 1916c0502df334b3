// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

import com.vmware.cis.data.internal.provider.profiler.QueryIdLogConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * A built query, ready to run as often as needed.
 */
public final class QueryCommand {
   private final Query _query;
   private final String _opId;
   private final Function<Query, ResultSet> _executor;

   QueryCommand(Query query, String opId, Function<Query, ResultSet> executor) {
      _query = query;
      _opId = opId;
      _executor = executor;
   }

   public ResultSet fetch() {
      try (QueryIdLogConfigurator scope = QueryIdLogConfigurator.onQueryStart(_opId, "q-")) {
         return _executor.apply(_query);
      }
   }

   @Override
   public String toString() {
      return _query.toString();
   }

   /**
    * Collects the parts of a query: select, from, where, paging, total count and an operation id
    * that names the query in the logs.
    */
   public static final class Builder {
      private final Function<Query, ResultSet> _executor;
      private final List<String> _properties;
      private final List<String> _models = new ArrayList<String>();
      private Filter _filter;
      private int _limit = -1;
      private boolean _withTotalCount;
      private String _opId;

      Builder(Function<Query, ResultSet> executor, Collection<String> properties) {
         _executor = executor;
         _properties = new ArrayList<String>(properties);
      }

      public Builder from(String... models) {
         return from(Arrays.asList(models));
      }

      public Builder from(Collection<String> models) {
         _models.addAll(models);
         return this;
      }

      public Builder where(String property, PropertyPredicate.ComparisonOperator operator,
            Object comparableValue) {
         return where(new PropertyPredicate(property, operator, comparableValue));
      }

      public Builder where(PropertyPredicate... predicates) {
         return where(LogicalOperator.AND, Arrays.asList(predicates));
      }

      public Builder where(LogicalOperator operator, PropertyPredicate... predicates) {
         return where(operator, Arrays.asList(predicates));
      }

      public Builder where(LogicalOperator operator, List<PropertyPredicate> predicates) {
         return where(new Filter(predicates, operator));
      }

      public Builder where(Filter filter) {
         _filter = filter;
         return this;
      }

      public Builder limit(int limit) {
         _limit = limit;
         return this;
      }

      public Builder withTotalCount() {
         _withTotalCount = true;
         return this;
      }

      public Builder opId(String opId) {
         _opId = opId;
         return this;
      }

      public QueryCommand build() {
         return new QueryCommand(new Query(_properties, _models, _filter, 0, _limit, _withTotalCount),
               _opId, _executor);
      }

      public ResultSet fetch() {
         return build().fetch();
      }
   }
}
