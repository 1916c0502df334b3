/*
 * Maps a HostSystem query to per-host compliance data through the complianceResult65 property,
 * alongside ClusterHostProfileHostData, which reads complianceResult66. The need for customization
 * comes straight from the answerFileValidationStateCheck boolean rather than being derived from an
 * answer file status. The formatted flag and the localized compliance status are both computed
 * from these fields on demand.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

@QueryBinding(value = "HostSystem")
public class ClusterHostProfileHostLegacyData extends ClusterHostProfileHostBaseData {
   @Property("HostSystem/answerFileValidationStateCheck")
   private boolean answerFileValidationStateCheck;

   @Property("HostSystem/complianceResult65")
   public H5HostComplianceData complianceResult;

   @Override
   public boolean getCustomizationRequired() {
      return answerFileValidationStateCheck;
   }

   public String getCustomizationRequiredFormatted() {
      boolean customizationRequired = getCustomizationRequired();
      // Picks the localized Yes or No label using the same keys as ClusterHostProfileHostData.
      return customizationRequired ? HostProfileUtils.getLocalizedString("hostCompliance.column.customizationRequiredYes") :
                                     HostProfileUtils.getLocalizedString("hostCompliance.column.customizationRequiredNo");
   }

   @Override
   public H5HostComplianceData getH5HostComplianceData() {
      return complianceResult;
   }

   public String getComplianceStatusLocalized() {
      return HostProfileComplianceDataUtil.getComplianceStatusLocalized(complianceResult.getComplianceStatus());
   }
}
