package com.vmware.vsphere.client.spbm.util;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.types.DescriptiveValue;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Utility class for PBM structs' localization.
 */
public class PbmLocalizationUtil {

   /**
    * Suffixes joined to a description's messageCatalogKeyPrefix to build catalog keys. For
    * example, prefix "a.b" gives "a.b.label" and "a.b.summary".
    */
   private static final String LABEL = "label";
   private static final String SUMMARY = "summary";

   /**
    * Fills any available localized labels and summaries into the passed array
    * of NamespaceCapabilityMetadata.
    *
    * @param metadata
    *           - the metadata to be filled in.
    * @param vcService
    *           - the vcService containing the current VC connection info
    */
   public static void localizeNamespaceCapabilityMetadata(
         NamespaceCapabilityMetadata[] metadata, VcService vcService) {
      // A null or empty array does nothing. Null elements are skipped by the single-object
      // overload.
      if (!ArrayUtils.isEmpty(metadata)) {
         for (int i = 0; i < metadata.length; i++) {
            localizeNamespaceCapabilityMetadata(metadata[i], vcService);
         }
      }
   }

   /**
    * Fills any available localized labels and summaries into the passed
    * NamespaceCapabilityMetadata object.
    *
    * @param metadata
    *           - the metadata to be filled in.
    * @param vcService
    *           - the vcService containing the current VC connection info.
    */
   public static void localizeNamespaceCapabilityMetadata(
         NamespaceCapabilityMetadata metadata, VcService vcService) {
      if (metadata == null) {
         return;
      }

      // localize ExtendedElementDescription objects
      if (metadata.vendorInfo != null) {
         // Vendor and namespace info are localized in place, and either may be absent.
         localizeExtendedElementDescription(metadata.vendorInfo.info);
      }
      if (metadata.namespaceInfo != null) {
         localizeExtendedElementDescription(metadata.namespaceInfo.info);
      }

      // localize CapabilityMetadata objects
      if (!ArrayUtils.isEmpty(metadata.capabilityMetadata)) {
         for (int i = 0; i < metadata.capabilityMetadata.length; i++) {
            localizeCapabilityMetadata(metadata.capabilityMetadata[i],
                  vcService);
         }
      }
   }

   /**
    * Fills any available localized labels and summaries into the passed
    * CapabilityMetadata object.
    *
    * @param capabilityMetadata
    *           - the metadata to be filled in.
    * @param vcService
    *           - the vcService containing the current VC connection info.
    */
   public static void localizeCapabilityMetadata(
         CapabilityMetadata capabilityMetadata, VcService vcService) {
      if (capabilityMetadata == null) {
         return;
      }

      // The summary may be null; the description overload returns early on null.
      localizeExtendedElementDescription(capabilityMetadata.summary);

      if (!ArrayUtils.isEmpty(capabilityMetadata.propertyMetadata)) {
         for (int i = 0; i < capabilityMetadata.propertyMetadata.length; i++) {
            localizePropertyMetdata(capabilityMetadata.propertyMetadata[i],
                  vcService);
         }
      }
   }

   /**
    * Fills any available localized labels and summaries into the passed
    * PropertyMetadata object.
    *
    * @param propertyMetadata
    *           - the metadata to be filled in.
    * @param vcService
    *           - the vcService containing the current VC connection info.
    */
   public static void localizePropertyMetdata(
         PropertyMetadata propertyMetadata, VcService vcService) {
      if (propertyMetadata == null) {
         return;
      }

      localizeExtendedElementDescription(propertyMetadata.summary);

      // Only discrete sets carry per-value descriptions. Ranges and other allowed-value types have
      // nothing to localize here.
      if (propertyMetadata.allowedValue instanceof DiscreteSet) {
         DiscreteSet allowedValues = (DiscreteSet) propertyMetadata.allowedValue;
         for (Object allowedValue : allowedValues.values) {
            // Plain values in the set have no description and are left untouched.
            if (allowedValue instanceof DescriptiveValue) {
               DescriptiveValue value = (DescriptiveValue) allowedValue;
               localizeExtendedElementDescription(value.description);
            }
         }
      }
   }

