/*
 * Copies an InternetScsiHba's identity, speed and authentication fields onto an
 * IscsiStorageAdapterData. The discovery flags and the CHAP type pair become localized display
 * strings through StorageStringUtil. populateIscsiStorageAdapterData fills an existing instance in
 * place, so inherited StorageAdapterData fields set elsewhere stay as they are.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vsphere.client.h5.storage.util.StorageStringUtil;

/**
 * This class contains iSCSI storage specific data.
 */
public class IscsiStorageAdapterData extends StorageAdapterData {
   public Boolean isSoftwareBased;
   public Boolean canBeDisabled;
   public String iScsiName;
   public String iScsiAlias;
   public String formattedDiscoveryProperties;
   public String macAddress;
   public Integer maxSpeedInMbit;
   public Integer currentSpeedInMbit;
   public InternetScsiHba.AuthenticationProperties authenticationProperties;
   public String localizedAuthenticationMethod;

   /**
    * Overwrites the iSCSI fields of the given instance. Both arguments and
    * iscsiHba.authenticationProperties must be non-null, because formatAuthenticationMethod reads
    * that field directly.
    */
   public static void populateIscsiStorageAdapterData(
         IscsiStorageAdapterData iscsiStorageAdapterData,
         InternetScsiHba iscsiHba) {
      iscsiStorageAdapterData.isSoftwareBased = iscsiHba.isSoftwareBased;
      iscsiStorageAdapterData.canBeDisabled = iscsiHba.canBeDisabled;
      iscsiStorageAdapterData.iScsiName = iscsiHba.iScsiName;
      iscsiStorageAdapterData.iScsiAlias = iscsiHba.iScsiAlias;
      iscsiStorageAdapterData.formattedDiscoveryProperties = formatIscsiDiscoveryProperties(iscsiHba);
      // With no IP properties reported, macAddress keeps its prior value, which is null for a
      // fresh object.
      if (iscsiHba.ipProperties != null) {
         iscsiStorageAdapterData.macAddress = iscsiHba.ipProperties.mac;
      }
      iscsiStorageAdapterData.currentSpeedInMbit = iscsiHba.currentSpeedMb;
      iscsiStorageAdapterData.maxSpeedInMbit = iscsiHba.maxSpeedMb;
      iscsiStorageAdapterData.localizedAuthenticationMethod = formatAuthenticationMethod(iscsiHba.authenticationProperties);
      iscsiStorageAdapterData.authenticationProperties = iscsiHba.authenticationProperties;
   }

   /**
    * Builds the message key
    * storage.adapters.iscsi.authenticationMethod.<chapAuthenticationType>.<mutualChapAuthenticationType>,
    * so each combination of the two types needs its own localized entry.
    */
   private static String formatAuthenticationMethod(InternetScsiHba.AuthenticationProperties authenticationProperties) {
      return StorageStringUtil.getString(String.format("storage.adapters.iscsi.authenticationMethod.%s.%s",
            authenticationProperties.chapAuthenticationType, authenticationProperties.mutualChapAuthenticationType));
   }

   /**
    * @return The iSCSI discovery properties like iSNS, Send Targets, SLP, static or as "None" if no discovery type is set
    **/
   private static String formatIscsiDiscoveryProperties(InternetScsiHba iscsiHba) {
      final String COMMA_SEPARATOR = ", ";
      InternetScsiHba.DiscoveryProperties discProps = iscsiHba.discoveryProperties;
      // Each enabled discovery type appends its label and ", ", always in the order iSNS, Send
      // Targets, SLP, static.
      String result = "";
      // Missing discovery properties and properties with no enabled flag both yield the same
      // localized "none" label.
      if (discProps == null) {
         return StorageStringUtil
               .getString("storage.adapters.iscsiTargets.discovery.none");
      }

      if (discProps.iSnsDiscoveryEnabled) {
         result += StorageStringUtil
               .getString("storage.adapters.iscsiTargets.discovery.isns")
               + COMMA_SEPARATOR;
      }

      if (discProps.sendTargetsDiscoveryEnabled) {
         result += StorageStringUtil
               .getString("storage.adapters.iscsiTargets.discovery.sendTargets")
               + COMMA_SEPARATOR;
      }

      if (discProps.slpDiscoveryEnabled) {
         result += StorageStringUtil
               .getString("storage.adapters.iscsiTargets.discovery.slp")
               + COMMA_SEPARATOR;
      }

      if (discProps.staticTargetDiscoveryEnabled) {
         result += StorageStringUtil
               .getString("storage.adapters.iscsiTargets.discovery.staticTargets")
               + COMMA_SEPARATOR;
      }

      if (result.length() == 0) {
         return StorageStringUtil
               .getString("storage.adapters.iscsiTargets.discovery.none");
      }

      // A non-empty result always ends with the separator, so this trims it; with iSNS and SLP
      // enabled, "<iSNS>, <SLP>, " becomes "<iSNS>, <SLP>".
      if (result.lastIndexOf(COMMA_SEPARATOR) == (result.length() - COMMA_SEPARATOR
            .length())) {
         result = result.substring(0, result.length() - COMMA_SEPARATOR.length());
      }
      return result;
   }
}
