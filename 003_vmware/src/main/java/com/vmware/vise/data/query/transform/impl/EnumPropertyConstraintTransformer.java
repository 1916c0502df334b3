/*
 * Rewrites a property constraint that uses CONTAINS or TEXTUALLY_MATCHES on an enum property into
 * EQUALS constraints on the enum values whose names contain the compared text. The match ignores
 * case using the current resource locale. The property descriptor is found in the metadata
 * registry by target type and by name or alias. The matches come from the ENUMERATION facets in
 * the descriptor's static value space and are returned either as one constraint or as an OR of
 * several. Every other constraint is returned unchanged.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.data.common.XSFacetType;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transforms a {@link PropertyConstraint} that targets an (model) enumeration
 * property per specific rules.
 * </p>
 * Example:
 * </p>
 * Suppose <tt>productMode</tt> is a property of type enumeration:
 * <li>If <em>'contains'</em> comparator is used for the constraint, the
 * constraint is substituted by <em>'equals'</em> constraints on all of the
 * <tt>productMode</tt> enumeration values whose names contain the compared
 * text (ignoring case), for example:
 * <pre>
 * productMode CONTAINS DEMO
 * <em>transformed:</em>
 * productMode == DEMO1 OR productMode == DEMO2 OR productMode == DEMO3 ...
 * </pre>
 */
