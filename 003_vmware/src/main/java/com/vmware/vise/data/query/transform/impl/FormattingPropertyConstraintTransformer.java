/*
 * Rewrites a property constraint on a formatted property into one on the plain property, and flags
 * the result as changed. It reuses the suffix constant of FormattingPropertySpecTransformer, so
 * requested properties and constraints lose exactly the same text. Every other constraint is
 * returned unchanged and unflagged.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.transform.Transformer;

/**
 * Constrains the plain property behind a formatted one ({@code name.@formatted} becomes
 * {@code name}).
 */
public final class FormattingPropertyConstraintTransformer
      implements Transformer<Constraint, Constraint> {

   @Override
   public Result<Constraint> transform(Constraint constraint) {
      if (!(constraint instanceof PropertyConstraint)) {
         return new Result<Constraint>(constraint);
      }
      PropertyConstraint propConstraint = (PropertyConstraint) constraint;
      String name = propConstraint.propertyName;
      String suffix = FormattingPropertySpecTransformer.FORMATTED_SUFFIX;
      if (name == null || !name.endsWith(suffix)) {
         return new Result<Constraint>(constraint);
      }
      PropertyConstraint transformed = propConstraint.clone();
      // Example: "name.@formatted" has 15 characters, and removing the 11-character suffix leaves
      // "name"; the field is set on the clone, so the caller's constraint keeps its old name.
      transformed.propertyName = name.substring(0, name.length() - suffix.length());
      return new Result<Constraint>(transformed, true);
   }
}
