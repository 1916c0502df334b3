/*
 * Builds query constraint objects through static helpers that each return a new instance, so
 * constraints are composed by nesting calls, for example and(type(VM), relation(HOST, "host",
 * id(ref))). The composite helpers share one private builder, and the two relation helpers differ
 * only in the inverse flag.
 */
package com.vmware.vsphere.client.navigator.util;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.RelationalConstraint;

/**
 * Simplifies the construction of query constraints.
 *
 */
public final class ConstraintFactory {

   /**
    * Sets only the target and leaves targetType unset, unlike
    * QueryTransformer.assignRelatedObjectToConstraint, which also fills in the reference type.
    */
   public static ObjectIdentityConstraint id(Object target) {
      ObjectIdentityConstraint result = new ObjectIdentityConstraint();
      result.target = target;
      return result;
   }

   /**
    * Shorthand for the four-argument overload with Comparator.EQUALS.
    */
   public static PropertyConstraint property(String targetType, String propertyName,
         Object comparableValue) {
      return property(targetType, propertyName, Comparator.EQUALS, comparableValue);
   }

   public static PropertyConstraint property(String targetType, String propertyName,
         Comparator comparator, Object comparableValue) {
      PropertyConstraint result = new PropertyConstraint();
      result.targetType = targetType;
      result.propertyName = propertyName;
      result.comparator = comparator;
      result.comparableValue = comparableValue;
      return result;
   }

   /**
    * Returns a plain Constraint that carries nothing but the target type.
    */
   public static Constraint type(String targetType) {
      Constraint result = new Constraint();
      result.targetType = targetType;
      return result;
   }

   public static CompositeConstraint and(Constraint... nestedConstraints) {
      return cc(Conjoiner.AND, nestedConstraints);
   }

   public static CompositeConstraint or(Constraint... nestedConstraints) {
      return cc(Conjoiner.OR, nestedConstraints);
   }

   public static CompositeConstraint except(Constraint... nestedConstraints) {
      return cc(Conjoiner.EXCEPT, nestedConstraints);
   }

   /**
    * Builds a forward relation with hasInverseRelation false; targetType holds the related type
    * name passed in.
    */
   public static RelationalConstraint relation(String relatedTypeName, String relation,
         Constraint constraintOnRelatedObject) {
      RelationalConstraint result = new RelationalConstraint();
      result.targetType = relatedTypeName;
      result.relation = relation;
      result.hasInverseRelation = false;
      result.constraintOnRelatedObject = constraintOnRelatedObject;
      return result;
   }

   /**
    * Same as relation except hasInverseRelation is true, which is the flag
    * QueryTransformer.reverseRelationalConstraint flips.
    */
   public static RelationalConstraint inverseRelation(String relatedTypeName,
         String relation, Constraint constraintOnRelatedObject) {
      RelationalConstraint result = new RelationalConstraint();
      result.targetType = relatedTypeName;
      result.relation = relation;
      result.hasInverseRelation = true;
      result.constraintOnRelatedObject = constraintOnRelatedObject;
      return result;
   }

   /**
    * targetType is left null on every composite. The varargs array is stored as given, so a caller
    * that passes an explicit array shares it with the constraint.
    */
   private static CompositeConstraint cc(Conjoiner conjoiner, Constraint... nestedConstraints) {
      CompositeConstraint result = new CompositeConstraint();
      result.conjoiner = conjoiner;
      result.targetType = null;
      result.nestedConstraints = nestedConstraints;
      return result;
   }
}
