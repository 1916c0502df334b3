package com.vmware.vise.data.query.transform.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.collection.CollectionUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A data transformation which substitutes a value of a data provider's data with
 * a set of other values to be used for comparison with the same semantics,
 * for example the tools status "guest.toolsVersionStatus2":"guestToolsCurrent"
 * may be represented with several values ("guestToolsCurrent", "guestToolsSupportedNew").
 * <p/>
 * It operates with a substitution registry which contains relations between properties'
 * values and their substitutes.
 */
public final class PropertyValueSubstitutionTransformer implements
   Transformer<Constraint, Constraint> {

   private static final String TYPE_VM = "VirtualMachine";
   private static final String PROP_TOOLS_STATUS = "guest.toolsVersionStatus2";
   private static final String PROP_TOOLS_STATUS_ALIAS = "toolsVersionStatus";
   private static final String VALUE_CURRENT = "guestToolsCurrent";
   private static final String VALUE_SUPPORTED_NEW = "guestToolsSupportedNew";
   private static final String VALUE_TOO_OLD = "guestToolsTooOld";
   private static final String VALUE_TOO_BLACK_LISTED =
      "guestToolsTooBlackListed";
   private static final String VALUE_NEED_UPGRADE = "guestToolsNeedUpgrade";

   /**
    * The registered substitution pairs.
    * The key in the registry identifies pairs of [targetType, propertyName].
    * The value in the registry identifies a map of [propertyValue, substituteValues[]].
    */
   private final Map<Pair<String, String>, Map<String, List<String>>> _substitutionRegistry;

   {
      // Each substitute list contains the original value itself, so the rewritten constraint still
      // matches it. For example, EQUALS "guestToolsCurrent" becomes EQUALS "guestToolsCurrent" OR
      // EQUALS "guestToolsSupportedNew". Values absent as keys, such as "guestToolsNeedUpgrade",
      // are never rewritten.
      Map<String, List<String>> toolsVersionStatusValues = ImmutableMap
         .<String, List<String>> builder()
         .put(VALUE_CURRENT,
            ImmutableList.of(VALUE_CURRENT, VALUE_SUPPORTED_NEW))
         .put(
            VALUE_TOO_OLD,
            ImmutableList.of(VALUE_TOO_OLD, VALUE_TOO_BLACK_LISTED,
               VALUE_NEED_UPGRADE)).build();

      // Lookup builds its key with the same three-argument Pair constructor. A key built any other
      // way may not match these entries.
      _substitutionRegistry = ImmutableMap
         .<Pair<String, String>, Map<String, List<String>>> builder()
         // register both the property and its alias with the same substitutions
         .put(new Pair<String, String>(TYPE_VM, PROP_TOOLS_STATUS, true),
            toolsVersionStatusValues)
         .put(new Pair<String, String>(TYPE_VM, PROP_TOOLS_STATUS_ALIAS, true),
            toolsVersionStatusValues).build();
   }

   @Override
   public Result<Constraint> transform(Constraint constraint) {
      TransformationContext context = new TransformationContext();

      Constraint transformedConstraint = transform(constraint, context);

      return new Result<Constraint>(transformedConstraint, context.isTransformed);
   }

   /**
    * Rewrites the tree in place. Relational and composite constraints are mutated and returned as
    * the same objects, and only property constraint leaves are swapped for new objects. A caller's
    * constraint instance is therefore changed by this call.
    */
   protected Constraint transform(Constraint constraint, TransformationContext context) {
      // null input is returned as is
      if (constraint == null) {
         return constraint;
      }

      if (constraint instanceof PropertyConstraint) {
         @SuppressWarnings("cast")
         PropertyConstraint propertyConstraint = (PropertyConstraint) constraint;

         Constraint transformedConstraint = transform(propertyConstraint, context);

         return transformedConstraint;

      } else if (constraint instanceof RelationalConstraint) {
         @SuppressWarnings("cast")
         RelationalConstraint relationalConstraint = (RelationalConstraint) constraint;

         Constraint transformedRelatedConstraint =
            transform(relationalConstraint.constraintOnRelatedObject, context);
         relationalConstraint.constraintOnRelatedObject = transformedRelatedConstraint;
         return relationalConstraint;

      } else if (constraint instanceof CompositeConstraint) {
         @SuppressWarnings("cast")
         CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;

         // nothing to transform in an empty composite constraint
         if (ArrayUtils.isEmpty(compositeConstraint.nestedConstraints)) {
            return compositeConstraint;
         }

         // A nested property constraint may come back as an OR composite, so the array slot can
         // hold a different constraint type afterwards.
         for (int i = 0; i < compositeConstraint.nestedConstraints.length; i++) {
            Constraint transformedNestedConstraint =
               transform(compositeConstraint.nestedConstraints[i], context);
            compositeConstraint.nestedConstraints[i] = transformedNestedConstraint;
         }

         return compositeConstraint;
      }

      // other constraint types are left unchanged
      return constraint;
   }

   private Constraint transform(PropertyConstraint constraint, TransformationContext context) {
      // The comparator must be non-null, because switching on a null enum throws
      // NullPointerException.
      if (!isSupportedComparator(constraint.comparator)) {
         return constraint;
      }

      // assumption: we may not have multiple property transformation possible for the
      // same property constraint, thus single Pair usage
      Pair<String, String> substitutionPairKey =
         new Pair<String, String>(constraint.targetType, constraint.propertyName, true);
      Map<String, List<String>> substitutionValueMap =
         _substitutionRegistry.get(substitutionPairKey);

      if (substitutionValueMap == null) {
         return constraint;
      }

      // substitutes are looked up by the string form of the compared value
      String stringComparableValue = String.valueOf(constraint.comparableValue);
      // Lookup uses the String.valueOf form, so a null comparable value becomes "null" and finds
      // no entry. Non-string values match only through their toString form.
      List<String> substitutionValueList =
         substitutionValueMap.get(stringComparableValue);

      // An unregistered value leaves the constraint unchanged and does not set isTransformed.
      if (CollectionUtil.isNullOrEmpty(substitutionValueList)) {
         return constraint;
      }

      Constraint newConstraint = getSubstitutionConstraint(constraint, substitutionValueList);

      context.isTransformed = true;

      return newConstraint;
   }

   private boolean isSupportedComparator(Comparator comparator) {
      switch (comparator) {
         case EQUALS:
         case NOT_EQUALS:
         case GREATER:
         case GREATER_OR_EQUALS:
         case SMALLER:
         case SMALLER_OR_EQUALS:
            return true;
         default:
            return false;
      }
   }

   /**
    * The caller guarantees at least one substitute. Three substitutes (the "guestToolsTooOld"
    * case) yield an OR of three property constraints, an AND of them for NOT_EQUALS.
    */
   private Constraint getSubstitutionConstraint(PropertyConstraint origConstraint,
      List<String> valueSubstitutes) {
      int substitutionSize = valueSubstitutes.size();

      // A single substitute yields a plain property constraint rather than a one-element
      // composite.
      if (substitutionSize == 1) {
         PropertyConstraint newConstraint =
            copyPropertyConstraintWith(origConstraint, valueSubstitutes.get(0));
         return newConstraint;
      }

      PropertyConstraint[] nestedConstraints = new PropertyConstraint[substitutionSize];

      for (int i = 0; i < substitutionSize; i++) {
         String newComparableValue = valueSubstitutes.get(i);
         nestedConstraints[i] = copyPropertyConstraintWith(origConstraint, newComparableValue);
      }

      // comparators are preserved
      Conjoiner conjoiner =
         origConstraint.comparator == Comparator.NOT_EQUALS ? Conjoiner.AND : Conjoiner.OR;
      return QueryUtil.combineIntoSingleConstraint(nestedConstraints, conjoiner);
   }

   /**
    * Only target type, property name and comparator carry over to the copy. No other field of the
    * original is set on it.
    */
   private PropertyConstraint copyPropertyConstraintWith(PropertyConstraint origConstraint,
      String newComparableValue) {
      PropertyConstraint newPropertyConstraint = new PropertyConstraint();

      // copy target type, property name and comparator, replace the comparable value
      newPropertyConstraint.targetType = origConstraint.targetType;
      newPropertyConstraint.propertyName = origConstraint.propertyName;
      newPropertyConstraint.comparator = origConstraint.comparator;
      newPropertyConstraint.comparableValue = newComparableValue;

      return newPropertyConstraint;
   }

   /**
    * One instance is created per top-level call and shared through the recursion. It records
    * whether any leaf was substituted.
    */
   private static class TransformationContext {
      public boolean isTransformed = false;
   }
}
