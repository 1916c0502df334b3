package com.vmware.vise.data;

import java.util.Objects;

/**
 * Base of every query constraint: selects objects of the target type.
 * Subclasses narrow the selection (by identity, property, relation or composition).
 */
public class Constraint implements Cloneable {
   /** Type of the objects the constraint selects. */
   public String targetType;

   @Override
   public Constraint clone() {
      try {
         return (Constraint) super.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public boolean equals(Object obj) {
      return obj != null && obj.getClass() == getClass()
            && Objects.equals(targetType, ((Constraint) obj).targetType);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(targetType);
   }
}
