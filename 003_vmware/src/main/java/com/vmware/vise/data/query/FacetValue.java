package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

import java.util.Objects;

/**
 * One distinct value of a faceted property and the constraint that selects the objects with it.
 */
public class FacetValue {
   public Object value;
   public Constraint constraint;

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof FacetValue)) {
         return false;
      }
      FacetValue other = (FacetValue) obj;
      return Objects.equals(value, other.value) && Objects.equals(constraint, other.constraint);
   }

   @Override
   public int hashCode() {
      return Objects.hash(value, constraint);
   }
}
