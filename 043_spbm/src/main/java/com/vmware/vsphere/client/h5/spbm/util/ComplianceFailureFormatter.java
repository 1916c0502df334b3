/*
 * Turns the violated policies of a storage-policy compliance result into display rows, each with a
 * property name and its expected and current values as localized text. getComplianceFailures walks
 * the expected capability of each violated policy, constraint by constraint and property by
 * property. It resolves capability and property metadata from the namespace map, then pairs each
 * expected property with the current property that has the same id in the constraint at the same
 * index. The private helpers format values by kind: tags as a joined set, vSAN cache reservation
 * specially, generic ranges and sets through their bounds or members, and other values through
 * their type metadata.
 */
package com.vmware.vsphere.client.h5.spbm.util;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.types.BuiltinGenericTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vsphere.client.h5.spbm.data.SpbmComplianceFailure;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.spbm.impl.formatters.FormatterUtil;
import com.vmware.vsphere.client.spbm.impl.formatters.VsanCapabilitiesFormatter;
import com.vmware.vsphere.client.spbm.util.MetadataUtil;
import com.vmware.vsphere.client.spbm.util.RuleSetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComplianceFailureFormatter {
   private static final Log _logger = LogFactory
         .getLog(ComplianceFailureFormatter.class);

   /**
    * Returns null rather than an empty array in four cases: the result is null, it has no violated
    * policies, the metadata map is null, or no row was produced. Callers must check for null.
    * Policies without capability metadata are logged and skipped, except tag policies, which need
    * none.
    */
   public static SpbmComplianceFailure[] getComplianceFailures(
         ComplianceResult complianceResult,
         Map<String, NamespaceCapabilityMetadata> namespaceCapabilityMetadata) {
      if (complianceResult == null
            || ArrayUtils.isEmpty(complianceResult.violatedPolicies)
            || namespaceCapabilityMetadata == null) {
         return null;
      }

      List<SpbmComplianceFailure> failures = new ArrayList<SpbmComplianceFailure>();

      for (PolicyStatus policyStatus : complianceResult.violatedPolicies) {

         // If there is no expected value, the current one can't have a failure
         if (policyStatus.expectedValue == null
               || policyStatus.expectedValue.constraint == null) {
            continue;
         }

         CapabilityInstance expectedCapability = policyStatus.expectedValue;
         // Tag capabilities are recognized by this exact namespace string and are reported even
         // without metadata. Their capabilityMetadata and propertyMetadata may then be null, and
         // the code below passes those nulls on.
         boolean isTagCapability = "http://www.vmware.com/storage/tag"
               .equals(expectedCapability.id.namespace);

         CapabilityMetadata capabilityMetadata = getCapabilityMetadata(
               expectedCapability, namespaceCapabilityMetadata);

         if (capabilityMetadata == null && !isTagCapability) {
            _logger.error(String.format(
                  "Failed to load capability metadata for %s : %s",
                  expectedCapability.id.namespace, expectedCapability.id.id));
            continue;
         }

         // The title is computed once per policy and prefixed to the label of every property
         // reported for that policy.
         String namespaceTitle = getNamespaceTitle(capabilityMetadata,
               namespaceCapabilityMetadata
                     .get(expectedCapability.id.namespace), isTagCapability);

         // An index loop is used instead of for-each because the same index selects the matching
         // constraint in the current value. For example, a property of expected constraint 1 is
         // looked up only in current constraint 1. If the current value has a single constraint,
         // that property's current value formats as null.
         for (int constraintIndex = 0; constraintIndex < expectedCapability.constraint.length; constraintIndex++) {
            ConstraintInstance expectedConstraint = expectedCapability.constraint[constraintIndex];
            if (expectedConstraint == null
                  || expectedConstraint.propertyInstance == null) {
               continue;
            }

            for (PropertyInstance expectedProperty : expectedConstraint.propertyInstance) {
               PropertyMetadata propertyMetadata = null;
               if (capabilityMetadata != null) {
                  propertyMetadata = MetadataUtil.getPropertyMetadata(
                        capabilityMetadata.propertyMetadata, expectedProperty.id);
               }

               // Non-tag properties without metadata are dropped silently. Tag properties are
               // reported with propertyMetadata left null.
               if (propertyMetadata != null || isTagCapability) {
                  PropertyInstance currentProperty = getPropertyInstanceFromCapabilityInstance(
                        policyStatus.currentValue, constraintIndex,
                        expectedProperty.id);

                  SpbmComplianceFailure failure = new SpbmComplianceFailure();
                  failure.propertyName = getPropertyName(propertyMetadata,
                        namespaceTitle);
                  failure.expectedValue = formatPropertyValue(expectedProperty,
                        propertyMetadata, expectedCapability);
                  failure.currentValue = formatPropertyValue(currentProperty,
                        propertyMetadata, expectedCapability);

                  failures.add(failure);
               }
            }
         }
      }

      if (failures.isEmpty()) {
         return null;
      }

      return failures
            .toArray(new SpbmComplianceFailure[failures.size()]);
   }

   /**
    * Format the value of the property instance according to the given property
    * metadata. If the namespace is the Storage Tag namespace, the given
    * property metadata may be null as all tag values are formatted as text
    * values.
    *
    * @param propertyInstance
    *           Instance of a Property.
    * @param propertyMetadata
    *           Metadata of the Property.
    * @return The formatted value or null if the given parameters are null.
    */
   private static String formatPropertyValue(
         PropertyInstance propertyInstance,
         PropertyMetadata propertyMetadata,
         CapabilityInstance capabilityInstance) {

      boolean isTagCapability = "http://www.vmware.com/storage/tag"
            .equals(capabilityInstance.id.namespace);

      // Null is returned for a missing current property, which happens when the current value
      // lacks that constraint or property id. It is also returned for non-tag properties without
      // metadata.
      if (propertyInstance == null
            || (propertyMetadata == null && !isTagCapability)) {
         return null;
      }

      // The branches are tested in order, so a tag property is never formatted by its metadata.
      // The last branch can read propertyMetadata.type because null metadata only passes the guard
      // for tags.
      if (isTagCapability) {
         return getSetTextValue(FormatterUtil.getTagValues(propertyInstance,
               propertyMetadata));
      } else if (VsanCapabilitiesFormatter
            .isVsanNamespace(capabilityInstance.id.namespace)
            && "cacheReservation".equals(capabilityInstance.id.id)) {
         // This case is matched on the capability id, not the property id, and has its own
         // formatter.
         return FormatterUtil
               .getVsanCacheReservationPropertyValue(propertyInstance);
      } else if (RuleSetUtil.hasGenericValue(propertyInstance, propertyMetadata)) {
         return getGenericTextValue(propertyInstance, propertyMetadata);
      } else {
         TypeInfo typeInfo = propertyMetadata.type;
         DiscreteSet allowedValues = MetadataUtil
               .tryGetAllowedValueAsSet(propertyMetadata);

         return FormatterUtil.getPropertyValue(propertyInstance.value,
               typeInfo, allowedValues, false);
      }
   }

   /**
    * Formats range and set generic values element by element, using the property's own type and
    * allowed values. Any other generic type name yields null.
    */
   private static String getGenericTextValue(
         PropertyInstance propertyInstance,
         PropertyMetadata propertyMetadata) {
      String genericTypeName = RuleSetUtil.getGenericTypeName(propertyMetadata);
      DiscreteSet allowedValues = MetadataUtil
            .tryGetAllowedValueAsSet(propertyMetadata);

      if (BuiltinGenericTypesEnum.VMW_RANGE.toString()
            .equals(genericTypeName)) {
         // The cast rests only on the generic type name, so the instance must hold a Range
         // whenever the metadata declares the range type.
         Range range = (Range) propertyInstance.value;
         String formattedMinValue = FormatterUtil.getPropertyValue(range.min,
               propertyMetadata.type, allowedValues, false);
         String formattedMaxValue = FormatterUtil.getPropertyValue(range.max,
               propertyMetadata.type, allowedValues, false);

         // Each bound is formatted separately and fills the range template in min-then-max order.
         // For example, bounds formatted as 10 and 20 become the template's first and second
         // parameters.
         return SpbmStringUtil.getString(
               "vmComplianceFailures.rangeValue", formattedMinValue,
               formattedMaxValue);
      } else if (BuiltinGenericTypesEnum.VMW_SET.toString()
            .equals(genericTypeName)) {
         DiscreteSet set = (DiscreteSet) propertyInstance.value;
         return getSetTextValue(FormatterUtil.getDiscreteSetValues(set,
               allowedValues, propertyMetadata.type, false));
      }
      return null;
   }

   /**
    * A null or empty list gives an empty string instead of an empty template. Otherwise the values
    * are joined with a comma and a space, so ["a", "b"] becomes "a, b" before going into the set
    * template.
    */
   private static String getSetTextValue(List<String> values) {
      if (values == null || values.isEmpty()) {
         return "";
      }

      return SpbmStringUtil.getString(
            "vmComplianceFailures.setValue",
            StringUtils.join(values, ", "));
   }

   /**
    * Finds the property with the given id inside the constraint at constraintIndex of the current
    * value and returns the first match. Returns null if any of these is missing: the capability,
    * the constraint array, that index, its property array or the id.
    */
   private static PropertyInstance getPropertyInstanceFromCapabilityInstance(
         CapabilityInstance capabilityInstance,
         int constraintIndex,
         String propertyInstanceId) {

      if (capabilityInstance == null
            || capabilityInstance.constraint == null
            || constraintIndex >= capabilityInstance.constraint.length
            || capabilityInstance.constraint[constraintIndex] == null
            || capabilityInstance.constraint[constraintIndex].propertyInstance == null
            || propertyInstanceId == null) {
         return null;
      }

      for (PropertyInstance propInstance : capabilityInstance.constraint[constraintIndex].propertyInstance) {
         if (propertyInstanceId.equals(propInstance.id)) {
            return propInstance;
         }
      }

      return null;
   }

   private static String getNamespaceTitle(
         CapabilityMetadata capabilityMetadata,
         NamespaceCapabilityMetadata namespace,
         boolean isTagCapability) {

      // Tags use a fixed localized label because they have no namespace metadata. Other namespaces
      // use the localized title of their map entry, which exists whenever capability metadata was
      // found.
      String namespaceTitle = isTagCapability ? SpbmStringUtil
            .getString("vmComplianceFailures.tagsLabel") : MetadataUtil
            .getLocalizedNamespaceTitle(namespace);

      // When the capability has several nested properties, its label is added to the title so rows
      // from different capabilities of one namespace can be told apart.
      if (RuleSetUtil.hasMultipleNestedProperties(capabilityMetadata)) {
         String capabilityLabel = FormatterUtil
               .getCapabilityLabel(capabilityMetadata);
         if (StringUtils.isNotEmpty(capabilityLabel)) {
            namespaceTitle = formatPropertyName(namespaceTitle, capabilityLabel);
         }
      }

      return namespaceTitle;
   }

   /**
    * An empty namespace leaves the bare property name. Otherwise both go into the localized
    * namespace-and-property template.
    */
   private static String formatPropertyName(String namespace,
         String propertyName) {
      if (StringUtils.isEmpty(namespace)) {
         return propertyName;
      }
      return SpbmStringUtil.getString("namespaceAndPropertyFormat",
            namespace, propertyName);
   }

   /**
    * Properties without metadata, which only occurs for tags, get the localized not-applicable
    * category label under the title.
    */
   private static String getPropertyName(PropertyMetadata propertyMetadata,
         String namespaceTitle) {
      if (propertyMetadata != null) {
         return formatPropertyName(namespaceTitle,
               FormatterUtil.getPropertyMetadataLabel(propertyMetadata));
      } else {
         return formatPropertyName(namespaceTitle,
               SpbmStringUtil.getString("vmComplianceFailures.categoryNA"));
      }
   }

   /**
    * Looks up the namespace by the capability's namespace id, then the capability inside it.
    * Returns null if either is missing, and the caller then skips non-tag policies.
    */
   private static CapabilityMetadata getCapabilityMetadata(
         CapabilityInstance capabilityInstance,
         Map<String, NamespaceCapabilityMetadata> namespaces) {
      NamespaceCapabilityMetadata capabilityNamespace = namespaces.get(capabilityInstance.id.namespace);
      if (capabilityNamespace == null) {
         return null;
      }

      return MetadataUtil.getCapabilityMetadata(
            capabilityNamespace.capabilityMetadata, capabilityInstance.id);
   }
}
