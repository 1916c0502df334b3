package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

import java.util.Objects;

/**
 * Requests the distinct values (facets) of a property over a query result.
 */
public class FacetSpec {
   public PropertySpec propSpec;

   @Override
   public boolean equals(Object obj) {
      return obj instanceof FacetSpec && Objects.equals(propSpec, ((FacetSpec) obj).propSpec);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(propSpec);
   }
}
