/*
 * Extends the generic adapter record with iSCSI details and fills them from an InternetScsiHba.
 * populateIscsiStorageAdapterData copies the flags, name, alias, speeds and MAC across unchanged.
 * It also derives two display strings through ModulesApiUtil resource keys: a comma-separated list
 * of the enabled discovery methods, and an authentication method label chosen by the CHAP and
 * mutual-CHAP types. The caller supplies the target object, so the fields inherited from
 * StorageAdapterData keep whatever values they already had.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

public class IscsiStorageAdapterData extends StorageAdapterData {
   private static final String COMMA_SEPARATOR = ", ";

   public Boolean isSoftwareBased;
   public Boolean canBeDisabled;
   public String iScsiName;
   public String iScsiAlias;
   public String formattedDiscoveryProperties;

   public String macAddress;

   public Integer maxSpeedInMbit;
   public Integer currentSpeedInMbit;

   /**
    * Sets each iSCSI field declared in this class, except that macAddress keeps its previous value
    * when the HBA's ipProperties is null.
    */
   public static void populateIscsiStorageAdapterData(IscsiStorageAdapterData iscsiStorageAdapterData,
         InternetScsiHba iscsiHba) {
      iscsiStorageAdapterData.isSoftwareBased = iscsiHba.isSoftwareBased;
      iscsiStorageAdapterData.canBeDisabled = iscsiHba.canBeDisabled;
      iscsiStorageAdapterData.iScsiName = iscsiHba.iScsiName;
      iscsiStorageAdapterData.iScsiAlias = iscsiHba.iScsiAlias;
      iscsiStorageAdapterData.formattedDiscoveryProperties = formatIscsiDiscoveryProperties(iscsiHba);
      if (iscsiHba.ipProperties != null) {
         iscsiStorageAdapterData.macAddress = iscsiHba.ipProperties.mac;
      }
      iscsiStorageAdapterData.currentSpeedInMbit = iscsiHba.currentSpeedMb;
      iscsiStorageAdapterData.maxSpeedInMbit = iscsiHba.maxSpeedMb;
      iscsiStorageAdapterData.localizedAuthenticationMethod = formatAuthenticationMethod(iscsiHba.authenticationProperties);
      iscsiStorageAdapterData.authenticationProperties = iscsiHba.authenticationProperties;
   }

   public String localizedAuthenticationMethod;
   public InternetScsiHba.AuthenticationProperties authenticationProperties;

   /**
    * Builds the resource key from the two CHAP type values: types X and Y give
    * storage.adapters.iscsi.authenticationMethod.X.Y, so each pairing needs its own localized
    * entry.
    */
   private static String formatAuthenticationMethod(InternetScsiHba.AuthenticationProperties authenticationProperties) {
      return ModulesApiUtil.getString(String.format("storage.adapters.iscsi.authenticationMethod.%s.%s",
            authenticationProperties.chapAuthenticationType, authenticationProperties.mutualChapAuthenticationType));
   }

   /**
    * Joins the labels of the enabled discovery methods in a fixed order: iSNS, send targets, SLP,
    * then static targets. A null discovery block and a block with no method enabled both yield the
    * "none" label.
    */
   private static String formatIscsiDiscoveryProperties(InternetScsiHba iscsiHba) {
      InternetScsiHba.DiscoveryProperties discProps = iscsiHba.discoveryProperties;
      String result = "";
      if (discProps == null) {
         return ModulesApiUtil.getString("storage.adapters.iscsiTargets.discovery.none");
      }

      if (discProps.iSnsDiscoveryEnabled) {
         result += ModulesApiUtil.getString("storage.adapters.iscsiTargets.discovery.isns") + COMMA_SEPARATOR;
      }

      if (discProps.sendTargetsDiscoveryEnabled) {
         result += ModulesApiUtil.getString("storage.adapters.iscsiTargets.discovery.sendTargets")
               + COMMA_SEPARATOR;
      }

      if (discProps.slpDiscoveryEnabled) {
         result += ModulesApiUtil.getString("storage.adapters.iscsiTargets.discovery.slp") + COMMA_SEPARATOR;
      }

      if (discProps.staticTargetDiscoveryEnabled) {
         result += ModulesApiUtil.getString("storage.adapters.iscsiTargets.discovery.staticTargets")
               + COMMA_SEPARATOR;
      }

      // Reached only when all four discovery flags are false.
      if (result.length() == 0) {
         return ModulesApiUtil.getString("storage.adapters.iscsiTargets.discovery.none");
      }

      // Strip the trailing separator
      if (result.lastIndexOf(COMMA_SEPARATOR) == result.length() - COMMA_SEPARATOR.length()) {
         // Each appended label ends with the separator. For labels A and B the result is "A, B, "
         // (length 6), the last separator sits at index 4 = 6 - 2, and substring(0, 4) leaves "A,
         // B".
         result = result.substring(0, result.length() - COMMA_SEPARATOR.length());
      }

      return result;
   }
}
