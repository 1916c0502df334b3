package com.vmware.vise.data.query;

import java.util.Arrays;
import java.util.Objects;

/**
 * Paging, ordering and facets of a query result.
 */
public class ResultSpec {
   /** Maximum number of items to return; null or negative means all. */
   public Integer maxResultCount;
   /** Index of the first item to return. */
   public Integer offset;
   public OrderingCriteria order;
   public FacetSpec[] facets;

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof ResultSpec)) {
         return false;
      }
      ResultSpec other = (ResultSpec) obj;
      return Objects.equals(maxResultCount, other.maxResultCount)
            && Objects.equals(offset, other.offset) && Objects.equals(order, other.order)
            && Arrays.equals(facets, other.facets);
   }

   @Override
   public int hashCode() {
      return Objects.hash(maxResultCount, offset, order, Arrays.hashCode(facets));
   }
}