public final class EnumPropertyConstraintTransformer
   implements Transformer<Constraint, Constraint>
{
   /**
    * Used only to warn when no locale is available during matching.
    */
   private static final Log _logger =
      LogFactory.getLog(EnumPropertyConstraintTransformer.class);

   /** Used to search for appropriate PropertyDescriptor */
   private final MetadataServiceRegistryInternal _metadataRegistry;

   public EnumPropertyConstraintTransformer(
         MetadataServiceRegistryInternal metadataRegistry) {
      _metadataRegistry = metadataRegistry;
   }

   @Override
   public Transformer.Result<Constraint> transform(Constraint constraint) {
      // A non-property constraint, or one without a target type or property name, is wrapped
      // unchanged.
      if (!(constraint instanceof PropertyConstraint)) {
         return new Result<Constraint>(constraint);
      }

      PropertyConstraint propConstr = (PropertyConstraint) constraint;
      if (StringUtil.isNullOrEmpty(propConstr.targetType)
            || StringUtil.isNullOrEmpty(propConstr.propertyName)) {
         return new Result<Constraint>(constraint);
      }

      Constraint modifiedConstraint = getEquivalentConstraint(propConstr);
      // When getEquivalentConstraint hands back the input object itself, equals is true and the
      // flag stays false.
      boolean hasBeenModified = !modifiedConstraint.equals(constraint);
      return new Result<Constraint>(modifiedConstraint, hasBeenModified, null);
   }

   /**
    * Returns the first descriptor whose name or any alias equals the property name, or null when
    * none does.
    */
   private PropertyDescriptor getPropertyDescriptor(
         PropertyConstraint propertyConstraint) {
      String providerType = propertyConstraint.targetType;
      String propertyName = propertyConstraint.propertyName;

      PropertyDescriptor[] propertyDescriptors =
         _metadataRegistry.lookUpPropertyDescriptors(providerType);

      for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
         if (   propertyDescriptor.name.equals(propertyName)
             || ArrayUtil.contains(propertyName, propertyDescriptor.aliases))
         {
            return propertyDescriptor;
         }
      }

      // propertyDescriptor not found for the given name
      return null;
   }

   /**
    * Example: productMode CONTAINS "demo", with enum entries named "Demo1", "Prod" and "DEMO2"
    * whose values are "D1", "P" and "D2", gives productMode EQUALS "D1" OR productMode EQUALS
    * "D2". Names are used for matching, but values are written into the new constraints. A null
    * comparable value, an unknown property or no match returns the input constraint.
    */
   private Constraint getEquivalentConstraint(
         PropertyConstraint propertyConstraint) {
      if (   isContainsTypeComparator(propertyConstraint.comparator)
          && propertyConstraint.comparableValue != null)
      {
         PropertyDescriptor propDesc =
            getPropertyDescriptor(propertyConstraint);
         if (propDesc == null) {
            return propertyConstraint;
         }

         EnumTranslator enumTranslator = new EnumTranslator(propDesc);
         String comparableValue = propertyConstraint.comparableValue.toString();
         List<String> matchingEnumValues = enumTranslator.getMatchingValues(comparableValue);
         if (matchingEnumValues.isEmpty()) {
            return propertyConstraint;
         }

         // Each component is a copy of the original with only its value and comparator changed, so
         // the target type and property name carry over.
         List<Constraint> componentPropConstraints = new ArrayList<Constraint>(matchingEnumValues.size());
         for (String enumValue : matchingEnumValues) {
            PropertyConstraint componentPropConstr = newPropertyConstraint(propertyConstraint, enumValue);
            componentPropConstr.comparator = Comparator.EQUALS;
            componentPropConstraints.add(componentPropConstr);
         }

         // A single match is returned directly rather than wrapped in a one-element OR.
         if (componentPropConstraints.size() == 1) {
            return componentPropConstraints.get(0);
         } else {
            Constraint[] propertyConstraints = componentPropConstraints.toArray(
                  new Constraint[componentPropConstraints.size()]);
            Constraint componentConstr = QueryUtil.combineIntoSingleConstraint(propertyConstraints, Conjoiner.OR);
            return componentConstr;
         }
      }

      return propertyConstraint;
   }

   private static boolean isContainsTypeComparator(Comparator comparator) {
      return comparator == Comparator.TEXTUALLY_MATCHES
         || comparator == Comparator.CONTAINS;
   }

   /**
    * A shallow copy leaves the original constraint's fields untouched while sharing any objects
    * they reference.
    */
   private static PropertyConstraint newPropertyConstraint(PropertyConstraint originalPropConstr, String comparableValue) {
      PropertyConstraint propConstr = (PropertyConstraint) ObjectUtil.shallowCopy(
            originalPropConstr, PropertyConstraint.class);
      propConstr.comparableValue = comparableValue;
      return propConstr;
   }

   private static class EnumTranslator {
      private final PropertyDescriptor _propertyDescriptor;

      public EnumTranslator(
            PropertyDescriptor propertyDescriptor) {
         _propertyDescriptor = propertyDescriptor;
      }

      /**
       * A null or empty text gives an empty list. Facets that are not ENUMERATION, values that are
       * not NameValuePair, null values and empty names are all skipped. If the locale is null,
       * every candidate logs a warning and none of them matches.
       */
      public List<String> getMatchingValues(String text) {
         if (StringUtil.isNullOrEmpty(text)) {
            return Collections.emptyList();
         }

         List<String> matchedEnumValues = new ArrayList<String>();

         XSFacet[] restrictions = _propertyDescriptor.staticValueSpace;
         if (restrictions != null) {
            for (XSFacet restriction : restrictions) {
               if (   restriction.type == XSFacetType.ENUMERATION
                   && restriction.value instanceof NameValuePair)
               {
                  NameValuePair nameValuePair = (NameValuePair)restriction.value;
                  if (nameValuePair.value != null) {
                     String restrictionValue = nameValuePair.name;
                     if (!StringUtil.isNullOrEmpty(restrictionValue)) {
                        Locale locale = ResourceUtil.getLocale();
                        if (locale == null) {
                           _logger.warn("Null locale while getting matching values for: " + text);
                        } else {
                           // Both strings are lowercased with the same locale, so "DEMO" matches
                           // the name "demo1".
                           if (restrictionValue.toLowerCase(locale).contains(text.toLowerCase(locale))) {
                              matchedEnumValues.add(nameValuePair.value.toString());
                           }
                        }
                     }
                  }
               }
            }
         }

         return matchedEnumValues;
      }
   }
}
