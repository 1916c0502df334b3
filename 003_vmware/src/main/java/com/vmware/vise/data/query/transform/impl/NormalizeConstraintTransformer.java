/*
 * Collapses an AND or OR composite that holds exactly one non-null constraint into that
 * constraint, flagging the result as changed. Everything else, including every EXCEPT composite,
 * is returned unchanged.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.transform.Transformer;

/**
 * Replaces an AND or OR composite of a single constraint by that constraint.
 */
public final class NormalizeConstraintTransformer implements Transformer<Constraint, Constraint> {

   @Override
   public Result<Constraint> transform(Constraint constraint) {
      if (!(constraint instanceof CompositeConstraint)) {
         return new Result<Constraint>(constraint);
      }
      CompositeConstraint composite = (CompositeConstraint) constraint;
      // Composites with a null array, no nested constraints, several of them, or a single null
      // entry are kept, so the result is never null and never drops constraints.
      if (composite.conjoiner == Conjoiner.EXCEPT || composite.nestedConstraints == null
            || composite.nestedConstraints.length != 1
            || composite.nestedConstraints[0] == null) {
         return new Result<Constraint>(constraint);
      }
      return new Result<Constraint>(composite.nestedConstraints[0], true);
   }
}
