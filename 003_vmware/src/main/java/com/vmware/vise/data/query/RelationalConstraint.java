package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

import java.util.Objects;

/**
 * Selects the objects related through a relation to the objects another constraint selects.
 * With hasInverseRelation true, the relation is read from the related objects' side: the
 * selected objects are those the related objects point to.
 */
public class RelationalConstraint extends Constraint {
   public String relation;
   public Constraint constraintOnRelatedObject;
   public Boolean hasInverseRelation;

   @Override
   public RelationalConstraint clone() {
      return (RelationalConstraint) super.clone();
   }

   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj)) {
         return false;
      }
      RelationalConstraint other = (RelationalConstraint) obj;
      return Objects.equals(relation, other.relation)
            && Objects.equals(constraintOnRelatedObject, other.constraintOnRelatedObject)
            && Objects.equals(hasInverseRelation, other.hasInverseRelation);
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), relation, constraintOnRelatedObject,
            hasInverseRelation);
   }
}
