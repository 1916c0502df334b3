// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The answer to a query: the selected properties, one item per object and, when asked for, the
 * number of objects that match the filter before paging.
 */
public final class ResultSet {
   public static final ResultSet EMPTY_RESULT =
         new ResultSet(Collections.<String>emptyList(), Collections.<ResourceItem>emptyList(), null);

   private final List<String> _properties;
   private final List<ResourceItem> _items;
   private final Integer _totalCount;

   private ResultSet(List<String> properties, List<ResourceItem> items, Integer totalCount) {
      _properties = properties;
      _items = Collections.unmodifiableList(items);
      _totalCount = totalCount;
   }

   public List<String> getProperties() {
      return _properties;
   }

   public List<ResourceItem> getItems() {
      return _items;
   }

   /** @return the number of matching objects, or null when the query did not ask for it */
   public Integer getTotalCount() {
      return _totalCount;
   }

   @Override
   public String toString() {
      return _properties + ": " + _items + (_totalCount == null ? "" : " of " + _totalCount);
   }

   /**
    * Builds a result set item by item.
    */
   public static final class Builder {
      private final List<String> _properties;
      private final List<ResourceItem> _items = new ArrayList<ResourceItem>();
      private Integer _totalCount;

      private Builder(List<String> properties) {
         _properties = Collections.unmodifiableList(new ArrayList<String>(properties));
      }

      public static Builder properties(List<String> properties) {
         return new Builder(properties);
      }

      /** Adds an object with the values of the properties, in the order of the properties. */
      public Builder item(Object key, List<Object> propertyValues) {
         _items.add(new ResourceItem(key, _properties, new ArrayList<Object>(propertyValues)));
         return this;
      }

      public Builder totalCount(Integer totalCount) {
         _totalCount = totalCount;
         return this;
      }

      public ResultSet build() {
         return new ResultSet(_properties, _items, _totalCount);
      }
   }
}
