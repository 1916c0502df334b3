/*
 * Builds query specs and constraints for a data query layer, then reads them back to find types
 * and requested properties. Entity-based builders wrap each entity in an ObjectIdentityConstraint
 * and resolve its type through the injected ObjectReferenceService. Every buildQuerySpec overload
 * ends in the four-argument one, which emits one PropertySpec per distinct target type. The
 * reading side walks constraint trees recursively: getConstraintTargetTypes collects types,
 * getQueryProperties pairs them with property names, and validateQueryConstraint checks required
 * fields per subtype. The only state is the reference service set in the constructor, so calls may
 * come in any order.
 */
package com.vmware.vise.data.query.util.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query builder utility methods.
 *
 */
public final class QuerySpecBuilderImpl implements QuerySpecBuilder {
   private static final Logger _logger = LoggerFactory
         .getLogger(QuerySpecBuilderImpl.class);
   public static final Constraint[] EMPTY_CONSTRAINTS = new Constraint[0];
   public static final ResultSet[] EMPTYSET = new ResultSet[0];

   /**
    * Resolves an entity's resource type; used by the builders that start from raw entities and by
    * getConstraintTargetTypes for identity constraints.
    */
   private final ObjectReferenceService _objectReferenceService;

   public QuerySpecBuilderImpl(ObjectReferenceService objectReferenceService) {
      ValidationUtil.paramsNotNull(objectReferenceService);

      _objectReferenceService = objectReferenceService;
   }

/** {@inheritDoc} */
   @Override
   public QuerySpec buildQuerySpec(Object entity, String[] properties) {
      // The identity constraint's own targetType is left unset here; the resolved type goes only
      // into the PropertySpec.
      ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
      oc.target = entity;

      String targetType = _objectReferenceService.getResourceObjectType(entity);
      Set<String> targetTypes = new HashSet<>();
      targetTypes.add(targetType);

      QuerySpec query = buildQuerySpec(oc, properties, targetTypes);
      return query;
   }

/** {@inheritDoc} */
   @Override
   public QuerySpec buildQuerySpec(Object[] entities, String[] properties) {
      // A single entity skips the OR wrapper. An empty array is not special-cased: it yields an OR
      // composite with no nested constraints and, since targetTypes stays empty, no PropertySpec
      // at all.
      if (entities.length == 1) {
         return buildQuerySpec(entities[0], properties);
      }

      CompositeConstraint cc = new CompositeConstraint();
      cc.conjoiner = Conjoiner.OR;

      Constraint[] nestedConstraints = new Constraint[entities.length];
      // A set, so entities of the same type share one PropertySpec; entities of types A, A and B
      // give two PropertySpecs. Neither the composite nor its nested constraints get a targetType
      // here.
      Set<String> targetTypes = new HashSet<>();
      String targetType = null;
      for (int index = 0; index < entities.length; index++) {
         ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
         oc.target = entities[index];
         nestedConstraints[index] = oc;

         targetType = _objectReferenceService.getResourceObjectType(oc.target);
         targetTypes.add(targetType);
      }
      cc.nestedConstraints = nestedConstraints;

      QuerySpec query = buildQuerySpec(cc, properties, targetTypes);
      return query;
   }

/** {@inheritDoc} */
   @Override
   public QuerySpec buildQuerySpec(Constraint constraint, String[] properties) {
      // A constraint with no targetType yields null, which makes the four-argument overload emit
      // one untyped PropertySpec rather than none.
      Set<String> targetTypes = (constraint.targetType == null) ? null
            : Collections.singleton(constraint.targetType);

      QuerySpec query = buildQuerySpec(constraint, properties, targetTypes);
      return query;
   }

/** {@inheritDoc} */
   @Override
   public QuerySpec buildQuerySpec(Constraint constraint,
         String[] properties, Set<String> targetTypes) {
      QuerySpec query = new QuerySpec();
      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;

      List<PropertySpec> pSpecs = new ArrayList<>();
      // Null and empty sets differ: null gives a single PropertySpec with a null type, an empty
      // set gives no PropertySpec. Every PropertySpec built here holds the same properties array
      // instance.
      if (targetTypes != null) {
         for (String targetType : targetTypes) {
            PropertySpec propSpec = createPropertySpec(properties, targetType);
            pSpecs.add(propSpec);
         }
      } else {
         PropertySpec propSpec = createPropertySpec(properties, null);
         pSpecs.add(propSpec);
      }
      resourceSpec.propertySpecs = pSpecs.toArray(new PropertySpec[0]);
      query.resourceSpec = resourceSpec;

      return query;

   }

