/*
 * Joins nested constraints by one conjoiner; equality and hashing cover the conjoiner and the
 * contents of the nested array.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

import java.util.Arrays;
import java.util.Objects;

/**
 * Combines nested constraints with a conjoiner.
 */
public class CompositeConstraint extends Constraint {
   public Constraint[] nestedConstraints;
   public Conjoiner conjoiner;

   @Override
   public CompositeConstraint clone() {
      return (CompositeConstraint) super.clone();
   }

   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj)) {
         return false;
      }
      CompositeConstraint other = (CompositeConstraint) obj;
      // Arrays.equals compares element by element and in order, so the same constraints listed in
      // another order are unequal.
      return conjoiner == other.conjoiner
            && Arrays.equals(nestedConstraints, other.nestedConstraints);
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), conjoiner, Arrays.hashCode(nestedConstraints));
   }
}
