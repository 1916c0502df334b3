/*
 * Selects objects by comparing a named property to a value; the property name, comparator and
 * value all take part in equality and hashing on top of those of the base constraint.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

import java.util.Objects;

/**
 * Selects the objects of the target type whose property compares to a value.
 */
public class PropertyConstraint extends Constraint {
   public String propertyName;
   public Comparator comparator;
   public Object comparableValue;

   @Override
   public PropertyConstraint clone() {
      return (PropertyConstraint) super.clone();
   }

   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj)) {
         return false;
      }
      PropertyConstraint other = (PropertyConstraint) obj;
      // The comparator compares by reference, and the name and value through their equals, with
      // nulls allowed.
      return Objects.equals(propertyName, other.propertyName) && comparator == other.comparator
            && Objects.equals(comparableValue, other.comparableValue);
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), propertyName, comparator, comparableValue);
   }
}