   /**
    * Stores the caller's array by reference, so later changes to that array show through in the
    * spec.
    */
   @Override
   public PropertySpec createPropertySpec(String[] properties,
         String targetType) {
      PropertySpec propSpec = new PropertySpec();

      propSpec.type = targetType;
      propSpec.propertyNames = properties;

      return propSpec;
   }

/** {@inheritDoc} */
   @Override
   public ResourceSpec createEmptyResourceSpec() {
      // Requests no properties; the PropertySpec type and the resource constraint are both left
      // unset.
      PropertySpec propSpec = new PropertySpec();
      propSpec.propertyNames = new String[0];

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.propertySpecs = new PropertySpec[] {propSpec};

      return resourceSpec;
   }

   /** {@inheritDoc} */
   @Override
   public boolean areEquivalent(QuerySpec a, QuerySpec b) {
      // The identity check also returns true when both are null.
      if (a == b) {
         return true;
      }

      if (a == null || b == null) {
         return false;
      }

      // Only resourceSpec, resultSpec and options take part in the comparison; the answer depends
      // on how those objects define equality through ObjectUtil.objectsEqual.
      return ObjectUtil.objectsEqual(a.resourceSpec, b.resourceSpec)
            && ObjectUtil.objectsEqual(a.resultSpec, b.resultSpec)
            && ObjectUtil.objectsEqual(a.options, b.options);
   }

   /** {@inheritDoc} */
   @Override
   public Map<String, Set<String>> getQueryProperties(QuerySpec query,
         boolean mayHaveHeterogenousConstraints) {
      // A missing query, resource spec or property spec array gives an empty mutable map, never
      // null.
      if (query == null || query.resourceSpec == null
            || ArrayUtil.isNullOrEmpty(query.resourceSpec.propertySpecs)) {
         return new HashMap<>();
      }

      Set<String> constraintTypes = getConstraintTargetTypes(
            query.resourceSpec.constraint, mayHaveHeterogenousConstraints);

      PropertySpec[] propertySpecs = query.resourceSpec.propertySpecs;
      // The wildcard key stands in when the constraint carries no type, so untyped PropertySpecs
      // still land somewhere. Example: an OR of identity constraints on types A and B with
      // heterogeneous allowed gives {A, B}; an untyped spec for "name" adds it under both A and B,
      // while a spec typed C adds its names only under C.
      if (constraintTypes.isEmpty()) { // if constraint contains no type info
         constraintTypes.add("*");
      }
      Map<String, Set<String>> queryProperties = new HashMap<>();
      for (PropertySpec propertySpec : propertySpecs) {
         // Specs that are null, follow a relation, or list no property names are skipped.
         if (isValidNonRelational(propertySpec)) {
            if (StringUtil.isNullOrEmpty(propertySpec.type)
                  || "*".equals(propertySpec.type)) {
               for (String constraintType : constraintTypes) {
                  addQueryProperties(queryProperties, constraintType,
                        propertySpec.propertyNames);
               }
            } else {
               addQueryProperties(queryProperties, propertySpec.type,
                     propertySpec.propertyNames);
            }
         }
      }
      return queryProperties;
   }

   /**
    * Merges names into the set for the type, creating it on first use, so duplicate names
    * collapse. Each name is passed through Utils.stripIfEndsWith with the ".@formatted" suffix
    * before being stored.
    */
   private void addQueryProperties(Map<String, Set<String>> queryProperties,
         String type, String[] properties) {
      Set<String> typeProperties = queryProperties.get(type);
      if (typeProperties == null) {
         typeProperties = new HashSet<>();
         queryProperties.put(type, typeProperties);
      }
      for (String propertyName : properties) {
         typeProperties.add(Utils.stripIfEndsWith(propertyName,
               ".@formatted"));
      }
   }

   private boolean isValidNonRelational(PropertySpec propertySpec) {
      return propertySpec != null
            && StringUtil.isNullOrEmpty(propertySpec.relation)
            && !ArrayUtil.isNullOrEmpty(propertySpec.propertyNames);
   }

