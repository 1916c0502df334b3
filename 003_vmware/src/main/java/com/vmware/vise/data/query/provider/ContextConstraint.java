package com.vmware.vise.data.query.provider;

import com.vmware.vise.data.Constraint;

/**
 * Stands, in an expression, for the objects the expression is evaluated for.
 */
public final class ContextConstraint extends Constraint {
   private static final ContextConstraint INSTANCE = new ContextConstraint();

   private ContextConstraint() {
   }

   public static ContextConstraint getInstance() {
      return INSTANCE;
   }
}
