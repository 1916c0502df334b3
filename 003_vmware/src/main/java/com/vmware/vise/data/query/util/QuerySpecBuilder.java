package com.vmware.vise.data.query.util;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;

import java.util.Map;
import java.util.Set;

/**
 * Builds queries and constraints.
 */
public interface QuerySpecBuilder {
   /** A query for the properties of one object. */
   QuerySpec buildQuerySpec(Object entity, String[] properties);

   /** A query for the properties of several objects. */
   QuerySpec buildQuerySpec(Object[] entities, String[] properties);

   QuerySpec buildQuerySpec(Constraint constraint, String[] properties);

   /** A query with one property spec per target type (one untyped spec for null). */
   QuerySpec buildQuerySpec(Constraint constraint, String[] properties, Set<String> targetTypes);

   PropertySpec createPropertySpec(String[] properties, String targetType);

   /** A resource spec with one property spec without properties and no constraint. */
   ResourceSpec createEmptyResourceSpec();

   /** @return whether the queries ask the same (their names aside) */
   boolean areEquivalent(QuerySpec a, QuerySpec b);

   /** @return the requested property names by type ("*" for untyped specs) */
   Map<String, Set<String>> getQueryProperties(QuerySpec query,
         boolean mayHaveHeterogenousConstraints);

   RelationalConstraint createRelationalConstraint(String relationship,
         Constraint constraintOnRelatedObject, Boolean hasInverseRelation, String targetType);

   /** A constraint selecting the objects related to the given one. */
   Constraint createConstraintForRelationship(Object object, String relationship,
         String targetType);

   PropertyConstraint createPropertyConstraint(String objectType, String propertyName,
         Comparator comparator, Object comparableValue);

   /** The single constraint itself, or a composite of several. */
   Constraint combineIntoSingleConstraint(Constraint[] constraints, Conjoiner conjoiner);

   Constraint combineIntoSingleConstraint(Object[] entities, Conjoiner conjoiner);

   CompositeConstraint createCompositeConstraint(Constraint[] nestedConstraints,
         Conjoiner conjoiner);

   ObjectIdentityConstraint createObjectIdentityConstraint(Object entity);

   boolean validateQueryConstraint(Constraint constraint);

   Set<String> getConstraintTargetTypes(Constraint constraint,
         boolean mayHaveHeterogenousConstraints);

   /** @return the only target type of the constraint, or null */
   String getConstraintTargetType(Constraint constraint);
}