   /** {@inheritDoc} */
   @Override
   public RelationalConstraint createRelationalConstraint(String relationship,
         Constraint constraintOnRelatedObject, Boolean hasInverseRelation,
         String targetType) {
      RelationalConstraint rc = new RelationalConstraint();

      rc.relation = relationship;
      rc.hasInverseRelation = hasInverseRelation;
      rc.constraintOnRelatedObject = constraintOnRelatedObject;
      rc.targetType = targetType;

      return rc;
   }

   /** {@inheritDoc} */
   @Override
   public Constraint createConstraintForRelationship(Object object,
         String relationship, String targetType) {
      ObjectIdentityConstraint objectConstraint = createObjectIdentityConstraint(object);

      // Passes hasInverseRelation as true, so getConstraintTargetTypes returns an empty set for
      // this constraint and getQueryProperties falls back to the wildcard key.
      RelationalConstraint relationalConstraint = createRelationalConstraint(
            relationship, objectConstraint, true, targetType);

      return relationalConstraint;
   }

   /** {@inheritDoc} */
   @Override
   public PropertyConstraint createPropertyConstraint(String objectType,
         String propertyName, Comparator comparator, Object comparableValue) {

      PropertyConstraint constraint = new PropertyConstraint();

      constraint.targetType = objectType;
      constraint.propertyName = propertyName;
      constraint.comparator = comparator;
      constraint.comparableValue = comparableValue;

      return constraint;
   }

   /** {@inheritDoc} */
   @Override
   public Constraint combineIntoSingleConstraint(Constraint[] constraints,
         Conjoiner conjoiner) {
      // Null or empty input returns null and one constraint is returned unwrapped, so the
      // conjoiner matters only for two or more.
      if (ArrayUtil.isNullOrEmpty(constraints)) {
         return null;
      }

      if (constraints.length == 1) {
         return constraints[0];
      }

      return createCompositeConstraint(constraints, conjoiner);
   }

   /** {@inheritDoc} */
   @Override
   public Constraint combineIntoSingleConstraint(Object[] entities,
         Conjoiner conjoiner) {
      // Unlike buildQuerySpec(Object[], ...), each identity constraint here gets its resolved
      // targetType, which lets createCompositeConstraint derive a shared type.
      if (ArrayUtil.isNullOrEmpty(entities)) {
         return null;
      }

      Constraint[] nestedConstraints = new Constraint[entities.length];
      for (int index = 0; index < entities.length; ++index) {
         ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
         oc.target = entities[index];
         oc.targetType =
               _objectReferenceService.getResourceObjectType(entities[index]);

         nestedConstraints[index] = oc;
      }

      if (entities.length == 1) {
         return nestedConstraints[0];
      }

      return createCompositeConstraint(nestedConstraints, conjoiner);
   }

   /** {@inheritDoc} */
   @Override
   public CompositeConstraint createCompositeConstraint(
         Constraint[] nestedConstraints, Conjoiner conjoiner) {
      // The composite gets a targetType only when all nested types agree: A, A gives A, while A, B
      // gives null. A null nested type counts as its own value, so A plus an untyped constraint
      // also gives null, as does an empty array.
      Set<String> targetTypes = new HashSet<>(nestedConstraints.length);
      for (Constraint nestedConstraint : nestedConstraints) {
         targetTypes.add(nestedConstraint.targetType);
      }

      String targetType =
            (targetTypes.size() == 1) ? targetTypes.iterator().next() : null;

      CompositeConstraint compositeConstraint = new CompositeConstraint();
      compositeConstraint.targetType = targetType;
      compositeConstraint.nestedConstraints = nestedConstraints;
      compositeConstraint.conjoiner = conjoiner;

      return compositeConstraint;
   }

   /** {@inheritDoc} */
   @Override
   public ObjectIdentityConstraint createObjectIdentityConstraint(
         Object entity) {
      ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
      oc.target = entity;
      oc.targetType = _objectReferenceService.getResourceObjectType(entity);

      return oc;
   }

   /** {@inheritDoc} */
   @Override
   public boolean validateQueryConstraint(Constraint constraint) {
      // Checks recursively by subtype and returns false at the first broken rule, logging a
      // warning that names it.
      if (constraint == null) {
         _logger.warn("Invalid constraint: constraint is null");
         return false;
      }

      if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) constraint;

         boolean isValid = (oic.target != null);
         if (!isValid) {
            _logger.warn("Invalid constraint: constraint target is null");
         }

