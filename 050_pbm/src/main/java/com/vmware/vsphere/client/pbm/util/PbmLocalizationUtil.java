/*
 * Replaces the label and summary of PBM descriptions, in place, with messages looked up through
 * the vCenter service. The walk goes from each namespace to its vendor info and capability
 * summaries, then to each property summary, and every one ends in
 * localizeExtendedElementDescription. That method builds catalog keys from the description's own
 * key prefix. Null elements, empty arrays, a missing prefix or a null service leave the text
 * unchanged.
 */
package com.vmware.vsphere.client.pbm.util;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.pbm.data.NamespaceCapabilityMetadata;

public class PbmLocalizationUtil {

   /**
    * These suffixes are appended to the normalized prefix to form the catalog keys.
    */
   private static final String LABEL = "label";
   private static final String SUMMARY = "summary";

   /**
    * Each array element is localized independently, and a null or empty array does nothing.
    */
   public static void localizeNamespaceCapabilityMetadata(NamespaceCapabilityMetadata[] metadatas, VcService vcService) {
      if (!ArrayUtil.isNullOrEmpty(metadatas)) {
         for (int i = 0; i < metadatas.length; i++) {
            localizeNamespaceCapabilityMetadata(metadatas[i], vcService);
         }
      }
   }

   public static void localizeNamespaceCapabilityMetadata(NamespaceCapabilityMetadata metadata, VcService vcService) {
      if (metadata == null) {
         return;
      }

      // Localize VendorInfo
      if (metadata.vendorInfo != null) {
         localizeExtendedElementDescription(metadata.vendorInfo.info, vcService);
      }

      // Localize CapabilityMetadata
      if (!ArrayUtil.isNullOrEmpty(metadata.capabilityMetadata)) {
         for (int i = 0; i < metadata.capabilityMetadata.length; i++) {
            localizeCapabilityMetadata(metadata.capabilityMetadata[i], vcService);
         }
      }
   }

   public static void localizeCapabilityMetadata(CapabilityMetadata metadata, VcService vcService) {
      if (metadata == null) {
         return;
      }

      localizeExtendedElementDescription(metadata.summary, vcService);

      if (!ArrayUtil.isNullOrEmpty(metadata.propertyMetadata)) {
         for (int i = 0; i < metadata.propertyMetadata.length; i++) {
            localizePropertyMetdata(metadata.propertyMetadata[i], vcService);
         }
      }
   }

   public static void localizePropertyMetdata(PropertyMetadata metadata, VcService vcService) {
      if (metadata == null) {
         return;
      }
      localizeExtendedElementDescription(metadata.summary, vcService);
   }

   public static void localizeExtendedElementDescription(ExtendedElementDescription desc, VcService vcService) {
      // With a null service the traversal still runs, but no description is changed.
      if (desc == null || vcService == null) {
         return;
      }

      String prefix = desc.messageCatalogKeyPrefix;
      // A description without a catalog prefix has no key to look up, so its text stays as it is.
      if (prefix == null || prefix.length() == 0) {
         return;
      }

      // Localize label & summary
      if (!prefix.endsWith(".")) {
         prefix = prefix.concat(".");
      }

      // The current text and the description's message arguments are passed together with the key,
      // and the returned string overwrites the field.
      desc.label = LocalizationUtil.getLocalizedMessage(vcService, desc.label,
            prefix + LABEL, desc.messageArg);
      desc.summary = LocalizationUtil.getLocalizedMessage(vcService, desc.summary,
            prefix + SUMMARY, desc.messageArg);
   }
}
