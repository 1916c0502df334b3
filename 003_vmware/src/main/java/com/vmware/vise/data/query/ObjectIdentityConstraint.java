/*
 * Selects a single object by its reference; equality and hashing add the target to those of the
 * base constraint.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

import java.util.Objects;

/**
 * Selects one object by its reference.
 */
public class ObjectIdentityConstraint extends Constraint {
   public Object target;

   @Override
   public ObjectIdentityConstraint clone() {
      return (ObjectIdentityConstraint) super.clone();
   }

   @Override
   public boolean equals(Object obj) {
      return super.equals(obj) && Objects.equals(target, ((ObjectIdentityConstraint) obj).target);
   }

   @Override
   public int hashCode() {
      // A null target adds zero, since Objects.hashCode gives 0 for null.
      return 31 * super.hashCode() + Objects.hashCode(target);
   }
}