         return isValid;
      } else if (constraint instanceof RelationalConstraint) {
         RelationalConstraint rc = (RelationalConstraint) constraint;

         if (StringUtil.isNullOrEmpty(rc.relation)) {
            _logger.warn("Invalid constraint: "
                  + "relational constraint's relation is null");
            return false;
         }

         // A relational constraint is valid only if its related-object constraint is, so a null
         // one fails.
         return validateQueryConstraint(rc.constraintOnRelatedObject);
      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;

         if (cc.nestedConstraints == null) {
            _logger.warn("Invalid composite constraint: "
                  + "nested constraints are null");
            return false;
         }

         if (cc.nestedConstraints.length == 0) {
            _logger.warn("Invalid composite constraint: "
                  + "nested constraints are empty");
            return false;
         }

         if (cc.conjoiner == null) {
            _logger.warn("Invalid composite constraint: conjoiner is null");
            return false;
         }

         // Stops at the first invalid nested constraint; a fully valid composite falls through to
         // the final return true.
         for (Constraint c : cc.nestedConstraints) {
            if (!validateQueryConstraint(c)) {
               return false;
            }
         }
      } else if (constraint instanceof PropertyConstraint) {
         PropertyConstraint pc = (PropertyConstraint) constraint;

         // Only the comparator is checked; the other fields of the
         // PropertyConstraint are not validated.
         boolean isValid = (pc.comparator != null);
         if (!isValid) {
            _logger.warn("Invalid constraint: "
                  + "property constraint comparator is null");
         }

         return isValid;
      }

      // Other subclasses of Constraint are not validated.
      return true;
   }

   /** {@inheritDoc} */
   @Override
   public Set<String> getConstraintTargetTypes(Constraint constraint,
         boolean mayHaveHeterogenousConstraints) {
      // A relational constraint with an inverse relation yields no target
      // types.
      if (constraint == null
            || (constraint instanceof RelationalConstraint
            && Boolean.TRUE.equals(((RelationalConstraint) constraint).hasInverseRelation))) {
         return new HashSet<>();
      }

      // Identity constraints ignore their stored targetType and ask the reference service instead;
      // other non-composite constraints use their own targetType.
      String targetType = constraint.targetType; // default
      if (constraint instanceof ObjectIdentityConstraint) {
         targetType = _objectReferenceService.getResourceObjectType(
               ((ObjectIdentityConstraint) constraint).target);
      } else if (constraint instanceof CompositeConstraint) {
         Constraint[] nestedConstraints =
               ((CompositeConstraint) constraint).nestedConstraints;
         nestedConstraints =
               (nestedConstraints == null) ? new Constraint[0] :
               nestedConstraints;
         Set<String> nestedTypes = new HashSet<>();

         // Nested composites recurse and contribute their own types. With heterogeneous allowed,
         // the union of nested types is returned; otherwise one distinct nested type replaces the
         // composite's own, and two or more fall back to the composite's targetType. Nested A and
         // B in that mode give an empty set when the composite's targetType is null, as
         // createCompositeConstraint leaves it.
         for (Constraint nestedConstraint : nestedConstraints) {
            Set<String> nestedConstraintTypes =
                     getConstraintTargetTypes(nestedConstraint,
                           mayHaveHeterogenousConstraints);

            if (!nestedConstraintTypes.isEmpty()) {
               nestedTypes.addAll(nestedConstraintTypes);
            }
         }

         if (!nestedTypes.isEmpty()) {
            if (mayHaveHeterogenousConstraints) {
               return nestedTypes;
            }
            else if (nestedTypes.size() == 1) {
               targetType = nestedTypes.iterator().next();
            }
         }
      }

      // A null or empty type gives an empty set rather than a set holding null. Every path returns
      // a new mutable set, which getQueryProperties relies on when it adds the wildcard.
      return StringUtil.isNullOrEmpty(targetType) ? new HashSet<>()
            : new HashSet<>(Arrays.asList(targetType));
   }

   /** {@inheritDoc} */
   @Override
   public String getConstraintTargetType(Constraint constraint) {
      // Uses the single-type mode, so a composite of mixed types returns null unless its own
      // targetType is set.
      Set<String> constraintTargetTypes =
            getConstraintTargetTypes(constraint, false);

      if (constraintTargetTypes != null && constraintTargetTypes.size() == 1) {
         return constraintTargetTypes.iterator().next();
      }

      return null;
   }
}