   /**
    * Fills any available localized labels and summaries into the passed
    * RollupComplianceResults object.
    *
    * @param rollupComplianceResults
    *           - the results to be filled in.
    */
   public static void localizeRollupComplianceResults(
         RollupComplianceResult[] rollupComplianceResults) {
      if (rollupComplianceResults == null) {
         return;
      }

      for (RollupComplianceResult complianceRollup : rollupComplianceResults) {
         localizeRollupComplianceResult(complianceRollup);
      }
   }

   /**
    * Fills any available localized labels and summaries into the passed
    * RollupComplianceResult object.
    *
    * @param rollupComplianceResult
    *           - the result to be filled in.
    */
   public static void localizeRollupComplianceResult(
         RollupComplianceResult rollupComplianceResult) {
      // A null rollup, or one without results, does nothing.
      if (rollupComplianceResult == null || rollupComplianceResult.result == null) {
         return;
      }

      localizeComplianceResults(rollupComplianceResult.result);
   }

   /**
    * Fills any available localized labels and summaries into the passed
    * ComplianceResult objects.
    *
    * @param complianceResults
    *           - the results to be filled in.
    */
   public static void localizeComplianceResults(
         ComplianceResult[] complianceResults) {
      if (complianceResults == null) {
         return;
      }

      for (ComplianceResult cr : complianceResults) {
         localizeComplianceResult(cr);
      }
   }

   /**
    * Fills any available localized labels and summaries into the passed
    * ComplianceResult object.
    *
    * @param complianceResult
    *           - the result to be filled in.
    */
   public static void localizeComplianceResult(ComplianceResult complianceResult) {
      if (complianceResult == null) {
         return;
      }
      // Compliance results pass true, so a missing summary resource does not replace the summary.
      localizeExtendedElementDescription(complianceResult.info, true);
   }

   /**
    * Fills any available localized labels and summaries into the passed
    * ExtendedElementDescription object.
    *
    * @param description
    *           - the description to be filled in.
    */
   public static void localizeExtendedElementDescription(
         ExtendedElementDescription description) {
      // By default the looked-up summary replaces the existing one whenever the lookup returns
      // non-null.
      localizeExtendedElementDescription(description, false);
   }

   /**
    * Fills any available localized labels and summaries into the passed
    * ExtendedElementDescription object.
    *
    * @param description
    *           - the description to be filled in.
    * @param omitSummaryIfMissing
    *           - if there is no localized summary (i.e the ".summary" Message
    *           resource is missing), leave the summary untouched.
    */
   public static void localizeExtendedElementDescription(
         ExtendedElementDescription description, boolean omitSummaryIfMissing) {
      if (description == null) {
         return;
      }

      String prefix = description.messageCatalogKeyPrefix;
      // Without a prefix no keys can be built, so label and summary stay as the server sent them.
      if ((prefix == null) || (prefix.length() == 0)) {
         return;
      }
      // Normalizes the prefix so that "a.b" and "a.b." both produce the key "a.b.label".
      if (!prefix.endsWith(".")) {
         prefix = prefix.concat(".");
      }

      // localized label
      String descriptionLabel = LocalizationUtil.getLocalizedMessage(prefix
            + LABEL, description.messageArg, -1);
      // A null lookup keeps the server-supplied label.
      if (descriptionLabel != null) {
         description.label = descriptionLabel;
      }

      // localized summary
      String summaryKey = prefix + SUMMARY;
      String descriptionSummary = LocalizationUtil.getLocalizedMessage(
            summaryKey, description.messageArg, -1);
      if (descriptionSummary != null) {
         // A result equal to the key itself is treated as a missing resource. The special handling
         // applies only when omitSummaryIfMissing is set: the summary stays as it is.
         if (!summaryKey.equals(descriptionSummary)
               || !omitSummaryIfMissing) {
            // Any other non-null lookup result wins, including one equal to the key when
            // omitSummaryIfMissing is false.
            description.summary = descriptionSummary;
         }
      }
   }
}
