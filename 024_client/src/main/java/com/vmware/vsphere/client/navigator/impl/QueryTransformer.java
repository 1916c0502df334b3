package com.vmware.vsphere.client.navigator.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vsphere.client.navigator.QuerySpecChainElement;

import java.util.ArrayList;

/**
 * Transforms a query into its reverse query
 *
 */
public class QueryTransformer {

   // target of an object identity constraint that marks the place of the related object
   private static String SPEC_SUPPORTED_TOKEN = "{objectRef}";

   /**
    * Builds a reverse query for the given query and optional boundary object.
    *
    * @param queryChainElement
    *           the original query
    * @param originObject
    *           the boundary object for the query. May be null.
    */
   public static QuerySpec generateReverseQuery(QuerySpecChainElement queryChainElement,
         Object originObject) {
      // Null means this level cannot be reversed, and PathRetriever then ends the walk with no
      // results.
      QuerySpec originalQuery = queryChainElement.object;
      if (originalQuery == null || originalQuery.resourceSpec == null) {
         return null;
      }
      // The parent type is explicitly provided in the query data
      // Take it from the queryChainElement.nextObject.object.resourceSpec.constraint.targetType
      String targetType = extractTargetType(queryChainElement.nextObject);
      // PathRetriever passes null here and binds each object later through
      // assignRelatedObjectToQuery.
      Constraint constraint = reverseConstraint(originalQuery.resourceSpec.constraint,
            originObject, targetType);
      if (constraint == null) {
         return null;
      }

      QuerySpec result = new QuerySpec();
      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;
      // Property specs, options and result spec are shared with the original query by reference,
      // not copied.
      resourceSpec.propertySpecs = originalQuery.resourceSpec.propertySpecs;

      result.resourceSpec = resourceSpec;
      result.name = originalQuery.name;
      result.options = originalQuery.options;
      result.resultSpec = originalQuery.resultSpec;

      return result;
   }

   /**
    * Adds the originObject to the query.
    *
    * Resulting query results are guaranteed to lead to the related object.
    */
   public static void assignRelatedObjectToQuery(QuerySpec query, Object originObject) {
      if (query == null || query.resourceSpec == null) {
         return;
      }
      // Queries whose top constraint is not relational are left unchanged.
      if (query.resourceSpec.constraint instanceof RelationalConstraint) {
         QueryTransformer.assignRelatedObjectToConstraint(
               (RelationalConstraint) query.resourceSpec.constraint, originObject);
      }
   }

