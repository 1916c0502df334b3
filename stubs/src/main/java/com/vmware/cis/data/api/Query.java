// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A query as a data provider receives it: the properties to select, the models to select from, an
 * optional filter, paging (limit -1: no limit) and whether the total count is wanted.
 */
public final class Query {
   private final List<String> _properties;
   private final List<String> _resourceModels;
   private final Filter _filter;
   private final int _offset;
   private final int _limit;
   private final boolean _withTotalCount;

   public Query(List<String> properties, List<String> resourceModels, Filter filter, int offset,
         int limit, boolean withTotalCount) {
      if (resourceModels == null || resourceModels.isEmpty()) {
         throw new IllegalArgumentException("A query needs at least one resource model");
      }
      _properties = Collections.unmodifiableList(new ArrayList<String>(properties));
      _resourceModels = Collections.unmodifiableList(new ArrayList<String>(resourceModels));
      _filter = filter;
      _offset = offset;
      _limit = limit;
      _withTotalCount = withTotalCount;
   }

   public List<String> getProperties() {
      return _properties;
   }

   public List<String> getResourceModels() {
      return _resourceModels;
   }

   /** @return the filter, or null when every object of the models is selected */
   public Filter getFilter() {
      return _filter;
   }

   public int getOffset() {
      return _offset;
   }

   /** @return the maximum number of items, or -1 for all */
   public int getLimit() {
      return _limit;
   }

   public boolean getWithTotalCount() {
      return _withTotalCount;
   }

   @Override
   public String toString() {
      return "select " + _properties + " from " + _resourceModels
            + (_filter == null ? "" : " where " + _filter) + " offset " + _offset + " limit " + _limit
            + (_withTotalCount ? " with total count" : "");
   }
}
