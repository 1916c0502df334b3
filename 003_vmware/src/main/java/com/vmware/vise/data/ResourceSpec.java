/*
 * Holds one query's constraint and property specs and compares them by value, so two specs with
 * equal constraints and equal arrays, in order, are equal.
 */
package com.vmware.vise.data;

import java.util.Arrays;
import java.util.Objects;

/**
 * The objects a query selects (constraint) and the properties it requests.
 */
public class ResourceSpec {
   public Constraint constraint;
   public PropertySpec[] propertySpecs;

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof ResourceSpec)) {
         return false;
      }
      ResourceSpec other = (ResourceSpec) obj;
      return Objects.equals(constraint, other.constraint)
            && Arrays.equals(propertySpecs, other.propertySpecs);
   }

   @Override
   public int hashCode() {
      // The array is hashed by its contents, not its identity, which keeps hashCode in step with
      // equals.
      return Objects.hash(constraint, Arrays.hashCode(propertySpecs));
   }
}