   /**
    * Adds the originObject to the constraint.
    *
    * Resulting constraint bind the results to the after-relation object.
    */
   public static void assignRelatedObjectToConstraint(RelationalConstraint constraint,
         Object originObject) {
      // Walks constraintOnRelatedObject down through nested relational constraints. At the
      // innermost one, an empty slot or an existing object identity constraint is replaced, so a
      // reused query is rebound to each new object. Any other constraint there is left as is, and
      // no object is bound.
      ObjectIdentityConstraint oic = new ObjectIdentityConstraint();
      oic.target = originObject;
      oic.targetType = QueryUtil.getReferenceType(originObject);

      // locate the innermost relational constraint and set the origin object constraint on it
      boolean continueLookup = true;
      RelationalConstraint currentRelationalConstraint = constraint;
      while (continueLookup) {
         if (currentRelationalConstraint.constraintOnRelatedObject instanceof RelationalConstraint) {
            currentRelationalConstraint = (RelationalConstraint) currentRelationalConstraint.constraintOnRelatedObject;
         } else {
            if (currentRelationalConstraint.constraintOnRelatedObject == null
                  || currentRelationalConstraint.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {
               currentRelationalConstraint.constraintOnRelatedObject = oic;
            }
            continueLookup = false;
         }
      }
   }

   /**
    * Builds a reverse Constraint for a given origin constraint, related object and relatedTypeName.
    * <p/>
    * A reverse constraint is one that could be used to find related obj-s (a landing-obje) when
    * placed in a query with which the origin-constraint was originaly built.
    */
   public static Constraint reverseConstraint(Constraint originConstraint, Object relatedObj,
         String relatedTypeName) {
      // Composites are flattened depth first. Only the first relational constraint that can be
      // reversed is used; everything else in the original constraint is dropped.
      ArrayList<RelationalConstraint> relations = extractRelationalConstraints(originConstraint);
      for (RelationalConstraint relation : relations) {
         RelationalConstraint reversedConstraint = reverseRelationalConstraint(relation);
         if (reversedConstraint == null) {
            continue;
         }
         // The caller's type replaces whatever type the reversal left on the outermost hop.
         reversedConstraint.targetType = relatedTypeName;
         if (relatedObj != null) {
            QueryTransformer.assignRelatedObjectToConstraint(reversedConstraint, relatedObj);
         }
         return reversedConstraint;
      }
      return null;
   }

   /**
    * Reverses a given relational constraint
    */
   public static RelationalConstraint reverseRelationalConstraint(
         RelationalConstraint relationalConstraint) {
      if (relationalConstraint == null || relationalConstraint.constraintOnRelatedObject == null) {
         return null;
      }
      // The relation name is kept and hasInverseRelation is flipped, so the same relation is
      // walked in the other direction.
      RelationalConstraint reverseConstraint = new RelationalConstraint();
      reverseConstraint.relation = relationalConstraint.relation;
      reverseConstraint.targetType = relationalConstraint.targetType;
      reverseConstraint.constraintOnRelatedObject = relationalConstraint.constraintOnRelatedObject;
      reverseConstraint.hasInverseRelation = !relationalConstraint.hasInverseRelation;

      // The {objectRef} token marks the end of the original chain. Its slot is emptied so the
      // related object can be attached there later.
      if (isTokenizedOIC(reverseConstraint.constraintOnRelatedObject)) {
         reverseConstraint.constraintOnRelatedObject = null;
         return reverseConstraint;
      }

      // Otherwise the nested hops are reversed first and this hop is appended after them, which
      // reverses the hop order. For example, R1(r1) -> R2(r2) -> {objectRef} becomes R2'(r2) ->
      // R1'(r1) -> empty, with both directions flipped and the object attached in the empty slot.
      ArrayList<RelationalConstraint> relationalConstraints = extractRelationalConstraints(reverseConstraint.constraintOnRelatedObject);
      if (relationalConstraints == null) { // remove hop
         return null;
      }

      // now the reverseConstraint can only have relationalConstraint in constraintOnRelatedObject hierarchy
      reverseConstraint.constraintOnRelatedObject = null;
      for (RelationalConstraint relConstraint : relationalConstraints) {
         // This hop takes the nested relation's target type, ending with that of the relation
         // actually reversed.
         reverseConstraint.targetType = relConstraint.targetType;
         RelationalConstraint reverseRelConstraint = reverseRelationalConstraint(relConstraint);
         if (reverseRelConstraint == null) {
            continue;
         }
         appendToRelationalChain(reverseRelConstraint, reverseConstraint);
         return reverseRelConstraint;
      }
      return null;
   }

   /**
    * Idendifies the hop constraint template: an object identity constraint whose target is the
    * {objectRef} token.
    */
   private static boolean isTokenizedOIC(Constraint constraint) {
      if (!(constraint instanceof ObjectIdentityConstraint)) {
         return false;
      }
      ObjectIdentityConstraint oicConstraint = (ObjectIdentityConstraint) constraint;
      if (oicConstraint.target == null) {
         return false;
      }
      return oicConstraint.target.equals(SPEC_SUPPORTED_TOKEN);
   }

   /**
    * Flattens composites depth first, in order, ignoring the conjoiner, and drops non-relational
    * constraints. Never returns null. A composite's nestedConstraints must not be null.
    */
   private static ArrayList<RelationalConstraint> extractRelationalConstraints(Constraint constraint) {
      ArrayList<RelationalConstraint> results = new ArrayList<RelationalConstraint>();
      if (constraint instanceof RelationalConstraint) {
         results.add((RelationalConstraint) constraint);
      } else if (constraint instanceof CompositeConstraint) {
         Constraint[] nestedConstraints = ((CompositeConstraint) constraint).nestedConstraints;
         for (Constraint nestedConstraint : nestedConstraints) {
            results.addAll(extractRelationalConstraints(nestedConstraint));
         }
      }
      return results;
   }

   /**
    * Adds the nextStepConstraint at the end of the relational constraint hierarchy
    */
   private static void appendToRelationalChain(RelationalConstraint constraint,
         Constraint nextStepConstraint) {
      boolean continueLookup = true;
      RelationalConstraint currentRelationalChain = constraint;
      // Every non-empty link is cast to RelationalConstraint, so the chain must hold only
      // relational constraints up to its first empty slot.
      while (continueLookup) {
         if (currentRelationalChain.constraintOnRelatedObject == null) {
            currentRelationalChain.constraintOnRelatedObject = nextStepConstraint;
            continueLookup = false;
         } else {
            currentRelationalChain = (RelationalConstraint) currentRelationalChain.constraintOnRelatedObject;
         }
      }
   }

   /**
    * Returns null for a missing element or constraint. The type is read from the top-level
    * constraint only.
    */
   private static String extractTargetType(QuerySpecChainElement queryChainElement) {
      if (queryChainElement == null || queryChainElement.object == null
            || queryChainElement.object.resourceSpec == null
            || queryChainElement.object.resourceSpec.constraint == null) {
         return null;
      }
      return queryChainElement.object.resourceSpec.constraint.targetType;
   }
}
